/*
 * Lays out one schedule row by hand: a time column whose right edge sits at the divider, and to
 * its right the name, an optional Circle view with track text, and the location, plus an icon
 * centred in the span before the divider. onFinishInflate inflates the row content into this group
 * and caches the children. onMeasure sums child heights for each side and takes the taller.
 * onLayout places the icon and name first through layoutIconAndName, whose Align result decides
 * where the time column and the right-hand stack begin. dividerPosition and dividerPadding come
 * from XML attributes and feed both measuring and layout.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class ScheduleLayoutNue extends ViewGroup {

    private TextView name;
    private TextView location;
    private TextView track;
    private Circle circle;
    private TextView startTime;
    private TextView startDate;
    private TextView endTime;
    private TextView endDate;
    private StyledTintableImageView icon;

    /**
     * Horizontal offset of the divider, in pixels from the left padding: the time column is
     * right-aligned to it and the icon is centred in the span before it.
     */
    private int dividerPosition;
    /**
     * Gap in pixels between the divider and the name, circle and location, which all start at
     * paddingLeft + dividerPosition + dividerPadding.
     */
    private int dividerPadding;

    public ScheduleLayoutNue(Context context) {
        // No attributes are read here, so dividerPosition and dividerPadding stay 0 and the
        // right-hand views start at the left padding.
        super(context);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are only looked up here, so the fields used by onMeasure and onLayout stay null
        // until this has run; the inflated views are added straight into this group.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.element_schedule_nue_content, this);

        name = (TextView) findViewById(R.id.list_name);
        location = (TextView) findViewById(R.id.list_location);
        track = (TextView) findViewById(R.id.list_track);
        startTime = (TextView) findViewById(R.id.list_start_time);
        startDate = (TextView) findViewById(R.id.list_start_date);
        endTime = (TextView) findViewById(R.id.list_end_time);
        endDate = (TextView) findViewById(R.id.list_end_date);
        icon = (StyledTintableImageView) findViewById(R.id.list_item_async_image);
        circle = (Circle) findViewById(R.id.list_track_circle);
    }

    /**
     * The important thing to realize is that our height is going to be driven by either
     * the title + location or startTime + endTime.
     * <p/>
     * Width is simple, we just stretch to fill our parent.
     * <p/>
     * The time column sits left of the dividing line; name, track and location sit to its right.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call sets a provisional size; the real one comes from setMeasuredDimension at
        // the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Name, right of the divider
        int left = getPaddingLeft() + dividerPosition + dividerPadding;
        View child = name;
        // Passing left as widthUsed leaves the name the parent width minus the left padding and
        // divider column; its height is counted with its top margin and line spacing extra.
        measureChildWithMargins(child, widthMeasureSpec, left, heightMeasureSpec, 0);
        int rightHeight = child.getMeasuredHeight() + (int)name.getLineSpacingExtra() + ((MarginLayoutParams) name.getLayoutParams()).topMargin;

        // Icon
        int iconHeight = 0;
        if (icon.getVisibility() != View.GONE) {
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);
            iconHeight = icon.getMeasuredHeight() + ((MarginLayoutParams)icon.getLayoutParams()).topMargin;
        }
        // When the icon is shown, both sides start below whichever is taller, the icon or the name
        // row; for example an icon of 48 and a name row of 34 make both start at 48. With the icon
        // GONE, the time column starts at 0 and the right side below the name.
        if (iconHeight > 0) {
            iconHeight = Math.max(iconHeight, rightHeight);
            rightHeight = iconHeight;
        }

        //
        // Time column, left of the divider
        //

        // Start time
        child = startTime;
        // UNSPECIFIED lets each time view take its natural width; paddingLeft + dividerPosition is
        // carried only as a hint.
        int leftSideWidth = MeasureSpec.makeMeasureSpec(getPaddingLeft() + dividerPosition, MeasureSpec.UNSPECIFIED);
        int leftHeight = iconHeight;

        // heightUsed is the running column height, so each view is measured against what remains
        // of the height spec.
        measureChildWithMargins(child, leftSideWidth, 0, heightMeasureSpec, leftHeight);
        // Each time view adds its top margin and line spacing extra, the same amounts
        // layoutLeftColumn adds before placing it.
        leftHeight += child.getMeasuredHeight() + (int)startTime.getLineSpacingExtra() + ((MarginLayoutParams)startTime.getLayoutParams()).topMargin;

        // Start date
        child = startDate;
        // A GONE date adds nothing, and layoutLeftColumn skips it too.
        if (child.getVisibility() != View.GONE) {
            measureChildWithMargins(child, leftSideWidth, 0, heightMeasureSpec, leftHeight);
            leftHeight += child.getMeasuredHeight() + (int)startDate.getLineSpacingExtra() + ((MarginLayoutParams)startDate.getLayoutParams()).topMargin;
        }

        // End time
        child = endTime;
        measureChildWithMargins(child, leftSideWidth, 0, heightMeasureSpec, leftHeight);
        leftHeight += child.getMeasuredHeight() + (int)endTime.getLineSpacingExtra() + ((MarginLayoutParams)endTime.getLayoutParams()).topMargin;

        // End date
        child = endDate;
        if (child.getVisibility() != View.GONE) {
            measureChildWithMargins(child, leftSideWidth, 0, heightMeasureSpec, leftHeight);
            leftHeight += child.getMeasuredHeight() + (int)endDate.getLineSpacingExtra() + ((MarginLayoutParams)endDate.getLayoutParams()).topMargin;
        }

        // Location
        child = location;
        // Location and track get the same width as the name and stack below the name or icon row.
        measureChildWithMargins(child, widthMeasureSpec, left, heightMeasureSpec, rightHeight);
        rightHeight += child.getMeasuredHeight() + (int)location.getLineSpacingExtra() + ((MarginLayoutParams) location.getLayoutParams()).topMargin;

        // Track
        if (hasTrack()) {
            child = track;
            measureChildWithMargins(child, widthMeasureSpec, left, heightMeasureSpec, rightHeight);
            rightHeight += child.getMeasuredHeight() + (int)track.getLineSpacingExtra() + ((MarginLayoutParams) track.getLayoutParams()).topMargin;

            child = circle;
            // The circle is measured but adds no height; onLayout centres it on the track text.
            measureChildWithMargins(child, widthMeasureSpec, left, heightMeasureSpec, rightHeight);

        }

        // Width is the spec size whatever its mode; height is the taller side plus vertical
        // padding.
        setMeasuredDimension(width, Math.max(leftHeight, rightHeight) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //
        // Icon, name and time column
        //

        int divider = dividerPosition + getPaddingLeft();
        // r is passed on as the limit for the name's right edge.
        int rightMax = r;


        Align align = layoutIconAndName(rightMax);

        int lowestEndTime = -1;
        if(align.alignLeftToBottomOfName){
            // With alignLeftToBottomOfName the time column starts under the name, otherwise under
            // the icon. The result stays -1 when the icon is GONE, and the right-hand stack then
            // ignores the time column.
            lowestEndTime = layoutLeftColumn(divider, -1, align.bottomOfName);
        } else{
            lowestEndTime = layoutLeftColumn(divider, -1, align.bottomOfIcon);
        }

        //
        // Circle, track and location right of the divider
        //
        ViewGroup.MarginLayoutParams circleParams = (MarginLayoutParams) circle.getLayoutParams();
        ViewGroup.MarginLayoutParams trackParams = (MarginLayoutParams) track.getLayoutParams();
        int trackMargin = trackParams.topMargin + (int)track.getLineSpacingExtra();

        int trackTop = 0;
        if(align.alignRightToBottomOfName){
            trackTop = align.bottomOfName + trackMargin;
        } else{
            trackTop = align.bottomOfIcon + trackMargin;
        }

        // A start-time bottom above trackTop plus the name height is dropped, so the stack starts
        // at trackTop instead.
        if(lowestEndTime > 0 && lowestEndTime < trackTop + name.getMeasuredHeight()){
            lowestEndTime = -1;
        }

        int leftLeft = getPaddingLeft() + dividerPadding + dividerPosition;
        if (hasTrack()) {
            // Half the height difference centres the circle on the track text; a 40 px track and a
            // 20 px circle give an offset of 10.
            float circleOffset = (track.getMeasuredHeight() - circle.getMeasuredHeight()) / 2f;

            // When lowestEndTime is kept, the track's bottom lines up with the start time's bottom
            // and the location starts right there; lowestEndTime 200 with a 40 px track puts the
            // track at 160, the circle at 170 and the location at 200.
            int circle_top = lowestEndTime > 0 ? Math.round(lowestEndTime - track.getMeasuredHeight() + circleOffset) : Math.round(trackTop + circleOffset);
            circle.layout(leftLeft,
                    circle_top,
                    leftLeft + circle.getMeasuredWidth(),
                    circle_top + circle.getMeasuredHeight()
            );

            // Track text starts after the circle and both of the circle's horizontal margins.
            int trackLeft = leftLeft + circle.getMeasuredWidth() + circleParams.leftMargin + circleParams.rightMargin;

            int track_top = lowestEndTime > 0 ? lowestEndTime - track.getMeasuredHeight() : trackTop;
            track.layout(trackLeft,
                    track_top,
                    trackLeft + track.getMeasuredWidth(),
                    track_top + track.getMeasuredHeight()
            );


            int location_top = lowestEndTime > 0 ? lowestEndTime : track_top + track.getMeasuredHeight();
            location.layout(leftLeft,
                    location_top,
                    leftLeft + location.getMeasuredWidth(),
                    location_top + location.getMeasuredHeight());
        } else {
            // Without a track, the location's bottom lines up with the start time, or its top sits
            // at trackTop.
            int location_top = lowestEndTime > 0 ? lowestEndTime - location.getMeasuredHeight() : trackTop;
            location.layout(leftLeft,
                    location_top,
                    leftLeft + location.getMeasuredWidth(),
                    location_top + location.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Every child must carry MarginLayoutParams, because measureChildWithMargins and the casts
        // in onMeasure and onLayout read margins from them.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScheduleLayoutNue);
        // Index 0 fills dividerPosition and index 1 dividerPadding, defaulting to 100 and 20
        // pixels.
        dividerPosition = ta.getDimensionPixelOffset(0, 100);
        dividerPadding = ta.getDimensionPixelOffset(1, 20);
        // The TypedArray must be recycled once its values are read.
        ta.recycle();
    }

    private boolean hasTrack() {
        // Null or empty track text counts as no track, and then neither the track nor the circle
        // is measured or placed.
        return !TextUtils.isEmpty(track.getText());
    }

    /**
     * Places the icon and name and reports through Align their bottoms and which of them the time
     * column and the track/location stack start under.
     */
    Align layoutIconAndName(int rightMax){
        int top = getPaddingTop();

        Align align = new Align();

        int left = getPaddingLeft();

        // The icon is laid out square, as wide as it is tall, and centred in the span before the
        // divider; dividerPosition 100 and an icon height of 60 shift it 20 px right.
        left += Math.round((dividerPosition - icon.getMeasuredHeight()) / 2.0f);

        int right = left + icon.getMeasuredHeight();

        boolean titleOverlapsIcon = false;

        if (icon.getVisibility() != View.GONE) {
            // When the icon is taller than the name, the icon takes the top and the name is
            // vertically centred on it; an icon of 60 and a name of 30 with no padding give a name
            // top of 15.
            titleOverlapsIcon = icon.getMeasuredHeight() > name.getMeasuredHeight();

            if(titleOverlapsIcon) { //align icon to the top of its cell
                icon.layout(left, top, right, top + icon.getMeasuredHeight());
                align.bottomOfIcon = top + icon.getMeasuredHeight();
                top =  Math.round(getPaddingTop() + icon.getMeasuredHeight() / 2.0f) - Math.round(name.getMeasuredHeight() / 2.0f);
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = false;
            }else{
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = true;
            }
        }else{
            // With the icon GONE, bottomOfIcon is the top padding, so the time column starts at
            // the top while the right side goes under the name.
            align.bottomOfIcon = top;
            align.alignRightToBottomOfName = true;
            align.alignLeftToBottomOfName = false;
        }

        // Layout the name
        int nameLeft = getPaddingLeft() + dividerPosition + dividerPadding;
        int nameRight = nameLeft + name.getMeasuredWidth();

        // Keeps the name from rising into the top padding.
        top = Math.max(top, getPaddingTop());

        nameRight = Math.min(nameRight, rightMax);
        name.layout(nameLeft, top, nameRight, top + name.getMeasuredHeight());

        align.bottomOfName = top + name.getMeasuredHeight();

        //If our title does not overlap our icon, we will align icon to the center
        //of our title cell
        if (!titleOverlapsIcon && icon.getVisibility() == View.VISIBLE) {
            top = Math.round(getPaddingTop() + name.getMeasuredHeight() / 2.0f) - Math.round(icon.getMeasuredHeight() / 2.0f);
            icon.layout(left, top, right, top + icon.getMeasuredHeight());

            align.bottomOfIcon = top + icon.getMeasuredHeight();
        }

        // For a VISIBLE icon the flags are recomputed: both sides go under the name when it ends
        // lower than the icon, otherwise both go under the icon. A GONE or INVISIBLE icon keeps
        // the flags set above.
        if(align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == View.VISIBLE){
            align.alignLeftToBottomOfName = true;
            align.alignRightToBottomOfName = true;
            return align;
        }else{
            if (icon.getVisibility() == View.VISIBLE){
                align.alignLeftToBottomOfName = false;
                align.alignRightToBottomOfName = false;
            }
        }

        return align;
    }

    /**
     * Layout our time column vertically, right-aligned to the given edge:
     * { start_time, start_date, end_time, end_date }
     * <p/>
     * Returns the bottom of the start time when the icon is not gone, otherwise the
     * passed lowestEndTime.
     *
     * @param rightMax right edge of the column
     * @param lowestEndTime value returned when the icon is gone
     * @param t top of the column
     */
    private int layoutLeftColumn(int rightMax, int lowestEndTime, int t) {
        View child = startTime;
        MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
        int childMargin = childParams.topMargin + (int)startTime.getLineSpacingExtra();
        // Each view's top margin and line spacing extra are added before it, matching what
        // onMeasure counted.
        int top = t + childMargin;

        int right = rightMax;
        // Each view is right-aligned to rightMax, so narrower times and dates still end at the
        // divider.
        int left = right - child.getMeasuredWidth();

        child.layout(left, top, right, top + child.getMeasuredHeight());

        //With an icon, report the bottom of the start time
        if(icon.getVisibility() != View.GONE) {
            lowestEndTime = Math.round(top + startTime.getMeasuredHeight());
        }

        top += child.getMeasuredHeight();

        child = startDate;
        if (child.getVisibility() != View.GONE) {
            childParams = (MarginLayoutParams) child.getLayoutParams();
            childMargin = childParams.topMargin + (int)startDate.getLineSpacingExtra();
            top += childMargin;

            left = right - child.getMeasuredWidth();

            child.layout(left, top, right, top + child.getMeasuredHeight());

            top += child.getMeasuredHeight();
        }

        child = endTime;
        childParams = (MarginLayoutParams) child.getLayoutParams();
        childMargin = childParams.topMargin + (int)endTime.getLineSpacingExtra();
        top += childMargin;
        left = right - child.getMeasuredWidth();

        child.layout(left, top, right, top + child.getMeasuredHeight());

        int endTimeBottomY = top + child.getMeasuredHeight();

        child = endDate;

        if (child.getVisibility() != View.GONE) {
            childParams = (MarginLayoutParams) child.getLayoutParams();
            childMargin = childParams.topMargin + (int)endDate.getLineSpacingExtra();

            // The end date is placed from the end time's bottom.
            top = endTimeBottomY + childMargin;

            left = right - child.getMeasuredWidth();

            child.layout(left, top, right, top + child.getMeasuredHeight());
        }

        return lowestEndTime;
    }

    /**
     * bottomOfIcon and bottomOfName are y positions; the two flags pick which of them the time
     * column (left) and the track/location stack (right) start from.
     */
    private class Align {
        int bottomOfIcon;
        int bottomOfName;
        boolean alignLeftToBottomOfName;
        boolean alignRightToBottomOfName;
    }



}
