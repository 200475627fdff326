package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Shows a description (plain text or HTML) with its links clickable: the HTML's own links, web
 * addresses, e-mail addresses, phone numbers, and the app's nx:// links. The view's movement
 * method, set by the caller, makes them respond.
 */
public class NXLinkify {

    /**
     * A link ends at whitespace, an angle bracket or a quote, so it never runs into surrounding
     * HTML.
     */
    static final Pattern NX_LINK = Pattern.compile("nx://[^\\s<>\"]+");
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    private NXLinkify() {
    }

    public static void setDescription(String description, TextView textView, Context context) {
        textView.setText(linkify(description));
    }

    static Spannable linkify(String description) {
        if (description == null) {
            description = "";
        }
        // HTML is parsed only when a tag is present, so plain text keeps its line breaks and its <
        // and & as typed.
        CharSequence styled = HTML_TAG.matcher(description).find()
                ? Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                : description;
        SpannableString text = new SpannableString(styled);

        // Linkify drops the links already there, so the HTML's own links are put back after it.
        URLSpan[] htmlLinks = text.getSpans(0, text.length(), URLSpan.class);
        // The positions are kept apart from the spans, since a removed span no longer reports
        // where it was.
        int[][] ranges = new int[htmlLinks.length][];
        for (int i = 0; i < htmlLinks.length; i++) {
            ranges[i] = new int[]{text.getSpanStart(htmlLinks[i]), text.getSpanEnd(htmlLinks[i])};
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // A null scheme keeps the matched text as the link's url.
        Linkify.addLinks(text, NX_LINK, null);
        for (int i = 0; i < htmlLinks.length; i++) {
            // Links that Linkify found inside an HTML link's text are removed, so the HTML link is
            // the one that responds.
            for (URLSpan overlapping : text.getSpans(ranges[i][0], ranges[i][1], URLSpan.class)) {
                text.removeSpan(overlapping);
            }
            text.setSpan(htmlLinks[i], ranges[i][0], ranges[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
