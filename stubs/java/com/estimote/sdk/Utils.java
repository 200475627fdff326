// Stand-in for the Estimote SDK's com.estimote.sdk.Utils: how near a beacon is, worked out from
// its heard and one-metre signal strengths.
package com.estimote.sdk;

public class Utils {

    public enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    /**
     * Estimated distance to the beacon in metres, from the path-loss curve of the signal; -1 when
     * the signal is unknown.
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return -1.0;
        }
        double ratio = beacon.getRssi() / (double) beacon.getMeasuredPower();
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * IMMEDIATE under half a metre, NEAR up to three metres, FAR beyond; UNKNOWN without a signal.
     */
    public static Proximity computeProximity(Beacon beacon) {
        double accuracy = computeAccuracy(beacon);
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (accuracy <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
