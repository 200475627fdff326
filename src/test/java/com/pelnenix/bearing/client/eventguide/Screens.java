package com.pelnenix.bearing.client.eventguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for background loads, reading a screen's texts, the stand-in's accounts, signing in. */
public final class Screens {

    /** The backend stand-in's address. */
    public static final String STANDIN = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);

    /**
     * A holder of static helpers, not to be instantiated.
     */
    private Screens() {
    }

    /** Lets the background loads and the main thread run until the condition holds (at most steps × ~40 ms). */
    public static boolean waitFor(BooleanSupplier condition, int steps) {
        // Each step spends 20 ms of looper time and 20 ms of real time, so 100 steps give up after
        // about 4 s.
        for (int i = 0; i < steps; i++) {
            // idleFor also runs messages posted with delays of up to 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait ends as if it had
                // timed out.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The texts the screen shows, after a layout pass at 480 × height pixels. */
    public static List<String> texts(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        // Exact specs fix the size, so the layout does not depend on a window being shown.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its children, so hidden texts are never
        // reported.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons count too. Texts are listed in depth-first child
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The text view with this text. */
    public static View find(View view, String text) {
        // Depth-first search for an exact, whole-text match. The first match in child order wins,
        // visibility is not checked, and null means no view has this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes the stand-in's Harbour Summit (Dec 14-15, 2026, Oslo) under the oid, and two accounts
     * of it, ada@example.org / engine (Ada Lovelace) and grace@example.org / cobol (Grace Hopper).
     */
    public static void writeTwoAccounts(File data, String eventOid) throws Exception {
        data.mkdirs();
        Files.write(new File(data, "events.json").toPath(), ("[{\"oid\": \"" + eventOid + "\", \"name\": \"Harbour Summit\","
                + " \"start_date\": \"2026-12-14\", \"end_date\": \"2026-12-15\", \"time_zone\": \"Europe/Oslo\"}]").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "accounts.json").toPath(), ("["
                + "{\"email\": \"ada@example.org\", \"password\": \"engine\", \"ident\": \"ada\", \"oid\": \"usrada\","
                + " \"limited_to\": \"" + eventOid + "\", \"first_name\": \"Ada\", \"last_name\": \"Lovelace\", \"event_oids\": [\"" + eventOid + "\"]},"
                + "{\"email\": \"grace@example.org\", \"password\": \"cobol\", \"ident\": \"grace\", \"oid\": \"usrgrace\","
                + " \"limited_to\": \"" + eventOid + "\", \"first_name\": \"Grace\", \"last_name\": \"Hopper\", \"event_oids\": [\"" + eventOid + "\"]}]").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs in at the stand-in as its login page (for the event, when one is given) and the app do:
     * the page's code is traded for a token, which the app keeps. Gives the access token.
     */
    public static String signIn(String eventOid, String email, String password) throws Exception {
        // event_oid is added only when an oid is given, and the redirect URI is encoded.
        HttpURLConnection login = (HttpURLConnection) new URL(STANDIN + "/login?" + (eventOid != null ? "event_oid=" + eventOid + "&" : "")
                + "redirect_uri=" + URLEncoder.encode("bearing://authenticate", "UTF-8")).openConnection();
        // The redirect is not followed, so the code can be read from its Location.
        login.setInstanceFollowRedirects(false);
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = login.getOutputStream()) {
            // Only the email is encoded. The password goes in as given, so it must hold no
            // characters that form encoding would change.
            out.write(("login=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String code = Uri.parse(login.getHeaderField("Location")).getQueryParameter("code");
        try (InputStream in = new URL(STANDIN + "/oauth/access_token?code=" + code).openStream()) {
            String tokenJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The whole token JSON is stored, but only the access token is returned.
            AuthenticationHelper.saveAccessToken(tokenJson);
            return new JSONObject(tokenJson).getString("access_token");
        }
    }
}
