// Stand-in for the Estimote SDK's com.estimote.sdk.Beacon: one beacon as last heard, with its
// identity and signal strengths.
package com.estimote.sdk;

public class Beacon {

    private final String proximityUUID;
    private final String name;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /**
     * @param measuredPower the beacon's signal strength at one metre, in dBm
     * @param rssi the signal strength heard now, in dBm; 0 when unknown
     */
    public Beacon(String proximityUUID, String name, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "Beacon{name=" + name + ", macAddress=" + macAddress + ", proximityUUID=" + proximityUUID
                + ", major=" + major + ", minor=" + minor + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
    }
}
