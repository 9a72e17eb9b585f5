/*
 * Describes a map view: text properties for the map and pin files, the pin centre and the two
 * corner coordinates, alongside parsed values kept in fields. The string getters read those
 * properties, while the parsed pin centre, user centre and corner Coordinates are set by other
 * code. Only the user centre reports changes through notify. Coordinate is an inner class, so each
 * instance is tied to a ContainerMap instance.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.view.controls.CustomView;

public class ContainerMap extends ContainerBase
{
    // Constants

    public static final String PropertyUserCenter = "userCenter";

    // Private

    private CustomView.Point _pinCenter;
    private CustomView.Point _userCenter;
    private Coordinate _coordinateUpperLeft;
    private Coordinate _coordinateLowerRight;

    // Accessors

    public String getFilePathMap()
    {
        return readProperty("MapFileHash");
    }

    public String getFilePathPin()
    {
        return readProperty("PinFileHash");
    }

    public String getPinCenterString()
    {
        return readProperty("PinCenter");
    }

    public String getUpperLeftCornerCoordinateString()
    {
        return readProperty("UpperLeftCornerCoordinate");
    }

    public String getLowerRightCornerCoordinateString()
    {
        return readProperty("LowerRigthCornerCoordinate");
    }

    public CustomView.Point getPinCenter()
    {
        return _pinCenter;
    }

    public void setPinCenter(CustomView.Point pinCenter)
    {
        _pinCenter = pinCenter;
    }

    public CustomView.Point getUserCenter()
    {
        return _userCenter;
    }

    public void setUserCenter(CustomView.Point userCenter)
    {
        // The first call always stores and notifies, because there is no previous point. After
        // that, pointEqualToPoint decides, so moving to the same point sends nothing.
        if (_userCenter == null || (!_userCenter.pointEqualToPoint(userCenter)))
        {
            _userCenter = userCenter;

            notify(PropertyUserCenter);
        }
    }

    public Coordinate getCoordinateUpperLeft()
    {
        return _coordinateUpperLeft;
    }

    public void setCoordinateUpperLeft(Coordinate coordinateUpperLeft)
    {
        _coordinateUpperLeft = coordinateUpperLeft;
    }

    public Coordinate getCoordinateLowerRight()
    {
        return _coordinateLowerRight;
    }

    public void setCoordinateLowerRight(Coordinate coordinateLowerRight)
    {
        _coordinateLowerRight = coordinateLowerRight;
    }

    /**
     * A latitude and longitude pair in double precision. The no-argument constructor leaves both
     * at 0.0. Because it is a non-static inner class, it must be created through a map instance,
     * for example map.new Coordinate(lat, lon).
     */
    public class Coordinate
    {
        private double _latitude;
        private double _longitude;

        // Public

        public Coordinate()
        {
        }

        /**
         * The argument order is latitude first, then longitude.
         */
        public Coordinate(double latitude, double longitude)
        {
            _latitude = latitude;
            _longitude = longitude;
        }

        // Accessors

        public double getLongitude()
        {
            return _longitude;
        }

        public void setLongitude(double longitude)
        {
            _longitude = longitude;
        }

        public double getLatitude()
        {
            return _latitude;
        }

        public void setLatitude(double latitude)
        {
            _latitude = latitude;
        }
    }
}
