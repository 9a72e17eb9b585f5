/*
 * Reads the "Longitude" and "Latitude" text properties and turns them into floats. Call
 * hasLocationInformation first to learn whether both properties are present.
 */
package com.alsator.p865.valueObjects;

import java.text.NumberFormat;
import java.util.Locale;

public class ContainerLocation extends ContainerBase
{
    // Public

    public boolean hasLocationInformation()
    {
        return readProperty("Longitude") != null && readProperty("Latitude") != null;
    }

    // Accessors

    public float getLongitude()
    {
        return parseFloat(readProperty("Longitude"));
    }

    public float getLatitude()
    {
        return parseFloat(readProperty("Latitude"));
    }

    // Private

    private float parseFloat(String textValue)
    {
        // A missing property gives 0, which looks the same as a real zero coordinate;
        // hasLocationInformation tells the two apart.
        if (textValue == null) return 0;

        // Commas become dots, so "8,5" parses as 8.5 under the US number format.
        textValue = textValue.replace(",", ".");

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        try
        {
            return numberFormat.parse(textValue).floatValue();
        } catch (Exception exception)
        {
        }

        // Text that cannot be parsed also ends up as 0.
        return 0;
    }
}
