/*
 * Base handler that starts and stops device location updates and a Bluetooth LE beacon manager,
 * and gives empty listener and consumer callbacks for subclasses to override.
 * locationServicesStart needs the fine-location permission. It creates the location manager only
 * while the top opened container is a map, and creates the beacon manager whenever none exists.
 * locationServicesStop undoes both and sets the fields to null, so a later start builds them
 * again; dispose calls it before the base cleanup.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.alsator.p865.valueObjects.ContainerMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

//**************************************************************************************//
public class BaseHandlerLocation extends BaseHandler implements LocationListener, BeaconConsumer, MonitorNotifier
    {
    /**
     * Null while stopped; set only by locationServicesStart when a map container is on top of the
     * opened stack.
     */
    protected LocationManager _managerLocation;
    /**
     * Provider name picked by getBestProvider; it is reused for the last-known lookup and for the
     * update request.
     */
    protected String _provider;

    /**
     * Null when stopped or when the availability check failed, so callers treat null as no beacon
     * support.
     */
    protected BeaconManager _managerBeacon;

    public BaseHandlerLocation()
        {
        }

    @Override
    public void dispose()
        {
        // We don't require location services after this.
        locationServicesStop();

        super.dispose();
        }

    @Override
    public void onLocationChanged(Location argLocation)
        {
        // No callbacks required when location changed.
        }

    @Override
    public void onStatusChanged(String argProvider, int argStatus, Bundle argExtras)
        {
        // No callbacks required when status changed.
        }

    @Override
    public void onProviderEnabled(String argProvider)
        {
        // No callbacks required when provider becomes available.
        }

    @Override
    public void onProviderDisabled(String argProvider)
        {
        // No callbacks required when provider becomes unavailable.
        }

    protected void locationServicesStart()
        {
        // Without the permission neither manager is created, so both fields stay null and stop has
        // nothing to undo.
        if (baseHandlerPermissionIsGranted(Manifest.permission.ACCESS_FINE_LOCATION) == false)
            {
            return;
            }

        if ((_managerLocation == null) && (_model.getOpenedContainers().peek() instanceof ContainerMap))
            {
            _managerLocation = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            // An empty Criteria sets no requirements, and passing false lets a disabled provider
            // be picked as well.
            _provider = _managerLocation.getBestProvider(criteria, false);

            // The last fix is only used to log its absence; updates below start either way.
            Location location = _managerLocation.getLastKnownLocation(_provider);

            if (location == null)
                {
                Log.e("LocationManager","Location not available");
                }

            // Updates come at most every 3000 ms and only after a move of at least 1 metre; this
            // handler is the listener, and stop removes it by the same reference.
            _managerLocation.requestLocationUpdates(_provider, 3000, 1, this);
            }

        if (_managerBeacon == null)
            {
            _managerBeacon = BeaconManager.getInstanceForApplication(getApplicationContext());
            // Registers a parser with this layout so the manager can recognise advertisements in
            // that format.
            _managerBeacon.getBeaconParsers().add(
              new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
            );

                try
                    {
                    // checkAvailability throws when the device cannot do Bluetooth LE; the field
                    // is then cleared, so BeaconHandler skips binding and monitoring.
                    _managerBeacon.checkAvailability();
                    }
                catch (Exception e)
                    {
                    // BluetoothLE is not available.
                    _managerBeacon = null;
                    e.printStackTrace();
                    }
            }
        }

    protected void locationServicesStop()
        {
        if (_managerLocation != null)
            {
            // Removing by this listener reference ends the updates requested in
            // locationServicesStart.
            _managerLocation.removeUpdates(this);
            _managerLocation = null;
            }

        if (_managerBeacon != null)
            {
            // Unbinding this consumer ends the service connection made through bind(this).
            _managerBeacon.unbind(this);
            _managerBeacon = null;
            }
        }

    //----------------------------------------------------------------- BeaconConsumer WorkAround -----------------------------------------------------------------//

    @Override
    public void onBeaconServiceConnect()
        {
        // No callback here.
        }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode)
        {
        // Reports the bind as not made; BeaconHandler overrides this with a real binding through
        // its context.
        return false;
        }

    @Override
    public void unbindService(ServiceConnection connection)
        {
        // No callback here.
        }

    @Override
    public Context getApplicationContext()
        {
        // BeaconHandler overrides this to return the shared activity's application context, which
        // locationServicesStart hands to the beacon manager.
        return null;
        }

    //----------------------------------------------------------------- MonitorNotifier WorkAround -----------------------------------------------------------------//

    @Override
    public void didEnterRegion(Region region)
        {
        // No callback here.
        }

    @Override
    public void didExitRegion(Region region)
        {
        // No callback here.
        }

    @Override
    public void didDetermineStateForRegion(int state, Region region)
        {
        // No callback here.
        }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------//
    }
//**************************************************************************************//
