/*
 * Builds one switch for each overridable feature inside the layout's list, plus a master override
 * switch, and writes every toggle back through DebugApplicationSettings. The feature switches are
 * made in code, so their enabled state is taken from the override value when they are created.
 * After that, the override listener keeps them in step by walking the list's children.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;

/**
 * The feature flags tool (nx://debugFeatureFlags): turns override mode on or off and sets each
 * overridable feature; ApplicationSettings.isFeatureEnabled follows these values while override
 * mode is on. Every change is saved at once.
 */
public class DebugFeatureFlagsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_feature_flags_fragment, container, false);
        final LinearLayout list = (LinearLayout) view.findViewById(R.id.debug_feature_flags_list);

        // Each switch shows the feature's overridden value as DebugApplicationSettings keeps it.
        // featureName is final so the listener can capture it.
        for (final String featureName : DebugApplicationSettings.debugFeatureNames) {
            Switch flag = new Switch(inflater.getContext());
            flag.setText(featureName);
            flag.setChecked(DebugApplicationSettings.isOverriddenFeatureEnabled(featureName));
            flag.setEnabled(DebugApplicationSettings.getOverrideFlags());
            flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The value is set first and then saved, so the saved settings hold the new
                    // value.
                    DebugApplicationSettings.overrideFeatureFlag(featureName, isChecked);
                    DebugApplicationSettings.save();
                }
            });
            list.addView(flag);
        }

        Switch override = (Switch) view.findViewById(R.id.debug_feature_flags_override);
        // Starts at the saved override mode, the same value the feature switches used above for
        // their enabled state.
        override.setChecked(DebugApplicationSettings.getOverrideFlags());
        override.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                DebugApplicationSettings.setOverrideFlags(isChecked);
                DebugApplicationSettings.save();
                // The features can only be set while their values are in force.
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Walks every child of the list, so any view in it is enabled or disabled
                    // along with the feature switches.
                    list.getChildAt(i).setEnabled(isChecked);
                }
            }
        });
        return view;
    }
}
