/*
 * Builds the guide screen from data-bound layouts. The root layout gets a GuideViewModel that
 * starts loading cards, then the event lockup, an optional countdown and the quick links are
 * inflated into guide_header in that order. The countdown is driven by a Runnable on a main-thread
 * Handler that reposts itself each minute and is removed in onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.guide.view;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.databinding.EventCountdownLayoutBinding;
import com.pelnenix.bearing.databinding.EventLockupLayoutBinding;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding;
import com.pelnenix.bearing.databinding.QuickLinksLayoutBinding;

/**
 * The home of a NAX event's guide: above its cards ({@link GuideCardsManager}, loaded by a
 * {@link GuideViewModel} bound to nax_guide_layout) the event's lockup, the countdown to its start
 * while it has not begun, and its launch items as quick links.
 */
public class NaxGuideFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdownTick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NaxGuideLayoutBinding binding = DataBindingUtil.inflate(inflater, R.layout.nax_guide_layout, container, false);
        GuideViewModel viewModel = new GuideViewModel();
        binding.setViewModel(viewModel);
        viewModel.loadCards();

        ViewGroup header = (ViewGroup) binding.getRoot().findViewById(R.id.guide_header);
        Event event = Event.getSelectedEvent();
        // Attaching to header appends each layout, so the header reads lockup, countdown, quick
        // links.
        EventLockupLayoutBinding lockup = DataBindingUtil.inflate(inflater, R.layout.event_lockup_layout, header, true);
        lockup.setViewModel(new EventLockupViewModel(event));
        // With no event or no start date, the countdown is skipped.
        if (event != null && event.getStartDateUtc() != null && !event.hasStarted()) {
            EventCountdownLayoutBinding countdown = DataBindingUtil.inflate(inflater, R.layout.event_countdown_layout, header, true);
            showCountdown(countdown, event.getStartDateUtc().getTime());
        }
        QuickLinksLayoutBinding quickLinks = DataBindingUtil.inflate(inflater, R.layout.quick_links_layout, header, true);
        quickLinks.setViewModel(new QuickLinksViewModel());
        return binding.getRoot();
    }

    /** The countdown moves on as each minute passes; it goes when the event begins. */
    private void showCountdown(final EventCountdownLayoutBinding countdown, final long start) {
        final CountdownViewModel model = new CountdownViewModel();
        countdown.setViewModel(model);
        countdownTick = new Runnable() {
            @Override
            public void run() {
                // left is the milliseconds still to go; at zero or below, the countdown hides and
                // stops reposting.
                long left = start - System.currentTimeMillis();
                if (left <= 0) {
                    countdown.getRoot().setVisibility(View.GONE);
                    return;
                }
                model.countDownTo(start);
                // The delay runs to just past the next whole minute of remaining time. With 125000
                // ms left, 125000 % 60000 + 1 = 5001 ms, leaving 119999 ms. The +1 keeps the delay
                // above zero when left is an exact number of minutes.
                handler.postDelayed(this, left % 60000 + 1);
            }
        };
        // The first tick runs at once, so the model has its value before the view shows.
        countdownTick.run();
    }

    @Override
    public void onDestroyView() {
        // This stops the loop from updating a view that is gone; when no countdown was shown,
        // countdownTick is null and nothing is removed.
        handler.removeCallbacks(countdownTick);
        super.onDestroyView();
    }
}
