/*
 * Binds the live Q&A rows of a session detail list. Row 0 submits a question, or shows a locked
 * guideline while Q&A is inactive. Row 1 exists only for moderators and opens moderation.
 * updateItemCount derives the row count from the SessionLiveQAState; the constructor and
 * updateLiveQaState both call it, and updateLiveQaState also asks the adapter to rebind. Each
 * bound row stores its position as its view tag, and one shared click listener reads that tag to
 * choose where to navigate, so the two switches must stay in step.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

public class LiveQADataBinder extends RecyclerViewDataBinder<LiveQADataBinder.ViewHolder> {

    /**
     * Created on the first bind and reused by every row; it reads sessionOid and liveQaState when
     * clicked, so state passed to updateLiveQaState later is used without rebuilding it.
     */
    private View.OnClickListener clickListener;
    private SessionLiveQAState liveQaState;
    /**
     * Cached row count: 0 when the state is null or not enabled, 2 when enabled for a moderator,
     * otherwise 1.
     */
    private int itemCount;
    private String sessionOid;

    public LiveQADataBinder(RecyclerViewDataBindAdapter addable, String sessionOid, SessionLiveQAState liveQaState) {
        super(addable);
        this.sessionOid = sessionOid;
        this.liveQaState = liveQaState;
        // The count must be known before the adapter first asks getItemCount.
        updateItemCount();
    }

    @Override
    public LiveQADataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_liveqa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(LiveQADataBinder.ViewHolder viewHolder, int position) {
        // Leaves the row untouched when no state has been supplied.
        if (liveQaState == null) {
            return;
        }
        // The click listener reads this tag to pick the row's action, so it must be set before the
        // listener is attached.
        viewHolder.itemView.setTag(position);
        Context context = viewHolder.itemView.getContext();
        switch (position) {
            case 0:
                // While Q&A is not active, show the submission guideline and disable the row
                if (liveQaState != null && liveQaState.isActive()) {
                    viewHolder.text.setText(context.getString(R.string.session_detail_live_q_a_submit_question));
                    viewHolder.lockIcon.setVisibility(View.GONE);
                    viewHolder.itemView.setEnabled(true);
                } else {
                    viewHolder.text.setText(context.getString(R.string.session_detail_live_q_a_submission_guideline));
                    viewHolder.lockIcon.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setEnabled(false);
                }
                
                break;
            // Only reachable when itemCount is 2, that is for moderators.
            case 1:
                viewHolder.text.setText(context.getString(R.string.session_detail_live_q_a_moderator_access));
                viewHolder.lockIcon.setVisibility(View.GONE);
                viewHolder.itemView.setEnabled(true);
                break;
        }
        // hide the divider for the last position
        viewHolder.divider.setVisibility(itemCount - 1 == position ? View.GONE : View.VISIBLE);
        // set the available click listener
        viewHolder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = view -> {
                // The cast assumes the row is hosted in an Activity; case 0 further assumes that
                // Activity is a DetailActivity.
                Activity context = (Activity) view.getContext();
                CompassUriBuilder builder = new CompassUriBuilder();
                IntentBuilder intentBuilder = new IntentBuilder();
                // Uses the tag written in bindViewHolder, not the adapter position, to choose the
                // action.
                int position = (Integer) view.getTag();

                switch(position) {
                    case 0:
                        DetailActivity detailActivity = (DetailActivity) context;
                        // Starting through the tagged fragment delivers the result for request
                        // code 555 to that fragment; if no fragment carries the tag, the click
                        // does nothing.
                        Fragment detailFragment = detailActivity.getSupportFragmentManager().findFragmentByTag("detail_fragment_tag");
                        if (detailFragment != null) {
                            builder.encodedPath("nx://questionSubmission");
                            // The submission screen receives the session oid, the moderator flag
                            // as "true" or "false", and the URL to post questions to, all as query
                            // parameters of the nx URL.
                            builder.appendQueryParameter("session_oid", sessionOid)
                                   .appendQueryParameter("isModerator", Boolean.toString(liveQaState.isModerator()))
                                   .appendQueryParameter("post_question_url", liveQaState.getPostQuestionUrl());

                            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, builder.toString());
                            detailFragment.startActivityForResult(intent, 555);
                        }
                    break;
                    case 1:
                        builder.encodedPath("nx://questionsModeration");
                        builder.appendQueryParameter("session_oid", sessionOid);
                        // Moderation opens through the Activity's access handler with only the
                        // session oid and a null third argument.
                        NavigationHelper.openWithAccessHandler(AccessHandler.get(context), builder.toString(), null);
                        break;
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Replaces the state, recounts rows, then notifies the adapter. For example, a moderator whose
     * Q&A becomes disabled goes from 2 rows to 0.
     */
    public void updateLiveQaState(SessionLiveQAState liveQaState) {
        this.liveQaState = liveQaState;
        updateItemCount();
        notifyBinderDataSetChanged();
    }

    /**
     * Null or disabled state yields no rows, so nothing is bound or clickable.
     */
    private void updateItemCount(){
        if (liveQaState == null || !liveQaState.isEnabled()) {
            itemCount = 0;
        } else {
            itemCount =  liveQaState.isModerator()? 2 : 1;
        }
    }

    /**
     * Looks up the row's text, lock icon and divider once, when the row view is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView lockIcon;
        View divider;
        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_session_detail_liveqa_row_text);
            lockIcon = (ImageView) itemView.findViewById(R.id.liveqa_lock_icon);
            divider = itemView.findViewById(R.id.view_session_detail_liveqa_divider);
        }
    }
}
