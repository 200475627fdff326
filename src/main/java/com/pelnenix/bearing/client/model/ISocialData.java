package com.pelnenix.bearing.client.model;

/**
 * A record with social network pages, and the table and oid that identify it to analytics.
 */
public interface ISocialData {
    String getSocialDataEntityOid();

    /**
     * Organization returns "organizations", paired with its own oid.
     */
    String getSocialDataEntityTableName();

    String getLinkedinUrl();

    String getFacebookUrl();

    String getTwitterUrl();
}
