// Stand-in for the card-reader SDK (outside code, not served by any registry): reader monitoring events; it only logs.
package com.fenvevo.merchant.reader.tracking;

public final class ReaderMonitoringTracking {

    public static void trackScanStartedSetup(AnalyticsTracker tracker) {
        tracker.track("scan started in setup");
    }
}
