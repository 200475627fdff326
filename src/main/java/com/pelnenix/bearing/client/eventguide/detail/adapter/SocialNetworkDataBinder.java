/*
 * Renders one row of LinkedIn, Facebook and Twitter buttons for a single social-data entity, and
 * on tap opens the tapped button's URL and logs an analytics action. The constructor copies the
 * entity's oid, table name and three URLs once. bindViewHolder hides each button whose URL is
 * empty; otherwise it stores the URL in that button's view tag and attaches one shared listener.
 * The listener reads the URL back from the tag, starts whatever intent IntentBuilder builds for
 * it, and passes the URL to logSocialAction, which compares it with the stored fields to name the
 * network.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ISocialData;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    private View.OnClickListener clickListener;
    /**
     * These values are captured once in the constructor, and the binder never reads the data
     * object again.
     */
    String oid, tableName, linkedInUrl, facebookUrl, twitterUrl;

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, ISocialData dataClass) {
        super(dataBindAdapter);
        oid = dataClass.getSocialDataEntityOid();
        tableName = dataClass.getSocialDataEntityTableName();
        linkedInUrl = dataClass.getLinkedinUrl();
        facebookUrl = dataClass.getFacebookUrl();
        twitterUrl = dataClass.getTwitterUrl();
    }

    @Override

    public ViewHolder newViewHolder(ViewGroup parent) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.person_detail_socialnetwork_buttons, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder, int position) {
        // Each branch sets visibility explicitly, so a reused holder whose button was hidden by an
        // earlier bind is shown again when a URL is present.
        if(TextUtils.isEmpty(linkedInUrl)){
            viewHolder.linkedInButton.setVisibility(View.GONE);
        } else {
            viewHolder.linkedInButton.setVisibility(View.VISIBLE);
            // The URL travels in the view tag, so one listener can serve all three buttons and
            // still know which link was tapped.
            viewHolder.linkedInButton.setTag(linkedInUrl);
            viewHolder.linkedInButton.setOnClickListener(getOnClickListener());
        }

        if(TextUtils.isEmpty(facebookUrl)){
            viewHolder.facebookButton.setVisibility(View.GONE);
        } else {
            viewHolder.facebookButton.setVisibility(View.VISIBLE);
            viewHolder.facebookButton.setTag(facebookUrl);
            viewHolder.facebookButton.setOnClickListener(getOnClickListener());
        }

        if(TextUtils.isEmpty(twitterUrl)){
            viewHolder.twitterButton.setVisibility(View.GONE);
        } else {
            viewHolder.twitterButton.setVisibility(View.VISIBLE);
            viewHolder.twitterButton.setTag(twitterUrl);
            viewHolder.twitterButton.setOnClickListener(getOnClickListener());
        }
    }

    /**
     * Creates the listener on first use and returns the same instance on every later call, so all
     * buttons share it.
     */
    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener =  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Views whose tag is not a String are ignored, so nothing is opened or logged
                    // for them.
                    if (view.getTag() instanceof String) {

                        String url = (String) view.getTag();
                        IntentBuilder builder = new IntentBuilder();
                        try {
                            view.getContext().startActivity(builder.buildIntentFromUrl(view.getContext(), url));
                        } catch (NullIntentException e){
                            // No intent for this url; nothing is started.
                        }
                        // This call comes after the try/catch, so the action is logged even when
                        // no intent could be built for the URL.
                        logSocialAction(url);
                    }
                }
            };
        }
        return clickListener;
    }

    /**
     * The network is found by comparing the URL with the stored URLs in the order LinkedIn,
     * Facebook, Twitter, and the first match wins. If Facebook and Twitter shared the same URL, a
     * tap is logged as Facebook. If nothing matches, NETWORK is sent as an empty list.
     */
    private void logSocialAction(String url) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        TrackedParameterValue temp = null;
        // The capacity is one because at most one network name is ever added.
        List<String> networkParam = new ArrayList<String>(1);

        if(url.equals(linkedInUrl)){
            temp = TrackedParameterValue.AUTH_PROVIDER_LINKEDIN;
            networkParam.add(temp.toString());
        } else if(url.equals(facebookUrl)){
            temp = TrackedParameterValue.AUTH_PROVIDER_FACEBOOK;
            networkParam.add(temp.toString());
        } else if (url.equals(twitterUrl)){
            temp = TrackedParameterValue.AUTH_PROVIDER_TWITTER;
            networkParam.add(temp.toString());
        }

        params.put(TrackedParameterType.NETWORK, networkParam );
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);

        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);

    }

    @Override
    public int getItemCount() {
        // The whole button strip is a single item, whichever buttons are visible.
        return 1;
    }

    /**
     * Looks up the three button views once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        View linkedInButton, facebookButton, twitterButton;

        public ViewHolder(View itemView){
            super(itemView);
            linkedInButton = itemView.findViewById(R.id.detail_linkedin_button);
            facebookButton = itemView.findViewById(R.id.detail_facebook_button);
            twitterButton = itemView.findViewById(R.id.detail_twitter_button);
        }
    }
}
