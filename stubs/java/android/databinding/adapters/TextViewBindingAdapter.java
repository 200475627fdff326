// Stand-in for android.databinding.adapters.TextViewBindingAdapter of the data-binding runtime
// (not served by any reachable registry): the "android:text" setter the bindings call.
package android.databinding.adapters;

import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    /**
     * Sets text on view unless it already shows the same characters, so a rebind does not reset the
     * cursor or fire text watchers for nothing. Null counts the same as empty.
     */
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && (oldText == null || oldText.length() == 0))) {
            return;
        }
        if (text instanceof Spanned) {
            if (text.equals(oldText)) {
                return;
            }
        } else if (text != null && TextUtils.equals(text, oldText)) {
            return;
        }
        view.setText(text);
    }
}
