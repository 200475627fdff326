/*
 * Hosts a detail screen whose content is loaded from the data URI of the launching intent.
 * onCreate and onNewIntent both pass the intent to openFragment, which hands it to
 * NavigationManager on a background thread pool; onNewIntent always asks for the back stack. The
 * isLoadingFinished and shouldAddToBackStack flags survive recreation through the saved-state
 * bundle, and onCreate skips loading when the restored isLoadingFinished is true. onActivityResult
 * closes the screen or shows a meeting toast, depending on the request and result codes.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.NavigationManager;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class DetailActivity extends GuideActivity {
    /**
     * Restored in onCreate and saved in onSaveInstanceState under its own name as key;
     * openFragment resets it to false each time it starts a load.
     */
    boolean isLoadingFinished = false;
    private boolean shouldAddToBackStack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            isLoadingFinished = savedInstanceState.getBoolean("isLoadingFinished");
            shouldAddToBackStack = savedInstanceState.getBoolean("shouldAddToBackStack");
        }

        // On a fresh start both flags are false, so the launching intent loads without back-stack
        // placement; after recreation the restored flags decide whether to reload and how.
        if (!isLoadingFinished) {
            openFragment(getIntent(), shouldAddToBackStack);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // This activity is reused for different entities, so keep the newest intent.
        this.setIntent(intent);
        openFragment(intent, true);
    }

    /**
     * Loads the detail for the intent's data in the background.
     *
     * @param shouldAddToBackStack Whether or not this fragment should be put
     *                             onto the back stack.
     */
    private void openFragment(Intent intent, boolean shouldAddToBackStack) {

        Uri uri = intent.getData();
        // Intents without a data URI are ignored and leave both flags as they were.
        if (uri == null) {
            return;
        }
        isLoadingFinished = false;
        this.shouldAddToBackStack = shouldAddToBackStack;

        // NavigationManager.handleIntent runs off the main thread on the shared AsyncTask thread
        // pool, so loads started in quick succession may run concurrently.
        AsyncTaskInstrumentation.executeOnExecutor(
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Attempt to handle the detail object.
                        NavigationManager.handleIntent(intent, DetailActivity.this);
                        NavigationManager.exitStartupScreen();
                        return null;
                    }
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // For request code 2937 the activity finishes when R.id.container holds no fragment,
        // whatever the result code; this check runs before the RESULT_OK filter below.
        if (requestCode == 2937 && getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            finish();
        }

        if (responseCode != RESULT_OK) {
            return;
        }

        if (requestCode != 121) {
            return;
        }

        // A meeting was created, so show the confirmation message.
        Toast.makeText(this, R.string.detail_meeting_creation_success, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isLoadingFinished", isLoadingFinished);
        outState.putBoolean("shouldAddToBackStack", shouldAddToBackStack);
    }
}
