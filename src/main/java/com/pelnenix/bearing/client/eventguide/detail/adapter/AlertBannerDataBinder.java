/*
 * Shows a dismissible banner as one section of a data-bound list. The binder holds the text and
 * the callback, and each bind wires the row's two click targets. The dismissed flag drives
 * getItemCount, so after a close the binder reports no rows and the refresh removes the row. The
 * flag lives in the binder rather than the holder, so the banner stays gone for as long as this
 * binder is in use.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * Binds one banner row with a call to action. Tapping it goes to the callback; the close button
 * tells the callback and removes the row.
 */
public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {

    private final String text;
    private final AlertBannerCallback callback;
    /**
     * Set once by the close button and never cleared, so this binder cannot bring the banner back.
     */
    private boolean dismissed;

    public AlertBannerDataBinder(RecyclerViewDataBindAdapter adapter, String text, AlertBannerCallback callback) {
        super(adapter);
        this.text = text;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_alert_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(text);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be null; a tap on the banner then does nothing.
                if (callback != null) {
                    callback.onBannerClick();
                }
            }
        });
        holder.dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second tap that arrives before the row is gone, so onDismiss
                // runs at most once.
                if (dismissed) {
                    return;
                }
                dismissed = true;
                if (callback != null) {
                    callback.onDismiss();
                }
                // Runs after dismissed is set, so the refresh sees a count of 0 and drops the row.
                notifyBinderDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // 1 before dismissal and 0 after it; the binder never reports more than one row.
        return dismissed ? 0 : 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        View dismiss;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_detail_alert_banner_text);
            dismiss = itemView.findViewById(R.id.view_detail_alert_banner_dismiss);
        }
    }
}
