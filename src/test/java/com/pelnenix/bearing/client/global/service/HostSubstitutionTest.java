/*
 * Checks how backend URLs get their hosts. A DynamicHostProvider is built from a JSON object that
 * maps placeholder names to data-center hosts, and substituteHost swaps each "<name>" it knows for
 * the matching host. Unknown placeholders stay as they are, and a missing key ends the reading of
 * later keys. StaticHostProvider and CompassUriBuilder both build on the app's own localhost:8085
 * host.
 */
package com.pelnenix.bearing.client.global.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Backend URLs: built on the app's own hosts, and a data center's hosts put in place of the
 * host placeholders.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSubstitutionTest {

    /**
     * Sixteen placeholder names, each mapped to a "key.eu.localhost" host in the first test.
     */
    private static final String[] KEYS = {"hub", "v3", "accounts", "directory", "chat", "svc", "oeg",
            "attendeedirectory", "profile", "login", "questions", "polling", "click", "versions", "analytics", "game"};

    @Test
    public void dataCenterHostsReplaceThePlaceholders() throws Exception {
        JSONObject settings = new JSONObject();
        for (String key : KEYS) {
            settings.put(key, key + ".eu.localhost");
        }
        HostProvider provider = new DynamicHostProvider(settings);

        // "<hub>" becomes "hub.eu.localhost", and the rest of the URL is kept.
        assertEquals("https://hub.eu.localhost/client/v3/events", provider.substituteHost("https://<hub>/client/v3/events"));
        assertEquals("https://game.eu.localhost/games/e1", provider.substituteHost("https://<game>/games/e1"));
        // An unknown placeholder stays as it is.
        assertEquals("https://<nowhere>/x", provider.substituteHost("https://<nowhere>/x"));
    }

    @Test
    public void aDataCenterMissingAHostKeepsOnlyTheHostsBeforeIt() throws Exception {
        // Only hub and accounts are given; v3, which comes between them in the provider's reading
        // order, is absent.
        JSONObject settings = new JSONObject().put("hub", "hub.eu.localhost").put("accounts", "accounts.eu.localhost");
        HostProvider provider = new DynamicHostProvider(settings);

        assertEquals("https://hub.eu.localhost/x", provider.substituteHost("https://<hub>/x"));
        // "v3" is missing, so "accounts", which comes after it, was never read.
        assertEquals("https://<accounts>/x", provider.substituteHost("https://<accounts>/x"));
    }

    @Test
    public void urlsAreBuiltOnTheAppsOwnHosts() {
        // The static provider maps "<hub>" to localhost:8085.
        assertEquals("https://localhost:8085/x", new StaticHostProvider().substituteHost("https://<hub>/x"));

        // The built directory URL is passed as the assertion message, so a failure shows the
        // actual URL.
        String directory = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY).toString();
        assertTrue(directory, directory.startsWith("https://localhost:8085/"));
    }
}
