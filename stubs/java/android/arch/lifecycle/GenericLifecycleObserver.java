// Stand-in for android.arch.lifecycle.GenericLifecycleObserver of the architecture components (not
// served by any reachable registry): a LifecycleObserver told of every lifecycle event.
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
