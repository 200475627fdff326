package com.pelnenix.bearing.net;

import android.os.Bundle;

/**
 * The answer to a {@link ServiceRequest}: the framework status and the rows of data, each row an
 * Object[].
 */
public class ServiceResponse {

    private final AppStatus frameworkError;
    private final Object[] data;

    public ServiceResponse(AppStatus frameworkError, Object[] data) {
        this.frameworkError = frameworkError;
        this.data = data;
    }

    public AppStatus getFrameworkError() {
        return frameworkError;
    }

    public Object[] getData() {
        return data;
    }

    /** "status" is the framework status's name; "data" holds the rows. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // frameworkError must not be null here, or name() throws.
        bundle.putString("status", frameworkError.name());
        // data is null for every status but OK.
        bundle.putSerializable("data", data);
        return bundle;
    }
}
