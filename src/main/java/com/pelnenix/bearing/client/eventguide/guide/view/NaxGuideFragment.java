package com.pelnenix.bearing.client.eventguide.guide.view;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding;

/**
 * The home of a NAX event's guide: its cards ({@link GuideCardsManager}), loaded by a
 * {@link GuideViewModel} bound to nax_guide_layout.
 */
public class NaxGuideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NaxGuideLayoutBinding binding = DataBindingUtil.inflate(inflater, R.layout.nax_guide_layout, container, false);
        GuideViewModel viewModel = new GuideViewModel();
        binding.setViewModel(viewModel);
        viewModel.loadCards();
        return binding.getRoot();
    }
}
