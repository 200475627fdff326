// Stand-in for the Estimote SDK's com.estimote.sdk.BeaconManager. There is no Bluetooth radio
// here: the beacons "in range" are the ones a run hands to setBeaconsInRange (none by default).
// Monitoring tells a region's entry and exit as those beacons come and go; ranging delivers the
// matching beacons when it starts and on every change. Listeners are called on the main thread.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ErrorListener {
        void onError(Integer errorCode);
    }

    private static final Set<BeaconManager> connected = new LinkedHashSet<>();
    private static List<Beacon> beaconsInRange = Collections.emptyList();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Monitored regions, each with whether it is entered now. */
    private final Map<Region, Boolean> monitored = new LinkedHashMap<>();
    private final Set<Region> ranged = new LinkedHashSet<>();
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;

    /**
     * The context is ignored in this stub, which has no beacon service to bind; the SDK's manager
     * uses it to reach its scanning service when connect() is called.
     */
    public BeaconManager(Context context) {
    }

    /**
     * The beacons heard from now on, in place of the last ones; every connected manager updates
     * its regions.
     */
    public static void setBeaconsInRange(List<Beacon> beacons) {
        List<BeaconManager> managers;
        synchronized (BeaconManager.class) {
            beaconsInRange = new ArrayList<>(beacons);
            managers = new ArrayList<>(connected);
        }
        for (BeaconManager manager : managers) {
            manager.update();
        }
    }

    private static synchronized List<Beacon> matching(Region region) {
        List<Beacon> found = new ArrayList<>();
        for (Beacon beacon : beaconsInRange) {
            if (region.matches(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }

    public void connect(final ServiceReadyCallback callback) {
        synchronized (BeaconManager.class) {
            connected.add(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void disconnect() {
        synchronized (BeaconManager.class) {
            connected.remove(this);
        }
        synchronized (this) {
            monitored.clear();
            ranged.clear();
        }
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    /**
     * Without a radio there are no scan errors to report.
     */
    public void setErrorListener(ErrorListener listener) {
    }

    public void startMonitoring(Region region) throws RemoteException {
        synchronized (this) {
            if (!monitored.containsKey(region)) {
                monitored.put(region, false);
            }
        }
        checkMonitored(region);
    }

    public synchronized void stopMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
    }

    /**
     * Ranging results come once at the start and then only when setBeaconsInRange changes the
     * beacons; the SDK reports every scan cycle, so a listener here gets no steady stream of
     * updates.
     */
    public void startRanging(Region region) throws RemoteException {
        synchronized (this) {
            ranged.add(region);
        }
        deliverRanging(region);
    }

    public synchronized void stopRanging(Region region) throws RemoteException {
        ranged.remove(region);
    }

    private void update() {
        List<Region> monitoredNow;
        List<Region> rangedNow;
        synchronized (this) {
            monitoredNow = new ArrayList<>(monitored.keySet());
            rangedNow = new ArrayList<>(ranged);
        }
        for (Region region : monitoredNow) {
            checkMonitored(region);
        }
        for (Region region : rangedNow) {
            deliverRanging(region);
        }
    }

    /** Tells the monitoring listener when the region's beacons have come or gone. */
    private void checkMonitored(final Region region) {
        final List<Beacon> beacons = matching(region);
        final boolean inside = !beacons.isEmpty();
        synchronized (this) {
            Boolean wasInside = monitored.get(region);
            if (wasInside == null || wasInside == inside) {
                return;
            }
            monitored.put(region, inside);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                MonitoringListener listener = monitoringListener;
                if (listener == null) {
                    return;
                }
                if (inside) {
                    listener.onEnteredRegion(region, beacons);
                } else {
                    listener.onExitedRegion(region);
                }
            }
        });
    }

    private void deliverRanging(final Region region) {
        final List<Beacon> beacons = matching(region);
        handler.post(new Runnable() {
            @Override
            public void run() {
                RangingListener listener = rangingListener;
                boolean stillRanged;
                synchronized (BeaconManager.this) {
                    stillRanged = ranged.contains(region);
                }
                if (listener != null && stillRanged) {
                    listener.onBeaconsDiscovered(region, beacons);
                }
            }
        });
    }
}
