/*
 * Backs the notes list screen. It holds the recycler adapter that shows the notes and fills an
 * empty-list placeholder whose content depends on whether the user is signed in. It builds an
 * email from the notes the adapter currently holds and reports page views and export counts to
 * analytics. The adapter and the action listener come in through the constructor, while the
 * placeholder view is bound later through setEmptyListViewHolder, which must run before
 * updateEmptyView. The placeholder's sign-in button passes its clicks back to the action listener.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class MyNotesViewModel
{
    private MyNotesRecyclerAdapter adapter;
    private EmptyListViewHolder emptyListViewHolder;
    private IMyNotesAction myNotesActionListener;

    /**
     * The empty-list holder is not set here and stays null until setEmptyListViewHolder is called.
     */
    public MyNotesViewModel(MyNotesRecyclerAdapter adapter, IMyNotesAction myNotesAction)
    {
        this.adapter = adapter;
        this.myNotesActionListener = myNotesAction;
    }

    public void swapData(List<MyNote> notes)
    {
        // Replaces the adapter's data, which shareNotesByEmail and logNotesExportMetrics later
        // read from the same adapter.
        adapter.swapData(notes);
    }

    public MyNotesRecyclerAdapter getAdapter()
    {
        return adapter;
    }

    public void setEmptyListViewHolder(View view)
    {
        emptyListViewHolder = new EmptyListViewHolder(view);
    }

    /**
     * Throws a NullPointerException if setEmptyListViewHolder has not been called yet, since the
     * holder field is still null.
     */
    public void updateEmptyView() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);

        // Each branch sets the visibility of both the title and the action button, so calling this
        // again after the sign-in state changes leaves no view from the other state showing.
        if (AuthenticationHelper.isAuthenticated())
        {
            setupAuthenticatedEmptyList();
        }
        else
        {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList()
    {
        Context context = ApplicationDelegate.getContext();

        emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_notes_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    private void setupNotAuthenticatedEmptyList()
    {
        Context context = ApplicationDelegate.getContext();

        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_log_in_prompt));
        emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.my_notes_log_in_button));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myNotesActionListener.login();
            }
        };
    }

    /**
     * Creates and opens an email with the formatted notes
     */
    public void shareNotesByEmail(MyNotesActivity activity) {
        Event event = ActiveEventHelper.getActiveEvent(activity);
        NotesSharingHelper helper = new NotesSharingHelper();
        // ACTION_SENDTO with a mailto URI and no recipient limits the choice to apps that handle
        // email and leaves the address for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, helper.getEmailSubject(event));
        // The sharing helper builds the body as HTML from the adapter's notes, and Html.fromHtml
        // followed by toString keeps only its plain text for EXTRA_TEXT.
        String emailText = Html.fromHtml(helper.getEmailBody(event, adapter.getData())).toString();
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(
                R.string.universal_action_chooser)));
    }

    public void logNotesExportMetrics() {
        AnalyticsEngine.logNoteExport(adapter.getItemCount());
    }

    public void logMyNotesMetrics(String viewTitle, Bundle extras) {
        TrackedParameterMap viewParams = new TrackedParameterMap();
        viewParams.put(TrackedParameterType.VIEW_TITLE, viewTitle);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, null, extras, viewParams);
    }
}
