/*
 * Feeds FeedItems from an ActivityFeedModel into a RecyclerView of post rows and redraws them when
 * the model reports a finished or cancelled load. The adapter registers itself as the model's
 * delegate, so swapping models moves that registration and starts a load. Each visible row is
 * bound through a CommentValuesModel built from its FeedItem. updateItem copies like, comment and
 * flag state from an edited item onto matching entries.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.FeedItem;

import java.lang.ref.WeakReference;

public class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedViewHolder> implements IModelDelegate {
    
    private static final String TAG = "ActivityFeedAdapter";
    
    private ActivityFeedModel model;
    /**
     * Held weakly, so the adapter alone does not keep the context reachable; getContext returns
     * null once it is collected.
     */
    private WeakReference<Context> contextRef;
    
    public ActivityFeedAdapter(ActivityFeedModel model, Context context) {
        super();
        
        this.setModel(model);
        this.setContext(context);
    }
    
    /**
     * Unregisters from the old model first so it stops calling this adapter; a null model only
     * clears the registration. A non-null model is then asked to load through loadWithMore(false).
     */
    public void setModel(ActivityFeedModel model) {
        if (this.model != null) {
            this.model.removeDelegate(this);
        }
        this.model = model;
        
        if (this.model != null) {
            this.model.addDelegate(this);
            this.model.loadWithMore(false);
        }
        
        notifyDataSetChanged();
    }
    
    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }
    
    public Context getContext() {
        return (contextRef != null) ? contextRef.get() : null;
    }

    @Override
    public void modelDidStartLoad(IModel model) {

    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        notifyDataSetChanged();
    }

    @Override
    public ActivityFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.social_post_list_item, parent, false);
        
        // The stored context must be an AppCompatActivity or this cast throws; if it was
        // collected, the holder receives null.
        return new ActivityFeedViewHolder((AppCompatActivity) getContext(), view);
    }
    
    @Override
    public void onBindViewHolder(ActivityFeedViewHolder holder, int position) {
        FeedItem feedItem = (FeedItem) model.getItem(position);
        // A removed item is returned without binding; its holder is hidden and tagged with its position.
        if (feedItem.getRemoved()) {
            // Removed items are not bound
            holder.itemView.setTag(position);
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        
        holder.itemView.setTag(position);
        
        CommentValuesModel valuesModel = new CommentValuesModel(feedItem);
        holder.setValuesModel(valuesModel);

        holder.bindWidgets();
        
        holder.setCommentsNavigatable(feedItem);
    }
    
    @Override
    public int getItemCount() {
        return model.getCount();
    }
    
    /**
     * Scans every entry and matches on the oid of the inner object, skipping entries or edits that
     * have no object. For example, if the edit's object oid equals entry 3's, entry 3 takes its
     * comment total, likes JSON, like total, flag JSON and both includes-you flags. Synchronized
     * so that concurrent calls on this adapter run one at a time.
     */
    public synchronized void updateItem(FeedItem modifiedItem) {
        int modelCount = model.getCount();
        for (int i = 0; i < modelCount; i++) {
            Object item = model.getItem(i);
            FeedItem.FeedItemObject thisObject = ((FeedItem)item).getObject();
            
            if ((((FeedItem)item).getObject()) != null) {
                FeedItem.FeedItemObject thatObject = modifiedItem.getObject();

                if (thatObject != null) {
                    if(thisObject != null && thatObject.getOid().equals(thisObject.getOid())) {
                        ((FeedItem)item).setCommentsCount(thatObject.getCommentsTotalCount());
                        ((FeedItem)item).setLikes(thatObject.getLikesJson());
                        ((FeedItem)item).setLikesCount(thatObject.getLikesTotalCount());
                        ((FeedItem)item).setLikesIncludesYou(thatObject.getLikesIncludesYou());
                        ((FeedItem)item).setFlag(thatObject.getFlagJson());
                        ((FeedItem)item).setFlagIncludesYou(thatObject.getFlagIncludesYou());

                        // A removed edit deletes the entry and ends the scan, because later
                        // indices have shifted. Otherwise the loop goes on, so every other entry
                        // with the same oid is updated too.
                        if (modifiedItem.getRemoved()) {
                            model.removeItem(i);
                            notifyDataSetChanged();
                            break;
                        } else {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
