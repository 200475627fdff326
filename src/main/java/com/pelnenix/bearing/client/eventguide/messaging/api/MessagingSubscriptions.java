/*
 * Holds messaging subscription data parsed from a server result (credentials, a targeted channel
 * id and a name-keyed map of channels) and persists the channels to a local file. Building from a
 * result fills the shared channels map and then rewrites the file with one channel JSON object per
 * line. readChannels reloads that file into the same map, replacing whatever it held, so both
 * paths share one map that callers also receive directly.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents all of the subscriptions
 */
public class MessagingSubscriptions {
    private static final String TAG = MessagingSubscriptions.class.getSimpleName();

    private MessagingCredentials credentials;
    private final Map<String, MessagingChannel> channels = new HashMap<>();

    //The id of the channel we should be sending the user to
    private String targetedChannel;

    public MessagingSubscriptions() { }

    /**
     * Builds state from the result and persists the channels, so constructing one of these
     * overwrites the channels file.
     */
    public MessagingSubscriptions(JSONObject result) {
        buildSubscriptionsFromResult(result);
    }

    private void buildSubscriptionsFromResult(JSONObject result) {
        try {
            JSONObject resultsJson = result.optJSONObject("results");

            // With no "results" object, nothing is parsed or written, and credentials and
            // targetedChannel stay null.
            if (resultsJson == null) {
                return;
            }

            credentials = new MessagingCredentials(resultsJson);
            // A missing key throws JSONException, which skips the rest, including writeChannels,
            // and can leave the state partly filled.
            targetedChannel = resultsJson.getString("targeted_channel_id");

            JSONArray channelsJson = resultsJson.getJSONArray("channels");
            for (int i = 0; i < channelsJson.length(); i++) {
                JSONObject channelJson = channelsJson.getJSONObject(i);

                if (channelJson != null) {
                    MessagingChannel channel = new MessagingChannel(channelJson);
                    // Channels are keyed by name, so a later channel with the same name replaces
                    // the earlier one.
                    channels.put(channel.getName(), channel);
                }
            }

            writeChannels();
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSubscriptionsFromResults", "Unable to build subscriptions, result = " + result, e);
        }
    }

    public MessagingCredentials getCredentials() {
        return credentials;
    }

    /**
     * Resolves to a file named "channels" in the app's internal files directory; writeChannels and
     * readChannels share it.
     */
    private String getPath() {
        return ApplicationDelegate.getContext().getFilesDir()
                + File.separator + "channels";
    }

    private void writeChannels(){

        try
        {

            File file = new File(getPath());
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter without append mode truncates the file, so each write replaces the
            // previous contents.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));

            // write each channel as a new line
            Set<String> keys = channels.keySet();
            int i = 0;
            for(String key: keys){
                MessagingChannel channel = channels.get(key);
                JSONObject data = channel.getData();
                if(data != null){
                    String json = data.toString();

                    out.append(json);
                    // The newline is written only between entries: with three channels, i runs 0,
                    // 1, 2 and no newline follows the last, so readChannels sees no trailing empty
                    // line.
                    if(i < channels.size() - 1){
                        out.newLine();
                    }
                    i++;
                }
            }

            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            CCLogger.error(TAG, "writeChannels", "Unable to write channels.", e);
        }

    }

    public Map<String, MessagingChannel> readChannels()
    {
        // Clearing first means a missing or unreadable file yields an empty map, and a bad line
        // midway yields only the lines before it.
        channels.clear();

        // This will reference one line at a time
        String line;
        String path = getPath();
        File file = new File(path);

        if(file.exists()) {
            try
            {
                FileReader fileReader = new FileReader(file);

                BufferedReader bufferedReader = new BufferedReader(fileReader);

                while((line = bufferedReader.readLine()) != null)
                {
                    // convert the line to a json object
                    JSONObject resultJson = new JSONObject(line);

                    MessagingChannel channel = new MessagingChannel(resultJson);

                    channels.put(channel.getName(), channel);
                }

                bufferedReader.close();
            }
            catch (IOException e)
            {
                CCLogger.error(TAG, "readChannels",
                        "Unable to read channels from file at path = " + getPath(), e);
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "readChannels",
                        "Unable to read channels - improperly formatted file at path = " + getPath(), e);
            }
        } else {
            CCLogger.error(TAG, "readChannels",
                    "Unable to read channels, file at path = " + getPath() + " does not exist.");
        }
        // Returns the internal map itself, not a copy.
        return channels;
    }

    /**
     * Callers get the live map, so their changes affect this object.
     */
    public Map<String, MessagingChannel> getChannels() {
        return channels;
    }

    /**
     * Adds under the given key rather than the channel's name, and does not update the channels
     * file.
     */
    public void addChannel(String channelOid, MessagingChannel tc) {
        channels.put(channelOid, tc);
    }

    public String getTargetedChannel() {
        return targetedChannel;
    }
}
