// Stand-in for Glide's com.bumptech.glide.TransitionOptions: which transition shows a loaded
// resource; none unless one is set.
package com.bumptech.glide;

import com.bumptech.glide.request.transition.Transition;

@SuppressWarnings("unchecked")
public abstract class TransitionOptions<CHILD extends TransitionOptions<CHILD, TranscodeType>, TranscodeType> {

    private Transition<? super TranscodeType> transition;

    protected final CHILD transition(Transition<? super TranscodeType> transition) {
        this.transition = transition;
        return (CHILD) this;
    }

    public final CHILD dontTransition() {
        return transition(null);
    }

    final Transition<? super TranscodeType> getTransition() {
        return transition;
    }
}
