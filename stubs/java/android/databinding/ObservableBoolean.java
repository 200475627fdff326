// Stand-in for android.databinding.ObservableBoolean of the data-binding runtime (not served by
// any reachable registry). Holds a boolean and reports a change (field id 0) when it flips.
package android.databinding;

public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
