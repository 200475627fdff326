/*
 * Adapts a cursor of social wall posts to a RecyclerView, choosing a text or photo tile per row
 * and adding a loading spinner row while more pages remain. getItemAtPosition parses each row's
 * "object" column into a SocialWallItemObject, and both getItemViewType and onBindViewHolder call
 * it. The view type is a layout resource id, so onCreateViewHolder inflates it directly and picks
 * the matching holder. The hasMore flag adds one row past the cursor's last index; positions past
 * the cursor yield no item, so that row binds as non-clickable. Each bound tile carries its post
 * link as the view tag, and one shared listener opens http or https links after logging the visit.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class SocialWallAdapter extends RecyclerView.Adapter<SocialWallAdapter.ViewHolder> {

    /**
     * Null until swapCursor supplies one; a null cursor counts as zero rows.
     */
    private Cursor cursor;
    /**
     * When true, one spinner row follows the cursor rows.
     */
    private boolean hasMore;
    /**
     * Created lazily and shared by all rows; each row's link comes from the clicked view's tag, so
     * one instance serves every row.
     */
    private View.OnClickListener onClickListener;

    public SocialWallAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it is inflated as is.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.sw_text_post_item:
                return new TextPostViewHolder(itemView);
            case R.layout.sw_photo_post_item:
                return new PhotoPostViewHolder(itemView);
            case R.layout.sw_load_more_spinner:
            // Any type it does not recognise falls back to the spinner holder.
            default:
                return new LoadingIndicatorViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Null for the spinner row, whose position equals the cursor count, so that row gets no
        // data and no click handling.
        SocialWallItem.SocialWallItemObject model = getItemAtPosition(position);
        if (model != null) {
            holder.bindSocialPostData(model);

            holder.itemView.setClickable(true);
            // The click listener reads the link back from this tag when the row is tapped.
            holder.itemView.setTag(model.getLink());
            holder.itemView.setOnClickListener(getOnClickListener());
        } else {
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        //Load More progress indicator shows when hasMore() = true, add 1 beyond last index
        return (cursor == null ? 0 : cursor.getCount()) + (hasMore ? 1 : 0);
    }

    public void swapCursor(Cursor newCursor) {
        this.cursor = newCursor;
        // Notifies a full change because the old and new cursors are not compared row by row.
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        // Returning when nothing changed keeps insert and remove notifications matched to real
        // flag changes.
        if (this.hasMore == hasMore) {
            return;
        }
        this.hasMore = hasMore;
        // The spinner row follows the data: it is inserted when the flag turns on and removed
        // when it turns off.
        if (hasMore) {
            // Example with 5 cursor rows: the flag is already true, so getItemCount is 6 and the
            // spinner is inserted at index 5.
            notifyItemInserted(getItemCount() - 1);
        } else {
            // With the flag now false, getItemCount is back to the cursor count, which is the
            // spinner's former index; with 5 rows, index 5 is removed.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int getItemViewType(int position) {
        //if Load More row, render a loading progress indicator
        if (hasMore && position == (getItemCount() - 1)) {
            return R.layout.sw_load_more_spinner;
        }

        //use item data to determine view type
        cursor.moveToPosition(position);
        SocialWallItem.SocialWallItemObject model = getItemAtPosition(position);
        // A post with no image URL, or a row that yields no item, renders as a text tile. The
        // photo holder may still load a thumbnail instead of this URL.
        if (model == null || TextUtils.isEmpty(model.getImageUrl())) {
            return R.layout.sw_text_post_item;
        }

        return R.layout.sw_photo_post_item;
    }

    private SocialWallItem.SocialWallItemObject getItemAtPosition(int position) {
        SocialWallItem.SocialWallItemObject result = null;
        if (cursor != null) {
            // Positions at or past the end of the cursor, such as the spinner row, return null
            // instead of moving the cursor out of range.
            if (cursor.getCount() <= position) {
                return null;
            }

            cursor.moveToPosition(position);
            // The "object" column holds the whole post, which SocialWallItemObject parses. A new
            // object is built on every call, so type lookup and binding each parse the row.
            result = new SocialWallItem.SocialWallItemObject(
                    cursor.getString(cursor.getColumnIndex("object")));
        }
        return result;
    }

    public View.OnClickListener getOnClickListener() {
        if (onClickListener == null) {
            this.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only String tags are treated as links; a missing or empty link means the tap
                    // does nothing.
                    if (view.getTag() instanceof String) {
                        String link = (String) view.getTag();
                        if (TextUtils.isEmpty(link)) { return; }
                        Context context = view.getContext();
                        IntentBuilder intentBuilder = new IntentBuilder();

                        //send users to browser if url is http or https
                        if (URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link)) {
                            // The visit is logged before the activity starts, so it is recorded
                            // even if no intent can be built.
                            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_SOCIAL_WALL, "", link);
                            try {
                                context.startActivity(intentBuilder.buildIntentFromUrl(context, link));
                            } catch (NullIntentException e) {}
                        }
                    }
                }
            };
        }
        return this.onClickListener;
    }

    public static class LoadingIndicatorViewHolder extends ViewHolder {

        public LoadingIndicatorViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The spinner row shows only its layout and has no data to bind.
         */
        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject data) {

        }
    }

    public static class TextPostViewHolder extends ViewHolder {

        TextView textContent;
        ImageView socialMediaLogo;

        public TextPostViewHolder(View itemView) {
            super(itemView);
            textContent = (TextView) itemView.findViewById(R.id.social_post_text_content);
            socialMediaLogo = (ImageView) itemView.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject data) {
            textContent.setText(data.getText());
            FeedItem.ObjectType objectType = data.getObjectType();
            int socialMediaIconRes;
            // Instagram and Flickr get their own logos; every other type shows the blue Twitter
            // logo.
            switch (objectType) {
                case INSTAGRAM:
                    socialMediaIconRes = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    socialMediaIconRes = R.drawable.sw_flickr_logo;
                    break;
                default:
                    socialMediaIconRes = R.drawable.sw_twitter_logo_blue;
            }
            socialMediaLogo.setImageResource(socialMediaIconRes);
        }
    }

    public static class PhotoPostViewHolder extends ViewHolder {
        private static final String TAG = "SocialWallAdapter$PhotoPostViewHolder";

        View gradient;
        View defaultImage;
        ImageView photo;
        ImageView socialMediaLogo;

        public PhotoPostViewHolder(View itemView) {
            super(itemView);
            gradient = itemView.findViewById(R.id.gradient);
            defaultImage = itemView.findViewById(R.id.default_image);
            photo = (ImageView) itemView.findViewById(R.id.post_image);
            socialMediaLogo = (ImageView) itemView.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject data) {

            // Holders are recycled, so each bind first resets to the placeholder with no photo,
            // gradient or logo. The image callback reveals them only once the new image is ready.
            defaultImage.setVisibility(View.VISIBLE);
            gradient.setVisibility(View.GONE);
            socialMediaLogo.setVisibility(View.GONE);
            photo.setImageDrawable(null);

            String imageURL = null;

            // Order of preference: the high-res thumbnail, but only when BucketUtil reports the
            // high-res bucket; then the low-res thumbnail; then the full image URL. For example, a
            // post with only a low-res thumbnail and an image URL loads the low-res thumbnail in
            // either bucket.
            if (!TextUtils.isEmpty(data.getThumbnailHighRes())  && BucketUtil.isHighResBucket()) {
                imageURL = data.getThumbnailHighRes();
            } else if (!TextUtils.isEmpty(data.getThumbnailLowRes())) {
                imageURL = data.getThumbnailLowRes();
            } else if (!TextUtils.isEmpty(data.getImageUrl())) {
                imageURL = data.getImageUrl();
            }

            // With no usable URL the tile keeps the placeholder and the hidden logo.
            if (!TextUtils.isEmpty(imageURL)) {
                try {
                    ImageLoader.loadImage(new DrawableImageViewTarget(photo) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Calling super lets the target put the drawable into photo before the
                            // overlays are shown.
                            super.onResourceReady(resource, transition);
                            defaultImage.setVisibility(View.GONE);
                            gradient.setVisibility(View.VISIBLE);
                            socialMediaLogo.setVisibility(View.VISIBLE);
                        }
                    }, imageURL);
                } catch (IllegalArgumentException iae) {
                    CCLogger.warn(TAG, "error loading image at " + data.getImageUrl() + "\nencounter exception: " + iae.getMessage());
                }
            }

            FeedItem.ObjectType objectType = data.getObjectType();
            int socialMediaIconRes;
            // Same mapping as the text tile, except the fallback is the white Twitter logo drawn
            // over the photo.
            switch (objectType) {
                case INSTAGRAM:
                    socialMediaIconRes = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    socialMediaIconRes = R.drawable.sw_flickr_logo;
                    break;
                default:
                    socialMediaIconRes = R.drawable.sw_twitter_logo_white;
            }
            socialMediaLogo.setImageResource(socialMediaIconRes);
        }
    }

    /**
     * Base holder; each subclass binds a parsed post into the views of its own layout.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }

        public abstract void bindSocialPostData(SocialWallItem.SocialWallItemObject data);
    }
}
