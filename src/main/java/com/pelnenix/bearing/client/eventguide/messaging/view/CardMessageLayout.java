package com.pelnenix.bearing.client.eventguide.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.RoundedLoadableImageView;

@Deprecated
public class CardMessageLayout extends ViewGroup {

    private static final String TAG = "CardMessageLayout";
    TextView authorView;
    TextView messageContentView;
    RoundedLoadableImageView imageView;
    TextView dateView;

    public CardMessageLayout(Context context) {
        super(context);
    }

    public CardMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMessageContent(String content){
        if(messageContentView != null){
            messageContentView.setText(content);
        }
    }

    public void setAuthor(String author){
        if(authorView != null){
            authorView.setText(author);
        }
    }

    public void setDate(String date){
        if(dateView != null){
            dateView.setText(date);
        }
    }
    @Override
    protected LayoutParams generateDefaultLayoutParams(){
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returns null without a context, so child margins cannot be read in that case.
        return getContext() != null
                ? new MarginLayoutParams(getContext(), attrs)
                : null;
    }

    /*
     * By the time we reach here, the expectation is that each child has its layout parameters set and that padding for
     * this view is set.
     *
     * The height of this view is the larger of the image height and the combined author and message heights, plus
     * the vertical padding.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured again below with their own offsets; this call does not
        // determine the final size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width always fills the available size, whatever the measure mode.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        // measure the date, requires margin accounting
        measureChildWithMargins(dateView,
                widthMeasureSpec, 0,
                heightMeasureSpec, 0);

        // measure the image, requires margin accounting
        measureChildWithMargins(imageView,
                widthMeasureSpec, 0,
                heightMeasureSpec, 0);

        // measure the author next, requires margin accounting
        measureChildWithMargins(authorView,
                widthMeasureSpec, horizontalPadding + imageView.getMeasuredWidth(),
                heightMeasureSpec, 0);

        // measure the message beside the image and the date
        measureChildWithMargins(messageContentView,
                widthMeasureSpec, imageView.getMeasuredWidth() + getMarginsHForView(imageView)
                        + dateView.getMeasuredWidth() + getMarginsHForView(dateView),
                heightMeasureSpec, 0);

        // Determine this view's height based on the size of all the child views. Asking the children to be dictated
        // by the parent is probably a bad plan with variable message sizes.
        int contentHeight = messageContentView.getMeasuredHeight() + getMarginsVForView(messageContentView)
                + authorView.getMeasuredHeight() + getMarginsVForView(authorView);
        // For example, a 48 pixel image with 8 pixels of margins gives 56; with author and message
        // totaling 70, and 10 pixels of padding each side, the height is 90.
        int imageHeight = imageView.getMeasuredHeight() + getMarginsVForView(imageView);

        int maxHeight = topPadding + bottomPadding + Math.max(imageHeight, contentHeight);
        setMeasuredDimension(maxWidth, maxHeight);
    }

    // returns height of margins
    private int getMarginsVForView(View view){
        // Throws ClassCastException if a child was given layout params that are not
        // MarginLayoutParams.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        if(params == null)
            return 0;

        return params.topMargin + params.bottomMargin;
    }

    private int getMarginsHForView(View view){
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        if(params == null)
            return 0;

        return params.leftMargin + params.rightMargin;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layout image
        int x = getPaddingLeft();
        int y = getPaddingTop();

        MarginLayoutParams params = (MarginLayoutParams) imageView.getLayoutParams();

        // simulate CSS vertical center align
        x += params.leftMargin;
        // Centers the image over the full measured height, ignoring the padding and the image's
        // vertical margins.
        int imageY = (getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;

        imageView.layout(x,
                imageY,
                x + imageView.getMeasuredWidth(),
                imageY + imageView.getMeasuredHeight());

        x += imageView.getMeasuredWidth() + params.rightMargin;

        params = (MarginLayoutParams) authorView.getLayoutParams();
        int authorX = x + params.leftMargin;
        // The author top starts at the top padding plus its own top margin.
        y += params.topMargin;

        authorView.layout(authorX,
                y,
                authorX + authorView.getMeasuredWidth(),
                y + authorView.getMeasuredHeight());

        params = (MarginLayoutParams) messageContentView.getLayoutParams();
        y += authorView.getMeasuredHeight() + params.topMargin;
        // The message starts at the image's right edge plus only its own left margin, not the
        // author's.
        x += params.leftMargin;

        messageContentView.layout(x,
                y,
                x + messageContentView.getMeasuredWidth(),
                y + messageContentView.getMeasuredHeight());

        params = (MarginLayoutParams) dateView.getLayoutParams();
        // Here y is the message bottom; the date's bottom edge is aligned to it.
        y += messageContentView.getMeasuredHeight();

        // right align the date, with its bottom on the bottom of the message
        x = getMeasuredWidth() - params.rightMargin;

        x -= dateView.getMeasuredWidth();
        y = y - dateView.getMeasuredHeight();

        dateView.layout(x,
                y,
                x + dateView.getMeasuredWidth(),
                y + dateView.getMeasuredHeight());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Without a context no children are inflated, and the setters then do nothing because the
        // views stay null.
        if (getContext() == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Children are attached to this view, and measure and layout expect all four of these ids
        // to be present.
        inflater.inflate(R.layout.element_card_message_contents, this, true);

        authorView = (TextView) findViewById(R.id.messaging_author);
        messageContentView = (TextView) findViewById(R.id.message_content);
        imageView = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
        dateView = (TextView) findViewById(R.id.message_date);

        // Sample content for the layout editor preview
        if(isInEditMode()){
            dateView.setText("5:24pm");
            authorView.setText("Jordan Pike");
            messageContentView.setText("This is a cool thing that takes up " +
                    "a lot of room and demonstrates multiple lines of text.");
            imageView.setBackgroundResource(R.drawable.default_avatar_round);
        }
    }
}
