// Stand-in for android.arch.lifecycle.LifecycleRegistry of the architecture components (not served
// by any reachable registry): the Lifecycle an owner drives with handleLifecycleEvent. Observers
// that are GenericLifecycleObservers are told of each event; one added late is brought up to the
// current state.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner mOwner;
    private final List<LifecycleObserver> mObservers = new ArrayList<>();
    private State mState = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        mOwner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (mObservers.contains(observer)) {
            return;
        }
        mObservers.add(observer);
        // Unlike the real registry, this stub never calls @OnLifecycleEvent methods.
        if (!(observer instanceof GenericLifecycleObserver)) {
            return;
        }
        GenericLifecycleObserver generic = (GenericLifecycleObserver) observer;
        if (mState == State.DESTROYED) {
            generic.onStateChanged(mOwner, Event.ON_DESTROY);
            return;
        }
        Event[] upEvents = {Event.ON_CREATE, Event.ON_START, Event.ON_RESUME};
        State[] reached = {State.CREATED, State.STARTED, State.RESUMED};
        for (int i = 0; i < upEvents.length && mState.isAtLeast(reached[i]) && mObservers.contains(observer); i++) {
            generic.onStateChanged(mOwner, upEvents[i]);
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    /** Moves to the state the event leads to and tells the observers. */
    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                mState = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                mState = State.STARTED;
                break;
            case ON_RESUME:
                mState = State.RESUMED;
                break;
            case ON_DESTROY:
                mState = State.DESTROYED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected event " + event);
        }
        // Only this event is sent. The real registry also sends the events of any skipped states.
        for (LifecycleObserver observer : new ArrayList<>(mObservers)) {
            if (observer instanceof GenericLifecycleObserver && mObservers.contains(observer)) {
                ((GenericLifecycleObserver) observer).onStateChanged(mOwner, event);
            }
        }
    }
}
