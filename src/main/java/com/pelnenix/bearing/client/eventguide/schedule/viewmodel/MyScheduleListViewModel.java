package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

/**
 * The rows of My Schedule: the user's own schedule items, leaving out invitations the user
 * declined; signed in, only the items of that user.
 */
public class MyScheduleListViewModel extends BaseScheduleListViewModel {

    @Override
    protected String getListName() {
        return "my-schedule";
    }

    @Override
    protected ScheduleCriteriaHelper.Builder getCriteriaBuilder(String daySection, ScheduleFilter scheduleFilter, String searchQuery) {
        // Declined invitations are left out whether or not the user is signed in.
        ScheduleCriteriaHelper.Builder builder = super.getCriteriaBuilder(daySection, scheduleFilter, searchQuery)
                .ignoreState(ScheduleItemInvitee.State.DECLINED);
        // Signed out, no user filter is added, so the rows are not narrowed to one user.
        if (AuthenticationHelper.isAuthenticated()) {
            builder.onlyLoggedInUser(User.getInstance().getIdent());
        }
        return builder;
    }
}
