/*
 * Shows each setting's title as a row, reusing recycled views through a holder kept in the view's
 * tag. Only the last row shows its divider.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class SideNavSettingsAdapter extends ArrayAdapter<SideNavSettingsModel.SideNavSetting> {
    public SideNavSettingsAdapter(Context context, SideNavSettingsModel settings) {
        // Resource 0 is passed because getView inflates its own layout.
        super(context, 0, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_setting, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.dividerView = convertView.findViewById(R.id.list_item_divider);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.list_item_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SideNavSettingsModel.SideNavSetting setting = getItem(position);
        if (setting != null) {
            viewHolder.titleView.setText(setting.getTitle());
        }

        // Both branches set visibility because recycled views carry the previous row's state. With
        // 3 items, only position 2 shows the divider.
        if (position == getCount() - 1) {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dividerView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        View dividerView;
        TextView titleView;
    }
}
