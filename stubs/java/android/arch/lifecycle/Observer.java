// Stand-in for android.arch.lifecycle.Observer of the architecture components (not served by any
// reachable registry): receives a LiveData's values.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
