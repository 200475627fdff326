package com.pelnenix.bearing.client.model;

/**
 * A lead-scanning badge scan, kept in the scans database (ScansDatabase) until it is uploaded to
 * the lead gatherer's submit url. uuid is the scan's oid.
 */
public class Scan {
    /**
     * -1 marks a scan not yet stored. The first constructor leaves it at -1.
     */
    private long id = -1;
    private final String rawCode;
    /**
     * scannedAt and uploadedAt stay 0 in a scan made with the first constructor.
     */
    private long scannedAt;
    private long uploadedAt;
    private final String eventOid;
    private final String submitUrl;
    /**
     * Final, like rawCode, eventOid and submitUrl: set once by a constructor and never changed.
     */
    private final String oid;
    private String firstName;
    private String lastName;
    private String organizationName;

    /** A new scan, not yet stored. */
    public Scan(String rawCode, String eventOid, String submitUrl, String oid) {
        this.rawCode = rawCode;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
    }

    /** A stored scan, in the column order of the scans table. */
    public Scan(long id, String rawCode, long scannedAt, long uploadedAt, String eventOid, String submitUrl,
                String oid, String firstName, String lastName, String organizationName) {
        // The fields shared with a new scan go through the first constructor; only the stored
        // extras are set here.
        this(rawCode, eventOid, submitUrl, oid);
        this.id = id;
        this.scannedAt = scannedAt;
        this.uploadedAt = uploadedAt;
        this.firstName = firstName;
        this.lastName = lastName;
        this.organizationName = organizationName;
    }

    /** The row id; -1 until stored (and when storing failed). */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRawCode() {
        return rawCode;
    }

    public long getScannedAt() {
        return scannedAt;
    }

    /** When the scan was uploaded (ms); 0 while it is not. */
    public long getUploadedAt() {
        return uploadedAt;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public String getOid() {
        return oid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
