/*
 * Folder container whose vertical margin is derived from the MarginVertical content property.
 */
package com.alsator.p865.valueObjects;

public class ContainerFolder extends ContainerTimelineBase
{

    public static final int MarginSmall = 1;
    public static final int MarginLarge = 2;

    public static final String PropertyMarginVertical = "MarginVertical";

    public Integer getMarginVertical() {
        String marginVertical = readProperty(PropertyMarginVertical);
        // Returns MarginLarge (2) only for the exact text "Large"; null, "large" or any other
        // value gives MarginSmall (1).
        if (marginVertical != null && marginVertical.equals("Large")) {
            return MarginLarge;
        }
        return MarginSmall;
    }

}
