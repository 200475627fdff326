package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;

/**
 * Frame around an image that is loaded later: holds the image view (id image_view) and a progress
 * bar (id progress_bar) declared as its children in the layout.
 */
public class PendingImageLayout extends FrameLayout
{
    private ImageView imageView;
    private ProgressBar progressBar;

    public PendingImageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Children exist only once inflation is done, so they are looked up here. Before that, or
        // when the layout lacks a child with the id, the getters return null.
        imageView = (ImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public ProgressBar getProgressBar()
    {
        return progressBar;
    }
}
