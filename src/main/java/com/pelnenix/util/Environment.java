package com.pelnenix.util;

import java.util.Locale;

/**
 * The server environment a build talks to. The diagnostic tools show more the further a build is
 * from production.
 */
public enum Environment {
    DEVELOPMENT,
    QA,
    PRODUCTION;

    /**
     * Reads an environment name without regard to case ("development", "dev", "qa",
     * "production", "prod"). An unknown or missing name counts as PRODUCTION, the environment that
     * shows the least.
     */
    public static Environment fromString(String name) {
        if (name == null) {
            return PRODUCTION;
        }
        // For example " Prod " reads as PRODUCTION. Locale.US keeps the lower-casing independent
        // of the device's language.
        String value = name.trim().toLowerCase(Locale.US);
        if (value.equals("development") || value.equals("dev")) {
            return DEVELOPMENT;
        }
        if (value.equals("qa")) {
            return QA;
        }
        // Anything else, such as "" or "staging", counts as PRODUCTION.
        return PRODUCTION;
    }
}
