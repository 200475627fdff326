// Stand-in for android.databinding.ObservableField of the data-binding runtime (not served by any
// reachable registry). Holds one value and reports a change (field id 0) when a different one is set.
package android.databinding;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
