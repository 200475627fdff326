package com.pelnenix.bearing.net.httpclient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a multipart/form-data body: one part per form field, then the file part with the
 * headers set on the builder.
 */
public class HttpMIMEBuilder {

    public enum MimeType {
        JPEG("image/jpeg"),
        PNG("image/png");

        private final String contentType;

        MimeType(String contentType) {
            this.contentType = contentType;
        }
    }

    private final ByteArrayOutputStream file;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * A random boundary is unlikely to occur in the file bytes; setBoundary overrides it.
     */
    private String boundary = UUID.randomUUID().toString();

    public HttpMIMEBuilder(ByteArrayOutputStream file) {
        this.file = file;
    }

    /** A header of the file part. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    /**
     * The body: each field of the form (but its "url", where the body goes) as a part, then the
     * file, whose content type is the one set as a header or else the given type's.
     */
    public byte[] getData(JSONObject form, MimeType type) throws JSONException {
        StringBuilder fields = new StringBuilder();
        Iterator<String> keys = form.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("url".equals(key)) {
                continue;
            }
            fields.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                    .append(form.getString(key)).append("\r\n");
        }
        fields.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n");
        // Only the exact name "Content-Type" counts here, since the header map is case-sensitive.
        if (!headers.containsKey("Content-Type")) {
            fields.append("Content-Type: ").append(type.contentType).append("\r\n");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            fields.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The blank line ends the file part's headers; the raw file bytes follow.
        fields.append("\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // UTF-8, so field names and values in any script keep their bytes.
        byte[] head = fields.toString().getBytes(StandardCharsets.UTF_8);
        body.write(head, 0, head.length);
        byte[] data = file.toByteArray();
        body.write(data, 0, data.length);
        // The CRLF before the closing delimiter belongs to the delimiter, not to the file; the
        // trailing "--" marks the last part.
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }
}
