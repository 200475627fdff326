// Stand-in for the Estimote SDK's com.estimote.sdk.Region: the beacons a monitor or ranging run
// looks for, by proximity UUID, major and minor; a null part matches any value.
package com.estimote.sdk;

import java.util.Objects;

/**
 * Unlike the SDK's Region, which is Parcelable, this stub cannot be put in an Intent or Bundle as
 * a parcel.
 */
public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    boolean matches(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Region)) {
            return false;
        }
        Region other = (Region) o;
        return Objects.equals(identifier, other.identifier)
                && (proximityUUID == null ? other.proximityUUID == null : proximityUUID.equalsIgnoreCase(other.proximityUUID))
                && Objects.equals(major, other.major)
                && Objects.equals(minor, other.minor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, proximityUUID == null ? null : proximityUUID.toLowerCase(), major, minor);
    }

    @Override
    public String toString() {
        return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
