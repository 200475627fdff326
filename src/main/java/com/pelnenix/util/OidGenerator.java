package com.pelnenix.util;

import java.util.UUID;

/**
 * Makes oids for records created on the device.
 */
public class OidGenerator {

    private OidGenerator() {
    }

    /** A new random oid: a UUID in lower-case hex, without dashes (32 characters). */
    public static String generateOidString() {
        // UUID.toString gives lower-case 8-4-4-4-12 hex. Dropping the four dashes leaves 32
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
