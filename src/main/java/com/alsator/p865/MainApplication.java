/*
 * Ties beacon monitoring to MainActivity's visibility: while the activity is paused, each region
 * listed under "regionIdentifiers" is watched through a RegionBootstrap, and on resume all of them
 * are disabled. Entering a region calls didEnterRegion, which records the region as handled and
 * posts its notification through BeaconsBaseUtil unless it was already recorded.
 */
package com.alsator.p865;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Main application
 */
public class MainApplication extends Application implements BootstrapNotifier {

    /**
     * Holds the active bootstraps so they can be disabled later; empty after the activity resumes.
     */
    private ArrayList<RegionBootstrap> _bootstrapRegions;

    @Override
    public void onCreate() {
        super.onCreate();
        _bootstrapRegions = new ArrayList<RegionBootstrap>();
    }

    public void onMainActivityPaused() {
        // Activity is paused, move from foreground to background with bootstrap notifications
        enableRegionsBootstrap();
    }

    public void onMainActivityResumed() {
        // Activity is resumed, move from background to foreground and disable monitoring
        disableRegionsBootstrap();
    }

    private void disableRegionsBootstrap() {
        for (RegionBootstrap regionBootstrap : _bootstrapRegions) {
            regionBootstrap.disable();
        }
        _bootstrapRegions.clear();
    }

    private void enableRegionsBootstrap() {
        // Disabling first keeps repeated pauses from stacking duplicate bootstraps.
        disableRegionsBootstrap();
        _bootstrapRegions.clear();
        SharedPreferences preferences = getSharedPreferences("BeaconHandlerSharedPreferencesKey", MODE_PRIVATE);
        String regionIdentifiersString = preferences.getString("regionIdentifiers", null);
        ArrayList<String> regionIdentifiers = regionIdentifiersString != null ? new ArrayList<String>(Arrays.asList(TextUtils.split(regionIdentifiersString, ";"))) : new ArrayList<String>();
        for (String regionIdentifier : regionIdentifiers) {
            ArrayList<String> regionArray = new ArrayList<String>(Arrays.asList(TextUtils.split(regionIdentifier, ",")));
            // The first field serves as both the region's unique id and its first identifier, and
            // missing fields leave id2 and id3 null; for example "A,B" yields Region("A", A, B,
            // null).
            Region region = new Region(regionArray.get(0), Identifier.parse(regionArray.get(0)), regionArray.size() > 1 ? Identifier.parse(regionArray.get(1)) : null, regionArray.size() > 2 ? Identifier.parse(regionArray.get(2)) : null);
            RegionBootstrap regionBootstrap = new RegionBootstrap(this, region);
            _bootstrapRegions.add(regionBootstrap);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        // Regions may be monitored with only the first identifier set
        String id1 = region.getId1().toString();
        String id2 = region.getId2() != null ? region.getId2().toString() : null;
        String id3 = region.getId3() != null ? region.getId3().toString() : null;
        // A region already recorded returns early, so a given identifier set triggers at most one
        // notification; it is recorded before handleBeacon runs.
        if (BeaconsBaseUtil.isBeaconHandledAlready(this, id1, id2, id3)) {
            return;
        }
        BeaconsBaseUtil.saveRegionAsHandled(this, id1, id2, id3);
        // Only id1 is passed, since handleBeacon matches regions by their first identifier alone.
        BeaconsBaseUtil.handleBeacon(this, id1);
    }

    @Override
    public void didExitRegion(Region region) {
        // Not handled
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // Not handled
    }
}
