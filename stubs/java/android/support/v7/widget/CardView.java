// Stand-in for android.support.v7.widget.CardView (support library cardview-v7), written for this
// project: a frame layout drawn as a card, a rounded rectangle of the card colour raised by its
// elevation, from the app:cardBackgroundColor, app:cardCornerRadius and app:cardElevation
// attributes.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    private final GradientDrawable mBackground = new GradientDrawable();

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, com.pelnenix.bearing.R.styleable.CardView,
                defStyleAttr, 0);
        // Without the attribute the card is always white here; the library picks a light or dark
        // colour from the theme's background.
        int color = a.getColor(com.pelnenix.bearing.R.styleable.CardView_cardBackgroundColor, Color.WHITE);
        float radius = a.getDimension(com.pelnenix.bearing.R.styleable.CardView_cardCornerRadius, 0f);
        float elevation = a.getDimension(com.pelnenix.bearing.R.styleable.CardView_cardElevation, 0f);
        a.recycle();
        mBackground.setColor(color);
        mBackground.setCornerRadius(radius);
        setBackground(mBackground);
        setElevation(elevation);
        setClipToOutline(radius > 0);
    }
}
