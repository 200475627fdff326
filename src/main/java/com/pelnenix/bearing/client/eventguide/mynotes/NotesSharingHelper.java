package com.pelnenix.bearing.client.eventguide.mynotes;

import android.text.Html;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * The email that shares the user's notes: a subject naming the event, and a body listing each note
 * under the name of what it is on.
 */
public class NotesSharingHelper {

    public String getEmailSubject(Event event) {
        // A null event puts an empty name in the subject, not the text "null".
        String eventName = event != null ? event.getName() : "";
        return ApplicationDelegate.getContext().getString(R.string.my_notes_email_subject, eventName);
    }

    /**
     * The body as HTML: the event's name, then per note its entity's name in bold and its text.
     */
    public String getEmailBody(Event event, List<MyNote> notes) {
        StringBuilder body = new StringBuilder();
        if (event != null && !TextUtils.isEmpty(event.getName())) {
            // Escaped because the body is HTML; a "<" or "&" in the name would otherwise change
            // the markup.
            body.append("<h3>").append(Html.escapeHtml(event.getName())).append("</h3>");
        }
        if (notes != null) {
            for (MyNote note : notes) {
                if (!TextUtils.isEmpty(note.getTitle())) {
                    body.append("<b>").append(Html.escapeHtml(note.getTitle())).append("</b><br/>");
                }
                // Escaping comes before the newline swap, so the inserted <br/> tags stay markup.
                // A missing text gives an empty line.
                body.append(Html.escapeHtml(note.getText() != null ? note.getText() : "").replace("\n", "<br/>"));
                body.append("<br/><br/>");
            }
        }
        return body.toString();
    }
}
