// Stand-in for android.arch.lifecycle.ViewModel of the architecture components (not served by any
// reachable registry): holds a screen's data across configuration changes; onCleared is its end.
package android.arch.lifecycle;

public abstract class ViewModel {

    /** Called when the view model is no longer used; subclasses release what they hold. */
    protected void onCleared() {
    }
}
