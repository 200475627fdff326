/*
 * Scans a barcode with the ZXing IntentIntegrator when the activity is created fresh, stores the
 * scanned text as a lead Scan in ScansDatabase, queues the upload service and shows a toast. It
 * then launches the user's lead survey through the polling SDK under request code 555. When the
 * survey returns, when there is no survey, or after the survey-unavailable dialog, scanNext starts
 * a new instance of this activity with the active event and finishes the current one, which leads
 * to the next scan. scanResult is saved across recreation and cleared in onResume.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.OidGenerator;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LeadScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {

	/**
	 * Text of the last scan; onResume clears it, so when a result arrives it is non-null only if
	 * that result carried scan contents.
	 */
	private String scanResult;
	private Event event;

	@Override
	protected int specifyContentViewId() {
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity passes itself as the active-event context; the event field read below for
		// the polling SDK is set through setActiveEvent.
		ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

		if (savedInstanceState == null) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			// The scanner is launched only on a fresh start, so recreating the activity does not
			// open a second scan.
			integrator.initiateScan();
		} else {
			scanResult = savedInstanceState.getString("scanResult");
		}

        String eventID = event.getOid();
        SurveyPollingInitializer.getInstance().initializePollingSDK(eventID);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ActiveEventHelper.saveActiveEvent(outState, this);
		outState.putString("scanResult", scanResult);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// parseActivityResult returns null for request codes that are not the scanner's, which is
		// how the survey result reaches the 555 branch.
		IntentResult scanResultObject = 
			IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		
		// 555 is the request code of the lead survey
		if ( scanResultObject != null && scanResultObject.getContents() != null ) {
			 scanResult = scanResultObject.getContents();
			 addAsLeadAndFillOutSurvey(scanResult, scanResultObject.getFormatName());
		} else if ( scanResultObject == null && requestCode == 555 ) {
			this.scanNext();
		}
		
		// A null scanResult here means no scan came back, for example a cancelled scanner or a
		// returning survey; the activity finishes, and for the survey scanNext has already started
		// the next instance.
		if (scanResult == null)  {
			finish();
		} else {
            // drop surrounding whitespace such as a trailing newline
            scanResult = scanResult.trim();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		scanResult = null;
	}
	
	private void scanNext() {
		Bundle bundle = ActiveEventHelper.bundleActiveEvent(this, new Bundle());
		// The new instance has no saved state, so its onCreate starts a fresh scan; the bundled
		// active event carries over in its extras.
		Intent sameIntent = new Intent(this, LeadScanController.class);
		sameIntent.putExtras(bundle);
		startActivity(sameIntent);
		finish();
	}
 	
	private void addAsLeadAndFillOutSurvey(String scanResult, String scanFormat) {
        // The scan is stored and its upload queued before the survey, so the lead is kept even if
        // the survey fails to launch.
        Scan scan = addAsLead(scanResult, this);

        // We need a reference to this event for several metrics values and to keep passing into the survey helper.
        Event event = ActiveEventHelper.getActiveEvent(this);

        AnalyticsEngine.logEventLeadAction(event, User.getInstance().getOrganizationOidForEvent(event.getOid()),
                scan.getOid(), scanFormat, User.getInstance().getOid());

        Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();

        // Without a lead survey the flow goes straight to the next scan.
        if (survey == null) {
            scanNext();
            return;
        }

        Long surveyId = survey.getCventSurveyId();

        LaunchStatus status = new LaunchStatus() {
            @Override
            public void call(LaunchStateEnum launchState) {
                switch (launchState){
                    case SUCCESS:
                        // The survey returns under 555, which onActivityResult turns into the next
                        // scan.
                        startActivityForResult(new Intent(LeadScanController.this, PollingSDKActivity.class),
                                555);
                        break;

                    default:
                        // If the survey cannot launch, the user confirms a dialog and the flow
                        // continues with the next scan.
                        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(
                                LeadScanController.this ,
                                R.string.survey_not_available_error_message,
                                R.string.universal_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        scanNext();
                                    }
                                });
                        break;

                }
                // The flag is reset after either branch, once the launch attempt has settled.
                SurveyHelper.isPreparingToLaunchSurvey = false;
            }
        };

        // The survey context ties the answers to the selected event, this survey's id and the new
        // scan's oid.
        UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), surveyId.toString(),
                scan.getOid(), null, null);

        Map<String, Object> place = new HashMap<>();
        // The place map identifies the lead entity by the scan's oid.
        place.put("entityType", "Lead");
        place.put("entityOid", scan.getOid());

        SurveyHelper.launchSurvey(survey, surveyContext, place, null, null, ActiveEventHelper.getActiveEvent(this),
                status);
    }
	
	private Scan addAsLead(String results, Context context) {
		// Each scan gets a new oid from OidGenerator and the lead submit url of the current user.
		Scan scan = new Scan(results, Event.getSelectedEventOid(), User.getInstance().getLeadSubmitUrl(), 
                OidGenerator.generateOidString());
		ScansDatabase scansDatabase = new ScansDatabase(context);
		scansDatabase.addScan(scan);		
		// The database is closed before the upload service is queued.
		scansDatabase.close();

		// An id of -1 after addScan selects the failure message; any other id selects the success
		// message.
		int id =  scan.getId() != -1 ? R.string.scanning_adding_lead_succeeds_message :
                R.string.scanning_adding_lead_fails_message;

		showToast(getString(id));

		// The upload is queued whether or not the insert succeeded.
		ScansUploadingService.enqueueWork(context);

		return scan;
	}

    /**
     * Will only show a toast if the passed in string is not null or empty.
     */
    public void showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // The toast sits at the top of the screen with a y offset of 20.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }

	@Override
	public Event getActiveEvent() {
		return event;
	}

	@Override
	public void setActiveEvent(Event event) {
		this.event = event;
	}
}
