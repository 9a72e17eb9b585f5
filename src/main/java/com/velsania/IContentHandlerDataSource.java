package com.velsania;

/**
 * Interface for defining data source of container objects.
 */
public interface IContentHandlerDataSource {

    /**
     * Create container according to specified type name.
     *
     * @param typeName Name of type to create container for
     * @return Container for the type
     */
    ContentContainer createContainerForType(String typeName);
}
