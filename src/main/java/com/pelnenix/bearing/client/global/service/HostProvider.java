package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Abstract class that provides support for substitution of values in urls.
 *
 */
public abstract class HostProvider {
    public static final String HUB_VALUE = "<hub>";
    public static final String V3_VALUE = "<v3>";
    public static final String ACCOUNTS_VALUE = "<accounts>";
    public static final String DIRECTORY_VALUE = "<directory>";
    public static final String CHAT_VALUE = "<chat>";
    public static final String SVC_VALUE = "<svc>";
    public static final String OEG_VALUE = "<oeg>";
    public static final String ATTENDEE_DIR_VALUE = "<attendeedirectory>";
    public static final String PROFILE_VALUE = "<profile>";
    public static final String LOGIN_VALUE = "<login>";
    public static final String QUESTIONS_VALUE = "<questions>";
    public static final String POLLING_VALUE = "<polling>";
    public static final String CLICK_VALUE = "<click>";
    public static final String VERSION_VALUE = "<versions>";
    public static final String ANALYTICS_VALUE = "<analytics>";
    public static final String GAME_VALUE = "<game>";

    protected HashMap<String, String> urlMap = new HashMap<String, String>();

    protected HostProvider() {
    }

    /**
     * Substitutes a value between "&lt;...&gt;" in the url in {@code url}
     *
     * @param url the url to substitute.
	 * @return The transformed url.
     */
    public String substituteHost(String url) {
        // With no mappings at all, such as after a failed parse, urls are returned untouched.
        if (TextUtils.isEmpty(url) || urlMap.isEmpty()) return url;

        final int hostStart = url.indexOf("<");
        final int hostEnd = url.lastIndexOf(">");

        if (hostStart == -1 || hostEnd <= hostStart) return url;

        final String hostPlaceholder = url.substring(hostStart, hostEnd + 1);
        final String secureHost = urlMap.get(hostPlaceholder);
        // An unknown or empty mapping leaves the placeholder in the url rather than removing it.
        if (!TextUtils.isEmpty(secureHost)) {
            return url.replace(hostPlaceholder, secureHost);
        }

        return url;
    }

    /**
     * @param placeholder String, hostHub, hostV3, etc
     * @return String key used to query JSON.
     */
    protected String getJsonKey(final String placeholder) {
        if (TextUtils.isEmpty(placeholder)) {
            return placeholder;
        }

        // Strips every angle bracket, turning "<attendeedirectory>" into "attendeedirectory".
        return placeholder.replaceAll("[<>]", "");
    }

}
