/*
 * Holds the status, title, message and download URL from the version-check reply. It is built from
 * a JSON string or a JSONObject and is Parcelable, so it can travel as an intent extra. The status
 * is stored as a raw string and mapped to the Status enum only when getStatus is called. Parsing
 * errors are logged, and any field not reached stays null.
 */
package com.pelnenix.bearing.client.startup;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionCheckerResponse implements Parcelable
{
    private static final String TAG = AppVersionCheckerResponse.class.getSimpleName();

    private String status;
    private String title;
    private String message;
    private String downloadUrl;

    /**
     * Reads the fields in the same order writeToParcel writes them, so the two methods must change
     * together.
     */
    protected AppVersionCheckerResponse(Parcel in)
    {
        status      = in.readString();
        title       = in.readString();
        message     = in.readString();
        downloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(downloadUrl);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are carried, so this returns 0.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR so the object can be rebuilt from an intent extra.
     */
    public static final Creator<AppVersionCheckerResponse> CREATOR = new Creator<AppVersionCheckerResponse>()
    {
        @Override
        public AppVersionCheckerResponse createFromParcel(Parcel in)
        {
            return new AppVersionCheckerResponse(in);
        }

        @Override
        public AppVersionCheckerResponse[] newArray(int size)
        {
            return new AppVersionCheckerResponse[size];
        }
    };

    public enum Status
    {
        SUPPORTED, NOTICE, UNSUPPORTED;
    }

    public AppVersionCheckerResponse(String jsonResponse)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            status = jsonObject.getString("status");
            // A SUPPORTED status skips the other keys, so title, message and downloadUrl stay
            // null.
            if (getStatus() == Status.SUPPORTED)
            {
                return;
            }

            // getString throws when a key is missing, so any field after the first missing key
            // stays null. The status is already set by then.
            title = jsonObject.getString("title");
            message = jsonObject.getString("message");
            downloadUrl = jsonObject.getString("download_url");
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "AppVersionCheckerResponse", "Error parsing Json", e);
        }
    }

    public AppVersionCheckerResponse(JSONObject jsonResponse)
    {
        // A null object leaves every field null, and getStatus then reports SUPPORTED.
        if (jsonResponse == null) return;
        try
        {
            status = jsonResponse.getString("status");
            if (getStatus() == Status.SUPPORTED)
            {
                return;
            }

            title = jsonResponse.getString("title");
            message = jsonResponse.getString("message");
            downloadUrl = jsonResponse.getString("download_url");
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "AppVersionCheckerResponse", "Error parsing Json", e);
        }
    }

    //region Getters
    public Status getStatus()
    {
        // A missing status counts as SUPPORTED. Any other string not matching an enum name,
        // case-insensitively, also counts as SUPPORTED.
        if (status == null) return Status.SUPPORTED;

        try
        {
            return Status.valueOf(status.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            // The error is logged on each call, because the status string is parsed again every
            // time.
            CCLogger.error(TAG, "getStatus", "Unknown status", e);
            return Status.SUPPORTED;
        }
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public String getDownloadUrl()
    {
        // Falls back to the store page when the URL is missing or the JSON null literal
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.equals(JSONObject.NULL.toString()))
        {
            // The fallback is written back into the field, so later calls and writeToParcel return
            // it too.
            downloadUrl = "https://play.google.com/store/apps";
        }
        return downloadUrl;
    }
    //endregion

}
