// Stand-in for android.arch.lifecycle.LifecycleOwner of the architecture components (not served by
// any reachable registry): an activity or fragment whose Lifecycle a LiveData observer follows.
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
