package com.pelnenix.bearing.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * From the start, as a user would: a hidden event (here the start data's Harbour Tech Summit behind
 * the code harbour26) found by its code in the directory's search and downloaded is removed again
 * with its row's Remove and OK: the row leaves the list and the event's database is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRemovalTest {

    /**
     * The oid whose database file DatabaseHelper checks before and after the removal.
     */
    private static final String HARBOUR_TECH_SUMMIT = "E0000000000000000000000000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        // The start data is copied into a fresh folder, so the edit below never changes
        // src/test/start/data, which Start and StartTest read unedited.
        Path start = Paths.get("src/test/start/data");
        Path data = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its files, and copying a directory
                // creates it empty. The walk's root maps to the temporary folder itself, still
                // empty, which REPLACE_EXISTING may replace.
                Files.copy(file, data.resolve(start.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JSONArray events = new JSONArray(new String(Files.readAllBytes(data.resolve("events.json")), StandardCharsets.UTF_8));
        // The test relies on the first entry of events.json being the Harbour Tech Summit. It
        // becomes hidden, so only its code finds it.
        events.getJSONObject(0).put("is_hidden", true).put("short_code", "harbour26");
        Files.write(data.resolve("events.json"), events.toString().getBytes(StandardCharsets.UTF_8));
        // The downloading screen binds EventDownloadService, as the system would bind it.
        System.setProperty("robolectric.bindRealServices", "true");
        // The backend is given the edited copy, not the shared start data.
        BackendStandIn.start(data.toFile());
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
        // Cleared so that later tests in the same JVM do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void aHiddenEventFoundByItsCodeAndDownloadedIsRemovedFromTheDirectory() throws Exception {
        Launcher launcher = new Launcher();
        Activity directory = launcher.launch();
        // The first settled screen asks something that OK answers before the directory's menu is
        // used.
        launcher.tap("OK");
        // The directory's search finds it by its code.
        MenuItem search = shadowOf(directory).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("harbour26", true);
        // Submitting the query does not show results at once; settling lets the search finish.
        launcher.settle();
        launcher.tap("Harbour Tech Summit");
        launcher.tap("Continue");
        // grantPermissions settles, so the download has finished by the check below. The back
        // press is only processed by the settle after the check.
        launcher.grantPermissions().onBackPressed();
        assertTrue(DatabaseHelper.databaseFileExists(HARBOUR_TECH_SUMMIT));
        launcher.settle();

        // Back in the directory, the row's Remove asks first; OK removes it.
        launcher.tap("Remove");
        // tap returns the settled front activity, whose visible texts must no longer name the
        // event.
        assertFalse(Launcher.visibleTexts(launcher.tap("OK")).contains("Harbour Tech Summit"));
        assertFalse(DatabaseHelper.databaseFileExists(HARBOUR_TECH_SUMMIT));
    }
}
