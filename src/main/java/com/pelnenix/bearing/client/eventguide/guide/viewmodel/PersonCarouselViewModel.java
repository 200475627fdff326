/*
 * Exposes a title, subtext and image URL for a person card in a carousel. It also opens that
 * person's detail screen when clicked.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class PersonCarouselViewModel extends BaseObservable {

    private String title;
    private String subText;
    private String oid;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getSubText() {
        return subText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A null or empty URL hides the image view instead of loading it.
     */
    public static void loadImage(RoundedLoadableImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.loadImage(imageView, url);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void onClick(Context context) {
        if (!TextUtils.isEmpty(oid)) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "attendees");
            uriBuilder.appendQueryParameter("oid", oid);
            String uri = uriBuilder.toString();
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, uri));
        }
    }
}
