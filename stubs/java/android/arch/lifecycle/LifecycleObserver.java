// Stand-in for android.arch.lifecycle.LifecycleObserver of the architecture components (not served
// by any reachable registry): marks an object that watches a Lifecycle.
package android.arch.lifecycle;

public interface LifecycleObserver {
}
