package com.pelnenix.bearing.client.util.resource.drawable;

import android.os.AsyncTask;

/**
 * A background task that produces the image for a placeholder drawable.
 */
public abstract class WorkerTask<Result> extends AsyncTask<Void, Void, Result>
{
}
