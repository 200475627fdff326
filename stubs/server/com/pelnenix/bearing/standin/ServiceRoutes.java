// Part of the backend stand-in (see BackendStandIn): stands in for the smaller backend services:
// chat (channels, subscriptions, blocking, also through the online event guide's call, the carbon
// copy of sent messages, and PubNub's REST calls the chat makes: publish, subscribe, history,
// presence leave), push notification
// registration and the notifications a device fetches, the live Q&A state of a session and its
// questions, the app version check, the game (settings, players, their actions, leaderboard), and files: those it was
// sent (avatars, photos and their thumbnails) and those it holds.
package com.pelnenix.bearing.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

final class ServiceRoutes {

    private final Store store;

    ServiceRoutes(Store store) {
        this.store = store;
    }

    // ---- chat --------------------------------------------------------------------------------

    /** The channel between two users of an event, made on first request. */
    void channel(Exchange ex, Matcher m) throws IOException {
        if (store.accountForToken(ex.accessToken()) == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonArray users = ex.json().getAsJsonArray("user_oids");
        if (users == null || users.size() != 2) {
            ex.sendError(422, "two user_oids needed");
            return;
        }
        String first = users.get(0).getAsString();
        String second = users.get(1).getAsString();
        JsonObject found = null;
        synchronized (store) {
            for (JsonObject channel : store.channels) {
                if (m.group(1).equals(Store.str(channel, "event_oid")) && hasUser(channel, first) && hasUser(channel, second)) {
                    found = channel;
                }
            }
            if (found == null) {
                found = new JsonObject();
                found.addProperty("channel_oid", Store.newOid());
                found.addProperty("event_oid", m.group(1));
                JsonArray members = new JsonArray();
                for (String oid : new String[]{first, second}) {
                    JsonObject member = new JsonObject();
                    member.addProperty("oid", oid);
                    member.addProperty("status", "enabled");
                    members.add(member);
                }
                found.add("users", members);
                found.add("messages", new JsonArray());
                store.channels.add(found);
            }
            ex.sendJson(200, HubRoutes.wrap("results", channelJson(found)));
        }
    }

    private static boolean hasUser(JsonObject channel, String oid) {
        for (JsonElement user : channel.getAsJsonArray("users")) {
            if (oid.equals(Store.str(user.getAsJsonObject(), "oid"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject channelJson(JsonObject channel) {
        JsonObject copy = channel.deepCopy();
        copy.remove("messages");
        return copy;
    }

    /**
     * The signed-in user's chat credentials and channels in the event. The user's oids are the
     * account oid and, in the attendee directory, the attendee oid and messaging id.
     */
    void subscriptions(Exchange ex, Matcher m) throws IOException {
        JsonObject account = store.accountForToken(ex.accessToken());
        if (account == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        List<String> mine = new ArrayList<>();
        mine.add(Store.str(account, "oid"));
        for (JsonObject attendee : store.eventList(m.group(1), "attendees")) {
            if (Store.str(account, "ident") != null && Store.str(account, "ident").equals(Store.str(attendee, "ident"))) {
                mine.add(Store.str(attendee, "oid"));
                mine.add(Store.str(attendee, "messaging_id"));
            }
        }
        JsonArray channels = new JsonArray();
        synchronized (store) {
            for (JsonObject channel : store.channels) {
                if (m.group(1).equals(Store.str(channel, "event_oid")) && mine.stream().anyMatch(oid -> oid != null && hasUser(channel, oid))) {
                    channels.add(channelJson(channel));
                }
            }
        }
        JsonObject messaging = store.object("app.json").has("messaging") ? store.object("app.json").getAsJsonObject("messaging") : new JsonObject();
        JsonObject credentials = new JsonObject();
        for (String key : new String[]{"publish_key", "subscribe_key"}) {
            credentials.addProperty(key, Store.str(messaging, key) != null ? Store.str(messaging, key) : "");
        }
        credentials.addProperty("auth_key", ex.accessToken());
        JsonObject results = new JsonObject();
        results.add("credentials", credentials);
        results.addProperty("targeted_channel_id", ex.param("channel_oid") != null ? ex.param("channel_oid") : "");
        results.add("channels", channels);
        ex.sendJson(200, HubRoutes.wrap("results", results));
    }

    /** Blocks or unblocks a user in a channel: that user's status becomes blocking or enabled. */
    void block(Exchange ex, Matcher m) throws IOException {
        if (store.accountForToken(ex.accessToken()) == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonObject body = ex.json();
        JsonObject channel = setStatus(Store.str(body, "channel_oid"), Store.str(body, "user_oid"), Store.bool(body, "block", false));
        if (channel == null) {
            ex.sendError(404, "no such channel member");
            return;
        }
        ex.sendJson(200, HubRoutes.wrap("results", channelJson(channel)));
    }

    /** Sets the user's status in the channel to blocking or enabled; the channel, or null. */
    private JsonObject setStatus(String channelOid, String userOid, boolean block) {
        synchronized (store) {
            for (JsonObject channel : store.channels) {
                if (String.valueOf(channelOid).equals(Store.str(channel, "channel_oid"))) {
                    for (JsonElement user : channel.getAsJsonArray("users")) {
                        if (String.valueOf(userOid).equals(Store.str(user.getAsJsonObject(), "oid"))) {
                            user.getAsJsonObject().addProperty("status", block ? "blocking" : "enabled");
                            return channel;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A call of the online event guide's "guide" resource, {table, method, params}: the methods
     * block_dm_channel and unblock_dm_channel set the params' messaging_user's status in its
     * messaging_channel, as block does, and answer {"data": [[true]]}.
     */
    void guideCall(Exchange ex, Matcher m) throws IOException {
        if (store.accountForToken(ex.accessToken()) == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonObject body = ex.json();
        String method = Store.str(body, "method");
        JsonObject params = body.has("params") ? body.getAsJsonObject("params") : new JsonObject();
        if (!"guide".equals(Store.str(body, "table"))
                || !("block_dm_channel".equals(method) || "unblock_dm_channel".equals(method))) {
            ex.sendError(404, "no such method: " + Store.str(body, "table") + " " + method);
            return;
        }
        if (setStatus(Store.str(params, "messaging_channel"), Store.str(params, "messaging_user"), "block_dm_channel".equals(method)) == null) {
            ex.sendError(404, "no such channel member");
            return;
        }
        JsonArray row = new JsonArray();
        row.add(true);
        JsonArray data = new JsonArray();
        data.add(row);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        ex.sendJson(200, answer);
    }

    /** A copy of a sent message, kept with the channel of its sender and receiver. */
    void carbonCopy(Exchange ex, Matcher m) throws IOException {
        if (store.accountForToken(ex.accessToken()) == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonObject message = ex.json();
        synchronized (store) {
            for (JsonObject channel : store.channels) {
                if (m.group(1).equals(Store.str(channel, "event_oid"))
                        && hasUser(channel, String.valueOf(Store.str(message, "sender_oid")))
                        && hasUser(channel, String.valueOf(Store.str(message, "receiver_oid")))) {
                    channel.getAsJsonArray("messages").add(message);
                    ex.sendJson(200, new JsonObject());
                    return;
                }
            }
        }
        ex.sendError(404, "no channel between sender and receiver");
    }

    // ---- PubNub (the chat's real-time network, at the chat host cc_chat) ---------------------

    /**
     * PubNub's publish (GET publish/{pub key}/{sub key}/0/{channel}/0/{JSON message}): the
     * message is kept with a new timetoken and the publisher's uuid; answers [1, "Sent", tt].
     */
    void pubnubPublish(Exchange ex, Matcher m) throws IOException {
        JsonObject published = new JsonObject();
        synchronized (store) {
            published.addProperty("channel", m.group(3));
            published.add("payload", new com.google.gson.JsonParser().parse(m.group(4)));
            published.addProperty("timetoken", nextTimetoken());
            published.addProperty("uuid", ex.param("uuid"));
            store.pubnubMessages.add(published);
            store.notifyAll();
        }
        JsonArray answer = new JsonArray();
        answer.add(1);
        answer.add("Sent");
        answer.add(String.valueOf(published.get("timetoken").getAsLong()));
        ex.sendJson(200, answer);
    }

    private long nextTimetoken() {
        long last = store.pubnubMessages.isEmpty() ? 0 : store.pubnubMessages.get(store.pubnubMessages.size() - 1).get("timetoken").getAsLong();
        return Math.max(System.currentTimeMillis() * 10_000L, last + 1);
    }

    /**
     * PubNub's subscribe (GET v2/subscribe/{sub key}/{channels}/0?tt=..): tt=0 answers the current
     * timetoken; a later tt waits (a few seconds at most) for messages of the channels published
     * after it and answers them, {"t": {"t", "r"}, "m": [{"c", "d", "i", "p": {"t", "r"}, ...}]}.
     */
    void pubnubSubscribe(Exchange ex, Matcher m) throws IOException {
        List<String> channels = List.of(m.group(2).split(","));
        long since = ex.param("tt") == null ? 0 : Long.parseLong(ex.param("tt"));
        JsonArray messages = new JsonArray();
        long timetoken;
        synchronized (store) {
            long deadline = System.currentTimeMillis() + 3_000;
            while (since != 0 && messages.size() == 0 && System.currentTimeMillis() < deadline) {
                for (JsonObject published : store.pubnubMessages) {
                    long tt = published.get("timetoken").getAsLong();
                    if (tt > since && channels.contains(Store.str(published, "channel"))) {
                        messages.add(subscribeMessage(m.group(1), published));
                    }
                }
                if (messages.size() == 0) {
                    try {
                        store.wait(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            timetoken = since;
            for (JsonElement message : messages) {
                timetoken = Math.max(timetoken, message.getAsJsonObject().getAsJsonObject("p").get("t").getAsLong());
            }
            if (since == 0) {
                timetoken = nextTimetoken() - 1;
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("t", String.valueOf(timetoken));
        metadata.addProperty("r", 1);
        JsonObject answer = new JsonObject();
        answer.add("t", metadata);
        answer.add("m", messages);
        ex.sendJson(200, answer);
    }

    private static JsonObject subscribeMessage(String subscribeKey, JsonObject published) {
        JsonObject message = new JsonObject();
        message.addProperty("a", "1");
        message.addProperty("f", 0);
        message.addProperty("i", Store.str(published, "uuid"));
        message.addProperty("k", subscribeKey);
        message.addProperty("c", Store.str(published, "channel"));
        message.add("d", published.get("payload"));
        JsonObject publishMetadata = new JsonObject();
        publishMetadata.addProperty("t", String.valueOf(published.get("timetoken").getAsLong()));
        publishMetadata.addProperty("r", 1);
        message.add("p", publishMetadata);
        return message;
    }

    /**
     * PubNub's history (GET v2/history/sub-key/{sub key}/channel/{channel}): the channel's messages
     * between start and end, the newest count of them (the oldest with reverse=true), oldest
     * first; with include_token each as {"message", "timetoken"}. Answers [messages, first tt, last tt].
     */
    void pubnubHistory(Exchange ex, Matcher m) throws IOException {
        int count = ex.param("count") == null ? 100 : Integer.parseInt(ex.param("count"));
        long start = ex.param("start") == null ? Long.MAX_VALUE : Long.parseLong(ex.param("start"));
        long end = ex.param("end") == null ? 0 : Long.parseLong(ex.param("end"));
        List<JsonObject> matching = new ArrayList<>();
        synchronized (store) {
            for (JsonObject published : store.pubnubMessages) {
                long tt = published.get("timetoken").getAsLong();
                if (m.group(2).equals(Store.str(published, "channel")) && tt < start && tt >= end) {
                    matching.add(published);
                }
            }
        }
        List<JsonObject> page = "true".equals(ex.param("reverse"))
                ? matching.subList(0, Math.min(count, matching.size()))
                : matching.subList(Math.max(0, matching.size() - count), matching.size());
        JsonArray messages = new JsonArray();
        for (JsonObject published : page) {
            if ("true".equals(ex.param("include_token"))) {
                JsonObject entry = new JsonObject();
                entry.add("message", published.get("payload"));
                entry.add("timetoken", published.get("timetoken"));
                messages.add(entry);
            } else {
                messages.add(published.get("payload"));
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(messages);
        answer.add(page.isEmpty() ? 0 : page.get(0).get("timetoken").getAsLong());
        answer.add(page.isEmpty() ? 0 : page.get(page.size() - 1).get("timetoken").getAsLong());
        ex.sendJson(200, answer);
    }

    /** PubNub's presence leave and heartbeat: nothing is kept; answers OK. */
    void pubnubPresence(Exchange ex, Matcher m) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("message", "OK");
        answer.addProperty("service", "Presence");
        answer.addProperty("action", m.group(3));
        ex.sendJson(200, answer);
    }

    // ---- push notifications ------------------------------------------------------------------

    /** Registers a device for an event's notifications (one registration per device and event). */
    void subscribe(Exchange ex, Matcher m) throws IOException {
        JsonObject registration = ex.json();
        synchronized (store) {
            store.subscriptions.removeIf(s -> same(s, registration));
            store.subscriptions.add(registration);
        }
        ex.sendJson(200, registration);
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return String.valueOf(Store.str(a, "device_token")).equals(Store.str(b, "device_token"))
                && String.valueOf(Store.str(a, "resource_oid")).equals(Store.str(b, "resource_oid"));
    }

    /**
     * The event's notifications published after "since", as [{"notification": {...}}]. A
     * notification with "idents" goes only to those users (by the ident parameter).
     */
    void notifications(Exchange ex, Matcher m) throws IOException {
        String eventOid = ex.param("resource_oid");
        Date since = Store.parse(ex.param("since"));
        String ident = ex.param("ident");
        JsonArray list = new JsonArray();
        for (JsonObject notification : store.eventList(String.valueOf(eventOid), "notifications")) {
            Date published = Store.parse(Store.str(notification, "published_at"));
            JsonArray idents = notification.has("idents") ? notification.getAsJsonArray("idents") : null;
            boolean forMe = idents == null || (ident != null && idents.contains(new com.google.gson.JsonPrimitive(ident)));
            if (forMe && (since == null || published == null || published.after(since))) {
                JsonObject copy = notification.deepCopy();
                copy.remove("idents");
                list.add(HubRoutes.wrap("notification", copy));
            }
        }
        ex.sendJson(200, list);
    }

    void unsubscribe(Exchange ex, Matcher m) throws IOException {
        JsonObject registration = new JsonObject();
        registration.addProperty("device_token", m.group(1));
        registration.addProperty("resource_oid", ex.param("resource_oid"));
        synchronized (store) {
            store.subscriptions.removeIf(s -> same(s, registration));
        }
        ex.send(200, "text/plain", new byte[0]);
    }

    // ---- live Q&A ----------------------------------------------------------------------------

    /**
     * The live Q&A state of a session (live_qa.json, by session oid), with the URL its
     * questions are posted to; a signed-in user named in its "moderators" is told so.
     */
    void liveQa(Exchange ex, Matcher m) throws IOException {
        JsonObject all = store.eventObject(m.group(1), "live_qa");
        if (!all.has(m.group(2))) {
            ex.sendError(404, "no live Q&A for this session");
            return;
        }
        JsonObject state = all.getAsJsonObject(m.group(2)).deepCopy();
        JsonObject account = store.accountForToken(ex.accessToken());
        JsonArray moderators = state.has("moderators") ? state.getAsJsonArray("moderators") : new JsonArray();
        state.remove("moderators");
        state.addProperty("is_moderator", account != null && moderators.contains(new com.google.gson.JsonPrimitive(Store.str(account, "ident"))));
        state.addProperty("post_question_url", ex.base() + ex.path + "/questions");
        ex.sendJson(200, state);
    }

    /** A question to a session ({"data": {"type": "questions", "attributes": {"body"}}}): 201. */
    void question(Exchange ex, Matcher m) throws IOException {
        JsonObject data = ex.json().has("data") ? ex.json().getAsJsonObject("data").deepCopy() : new JsonObject();
        data.addProperty("id", Store.newOid());
        JsonObject account = store.accountForToken(ex.accessToken());
        if (account != null && data.has("attributes")) {
            data.getAsJsonObject("attributes").addProperty("ident", Store.str(account, "ident"));
        }
        synchronized (store) {
            store.items("live_qa", m.group(1), m.group(2)).put(data.get("id").getAsString(), data);
        }
        ex.sendJson(201, HubRoutes.wrap("data", data));
    }

    /**
     * A moderator's page of a session's questions (the live Q&A host's {e}/questions, the session
     * as session_oid): the questions asked, for a moderator signed in by token or token cookie.
     */
    void moderation(Exchange ex, Matcher m) throws IOException {
        String session = ex.param("session_oid");
        JsonObject all = store.eventObject(m.group(1), "live_qa");
        JsonObject state = session != null && all.has(session) ? all.getAsJsonObject(session) : new JsonObject();
        JsonArray moderators = state.has("moderators") ? state.getAsJsonArray("moderators") : new JsonArray();
        JsonObject account = store.accountForToken(ex.accessToken() != null ? ex.accessToken() : AccountRoutes.cookieToken(ex, m.group(1)));
        if (account == null || !moderators.contains(new com.google.gson.JsonPrimitive(Store.str(account, "ident")))) {
            ex.sendHtml(403, "<!DOCTYPE html><html><body><p>Only the session's moderators see its questions.</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Questions</title></head><body><h1>Questions</h1><ul>");
        synchronized (store) {
            for (JsonObject question : store.items("live_qa", m.group(1), session).values()) {
                html.append("<li>").append(Exchange.escapeHtml(Store.str(question.getAsJsonObject("attributes"), "body"))).append("</li>");
            }
        }
        ex.sendHtml(200, html.append("</ul></body></html>").toString());
    }

    // ---- version check -----------------------------------------------------------------------

    /**
     * SUPPORTED, NOTICE or UNSUPPORTED for the release the app names (PelneNix-Release), from
     * app.json's version_checks entry for the key: a fixed "status", or below
     * "minimum_release" UNSUPPORTED and below "notice_release" NOTICE. No entry: SUPPORTED.
     */
    void versionCheck(Exchange ex, Matcher m) throws IOException {
        JsonObject checks = store.object("app.json").has("version_checks")
                ? store.object("app.json").getAsJsonObject("version_checks") : new JsonObject();
        JsonObject check = checks.has(m.group(1)) ? checks.getAsJsonObject(m.group(1)).deepCopy() : new JsonObject();
        String release = ex.header("PelneNix-Release");
        String status = Store.str(check, "status");
        if (status == null) {
            status = below(release, Store.str(check, "minimum_release")) ? "UNSUPPORTED"
                    : below(release, Store.str(check, "notice_release")) ? "NOTICE" : "SUPPORTED";
        }
        check.remove("minimum_release");
        check.remove("notice_release");
        check.addProperty("status", status);
        ex.sendJson(200, check);
    }

    /** Compares dotted release numbers ("2.10.1" above "2.9"). */
    static boolean below(String release, String bound) {
        if (release == null || bound == null) {
            return false;
        }
        String[] a = release.split("[^0-9]+");
        String[] b = bound.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    // ---- game --------------------------------------------------------------------------------

    void gameSettings(Exchange ex, Matcher m) throws IOException {
        JsonObject game = store.eventObject(m.group(1), "game");
        if (game.size() == 0) {
            ex.sendError(404, "no game for this event");
            return;
        }
        JsonObject settings = game.has("game") ? game.getAsJsonObject("game") : game;
        settings.addProperty("event_oid", m.group(1));
        ex.sendJson(200, HubRoutes.wrap("game", settings));
    }

    /**
     * POST makes an anonymous player (with its own anonymous token), or with a signed-in user's
     * token and an anonymous_access_token merges that anonymous player into the user (with the
     * user's token alone, answers the user's player of the event if there is one); GET reads
     * and PUT changes player_visible and game_opt_out.
     */
    void player(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        JsonObject fields = ex.json().has("player") ? ex.json().getAsJsonObject("player") : new JsonObject();
        synchronized (store) {
            JsonObject player;
            if ("POST".equals(ex.method)) {
                String anonymous = Store.str(fields, "anonymous_access_token");
                JsonObject account = store.accountForToken(ex.header("Access-Token"));
                player = anonymous != null ? playerWhere(eventOid, "anonymous_access_token", anonymous)
                        : account != null ? playerWhere(eventOid, "ident", Store.str(account, "ident")) : null;
                if (player == null) {
                    player = new JsonObject();
                    player.addProperty("uuid", Store.str(fields, "uuid") != null ? Store.str(fields, "uuid") : Store.newOid());
                    player.addProperty("event_oid", eventOid);
                    player.addProperty("anonymous_access_token", Store.newOid());
                    player.addProperty("score", 0);
                    player.addProperty("player_visible", Store.bool(fields, "player_visible", true));
                    player.addProperty("game_opt_out", Store.bool(fields, "game_opt_out", false));
                    score(eventOid, player);
                    store.players.put(eventOid + "|" + player.get("uuid").getAsString(), player);
                }
                if (account != null) {
                    player.addProperty("ident", Store.str(account, "ident"));
                }
            } else {
                player = store.players.get(eventOid + "|" + m.group(2));
                if (player == null) {
                    ex.sendError(404, "no such player");
                    return;
                }
                if ("PUT".equals(ex.method)) {
                    for (String key : new String[]{"player_visible", "game_opt_out"}) {
                        if (fields.has(key)) {
                            player.add(key, fields.get(key));
                        }
                    }
                }
            }
            ex.sendJson(200, HubRoutes.wrap("player", playerJson(eventOid, player)));
        }
    }

    /** A player's actions, kept with the player, and the progress and score they make. */
    void playerActions(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        JsonArray sent = ex.json().has("player_actions") ? ex.json().getAsJsonArray("player_actions") : new JsonArray();
        synchronized (store) {
            JsonObject player = store.players.get(eventOid + "|" + m.group(2));
            if (player == null) {
                ex.sendError(404, "no such player");
                return;
            }
            JsonArray actions = player.has("actions") ? player.getAsJsonArray("actions") : new JsonArray();
            actions.addAll(sent);
            player.add("actions", actions);
            score(eventOid, player);
            ex.sendJson(200, HubRoutes.wrap("player", playerJson(eventOid, player)));
        }
    }

    /**
     * The player's progress: each rule action of the game (game.json rule_actions: achievement_uid,
     * trigger_name, times) done so far by its actions; its score: the points of the achievements
     * whose rule actions are all done.
     */
    private void score(String eventOid, JsonObject player) {
        JsonObject game = store.eventObject(eventOid, "game");
        JsonObject settings = game.has("game") ? game.getAsJsonObject("game") : game;
        JsonArray actions = player.has("actions") ? player.getAsJsonArray("actions") : new JsonArray();
        JsonArray progress = new JsonArray();
        Set<String> unfinished = new HashSet<>();
        for (JsonElement element : settings.has("rule_actions") ? settings.getAsJsonArray("rule_actions") : new JsonArray()) {
            JsonObject rule = element.getAsJsonObject();
            int times = rule.get("times").getAsInt();
            int done = 0;
            for (JsonElement action : actions) {
                done += String.valueOf(Store.str(rule, "trigger_name")).equals(Store.str(action.getAsJsonObject(), "trigger_name")) ? 1 : 0;
            }
            JsonObject step = new JsonObject();
            step.addProperty("achievement_uid", Store.str(rule, "achievement_uid"));
            step.addProperty("trigger_name", Store.str(rule, "trigger_name"));
            step.addProperty("total", times);
            step.addProperty("completed", Math.min(done, times));
            progress.add(step);
            if (done < times) {
                unfinished.add(Store.str(rule, "achievement_uid"));
            }
        }
        int score = 0;
        for (JsonElement element : settings.has("achievements") ? settings.getAsJsonArray("achievements") : new JsonArray()) {
            JsonObject achievement = element.getAsJsonObject();
            boolean ruled = false;
            for (JsonElement step : progress) {
                ruled |= String.valueOf(Store.str(achievement, "uid")).equals(Store.str(step.getAsJsonObject(), "achievement_uid"));
            }
            score += ruled && !unfinished.contains(Store.str(achievement, "uid")) ? achievement.get("points").getAsInt() : 0;
        }
        player.addProperty("score", score);
        player.add("progress", progress);
    }

    /**
     * The leaderboard: the players game.json holds ("players": name, score, avatar_url, oid) and the
     * joined players that show on it, by score, the top ten as "players", the player of the
     * Access-Token as "me", and whether the game is off ("disabled").
     */
    void leaderboard(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        JsonObject game = store.eventObject(eventOid, "game");
        JsonObject settings = game.has("game") ? game.getAsJsonObject("game") : game;
        List<JsonObject> board = new ArrayList<>();
        for (JsonElement held : game.has("players") ? game.getAsJsonArray("players") : new JsonArray()) {
            board.add(held.getAsJsonObject().deepCopy());
        }
        JsonObject me = new JsonObject();
        synchronized (store) {
            String token = ex.header("Access-Token");
            JsonObject account = store.accountForToken(token);
            for (JsonObject player : store.players.values()) {
                if (!eventOid.equals(Store.str(player, "event_oid"))) {
                    continue;
                }
                JsonObject owner = Store.str(player, "ident") == null ? null : store.account(Store.str(player, "ident"));
                JsonObject entry = new JsonObject();
                entry.addProperty("name", owner == null ? null : (Store.str(owner, "first_name") + " " + Store.str(owner, "last_name")).trim());
                entry.addProperty("avatar_url", owner == null ? null : Store.str(owner, "avatar_url"));
                entry.addProperty("oid", owner == null ? null : Store.str(owner, "oid"));
                entry.add("score", player.get("score"));
                entry.addProperty("visible", Store.bool(player, "player_visible", true) && !Store.bool(player, "game_opt_out", false));
                entry.add("player_visible", player.get("player_visible"));
                entry.add("game_opt_out", player.get("game_opt_out"));
                boolean asking = token != null && (token.equals(Store.str(player, "anonymous_access_token"))
                        || account != null && Store.str(account, "ident").equals(Store.str(player, "ident")));
                if (asking) {
                    me = entry;
                }
                if (entry.get("visible").getAsBoolean()) {
                    board.add(entry);
                }
            }
        }
        board.sort(Comparator.comparingInt((JsonObject entry) -> entry.get("score").getAsInt()).reversed());
        JsonArray players = new JsonArray();
        for (int i = 0; i < board.size(); i++) {
            board.get(i).addProperty("rank", i + 1);
            if (i < 10) {
                players.add(board.get(i));
            }
        }
        if (!me.has("score")) {
            me.addProperty("score", 0);
        }
        JsonObject answer = new JsonObject();
        answer.add("players", players);
        answer.add("me", me);
        answer.addProperty("disabled", !Store.bool(settings, "enabled", false));
        ex.sendJson(200, answer);
    }

    private JsonObject playerWhere(String eventOid, String key, String value) {
        for (JsonObject player : store.players.values()) {
            if (eventOid.equals(Store.str(player, "event_oid")) && value.equals(Store.str(player, key))) {
                return player;
            }
        }
        return null;
    }

    /** A player with its rank by score among the event's players and its visibility. */
    private JsonObject playerJson(String eventOid, JsonObject player) {
        int rank = 1;
        int score = player.get("score").getAsInt();
        for (JsonObject other : store.players.values()) {
            if (eventOid.equals(Store.str(other, "event_oid")) && other.get("score").getAsInt() > score) {
                rank++;
            }
        }
        JsonObject json = player.deepCopy();
        json.addProperty("rank", rank);
        json.addProperty("visible", Store.bool(player, "player_visible", true) && !Store.bool(player, "game_opt_out", false));
        return json;
    }

    // ---- files -------------------------------------------------------------------------------

    /**
     * A file the stand-in was sent (a photo's thumbnail sizes are served from the photo), else a
     * file it holds (files/ of the data directory: images, documents the content links to).
     */
    void file(Exchange ex, Matcher m) throws IOException {
        String path = m.group(1);
        byte[] data;
        synchronized (store) {
            data = store.files.get(path);
            if (data == null && path.matches("photos/[^/]+-(thumb-)?android-[a-z]+\\.jpg")) {
                data = store.files.get(path.replaceFirst("-(thumb-)?android-[a-z]+\\.jpg$", ".jpg"));
            }
        }
        java.io.File held = new java.io.File(store.dataDir, "files/" + path);
        if (data == null && held.isFile() && held.getCanonicalPath().startsWith(store.dataDir.getCanonicalPath())) {
            data = java.nio.file.Files.readAllBytes(held.toPath());
        }
        if (data == null) {
            ex.sendError(404, "no such file");
            return;
        }
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        ex.sendBytes(type != null ? type : "application/octet-stream", data);
    }
}
