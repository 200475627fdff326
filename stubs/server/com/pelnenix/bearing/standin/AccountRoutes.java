// Part of the backend stand-in (see BackendStandIn): stands in for the accounts service and login
// portal: the sign-in pages the app opens in a browser or web view (app, event, new login, sign-up
// and confirmation forms) which redirect to the app's callback with a code, the code-for-token
// exchange, the signed-in user's record, event associations, the credential check, the avatar
// upload, logout, and the profile and external appointment pages of the web views. Accounts come
// from accounts.json; tokens, associations and profile changes are kept while it runs.
package com.pelnenix.bearing.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;

final class AccountRoutes {

    /** The profile fields the profile pages let a user change. */
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "display_name", "job_title",
            "organization_name", "email", "phone_mobile", "biography"};

    private final Store store;

    AccountRoutes(Store store) {
        this.store = store;
    }

    /**
     * The sign-in form (GET) and its answer (POST): a known login and password redirect to the
     * redirect_uri with response_type=code, a one-time code and the event oid. The event is the
     * path's, else the event_oid parameter. A wrong password shows the form again.
     */
    void signIn(Exchange ex, Matcher m) throws IOException {
        signIn(ex, m.groupCount() >= 1 && m.group(1) != null ? m.group(1) : ex.param("event_oid"), null);
    }

    /** The confirmation step of the new login for one user (login, then delivery method). */
    void confirm(Exchange ex, Matcher m) throws IOException {
        signIn(ex, ex.param("event_oid"), m.group(1));
    }

    private void signIn(Exchange ex, String eventOid, String login) throws IOException {
        String message = "";
        if ("POST".equals(ex.method)) {
            Map<String, String> form = ex.form();
            JsonObject account = store.accountByLogin(login != null ? login : form.get("login"), form.get("password"));
            String redirect = ex.param("redirect_uri");
            if (account != null && redirect != null) {
                String code = Store.newOid();
                synchronized (store) {
                    store.codes.put(code, new String[]{Store.str(account, "ident"), eventOid});
                }
                ex.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "response_type=code&code=" + code
                        + (eventOid != null ? "&event=" + Exchange.encode(eventOid) : ""));
                return;
            }
            message = "<p class=\"error\">The login or password is wrong.</p>";
        }
        String title = "sign-up".equals(ex.param("choice")) ? "Sign up" : "Sign in";
        ex.sendHtml(200, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + message
                + "<form method=\"post\">"
                + (login == null ? "<label>Email <input name=\"login\" type=\"email\"></label>" : "<p>" + Exchange.escapeHtml(login) + "</p>")
                + "<label>Password <input name=\"password\" type=\"password\"></label>"
                + "<button type=\"submit\">" + title + "</button></form></body></html>");
    }

    /** The token for a one-time code: access_token, user_ident and limited_to (the code's event, else the account's, or ""). */
    void accessToken(Exchange ex, Matcher m) throws IOException {
        String[] granted;
        synchronized (store) {
            granted = store.codes.remove(ex.param("code"));
        }
        JsonObject account = granted == null ? null : store.account(granted[0]);
        if (account == null) {
            ex.sendError(401, "invalid code");
            return;
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", Store.newOid());
        token.addProperty("token_type", "bearer");
        token.addProperty("user_ident", Store.str(account, "ident"));
        String limitedTo = granted[1] != null ? granted[1] : Store.str(account, "limited_to");
        token.addProperty("limited_to", limitedTo != null ? limitedTo : "");
        synchronized (store) {
            store.tokens.put(token.get("access_token").getAsString(), token);
        }
        ex.sendJson(200, token);
    }

    /** The signed-in user: info, extra (the account less its password, with its events) and md5. */
    void user(Exchange ex, Matcher m) throws IOException {
        JsonObject account = store.accountForToken(ex.accessToken());
        if (account == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonObject user = userJson(account);
        JsonArray roles = user.getAsJsonObject("extra").getAsJsonArray("roles");
        for (int i = 0; roles != null && i < roles.size(); i++) {
            JsonObject role = roles.get(i).getAsJsonObject();
            // A lead gatherer's scans go to this stand-in's leads route unless the account names one.
            if ("lead_gatherer".equals(Store.str(role, "type")) && !role.has("submit_url")) {
                role.addProperty("submit_url", ex.base() + "/leads/" + Store.str(role, "event_oid"));
            }
        }
        ex.sendJson(200, user);
    }

    static JsonObject userJson(JsonObject account) {
        JsonObject extra = account.deepCopy();
        extra.remove("password");
        if (!extra.has("event_oids")) {
            extra.add("event_oids", new JsonArray());
        }
        JsonObject info = new JsonObject();
        info.addProperty("email", Store.str(account, "email"));
        info.addProperty("name", (Store.str(account, "first_name") + " " + Store.str(account, "last_name")).trim());
        JsonObject user = new JsonObject();
        user.add("info", info);
        user.add("extra", extra);
        user.addProperty("md5", md5(info.toString() + extra));
        return user;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Associates the event_oid with the user: it joins the user's event_oids. */
    void associate(Exchange ex, Matcher m) throws IOException {
        JsonObject account = store.accountForToken(ex.accessToken());
        String eventOid = ex.param("event_oid");
        if (account == null || eventOid == null || store.event(eventOid) == null) {
            ex.sendError(account == null ? 401 : 404, account == null ? "not signed in" : "no such event");
            return;
        }
        synchronized (store) {
            JsonArray events = account.has("event_oids") ? account.getAsJsonArray("event_oids").deepCopy() : new JsonArray();
            if (!events.contains(new com.google.gson.JsonPrimitive(eventOid))) {
                events.add(eventOid);
            }
            store.changesOf(Store.str(account, "ident")).add("event_oids", events);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("event_oid", eventOid);
        ex.sendJson(200, answer);
    }

    /** "ok" for a token that may use the event (not limited, or limited to it), else "invalid". */
    void checkCredentials(Exchange ex, Matcher m) throws IOException {
        JsonObject token = store.tokenInfo(ex.accessToken());
        String limitedTo = Store.str(token, "limited_to");
        boolean ok = token != null && (limitedTo == null || limitedTo.isEmpty() || limitedTo.equals(m.group(1)));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "ok" : "invalid");
        ex.sendJson(200, answer);
    }

    /** The avatar image: kept, and the user's avatar_url points at it from now on. */
    void avatar(Exchange ex, Matcher m) throws IOException {
        JsonObject account = store.accountForToken(ex.accessToken());
        if (account == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        String ident = Store.str(account, "ident");
        String url;
        synchronized (store) {
            store.files.put("avatars/" + ident + ".jpg", ex.uploadedFile());
            url = ex.base() + "/files/avatars/" + ident + ".jpg?v=" + System.currentTimeMillis();
            store.changesOf(ident).addProperty("avatar_url", url);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("avatar_url", url);
        ex.sendJson(200, answer);
    }

    void logout(Exchange ex, Matcher m) throws IOException {
        String token = ex.accessToken() != null ? ex.accessToken() : cookieToken(ex, null);
        synchronized (store) {
            if (token != null) {
                store.tokens.remove(token);
            }
        }
        ex.sendHtml(200, "<!DOCTYPE html><html><body><p>Signed out.</p></body></html>");
    }

    /**
     * The profile page of the web views (attendee profile edit, reg-code profile): a form with
     * the user's fields; POST keeps the changes and goes to the page's redirect. The user comes
     * from the token cookie the app sets (user_tokens={"<event oid>": "<token>"}) or the token.
     */
    void profile(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        String token = ex.accessToken() != null ? ex.accessToken() : cookieToken(ex, eventOid);
        JsonObject account = store.accountForToken(token);
        if (account == null) {
            ex.sendHtml(401, "<!DOCTYPE html><html><body><p>Sign in to see your profile.</p></body></html>");
            return;
        }
        String redirect = ex.param("redirect-url") != null ? ex.param("redirect-url") : ex.param("redirect_uri");
        if ("POST".equals(ex.method)) {
            Map<String, String> form = ex.form();
            synchronized (store) {
                JsonObject changes = store.changesOf(Store.str(account, "ident"));
                for (String field : PROFILE_FIELDS) {
                    if (form.containsKey(field)) {
                        changes.addProperty(field, form.get(field));
                    }
                }
            }
            if (redirect != null) {
                ex.redirect(redirect);
            } else {
                ex.sendHtml(200, "<!DOCTYPE html><html><body><p>Saved.</p></body></html>");
            }
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Profile</title></head><body><h1>Profile</h1><form method=\"post\">");
        for (String field : PROFILE_FIELDS) {
            html.append("<label>").append(field).append(" <input name=\"").append(field).append("\" value=\"")
                    .append(Exchange.escapeHtml(Store.str(account, field))).append("\"></label>");
        }
        ex.sendHtml(200, html.append("<button type=\"submit\">Save</button></form></body></html>").toString());
    }

    static String cookieToken(Exchange ex, String eventOid) {
        String cookies = ex.header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && "user_tokens".equals(pair[0])) {
                try {
                    JsonObject tokens = JsonParser.parseString(java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8)).getAsJsonObject();
                    if (eventOid != null && tokens.has(eventOid)) {
                        return tokens.get(eventOid).getAsString();
                    }
                    for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
                        return entry.getValue().getAsString();
                    }
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * External appointments: the form request answers where the web view posts to and with what;
     * the form page asks for the appointment; its answer becomes one of the user's schedule items
     * (appointment_type "external") and goes to the success URL.
     */
    void externalForm(Exchange ex, Matcher m) throws IOException {
        JsonObject account = store.accountForToken(ex.accessToken());
        if (account == null) {
            ex.sendError(401, "not signed in");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("access_token", ex.accessToken());
        body.addProperty("form_oid", m.group(2) != null ? m.group(2) : "");
        for (String key : new String[]{"successUrl", "failureUrl", "cancelUrl"}) {
            body.addProperty(key, ex.param(key) != null ? ex.param(key) : "");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", ex.base() + "/client/v3/user/events/" + m.group(1) + "/external_appointments/form");
        answer.add("body", body);
        ex.sendJson(200, answer);
    }

    void externalFormPage(Exchange ex, Matcher m) throws IOException {
        Map<String, String> form = ex.form();
        JsonObject account = store.accountForToken(form.get("access_token"));
        if (account == null) {
            ex.sendHtml(401, "<!DOCTYPE html><html><body><p>Sign in first.</p></body></html>");
            return;
        }
        if (form.containsKey("name")) {
            JsonObject item = new JsonObject();
            item.addProperty("oid", Store.newOid());
            item.addProperty("appointment_type", "external");
            for (String field : new String[]{"name", "description", "location", "start_datetime", "end_datetime"}) {
                item.addProperty(field, form.getOrDefault(field, ""));
            }
            HubRoutes.stamp(item);
            synchronized (store) {
                store.items(Store.str(account, "ident"), m.group(1), "schedule_items").put(item.get("oid").getAsString(), item);
            }
            ex.redirect(form.getOrDefault("successUrl", "nx://done/succeeded"));
            return;
        }
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[]{"access_token", "form_oid", "successUrl", "failureUrl", "cancelUrl"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(Exchange.escapeHtml(form.getOrDefault(key, ""))).append("\">");
        }
        ex.sendHtml(200, "<!DOCTYPE html><html><head><title>Appointment</title></head><body><h1>New appointment</h1>"
                + "<form method=\"post\">" + hidden
                + "<label>Name <input name=\"name\"></label><label>Location <input name=\"location\"></label>"
                + "<label>Start <input name=\"start_datetime\"></label><label>End <input name=\"end_datetime\"></label>"
                + "<button type=\"submit\">Request</button></form>"
                + "<p><a href=\"" + Exchange.escapeHtml(form.getOrDefault("cancelUrl", "nx://done/cancelled")) + "\">Cancel</a></p>"
                + "</body></html>");
    }
}
