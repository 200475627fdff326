/*
 * Shows one row per Survey in the supplied list, each with the survey's name, a polls or surveys
 * icon, an optional caption, and a divider between rows. Tapping a row launches that survey. Each
 * row view carries its Survey in its tag. A single lazily created listener reads that Survey back
 * and hands it, with the SyncObject given at construction, to SurveyHelper.launchSurvey. The list
 * is held by reference, so the item count and bound rows follow its current contents.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {
    private SyncObject dataModel;
    private List<Survey> surveyList;
    private View.OnClickListener clickListener;

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Survey> surveyList, SyncObject dataModel) {
        super(dataBindAdapter);
        this.dataModel = dataModel;
        this.surveyList = surveyList;
    }


    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_row_surveypoll, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder, int position) {
        // position indexes straight into surveyList, so it must lie in 0..size-1, matching
        // getItemCount.
        Survey surveyItem = surveyList.get(position);
        // The click listener reads the Survey from this tag. Next, only the last row hides its
        // divider: with three surveys, position 2 equals size-1, so rows 0 and 1 keep theirs.
        viewHolder.itemView.setTag(surveyItem);

        //Populate Divider
        viewHolder.divider.setVisibility(surveyList.size()-1 == position? View.GONE: View.VISIBLE);

        //Populate Text
        viewHolder.text.setText(surveyItem.getName());

        //Populate Survey Image
        if (surveyItem.getSurveyType().equals(Survey.SurveyType.POLLING.toString())) {
            // Only a type equal to POLLING's string gets the polls icon. Every other value gets
            // the surveys icon.
            viewHolder.icon.setImageResource(R.drawable.icon_polls);
        } else {
            viewHolder.icon.setImageResource(R.drawable.icon_surveys);
        }

        //Populate Caption
        if(TextUtils.isEmpty(surveyItem.getSurveyCaption())){
            viewHolder.caption.setVisibility(View.GONE);
        }else{
            viewHolder.caption.setText(surveyItem.getSurveyCaption());
            // Visibility is set back to VISIBLE because a reused holder may have had its caption
            // hidden by an earlier bind.
            viewHolder.caption.setVisibility(View.VISIBLE);
        }

        //Set click listener
        viewHolder.itemView.setOnClickListener(getOnClickListener());

    }

    /**
     * Builds the listener once and returns the same instance afterwards, so every row shares it.
     */
    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener =  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast relies on bindViewHolder having stored a Survey in the row's tag.
                    SurveyHelper surveyHelper = new SurveyHelper((Survey)view.getTag(), dataModel,  view.getContext());
                    surveyHelper.launchSurvey();
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per survey, so an empty list shows no rows.
        return surveyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text, caption;
        ImageView icon;
        View divider;


        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_session_detail_survey_name);
            caption = (TextView) itemView.findViewById(R.id.view_session_detail_survey_caption);
            icon = (ImageView) itemView.findViewById(R.id.survey_icon);
            divider = itemView.findViewById(R.id.view_session_detail_surveypoll_divider);
        }
    }
}
