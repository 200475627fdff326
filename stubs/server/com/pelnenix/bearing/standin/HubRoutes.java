// Part of the backend stand-in (see BackendStandIn): stands in for the event hub and event center,
// the event directory, the event downloads and syncs, the attendee directory and the signed-in
// user's items (schedule, registrations, notes, check-ins, bookmarks, ratings, photos, shares and
// their comments, contact shares), the activity feed and social wall, and survey respondents.
package com.pelnenix.bearing.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class HubRoutes {

    private static final int DIRECTORY_PAGE = 20;
    private static final int ATTENDEE_PAGE = 50;
    private static final int FEED_PAGE = 20;
    private static final String[] BUCKETS = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private final Store store;
    private final EventDatabase database;

    HubRoutes(Store store, EventDatabase database) {
        this.store = store;
        this.database = database;
    }

    // ---- event directory and events ----------------------------------------------------------

    void directory(Exchange ex, Matcher m) throws IOException {
        JsonObject previewer = "true".equals(ex.param("preview")) ? store.accountForToken(ex.accessToken()) : null;
        String search = ex.param("search");
        boolean hidden = "true".equals(ex.param("hidden")) && search != null && !search.isEmpty();
        boolean past = "past".equals(ex.param("window"));
        String today = Store.now().substring(0, 10);

        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject event : store.events()) {
            boolean isHidden = Store.bool(event, "is_hidden", false);
            String end = String.valueOf(Store.str(event, "end_date"));
            boolean isPast = end.length() >= 10 && end.substring(0, 10).compareTo(today) < 0;
            boolean unpublished = !Store.bool(event, "published", true);
            if ((unpublished && !canPreview(previewer, Store.str(event, "oid"))) || (isHidden && !hidden) || isPast != past) {
                continue;
            }
            if (search != null && !search.isEmpty() && (isHidden ? !search.equals(Store.str(event, "short_code")) : !matches(event, search))) {
                continue;
            }
            matching.add(event);
        }
        matching.sort(Comparator.comparing((JsonObject e) -> String.valueOf(Store.str(e, "start_date")))
                .thenComparing(e -> String.valueOf(Store.str(e, "end_date"))));

        int page = ex.param("page") == null ? 1 : Integer.parseInt(ex.param("page"));
        int from;
        int to;
        if (past) {
            // Past events page back in time: page 1 holds the newest, "prev" leads to older ones.
            to = Math.max(0, matching.size() - (page - 1) * DIRECTORY_PAGE);
            from = Math.max(0, to - DIRECTORY_PAGE);
        } else {
            from = Math.min(matching.size(), (page - 1) * DIRECTORY_PAGE);
            to = Math.min(matching.size(), from + DIRECTORY_PAGE);
        }
        JsonArray events = new JsonArray();
        for (JsonObject event : matching.subList(from, to)) {
            events.add(lightEvent(ex, event));
        }
        JsonObject links = new JsonObject();
        String more = pageUrl(ex, page + 1);
        links.addProperty("next", !past && to < matching.size() ? more : null);
        links.addProperty("prev", past && from > 0 ? more : null);
        JsonObject answer = new JsonObject();
        answer.add("events", events);
        answer.add("links", links);
        ex.sendJson(200, answer);
    }

    /**
     * Unpublished events are for admins: the account's admin_attributes has admin true, or names
     * the event in admin_event_oids (or, without that key, event_oids).
     */
    static boolean canPreview(JsonObject account, String eventOid) {
        JsonElement admin = account == null ? null : account.get("admin_attributes");
        if (admin == null || !admin.isJsonObject()) {
            return false;
        }
        JsonObject attributes = admin.getAsJsonObject();
        if (Store.bool(attributes, "admin", false)) {
            return true;
        }
        JsonElement oids = attributes.get(attributes.has("admin_event_oids") ? "admin_event_oids" : "event_oids");
        return oids != null && oids.isJsonArray() && oids.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(eventOid));
    }

    private static boolean matches(JsonObject event, String search) {
        String term = search.toLowerCase(Locale.ROOT);
        for (String field : new String[]{"name", "short_name", "locality"}) {
            String value = Store.str(event, field);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(term)) {
                return true;
            }
        }
        return false;
    }

    private static String pageUrl(Exchange ex, int page) {
        StringBuilder url = new StringBuilder(ex.base()).append(ex.path).append("?");
        for (Map.Entry<String, String> param : ex.query.entrySet()) {
            if (!"page".equals(param.getKey())) {
                url.append(Exchange.encode(param.getKey())).append('=').append(Exchange.encode(param.getValue())).append('&');
            }
        }
        return url.append("page=").append(page).toString();
    }

    private JsonObject lightEvent(Exchange ex, JsonObject event) {
        JsonObject full = eventJson(ex, event);
        JsonObject light = new JsonObject();
        for (String key : new String[]{"oid", "name", "description", "locality", "start_date", "end_date",
                "time_zone", "type", "preview", "published", "icon_url", "directory_info_url"}) {
            if (full.has(key)) {
                light.add(key, full.get(key));
            }
        }
        return light;
    }

    /** An event as the app reads it: what is held, with the URLs this stand-in serves it from. */
    JsonObject eventJson(Exchange ex, JsonObject held) {
        JsonObject event = held.deepCopy();
        String oid = Store.str(event, "oid");
        String base = ex.base();
        event.remove("short_code");
        putIfAbsent(event, "type", Store.bool(held, "is_hidden", false) ? "hidden"
                : Store.bool(held, "is_private", false) ? "locked" : "public");
        if (!event.has("published")) {
            event.addProperty("published", true);
        }
        if (!event.has("preview")) {
            event.addProperty("preview", false);
        }
        putIfAbsent(event, "directory_info_url", base + "/client/v3/events/" + oid);
        putIfAbsent(event, "database_url", base + "/e/" + oid + "/database.zip");
        putIfAbsent(event, "sync_url", base + "/e/" + oid + "/sync/:time.js");
        putIfAbsent(event, "game_settings_url", base + "/games/" + oid);
        putIfAbsent(event, "attendee_attachments_api", base + "/client/v3/user/events/" + oid + "/attendee_attachments");
        if (!event.has("feeds")) {
            JsonObject feeds = new JsonObject();
            feeds.addProperty("social", base + "/feeds/" + oid + "/social");
            feeds.addProperty("activity", base + "/feeds/" + oid + "/activity");
            event.add("feeds", feeds);
        }
        if (!event.has("asset_packages") && new File(store.eventDir(oid), "assets").isDirectory()) {
            JsonObject packages = new JsonObject();
            for (String bucket : BUCKETS) {
                JsonObject pack = new JsonObject();
                pack.addProperty("url", base + "/e/" + oid + "/assets.zip");
                packages.add("android-" + bucket, pack);
            }
            event.add("asset_packages", packages);
        }
        return event;
    }

    private static void putIfAbsent(JsonObject object, String key, String value) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            object.addProperty(key, value);
        }
    }

    void event(Exchange ex, Matcher m) throws IOException {
        JsonObject event = store.event(m.group(1));
        if (event == null) {
            ex.sendError(404, "no such event");
            return;
        }
        if (!Store.bool(event, "published", true)
                && (ex.param("preview") == null || !canPreview(store.accountForToken(ex.accessToken()), m.group(1)))) {
            ex.sendError(404, "event not published");
            return;
        }
        String shortCode = ex.param("short_code");
        String eventCode = Store.str(event, "short_code");
        if (shortCode != null && eventCode != null && !shortCode.equals(eventCode)) {
            ex.sendError(403, "wrong short code");
            return;
        }
        boolean anyHidden = store.events().stream().anyMatch(e -> Store.bool(e, "is_hidden", false));
        JsonObject answer = new JsonObject();
        answer.add("event", eventJson(ex, event));
        answer.addProperty("has_hidden_events", anyHidden);
        ex.sendJson(200, answer);
    }

    void checkAccess(Exchange ex, Matcher m) throws IOException {
        JsonObject event = store.event(m.group(1));
        String shortCode = Store.str(ex.json(), "short_code");
        if (event == null || shortCode == null || !shortCode.equals(Store.str(event, "short_code"))) {
            ex.sendError(403, "wrong short code");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("event_secret", eventSecret(event));
        ex.sendJson(200, answer);
    }

    static String eventSecret(JsonObject event) {
        String secret = Store.str(event, "event_secret");
        return secret != null ? secret : java.util.UUID.nameUUIDFromBytes(
                (Store.str(event, "oid") + ":" + Store.str(event, "short_code")).getBytes()).toString();
    }

    void database(Exchange ex, Matcher m) throws IOException {
        if (store.event(m.group(1)) == null) {
            ex.sendError(404, "no such event");
            return;
        }
        ex.sendBytes("application/zip", database.zipped(m.group(1)));
    }

    void assets(Exchange ex, Matcher m) throws IOException {
        File dir = new File(store.eventDir(m.group(1)), "assets");
        if (!dir.isDirectory()) {
            ex.sendError(404, "no assets");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<File> files = new ArrayList<>();
            collect(dir, files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        ex.sendBytes("application/zip", bytes.toByteArray());
    }

    /**
     * An image map's tile package (its tile_package_url), made from the floor plan the event holds
     * (events/{e}/maps/{map oid}.png) as the app unpacks and reads it: a zip of "tiles25/",
     * "tiles50/" and "tiles100/" (the image at 25, 50 and 100 percent), each cut into square
     * "x_y.png" tiles of the map's map.tileSideLength setting (256 without one).
     */
    void mapTiles(Exchange ex, Matcher m) throws IOException {
        File plan = new File(store.eventDir(m.group(1)), "maps/" + m.group(2) + ".png");
        java.awt.image.BufferedImage image = plan.isFile() ? javax.imageio.ImageIO.read(plan) : null;
        if (image == null) {
            ex.sendError(404, "no floor plan");
            return;
        }
        int side = 256;
        for (JsonObject setting : store.eventList(m.group(1), "map_settings")) {
            if (m.group(2).equals(Store.str(setting, "map_oid")) && "map.tileSideLength".equals(Store.str(setting, "name"))) {
                side = Integer.parseInt(Store.str(setting, "value"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int percent : new int[]{25, 50, 100}) {
                int width = (int) Math.ceil(image.getWidth() * percent / 100.0);
                int height = (int) Math.ceil(image.getHeight() * percent / 100.0);
                for (int x = 0; x * side < width; x++) {
                    for (int y = 0; y * side < height; y++) {
                        java.awt.image.BufferedImage tile = new java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                        java.awt.Graphics2D graphics = tile.createGraphics();
                        graphics.drawImage(image, -x * side, -y * side, width, height, null);
                        graphics.dispose();
                        zip.putNextEntry(new ZipEntry("tiles" + percent + "/" + x + "_" + y + ".png"));
                        javax.imageio.ImageIO.write(tile, "png", zip);
                        zip.closeEntry();
                    }
                }
            }
        }
        ex.sendBytes("application/zip", bytes.toByteArray());
    }

    private static void collect(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, into);
                } else {
                    into.add(child);
                }
            }
        }
    }

    void theme(Exchange ex, Matcher m) throws IOException {
        JsonElement theme = store.read("events/" + m.group(1) + "/theme.json");
        if (theme == null) {
            ex.sendError(404, "no theme");
        } else {
            ex.sendJson(200, theme);
        }
    }

    // ---- down sync ---------------------------------------------------------------------------

    /** Row counts since a time, or the full database when the app's schema is not the current one. */
    void rowCounts(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        if (store.event(eventOid) == null) {
            ex.sendError(404, "no such event");
            return;
        }
        String base = ex.base() + "/e/" + eventOid + "/";
        if (!database.schemaVersion().equals(ex.param("schema_version"))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("full_database", base + "database.zip");
            ex.sendJson(200, answer);
            return;
        }
        Date since = Store.parse(m.group(2));
        JsonArray counts = new JsonArray();
        for (String table : contentTables(eventOid)) {
            int created = 0;
            int updated = 0;
            for (JsonObject row : changedRows(eventOid, table, since)) {
                Date createdAt = Store.parse(Store.str(row, "created_at"));
                if (createdAt != null && since != null && createdAt.after(since)) {
                    created++;
                } else {
                    updated++;
                }
            }
            int deleted = deletedRows(eventOid, table, since).size();
            if (created + updated + deleted == 0) {
                continue;
            }
            JsonObject count = new JsonObject();
            count.addProperty("table_name", table);
            count.addProperty("new_count", created);
            count.addProperty("updated_count", updated);
            count.addProperty("deleted_count", deleted);
            count.addProperty("changes_url", base + table + "/new_and_updated/" + m.group(2) + ".js");
            count.addProperty("deletions_url", base + table + "/deleted/" + m.group(2) + ".js");
            JsonObject wrapped = new JsonObject();
            wrapped.add("sync_row_count", count);
            counts.add(wrapped);
        }
        ex.sendJson(200, counts);
    }

    void changes(Exchange ex, Matcher m) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonObject row : changedRows(m.group(1), m.group(2), Store.parse(m.group(3)))) {
            JsonObject wrapped = new JsonObject();
            wrapped.add(singular(m.group(2)), row);
            rows.add(wrapped);
        }
        ex.sendJson(200, rows);
    }

    void deletions(Exchange ex, Matcher m) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonObject row : deletedRows(m.group(1), m.group(2), Store.parse(m.group(3)))) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("deleted_item", row);
            rows.add(wrapped);
        }
        ex.sendJson(200, rows);
    }

    private List<String> contentTables(String eventOid) {
        List<String> tables = new ArrayList<>();
        File[] files = store.eventDir(eventOid).listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                String table = file.getName().substring(0, file.getName().length() - 5);
                if (!EventDatabase.NOT_IN_DATABASE.contains(table)) {
                    tables.add(table);
                }
            }
        }
        for (JsonObject deleted : store.eventList(eventOid, "deleted_items")) {
            String table = Store.str(deleted, "entity_table_name");
            if (table != null && !tables.contains(table)) {
                tables.add(table);
            }
        }
        tables.sort(null);
        return tables;
    }

    /**
     * Rows of a table changed after the time (rows without updated_at count as never changed);
     * none of the files the event's database does not hold.
     */
    private List<JsonObject> changedRows(String eventOid, String table, Date since) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : EventDatabase.NOT_IN_DATABASE.contains(table) ? List.<JsonObject>of() : store.eventList(eventOid, table)) {
            Date updated = Store.parse(Store.str(row, "updated_at"));
            if (updated != null && (since == null || updated.after(since))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private List<JsonObject> deletedRows(String eventOid, String table, Date since) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : store.eventList(eventOid, "deleted_items")) {
            Date updated = Store.parse(Store.str(row, "updated_at"));
            if (table.equals(Store.str(row, "entity_table_name")) && updated != null && (since == null || updated.after(since))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The record name of a table's rows, as the app's EntityMetadata maps it back to the table: its
     * named classes (people: person, activities: activity), else the table name less its "s".
     */
    static String singular(String plural) {
        if (plural.equals("people")) {
            return "person";
        }
        if (plural.equals("activities")) {
            return "activity";
        }
        return plural.endsWith("s") ? plural.substring(0, plural.length() - 1) : plural;
    }

    // ---- attendee directory ------------------------------------------------------------------

    void attendees(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        JsonObject event = store.event(eventOid);
        if (event == null) {
            ex.sendError(404, "no such event");
            return;
        }
        boolean allowed = !Store.bool(event, "is_private", false) || eventSecret(event).equals(ex.param("secret"))
                || store.accountForToken(ex.accessToken()) != null;
        if (!allowed) {
            ex.sendError(403, "event secret needed");
            return;
        }
        int since = ex.param("since") == null ? 0 : Integer.parseInt(ex.param("since"));
        List<JsonObject> newer = new ArrayList<>();
        int latest = since;
        for (JsonObject attendee : store.eventList(eventOid, "attendees")) {
            int generation = attendee.has("generation") ? attendee.get("generation").getAsInt() : 1;
            if (generation > since) {
                newer.add(directoryEntry(attendee));
                latest = Math.max(latest, generation);
            }
        }
        String base = ex.base() + ex.path + "?since=" + since
                + (ex.param("secret") != null ? "&secret=" + Exchange.encode(ex.param("secret")) : "");
        int page = ex.param("page") == null ? 1 : Integer.parseInt(ex.param("page"));
        int from = Math.min(newer.size(), (page - 1) * ATTENDEE_PAGE);
        JsonObject answer = new JsonObject();
        answer.add("attendees", Store.array(newer.subList(from, Math.min(newer.size(), from + ATTENDEE_PAGE))));
        if (ex.param("page") == null) {
            // The first page names the other pages and where the next sync starts.
            JsonArray remaining = new JsonArray();
            for (int p = 2; (p - 1) * ATTENDEE_PAGE < newer.size(); p++) {
                remaining.add(base + "&page=" + p);
            }
            answer.add("remaining", remaining);
            answer.addProperty("next_sync", ex.base() + ex.path + "?since=" + latest
                    + (ex.param("secret") != null ? "&secret=" + Exchange.encode(ex.param("secret")) : ""));
            String searchView = Store.str(event, "attendee_search_view");
            if (searchView != null) {
                answer.addProperty("search_view", searchView);
            }
        }
        ex.sendJson(200, answer);
    }

    /**
     * An attendee as the directory sends it (as Attendee.parseAttendee reads it): the person's
     * fields under "profile" (a held flat attendee is its own profile), and "visible" for the
     * attendee list (held visible_on_attendee_list, else visible).
     */
    private static JsonObject directoryEntry(JsonObject held) {
        JsonObject attendee = held.deepCopy();
        if (!attendee.has("profile")) {
            attendee.add("profile", held.deepCopy());
        }
        if (!attendee.has("visible")) {
            attendee.addProperty("visible", Store.bool(held, "visible_on_attendee_list", true));
        }
        return attendee;
    }

    // ---- the signed-in user's items ----------------------------------------------------------

    /** The account of the request's token; answers 401 and gives null when there is none. */
    JsonObject signedIn(Exchange ex) throws IOException {
        String token = ex.accessToken();
        if (token == null) {
            token = Store.str(ex.json(), "access_token");
        }
        JsonObject account = store.accountForToken(token);
        if (account == null) {
            ex.sendError(401, "not signed in");
        }
        return account;
    }

    void aggregate(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        Date since = Store.parse(ex.param("since"));
        String ident = Store.str(account, "ident");
        Map<String, List<JsonObject>> invitations = invitations(ident, m.group(1));
        JsonObject aggregate = new JsonObject();
        for (String collection : new String[]{"bookmarks", "photos", "checkins", "ratings", "schedule_items",
                "notes", "deleted_items", "schedule_item_invitees"}) {
            JsonArray list = new JsonArray();
            List<JsonObject> items = new ArrayList<>(store.items(ident, m.group(1), collection).values());
            items.addAll(invitations.getOrDefault(collection, List.of()));
            for (JsonObject item : items) {
                Date updated = Store.parse(Store.str(item, "updated_at"));
                if (since == null || updated == null || updated.after(since)) {
                    JsonObject wrapped = new JsonObject();
                    wrapped.add(singular(collection), item);
                    list.add(wrapped);
                }
            }
            aggregate.add(collection, list);
        }
        JsonObject answer = new JsonObject();
        answer.add("aggregate", aggregate);
        ex.sendJson(200, answer);
    }

    /**
     * The appointments other users invited this user to, by the collection the user's sync reads
     * them in: the organizer's schedule item as a native appointment the user may accept or
     * decline (schedule_items), and its invitees with its organizer (schedule_item_invitees); an
     * invitee the user has answered comes as the user's own item.
     */
    private Map<String, List<JsonObject>> invitations(String ident, String eventOid) {
        Map<String, List<JsonObject>> found = new HashMap<>();
        synchronized (store) {
            Map<String, JsonObject> answered = store.items(ident, eventOid, "schedule_item_invitees");
            for (Map.Entry<String, Map<String, JsonObject>> list : store.othersItems(ident, eventOid, "schedule_item_invitees").entrySet()) {
                String owner = list.getKey();
                for (JsonObject invitee : list.getValue().values()) {
                    String itemOid = Store.str(invitee, "schedule_item_oid");
                    JsonObject item = store.items(owner, eventOid, "schedule_items").get(itemOid);
                    if (item == null || !ident.equals(Store.str(invitee, "ident"))) {
                        continue;
                    }
                    JsonObject appointment = item.deepCopy();
                    putIfAbsent(appointment, "appointment_type", "native");
                    appointment.addProperty("available_actions", "[\"accept\",\"decline\"]");
                    found.computeIfAbsent("schedule_items", k -> new ArrayList<>()).add(appointment);
                    List<JsonObject> invitees = found.computeIfAbsent("schedule_item_invitees", k -> new ArrayList<>());
                    invitees.add(organizer(itemOid, owner, item));
                    for (JsonObject other : list.getValue().values()) {
                        if (itemOid.equals(Store.str(other, "schedule_item_oid")) && !answered.containsKey(Store.str(other, "oid"))) {
                            invitees.add(other);
                        }
                    }
                }
            }
            // The user's own appointments with invitees come with their organizer, the user.
            Map<String, JsonObject> own = store.items(ident, eventOid, "schedule_items");
            Map<String, JsonObject> organizers = new HashMap<>();
            for (JsonObject invitee : answered.values()) {
                String itemOid = Store.str(invitee, "schedule_item_oid");
                if (own.containsKey(itemOid) && !organizers.containsKey(itemOid)) {
                    organizers.put(itemOid, organizer(itemOid, ident, own.get(itemOid)));
                }
            }
            if (!organizers.isEmpty()) {
                found.computeIfAbsent("schedule_item_invitees", k -> new ArrayList<>()).addAll(organizers.values());
            }
        }
        return found;
    }

    /** The organizer's row of an appointment, as the user sync gives it: the organizer as an invitee. */
    private static JsonObject organizer(String itemOid, String ident, JsonObject item) {
        JsonObject organizer = new JsonObject();
        organizer.addProperty("oid", itemOid + "-organizer");
        organizer.addProperty("schedule_item_oid", itemOid);
        organizer.addProperty("ident", ident);
        organizer.addProperty("is_organizer", true);
        for (String key : new String[]{"created_at", "updated_at", "updated_by"}) {
            organizer.add(key, item.get(key));
        }
        return organizer;
    }

    /**
     * Any collection of the user's items in an event: GET lists or reads, POST creates, PUT
     * creates or updates, DELETE removes (and records a deleted item). Groups: event, collection,
     * item oid, sub-collection, sub-item oid.
     */
    void userItems(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        String ident = Store.str(account, "ident");
        String eventOid = m.group(1);
        String collection = m.group(4) != null ? m.group(4) : m.group(2);
        String oid = m.group(4) != null ? m.group(5) : m.group(3);
        // Session registrations (scheduled_activities) are filed as schedule items (see register).
        boolean registration = "scheduled_activities".equals(collection);
        if (registration) {
            collection = "schedule_items";
        }
        Map<String, JsonObject> items = store.items(ident, eventOid, collection);
        String name = singular(collection);
        synchronized (store) {
            switch (ex.method) {
                case "GET":
                    if (oid == null) {
                        JsonArray list = new JsonArray();
                        items.values().forEach(item -> list.add(wrap(name, item)));
                        ex.sendJson(200, list);
                    } else if (items.containsKey(oid)) {
                        ex.sendJson(200, wrap(name, items.get(oid)));
                    } else {
                        ex.sendError(404, "no such item");
                    }
                    return;
                case "POST":
                case "PUT":
                    if ("PUT".equals(ex.method) && oid == null) {
                        ex.sendError(405, "PUT needs an item");
                        return;
                    }
                    JsonObject fields = unwrap(ex.json());
                    JsonObject item = items.containsKey(oid) ? items.get(oid) : new JsonObject();
                    fields.entrySet().forEach(field -> item.add(field.getKey(), field.getValue()));
                    String itemOid = oid != null ? oid : Store.str(item, "oid") != null ? Store.str(item, "oid") : Store.newOid();
                    item.addProperty("oid", itemOid);
                    if (m.group(4) != null) {
                        item.addProperty(singular(m.group(2)) + "_oid", m.group(3));
                    }
                    stamp(item);
                    items.put(itemOid, item);
                    if ("schedule_item_invitees".equals(collection) && m.group(4) != null) {
                        answerToOwner(eventOid, ident, m.group(3), item);
                    }
                    ex.sendJson(200, wrap(name, item));
                    return;
                case "DELETE":
                    JsonObject removed = oid == null ? null : items.remove(oid);
                    if (removed == null) {
                        ex.sendError(404, "no such item");
                        return;
                    }
                    JsonObject deleted = new JsonObject();
                    deleted.addProperty("oid", Store.newOid());
                    deleted.addProperty("entity_table_name", appTable(collection));
                    deleted.addProperty("entity_record_oid", oid);
                    stamp(deleted);
                    store.items(ident, eventOid, "deleted_items").put(deleted.get("oid").getAsString(), deleted);
                    JsonObject answer = new JsonObject();
                    if (registration) {
                        // Answered as the registration was (SessionReservationCallback reads it).
                        answer.addProperty("activity_oid", Store.str(removed, "entity_record_oid"));
                        answer.addProperty("operation", "unregister");
                        answer.addProperty("status", "success");
                        answer.addProperty("scheduled_activity_oid", oid);
                    }
                    ex.sendJson(200, answer);
                    return;
                default:
                    ex.sendError(405, "method not allowed");
            }
        }
    }

    /**
     * An invitee's answer written into the organizer's row of the appointment too: the row of
     * that oid among the invitees of the account that holds the schedule item.
     */
    private void answerToOwner(String eventOid, String ident, String itemOid, JsonObject answer) {
        for (Map.Entry<String, Map<String, JsonObject>> list : store.othersItems(ident, eventOid, "schedule_items").entrySet()) {
            if (!list.getValue().containsKey(itemOid)) {
                continue;
            }
            JsonObject row = store.items(list.getKey(), eventOid, "schedule_item_invitees").get(Store.str(answer, "oid"));
            if (row != null) {
                row.add("state", answer.get("state"));
                stamp(row);
            }
        }
    }

    /** The app's table of a collection's items: notes, check-ins, photos and shares are compass items. */
    private static String appTable(String collection) {
        return List.of("notes", "checkins", "photos", "shares").contains(collection) ? "compass_items" : collection;
    }

    /**
     * The user's attachments of a kind (travel data), from attachments.json: those without an
     * ident are everyone's; deleted ones (deleted_at set) only with deleted=included.
     */
    void attachments(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject attachment : store.eventList(m.group(1), "attachments")) {
            String ident = Store.str(attachment, "ident");
            boolean mine = ident == null || ident.equals(Store.str(account, "ident"));
            // A kind carries its version ("traveldata; v1"); the app asks for the kind alone.
            boolean kind = ex.param("kind") == null || ex.param("kind").equals(String.valueOf(Store.str(attachment, "kind")).split(";")[0].trim());
            boolean shown = Store.str(attachment, "deleted_at") == null || "included".equals(ex.param("deleted"));
            if (mine && kind && shown) {
                JsonObject copy = attachment.deepCopy();
                copy.remove("ident");
                list.add(copy);
            }
        }
        ex.sendJson(200, list);
    }

    static JsonObject wrap(String name, JsonObject item) {
        JsonObject wrapped = new JsonObject();
        wrapped.add(name, item);
        return wrapped;
    }

    /** The item a body carries: its first object member (the model wrapper), else the body. */
    static JsonObject unwrap(JsonObject body) {
        body.remove("access_token");
        for (Map.Entry<String, JsonElement> member : body.entrySet()) {
            if (member.getValue().isJsonObject()) {
                return member.getValue().getAsJsonObject().deepCopy();
            }
        }
        return body;
    }

    static void stamp(JsonObject item) {
        String now = Store.now();
        if (!item.has("created_at")) {
            item.addProperty("created_at", now);
        }
        item.addProperty("updated_at", now);
        item.addProperty("updated_by", "S");
    }

    /** Session registration: a schedule item for the session unless it is full. */
    void register(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        String eventOid = m.group(1);
        JsonObject body = ex.json();
        String activityOid = Store.str(body, "activity_oid") != null ? Store.str(body, "activity_oid") : Store.str(body, "sessionOid");
        JsonObject session = null;
        for (JsonObject row : store.eventList(eventOid, "activities")) {
            if (activityOid != null && activityOid.equals(Store.str(row, "oid"))) {
                session = row;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("activity_oid", activityOid);
        answer.addProperty("operation", Store.str(body, "operation") != null ? Store.str(body, "operation") : "register");
        if (session == null) {
            answer.addProperty("status", "failed");
            answer.add("errors", error("session_not_found"));
            ex.sendJson(200, answer);
            return;
        }
        synchronized (store) {
            int registered = 0;
            for (Map.Entry<String, Map<String, JsonObject>> list : store.items.entrySet()) {
                if (list.getKey().endsWith("|" + eventOid + "|schedule_items")) {
                    for (JsonObject item : list.getValue().values()) {
                        registered += activityOid.equals(Store.str(item, "entity_record_oid")) ? 1 : 0;
                    }
                }
            }
            JsonElement capacity = session.get("capacity");
            if (capacity != null && capacity.isJsonPrimitive() && registered >= capacity.getAsInt()) {
                answer.addProperty("status", "failed");
                answer.add("errors", error("session_full"));
                ex.sendJson(200, answer);
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("oid", Store.newOid());
            item.addProperty("entity_table_name", "activities");
            item.addProperty("entity_record_oid", activityOid);
            for (String[] pair : new String[][]{{"name", "name"}, {"description", "activity_description"},
                    {"location", "location_name"}, {"start_datetime", "start_datetime"}, {"end_datetime", "end_datetime"}}) {
                if (session.has(pair[1])) {
                    item.add(pair[0], session.get(pair[1]));
                }
            }
            item.addProperty("registration_status", "registered");
            stamp(item);
            store.items(Store.str(account, "ident"), eventOid, "schedule_items").put(item.get("oid").getAsString(), item);
            answer.addProperty("status", "success");
            answer.addProperty("scheduled_activity_oid", item.get("oid").getAsString());
            answer.add("scheduled_activity", item);
        }
        ex.sendJson(200, answer);
    }

    private static JsonArray error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    // ---- photos ------------------------------------------------------------------------------

    /** Reserves a photo: its record, the form to upload the image to and where to finish. */
    void reservePhoto(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        JsonObject photo = unwrap(ex.json());
        String oid = Store.newOid();
        photo.addProperty("oid", oid);
        stamp(photo);
        store.items(Store.str(account, "ident"), m.group(1), "photos").put(oid, photo);
        String photos = ex.base() + "/client/v3/user/events/" + m.group(1) + "/photos/" + oid;
        JsonObject form = new JsonObject();
        form.addProperty("url", photos + "/upload");
        JsonObject finish = new JsonObject();
        finish.addProperty("target", photos);
        finish.addProperty("method", "PUT");
        JsonObject answer = wrap("photo", photo);
        answer.add("_upload_form", form);
        answer.add("_finish_form", finish);
        ex.sendJson(200, answer);
    }

    /** The image of a reserved photo (sent without a token: the reserved URL is the credential). */
    void uploadPhoto(Exchange ex, Matcher m) throws IOException {
        synchronized (store) {
            store.files.put("photos/" + m.group(2) + ".jpg", ex.uploadedFile());
        }
        ex.sendJson(200, new JsonObject());
    }

    /** Finishes or updates a photo: its fields, and the URLs its image is served from. */
    void finishPhoto(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        JsonObject body = ex.json();
        body.remove("access_token");
        synchronized (store) {
            Map<String, JsonObject> photos = store.items(Store.str(account, "ident"), m.group(1), "photos");
            JsonObject photo = photos.get(m.group(2));
            if (photo == null) {
                ex.sendError(404, "no such photo");
                return;
            }
            for (Map.Entry<String, JsonElement> member : body.entrySet()) {
                if (member.getValue().isJsonObject()) {
                    member.getValue().getAsJsonObject().entrySet().forEach(f -> {
                        if (!"oid".equals(f.getKey())) {
                            photo.add(f.getKey(), f.getValue());
                        }
                    });
                }
            }
            String path = "photos/" + m.group(2);
            photo.addProperty("asset_path", path + ".jpg");
            photo.addProperty("asset_url", ex.base() + "/files/" + path + ".jpg");
            photo.addProperty("asset_thumb_path", path + "-thumb.jpg");
            photo.addProperty("asset_thumb_url", ex.base() + "/files/" + path + "-:size.jpg");
            stamp(photo);
            if (body.has("share") && store.shares.getOrDefault(m.group(1), List.of()).stream()
                    .noneMatch(a -> m.group(2).equals(Store.str(a, "id")))) {
                // A photo finished with a share is posted to the activity feed.
                addToFeed(m.group(1), account, m.group(2), "photo", Store.str(photo, "caption"),
                        Store.str(photo, "asset_url"), Store.str(photo, "link"));
            }
            ex.sendJson(200, wrap("photo", photo));
        }
    }

    /** Every uploaded photo of the event about one entity (e.g. a session), whoever took it. */
    void gallery(Exchange ex, Matcher m) throws IOException {
        JsonArray photos = new JsonArray();
        synchronized (store) {
            for (Map.Entry<String, Map<String, JsonObject>> list : store.items.entrySet()) {
                if (!list.getKey().endsWith("|" + m.group(1) + "|photos")) {
                    continue;
                }
                for (JsonObject photo : list.getValue().values()) {
                    if (m.group(2).equals(Store.str(photo, "entity_oid")) && photo.has("asset_url")) {
                        JsonObject copy = photo.deepCopy();
                        for (String key : new String[]{"caption", "entity_type"}) {
                            putIfAbsent(copy, key, "");
                        }
                        photos.add(copy);
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("photos", photos);
        ex.sendJson(200, answer);
    }

    // ---- shares, activity feed, comments, social wall ----------------------------------------

    /** A share posted to the event: kept as the user's item and as an activity feed entry. */
    void share(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        JsonObject fields = unwrap(ex.json());
        String oid = Store.newOid();
        fields.addProperty("oid", oid);
        stamp(fields);
        synchronized (store) {
            store.items(Store.str(account, "ident"), m.group(1), "shares").put(oid, fields);
            addToFeed(m.group(1), account, oid, "note", Store.str(fields, "body"), null, Store.str(fields, "link"));
        }
        ex.sendJson(200, wrap("share", fields));
    }

    /** An activity feed entry (activity stream form) for something a user posted. */
    private void addToFeed(String eventOid, JsonObject account, String oid, String type, String content, String image, String link) {
        JsonObject activity = new JsonObject();
        activity.addProperty("id", oid);
        activity.addProperty("verb", "post");
        activity.addProperty("published", Store.now());
        activity.add("actor", actor(account));
        JsonObject object = new JsonObject();
        object.addProperty("id", oid);
        object.addProperty("objectType", type);
        object.addProperty("content", content != null ? content : "");
        if (image != null) {
            object.addProperty("image", image);
        }
        if (link != null) {
            object.addProperty("link", link);
        }
        activity.add("object", object);
        store.shares.computeIfAbsent(eventOid, k -> new ArrayList<>()).add(activity);
    }

    static JsonObject actor(JsonObject account) {
        JsonObject actor = new JsonObject();
        actor.addProperty("id", Store.str(account, "oid"));
        actor.addProperty("ident", Store.str(account, "ident"));
        actor.addProperty("objectType", "person");
        String name = Store.str(account, "display_name");
        actor.addProperty("displayName", name != null ? name
                : (Store.str(account, "first_name") + " " + Store.str(account, "last_name")).trim());
        actor.addProperty("image", Store.str(account, "avatar_url"));
        return actor;
    }

    void comments(Exchange ex, Matcher m) throws IOException {
        String shareOid = m.group(2);
        if ("POST".equals(ex.method)) {
            JsonObject account = signedIn(ex);
            if (account == null) {
                return;
            }
            JsonObject body = unwrap(ex.json());
            JsonObject comment = new JsonObject();
            comment.addProperty("id", Store.newOid());
            comment.addProperty("published", Store.now());
            comment.add("actor", actor(account));
            for (String key : new String[]{"content", "comment", "text", "message"}) {
                if (Store.str(body, key) != null && !comment.has("content")) {
                    comment.addProperty("content", Store.str(body, key));
                }
            }
            synchronized (store) {
                store.comments.computeIfAbsent(shareOid, k -> new ArrayList<>()).add(comment);
            }
            ex.sendJson(200, wrap("data", comment));
            return;
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject held : store.eventList(m.group(1), "activity")) {
            if (shareOid.equals(Store.str(held, "id")) && held.has("comments")) {
                held.getAsJsonArray("comments").forEach(comment -> all.add(comment.getAsJsonObject()));
            }
        }
        synchronized (store) {
            all.addAll(store.comments.getOrDefault(shareOid, List.of()));
        }
        int page = ex.param("page") == null ? 1 : Integer.parseInt(ex.param("page"));
        int from = Math.min(all.size(), (page - 1) * FEED_PAGE);
        int to = Math.min(all.size(), from + FEED_PAGE);
        JsonObject links = new JsonObject();
        links.addProperty("next", to < all.size() ? ex.base() + ex.path + "?page=" + (page + 1) : "");
        JsonObject answer = new JsonObject();
        answer.add("data", Store.array(all.subList(from, to)));
        answer.add("links", links);
        ex.sendJson(200, answer);
    }

    /** The social wall (socialwall.json) or the activity feed (activity.json and posted shares). */
    void feed(Exchange ex, Matcher m) throws IOException {
        String eventOid = m.group(1);
        List<JsonObject> items = new ArrayList<>();
        if ("social".equals(m.group(2))) {
            items.addAll(store.eventList(eventOid, "socialwall"));
        } else {
            for (JsonObject held : store.eventList(eventOid, "activity")) {
                items.add(withLinks(ex, eventOid, held.deepCopy()));
            }
            synchronized (store) {
                for (JsonObject posted : store.shares.getOrDefault(eventOid, List.of())) {
                    items.add(withLinks(ex, eventOid, posted.deepCopy()));
                }
            }
            items.sort(Comparator.comparing((JsonObject i) -> String.valueOf(Store.str(i, "published"))).reversed());
        }
        int page = ex.param("page") == null ? 1 : Integer.parseInt(ex.param("page"));
        int from = Math.min(items.size(), (page - 1) * FEED_PAGE);
        int to = Math.min(items.size(), from + FEED_PAGE);
        JsonObject answer = new JsonObject();
        answer.add("items", Store.array(items.subList(from, to)));
        answer.addProperty("next", to < items.size() ? ex.base() + ex.path + "?page=" + (page + 1) : "");
        ex.sendJson(200, answer);
    }

    private JsonObject withLinks(Exchange ex, String eventOid, JsonObject item) {
        JsonObject object = item.has("object") && item.get("object").isJsonObject() ? item.getAsJsonObject("object") : new JsonObject();
        String id = Store.str(item, "id");
        String shares = ex.base() + "/client/v3/user/events/" + eventOid + "/shares/" + id;
        JsonObject comments = new JsonObject();
        comments.addProperty("commentsUrl", shares + "/comments");
        synchronized (store) {
            comments.addProperty("totalItems", (item.has("comments") ? item.getAsJsonArray("comments").size() : 0)
                    + store.comments.getOrDefault(id, List.of()).size());
        }
        object.add("comments", comments);
        item.add("object", object);
        return item;
    }

    // ---- contact sharing ---------------------------------------------------------------------

    void shareContact(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        JsonObject receiver = attendeeWhere(m.group(1), "contact_id", m.group(2));
        if (receiver == null) {
            ex.sendError(404, "no such attendee");
            return;
        }
        JsonObject share = new JsonObject();
        share.addProperty("oid", Store.newOid());
        share.addProperty("event_oid", m.group(1));
        share.addProperty("from_ident", Store.str(account, "ident"));
        share.addProperty("to_ident", Store.str(receiver, "ident"));
        share.addProperty("state", "pending");
        synchronized (store) {
            store.contactShares.add(share);
        }
        ex.sendJson(200, contact(m.group(1), share, Store.str(receiver, "ident")));
    }

    /** Shares received (list_received/all) or sent (list_shared) in an event, as contacts. */
    void contacts(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        String ident = Store.str(account, "ident");
        boolean received = m.group(2).startsWith("list_received");
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (JsonObject share : store.contactShares) {
                if (!m.group(1).equals(Store.str(share, "event_oid")) || "ignored".equals(Store.str(share, "state"))) {
                    continue;
                }
                if (ident.equals(Store.str(share, received ? "to_ident" : "from_ident"))) {
                    JsonObject contact = contact(m.group(1), share, Store.str(share, received ? "from_ident" : "to_ident"));
                    if (!received && "pending".equals(Store.str(share, "state"))) {
                        // The sender sees a share not yet answered as requested.
                        contact.getAsJsonObject("contact").addProperty("status", "requested");
                    }
                    list.add(contact);
                }
            }
        }
        ex.sendJson(200, list);
    }

    /** accept or ignore a received share. */
    void answerShare(Exchange ex, Matcher m) throws IOException {
        JsonObject account = signedIn(ex);
        if (account == null) {
            return;
        }
        synchronized (store) {
            for (JsonObject share : store.contactShares) {
                if (m.group(3).equals(contactOid(m.group(1), share, Store.str(share, "from_ident")))
                        && Store.str(account, "ident").equals(Store.str(share, "to_ident"))) {
                    share.addProperty("state", "accept".equals(m.group(2)) ? "accepted" : "ignored");
                    ex.sendJson(200, contact(m.group(1), share, Store.str(share, "from_ident")));
                    return;
                }
            }
        }
        ex.sendError(404, "no such share");
    }

    /** A contact's oid: the other person's contact id (the one shares are sent to), else the share's oid. */
    private String contactOid(String eventOid, JsonObject share, String otherIdent) {
        JsonObject attendee = attendeeWhere(eventOid, "ident", otherIdent);
        String contactId = attendee != null ? Store.str(attendee, "contact_id") : null;
        return contactId != null ? contactId : Store.str(share, "oid");
    }

    /** {"contact": ...}: the other person's attendee profile under their contact id and the share's state. */
    private JsonObject contact(String eventOid, JsonObject share, String otherIdent) {
        JsonObject attendee = attendeeWhere(eventOid, "ident", otherIdent);
        JsonObject contact = new JsonObject();
        if (attendee != null) {
            JsonObject profile = attendee.has("profile") && attendee.get("profile").isJsonObject()
                    ? attendee.getAsJsonObject("profile") : attendee;
            profile.entrySet().forEach(field -> contact.add(field.getKey(), field.getValue()));
        }
        contact.addProperty("oid", contactOid(eventOid, share, otherIdent));
        contact.addProperty("ident", otherIdent);
        contact.addProperty("status", Store.str(share, "state"));
        // An accepted share makes the contact public to both (ContactSync reads it for the sender).
        contact.addProperty("is_public", "accepted".equals(Store.str(share, "state")));
        return wrap("contact", contact);
    }

    private JsonObject attendeeWhere(String eventOid, String key, String value) {
        for (JsonObject attendee : store.eventList(eventOid, "attendees")) {
            if (value != null && value.equals(Store.str(attendee, key))) {
                return attendee;
            }
        }
        return null;
    }

    // ---- lead scans ---------------------------------------------------------------------------

    /** A scanned badge (its raw code an attendee's badge_code or ident): kept; answers the lead's name. */
    void lead(Exchange ex, Matcher m) throws IOException {
        JsonObject scan = ex.json();
        synchronized (store) {
            store.leads.add(scan);
        }
        JsonObject attendee = attendeeWhere(m.group(1), "badge_code", Store.str(scan, "raw_code"));
        if (attendee == null) {
            attendee = attendeeWhere(m.group(1), "ident", Store.str(scan, "raw_code"));
        }
        JsonObject lead = new JsonObject();
        lead.addProperty("uuid", Store.str(scan, "uuid"));
        if (attendee != null) {
            JsonObject profile = attendee.has("profile") ? attendee.getAsJsonObject("profile") : attendee;
            for (String key : new String[]{"first_name", "last_name", "organization_name"}) {
                lead.add(key, profile.get(key));
            }
        }
        ex.sendJson(200, lead);
    }

    // ---- survey respondents ------------------------------------------------------------------

    void respondent(Exchange ex, Matcher m) throws IOException {
        JsonObject body = ex.json();
        synchronized (store) {
            JsonObject respondent = store.respondents.get(Store.str(body, "survey_token"));
            if (respondent == null) {
                respondent = new JsonObject();
                respondent.addProperty("survey_token", Store.newOid());
                respondent.addProperty("respondent_id", Store.newOid());
                respondent.addProperty("event_oid", m.group(1));
                store.respondents.put(respondent.get("survey_token").getAsString(), respondent);
            }
            if (Store.str(body, "user_oid") != null) {
                respondent.addProperty("user_oid", Store.str(body, "user_oid"));
            }
            ex.sendJson(200, respondent);
        }
    }
}
