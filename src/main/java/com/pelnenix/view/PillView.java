/*
 * Compact view showing an optional icon and a text label on a background, driven by a PillState
 * that holds resource ids. The icon and text children are found by id after inflation, so
 * setPillState works only on an instance inflated from a layout containing pill_icon and
 * pill_text. PillState is a chainable builder in which zero means unset for text, icon and tints.
 * Its two factory methods turn integer status or capacity codes into ready states, and a state
 * with no text hides the whole view.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.DrawableTintingUtil;

public class PillView extends LinearLayout{
    private ImageView pillIcon;
    private TextView pillText;
    private PillState pillState;

    public PillView(Context context) {
        super(context);
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pillIcon = (ImageView) findViewById(R.id.pill_icon);
        pillText = (TextView) findViewById(R.id.pill_text);
    }

    public void setPillState(PillState pillState) {
        this.pillState = pillState;

        // A zero text id hides the pill and leaves the children as they were. The explicit VISIBLE
        // undoes an earlier hide when the view is reused.
        if (pillState.pillTextId != 0) {
            setVisibility(VISIBLE);
            setBackgroundResource(pillState.pillBackgroundId);
            pillText.setText(pillState.pillTextId);
            pillText.setTextColor(ContextCompat.getColor(getContext(), pillState.pillTextColorId));

            if (pillState.pillIconId != 0) {
                pillIcon.setImageResource(pillState.pillIconId);
                pillIcon.setVisibility(VISIBLE);
                // Clearing first stops a tint from a previous state staying on an icon that should
                // now show its own colours.
                pillIcon.clearColorFilter();

                if (pillState.pillIconTint != 0) {
                    // With a target colour, a colour matrix built from the target and the tint is
                    // applied. Without one, the single tint colour is applied through ImageView's
                    // SRC_ATOP filter.
                    if (pillState.pillIconTintTarget != 0) {
                        pillIcon.setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(
                                getContext().getResources().getColor(pillState.pillIconTintTarget),
                                getContext().getResources().getColor(pillState.pillIconTint)
                        )));
                    } else {
                        pillIcon.setColorFilter(getContext().getResources().getColor(pillState.pillIconTint));
                    }
                }
            } else {
                // With no icon id, the icon collapses and the text sits alone.
                pillIcon.setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Returns the last state set, or null before any has been set.
     */
    public PillState getPillState() {
        return pillState;
    }

    public static class PillState {
        /**
         * Text, icon and tint start at zero, meaning none. Background and text colour start with
         * default resources, so the factories only set what differs.
         */
        private int pillTextId = 0;
        private int pillBackgroundId = R.drawable.bkg_appointment_status_pill;
        private int pillTextColorId = R.color.cc_medium_dark_grey;

        private int pillIconId = 0;
        private int pillIconTint = 0;
        private int pillIconTintTarget = 0;

        /**
         * Each setter stores a resource id and returns this for chaining.
         */
        public PillState textId(final int textId) {
            pillTextId = textId;
            return this;
        }

        public PillState iconId(final int iconId) {
            pillIconId = iconId;
            return this;
        }

        public PillState iconTint(final int iconTint) {
            pillIconTint = iconTint;
            return this;
        }

        public PillState iconTintTarget(final int iconTintTarget) {
            pillIconTintTarget = iconTintTarget;
            return this;
        }

        public PillState backgroundId(final int backgroundId) {
            pillBackgroundId = backgroundId;
            return this;
        }

        public PillState textColorId(final int colorId) {
            pillTextColorId = colorId;
            return this;
        }

        public static PillState newInstanceWithAppointmentStatusHint(int status) {
            PillState pillState = new PillState();

            // Codes not listed leave the text id at zero, so setPillState hides the pill. For
            // example, status 4 gives the accepted text and icon on the default background with
            // the default text colour and no tint.
            switch(status) {
                case 3: // invitation pending
                    pillState.textId(R.string.appointment_status_invitation_pending)
                            .backgroundId(R.drawable.bkg_pending_pill);
                    break;
                case 4: // invitation accepted
                    pillState.textId(R.string.appointment_status_invitation_accepted)
                            .iconId(R.drawable.icon_accepted);
                    break;
                case 2: // all invitees declined
                    pillState.textId(R.string.appointment_status_all_invitees_declined)
                            .iconId(R.drawable.icon_declined)
                            .textColorId(R.color.pill_alert_text_color);
                    break;
                case 1: // host
                    pillState.textId(R.string.appointment_status_host);
                    break;
            }

            return pillState;
        }

        public static PillState newInstanceWithSessionCapacity(int capacity) {
            PillState pillState = new PillState();

            // Only code 1 sets an icon, tinted through a target colour. The other listed codes are
            // text only, so the icon is hidden, and unlisted codes give no text at all.
            switch (capacity) {
                case 1: // full
                    pillState.textId(R.string.session_capacity_full)
                            .textColorId(R.color.pill_alert_text_color)
                            .iconId(R.drawable.icon_alert)
                            .iconTint(R.color.pill_alert_text_color)
                            .iconTintTarget(R.color.session_capacity_full_icon_tint_target);
                    break;
                case 3: // reserve
                    pillState.textId(R.string.session_capacity_add_to_reserve);
                    break;
                case 4: // reservation pending
                    pillState.textId(R.string.session_capacity_reservation_pending);
                    break;
                case 2: // spot reserved
                    pillState.textId(R.string.session_capacity_spot_reserved);
                    break;
            }

            return pillState;
        }
    }
}
