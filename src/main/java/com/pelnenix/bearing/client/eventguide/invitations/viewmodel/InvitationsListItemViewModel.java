/*
 * Holds one invitation appointment for a list row and lets the row accept, decline or open it.
 * newInstance creates the view model and sets the inherited appointment field, which every other
 * method then reads. Accept and decline first run the parent's handling. They then ask a
 * MyScheduleHandler to update the current user's invitee state asynchronously, tagged with the
 * invitation action context.
 */
package com.pelnenix.bearing.client.eventguide.invitations.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class InvitationsListItemViewModel extends AppointmentDetailMainSectionViewModel
{
    private MyScheduleHandler handler = new MyScheduleHandler();

    /**
     * Use this factory so that appointment is set, since the accept, decline, name and navigation
     * methods read it without a null check.
     */
    public static InvitationsListItemViewModel newInstance(Appointment appt)
    {
        InvitationsListItemViewModel inviteList = new InvitationsListItemViewModel();
        inviteList.appointment = appt;
        return inviteList;
    }

    @Override
    public void acceptAppointment(View v)
    {
        super.acceptAppointment(v);
        // Sends ACCEPTED for the signed-in user's ident on this appointment's oid, after the
        // parent's handling has already run.
        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
            ScheduleItemInvitee.State.ACCEPTED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
    }

    @Override
    public void declineAppointment(View v)
    {
        super.declineAppointment(v);
        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
            ScheduleItemInvitee.State.DECLINED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
    }

    public String getAppointmentRequestersName() {
        // With no requesters this returns an empty string instead of indexing an empty list, and
        // with several requesters only the first name is shown.
        if (appointment.getRequesters().size() > 0) {
            return appointment.getRequesters().get(0).getName();
        } else {
            return "";
        }
    }

    public void navigateToDetailPage(View v) {
        Uri.Builder builder = Uri.parse("nx://detail").buildUpon();
        builder.appendQueryParameter("tableName", "schedule_items");
        builder.appendQueryParameter("oid", appointment.getOid());
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(v.getContext(), builder.toString());
        v.getContext().startActivity(intent);
    }
}
