// Part of the backend stand-in (see BackendStandIn): stands in for the backend's event database
// export. It builds the <oid>.sqlite3 file the app downloads (EventDownloadTask) and receives
// whole on a big sync: the event schema the app ships (src/main/assets/migrations/*.sql, applied
// in name order) filled with the rows the stand-in holds for the event (events/<oid>/<table>.json;
// the event's content only, not the files named in NOT_IN_DATABASE), plus the event settings the
// app's sync reads back (schemaVersion, lastDownSyncUTC). The file is zipped as one entry, the
// form FileManager unzips under the event's database name.
package com.pelnenix.bearing.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class EventDatabase {

    /**
     * Files of an event's folder served by their own endpoints, not put in its database: the
     * attendee directory, every attendee's attachments (travel data, served per user), the
     * notifications and the deleted items of the down sync.
     */
    static final List<String> NOT_IN_DATABASE = List.of("attendees", "attachments", "notifications", "deleted_items");

    private final Store store;
    private final File schemaDir;

    EventDatabase(Store store, File schemaDir) {
        this.store = store;
        this.schemaDir = schemaDir;
    }

    /** The schema version: the number the newest migration script's name starts with. */
    String schemaVersion() {
        List<File> scripts = scripts();
        if (scripts.isEmpty()) {
            return "0";
        }
        String name = scripts.get(scripts.size() - 1).getName();
        return name.length() >= 10 ? name.substring(0, 10) : name;
    }

    /** The zipped event database for one event, built now from the schema and what is held. */
    byte[] zipped(String eventOid) throws IOException {
        File file = File.createTempFile("standin-" + eventOid, ".sqlite3");
        try {
            Files.delete(file.toPath());
            build(eventOid, file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(eventOid + ".sqlite3"));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (SQLException e) {
            throw new IOException("cannot build the event database of " + eventOid, e);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    private void build(String eventOid, File file) throws IOException, SQLException {
        // The driver is used directly: under Robolectric each sandbox loads its own copy, which
        // DriverManager would not hand to callers of another class loader.
        try (Connection connection = new JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties())) {
            SQLiteConnection sqlite = connection.unwrap(SQLiteConnection.class);
            for (File script : scripts()) {
                sqlite.getDatabase()._exec(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
            }
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM schema_migrations");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO schema_migrations (version) VALUES (?)")) {
                insert.setLong(1, Long.parseLong(schemaVersion()));
                insert.executeUpdate();
            }
            for (String table : tables(connection)) {
                List<JsonObject> rows = NOT_IN_DATABASE.contains(table) ? List.of() : store.eventList(eventOid, table);
                if (!rows.isEmpty()) {
                    insertRows(connection, table, columns(connection, table), rows);
                }
            }
            String now = Store.now();
            insertSetting(connection, "schemaVersion", schemaVersion(), now);
            insertSetting(connection, "lastDownSyncUTC", now, now);
            connection.commit();
        }
    }

    private List<File> scripts() {
        File[] found = schemaDir.listFiles((dir, name) -> name.endsWith(".sql"));
        List<File> scripts = new ArrayList<>(found == null ? List.of() : Arrays.asList(found));
        scripts.sort((a, b) -> a.getName().compareTo(b.getName()));
        return scripts;
    }

    private static List<String> tables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
            while (result.next()) {
                tables.add(result.getString(1));
            }
        }
        return tables;
    }

    private static List<String> columns(Connection connection, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT name FROM pragma_table_info(?)")) {
            statement.setString(1, table);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    columns.add(result.getString(1));
                }
            }
        }
        return columns;
    }

    /** Inserts the rows' fields that are columns of the table; pk is left to SQLite. */
    private static void insertRows(Connection connection, String table, List<String> columns, List<JsonObject> rows) throws SQLException {
        for (JsonObject row : rows) {
            List<String> names = new ArrayList<>();
            List<JsonElement> values = new ArrayList<>();
            for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                if (columns.contains(field.getKey()) && !"pk".equals(field.getKey())) {
                    names.add(field.getKey());
                    values.add(field.getValue());
                }
            }
            if (names.isEmpty()) {
                continue;
            }
            String sql = "INSERT OR REPLACE INTO \"" + table + "\" (\"" + String.join("\", \"", names) + "\") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
            try (PreparedStatement insert = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) {
                    bind(insert, i + 1, values.get(i));
                }
                insert.executeUpdate();
            }
        }
    }

    /** JSON values as the app stores them: booleans 1/0, numbers as numbers, objects as text. */
    static void bind(PreparedStatement statement, int index, JsonElement value) throws SQLException {
        if (value == null || value.isJsonNull()) {
            statement.setObject(index, null);
        } else if (!value.isJsonPrimitive()) {
            statement.setString(index, value.toString());
        } else if (value.getAsJsonPrimitive().isBoolean()) {
            statement.setInt(index, value.getAsBoolean() ? 1 : 0);
        } else if (value.getAsJsonPrimitive().isNumber()) {
            statement.setObject(index, value.getAsNumber());
        } else {
            statement.setString(index, value.getAsString());
        }
    }

    private static void insertSetting(Connection connection, String name, String value, String now) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM event_settings WHERE attribute_name = ?")) {
            delete.setString(1, name);
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO event_settings (oid, created_at, updated_at, updated_by, attribute_name, attribute_value, is_user_setting) VALUES (?, ?, ?, 'S', ?, ?, 0)")) {
            insert.setString(1, Store.newOid());
            insert.setString(2, now);
            insert.setString(3, now);
            insert.setString(4, name);
            insert.setString(5, value);
            insert.executeUpdate();
        }
    }
}
