/*
 * Link container for a live banner whose background image comes from the FileHash content
 * property.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentProperty;
import com.velsania.ContentResource;

public class ContainerLiveBanner extends ContainerLink {

    public static final String PropertyResourceBackground = "FileHash";

    public ContentResource getResourceBackground() {
        ContentProperty property = getPropertyWithName(PropertyResourceBackground);
        // Returns null instead of failing when the property is missing or is not a
        // ContentResource.
        return property instanceof ContentResource ? (ContentResource)property : null;
    }

}
