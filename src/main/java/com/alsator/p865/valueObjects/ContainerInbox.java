/*
 * Folder container for the inbox, holding a search term as a plain field without notification.
 */
package com.alsator.p865.valueObjects;

public class ContainerInbox extends ContainerFolder {

    private String _searchTerm;
    public String getSearchTerm() { return _searchTerm; }
    public void setSearchTerm(String value) { _searchTerm = value; }
}
