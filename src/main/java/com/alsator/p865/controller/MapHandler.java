/*
 * Places the user's last known location as a pixel point on the image of the map container that is
 * on top of the opened-container stack. Location services start when a map container loads and
 * stop when it unloads. Each location change recomputes the point, which is stored as the map's
 * user center.
 */
package com.alsator.p865.controller;

import android.location.Location;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.view.controls.CustomView;

public class MapHandler extends BaseHandlerLocation {

    //MARK: Private functions
    private void updateUserPosition() {
        // Only the map currently on top of the stack is updated.
        if (!(this._model.getOpenedContainers().peek() instanceof ContainerMap)) {
            return;
        }

        ContainerMap map = (ContainerMap) this._model.getOpenedContainers().peek();
        ContentResource resourceMap = (ContentResource) map.getPropertyWithValue(map.getFilePathMap());
        if (resourceMap == null) {
            return;
        }

        // Stays at (0,0) when there is no location manager or fix, when either map corner is at
        // (0,0), or when the user is outside the map.
        CustomView.Point center = new CustomView.Point(0, 0);

        if (this._managerLocation == null || this._managerLocation.getLastKnownLocation(this._provider) == null ||
                (map.getCoordinateUpperLeft().getLatitude() == 0 && map.getCoordinateUpperLeft().getLongitude() == 0) ||
                (map.getCoordinateLowerRight().getLatitude() == 0 && map.getCoordinateLowerRight().getLongitude() == 0)) {
        }
        else {
            // The bounds test below negates strict comparisons, so a location exactly on an edge
            // still counts as inside the map.
            Location location = this._managerLocation.getLastKnownLocation(this._provider);

            //North/east is top/right, south/west is bottom/left
            if (!(map.getCoordinateUpperLeft().getLatitude() < location.getLatitude()) &&
                    !(map.getCoordinateLowerRight().getLatitude() > location.getLatitude()) &&
                    !(map.getCoordinateUpperLeft().getLongitude() > location.getLongitude()) &&
                    !(map.getCoordinateLowerRight().getLongitude() < location.getLongitude())) {
                double span = Math.abs(map.getCoordinateUpperLeft().getLatitude() - map.getCoordinateLowerRight().getLatitude());
                double spanLng = Math.abs(map.getCoordinateUpperLeft().getLongitude() - map.getCoordinateLowerRight().getLongitude());
                double latitudeDistance = Math.abs(map.getCoordinateUpperLeft().getLatitude() - location.getLatitude());
                double longitudeDistance = Math.abs(map.getCoordinateUpperLeft().getLongitude() - location.getLongitude());

                // Fractions measured from the upper left corner; for a 0.02 degree span and a user
                // 0.005 degrees south, factorY is 0.25, giving 250 px on a 1000 px high image.
                // Longitude drives x and latitude drives y.
                double factorX = longitudeDistance / spanLng;
                double factorY = latitudeDistance / span;

                center.x = (int) (factorX * resourceMap.getPixelWidth());
                center.y = (int) (factorY * resourceMap.getPixelHeight());
            }
        }

        // setUserCenter is called only when the point actually changed.
        if (!center.pointEqualToPoint(map.getUserCenter())) {
            map.setUserCenter(center);
        }
    }

    private void loadMap(ContainerMap container) {
        // Updates are started first, then the position is computed at once from the last known
        // location.
        this.locationServicesStart();

        this.updateUserPosition();
    }

    private void unloadMap(ContainerMap container) {
        this.locationServicesStop();
    }

    //MARK: Protected functions override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        if (container instanceof ContainerMap) {
            this.loadMap((ContainerMap) container);
        }
    }

    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        if (container instanceof ContainerMap) {
            this.unloadMap((ContainerMap) container);
        }
    }

    //MARK: BaseHandlerLocation functions override
    public void onLocationChanged(Location location) {
        this.updateUserPosition();
    }
}
