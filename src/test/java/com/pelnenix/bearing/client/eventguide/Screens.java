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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for background loads, reading a screen's texts, signing in. */
public final class Screens {

    /** The backend stand-in's address. */
    public static final String STANDIN = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);

    private Screens() {
    }

    /** Lets the background loads and the main thread run until the condition holds (at most steps × ~40 ms). */
    public static boolean waitFor(BooleanSupplier condition, int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The texts the screen shows, after a layout pass at 480 × height pixels. */
    public static List<String> texts(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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

    /**
     * Signs in at the stand-in as its login page (for the event, when one is given) and the app do:
     * the page's code is traded for a token, which the app keeps. Gives the access token.
     */
    public static String signIn(String eventOid, String email, String password) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(STANDIN + "/login?" + (eventOid != null ? "event_oid=" + eventOid + "&" : "")
                + "redirect_uri=" + URLEncoder.encode("bearing://authenticate", "UTF-8")).openConnection();
        login.setInstanceFollowRedirects(false);
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = login.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String code = Uri.parse(login.getHeaderField("Location")).getQueryParameter("code");
        try (InputStream in = new URL(STANDIN + "/oauth/access_token?code=" + code).openStream()) {
            String tokenJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            AuthenticationHelper.saveAccessToken(tokenJson);
            return new JSONObject(tokenJson).getString("access_token");
        }
    }
}
