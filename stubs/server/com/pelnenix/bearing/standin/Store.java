// Part of the backend stand-in (see BackendStandIn): what the backend holds. Content (events,
// their database rows, attendees, accounts, notifications, themes, game settings, social wall
// items) is read from the JSON files of the data directory the test or run hands in, on every use,
// so a run may change a file and the next answer follows it. What the app sends (logins, tokens,
// user items, photos, shares, comments, contact shares, channels, subscriptions, players) is kept
// here in memory for as long as the stand-in runs.
//
// Data directory:
//   app.json                     {"version_checks": {"<key>": {...}}, "messaging": {...}}
//   accounts.json                [{"email", "password", "ident", "oid", "first_name", ...}]
//   events.json                  [{"oid", "name", "short_name", "start_date", "end_date", ...}]
//   events/<oid>/<table>.json    rows of that table of the event database (activities, people, ...)
//   events/<oid>/attendees.json  the attendee directory
//   events/<oid>/deleted_items.json, notifications.json, socialwall.json, activity.json
//   events/<oid>/theme.json, game.json, live_qa.json, attachments.json (travel data)
//                                game.json: {"game": {settings, achievements, categories, rule_actions},
//                                "players": [leaderboard players held: name, score, avatar_url, oid]}
//                                activity.json: [feed items {id, verb, published, actor, object, comments:
//                                [the post's comments held: id, published, actor, content]}]
//                                attachments.json: [{oid, ident, kind ("traveldata; v1"), content
//                                (a JSON text: {"flights": [...], "hotels": [...]}), ...}]
//   events/<oid>/assets/         the event's asset files (served zipped)
//   events/<oid>/maps/<map>.png  an image map's floor plan (served as its tile package)
//   files/                       files the content links to (https://localhost:8085/files/...)
package com.pelnenix.bearing.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Store {

    final File dataDir;

    /** Login codes handed to the redirect: code to [ident, event oid]. */
    final Map<String, String[]> codes = new HashMap<>();
    /** Access tokens: token to the token JSON handed out (access_token, user_ident, limited_to). */
    final Map<String, JsonObject> tokens = new HashMap<>();
    /** Per account: the changes the app made (avatar_url, event_oids) over accounts.json. */
    final Map<String, JsonObject> accountChanges = new HashMap<>();
    /** Uploaded files served under /files/: path to bytes. */
    final Map<String, byte[]> files = new HashMap<>();
    /** User items per "ident|event|collection": oid to the item's fields. */
    final Map<String, Map<String, JsonObject>> items = new HashMap<>();
    /** Shares posted to an event's activity feed, as activity items, newest last. */
    final Map<String, List<JsonObject>> shares = new HashMap<>();
    /** Comments per share oid. */
    final Map<String, List<JsonObject>> comments = new HashMap<>();
    /** Contact shares: oid, event_oid, from_ident, to_ident, state. */
    final List<JsonObject> contactShares = new ArrayList<>();
    /** Uploaded lead scans: raw_code, scanned_at, uuid, event_oid. */
    final List<JsonObject> leads = new ArrayList<>();
    /** Messages published on PubNub: channel, payload, timetoken, uuid (publisher), oldest first. */
    final List<JsonObject> pubnubMessages = new ArrayList<>();
    /** Chat channels: channel_oid, event_oid, users [{oid, status}], messages. */
    final List<JsonObject> channels = new ArrayList<>();
    /** Push subscriptions: platform, app_oid, resource_type, resource_oid, device_token, ident. */
    final List<JsonObject> subscriptions = new ArrayList<>();
    /** Survey respondents by survey_token. */
    final Map<String, JsonObject> respondents = new HashMap<>();
    /** Game players per "event|uuid". */
    final Map<String, JsonObject> players = new HashMap<>();

    Store(File dataDir) {
        this.dataDir = dataDir;
    }

    // ---- content handed in -------------------------------------------------------------------

    JsonElement read(String relativePath) {
        File file = new File(dataDir, relativePath);
        if (!file.isFile()) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    JsonObject object(String relativePath) {
        JsonElement element = read(relativePath);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    List<JsonObject> list(String relativePath) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement element = read(relativePath);
        if (element != null && element.isJsonArray()) {
            for (JsonElement each : element.getAsJsonArray()) {
                if (each.isJsonObject()) {
                    result.add(each.getAsJsonObject());
                }
            }
        }
        return result;
    }

    List<JsonObject> events() {
        return list("events.json");
    }

    JsonObject event(String oid) {
        for (JsonObject event : events()) {
            if (oid != null && oid.equals(str(event, "oid"))) {
                return event;
            }
        }
        return null;
    }

    /** Rows or records of one kind held for an event (events/<oid>/<name>.json). */
    List<JsonObject> eventList(String eventOid, String name) {
        return list("events/" + eventOid + "/" + name + ".json");
    }

    JsonObject eventObject(String eventOid, String name) {
        return object("events/" + eventOid + "/" + name + ".json");
    }

    File eventDir(String eventOid) {
        return new File(dataDir, "events/" + eventOid);
    }

    // ---- accounts and tokens -----------------------------------------------------------------

    synchronized JsonObject account(String ident) {
        for (JsonObject account : list("accounts.json")) {
            if (ident != null && ident.equals(str(account, "ident"))) {
                JsonObject merged = account.deepCopy();
                JsonObject changes = accountChanges.get(ident);
                if (changes != null) {
                    for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                        merged.add(change.getKey(), change.getValue());
                    }
                }
                return merged;
            }
        }
        return null;
    }

    JsonObject accountByLogin(String login, String password) {
        for (JsonObject account : list("accounts.json")) {
            boolean named = login != null && (login.equalsIgnoreCase(str(account, "email")) || login.equals(str(account, "ident")));
            if (named && password != null && password.equals(str(account, "password"))) {
                return account(str(account, "ident"));
            }
        }
        return null;
    }

    synchronized JsonObject changesOf(String ident) {
        return accountChanges.computeIfAbsent(ident, k -> new JsonObject());
    }

    /** The account a token was handed to, or null for an unknown token. */
    synchronized JsonObject accountForToken(String token) {
        JsonObject info = token == null ? null : tokens.get(token);
        return info == null ? null : account(str(info, "user_ident"));
    }

    synchronized JsonObject tokenInfo(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ---- user items --------------------------------------------------------------------------

    synchronized Map<String, JsonObject> items(String ident, String eventOid, String collection) {
        return items.computeIfAbsent(ident + "|" + eventOid + "|" + collection, k -> new LinkedHashMap<>());
    }

    /** The items of a collection in an event that the other accounts hold, by account (ident). */
    synchronized Map<String, Map<String, JsonObject>> othersItems(String ident, String eventOid, String collection) {
        Map<String, Map<String, JsonObject>> found = new HashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> list : items.entrySet()) {
            String owner = list.getKey().split("\\|")[0];
            if (!owner.equals(ident) && list.getKey().equals(owner + "|" + eventOid + "|" + collection)) {
                found.put(owner, list.getValue());
            }
        }
        return found;
    }

    // ---- helpers -----------------------------------------------------------------------------

    static String newOid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Now, as the hub writes times: "yyyy-MM-dd HH:mm:ss.SSS" in UTC. */
    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parses the time forms the app and the content use; null when none fits. */
    static Date parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(text);
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        String text = value.getAsString();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "t".equalsIgnoreCase(text);
    }

    static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }
}
