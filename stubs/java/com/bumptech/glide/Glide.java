// Stand-in for Glide's entry point com.bumptech.glide.Glide (the served jar needs androidx, which
// no reachable registry serves): hands out the RequestManager of a context.
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

public class Glide {

    /**
     * Each call gives a new manager bound to no lifecycle, unlike Glide, which ties it to the
     * activity or fragment.
     */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }
}
