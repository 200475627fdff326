package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A person's avatar: the image, or the person's initials (id default_person_initials) when there
 * is no image.
 */
public class PersonAvatarPendingImageLayout extends PendingImageLayout
{
    private TextView initialsTextView;

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Null until inflation is done, and also when the layout has no child with this id.
        initialsTextView = (TextView) findViewById(R.id.default_person_initials);
    }

    public TextView getInitialsTextView()
    {
        return initialsTextView;
    }
}
