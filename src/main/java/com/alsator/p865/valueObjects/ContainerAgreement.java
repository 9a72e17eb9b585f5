/*
 * Agreement container that reads its metadata id string and left and right texts from content
 * properties, and keeps an agreed flag in a field.
 */
package com.alsator.p865.valueObjects;

public class ContainerAgreement extends ContainerBase
{

    public static final String PropertyHasAgreed = "hasAgreed";

    public String getMetadataIdString() {
        return readProperty("MetadataId");
    }

    /**
     * Numeric id held separately; nothing here parses getMetadataIdString into it.
     */
    private Integer _metadataId;
    public Integer getMetadataId() { return _metadataId; }
    public void setMetadataId(Integer value) { _metadataId = value; }

    public String getTextLeft() {
        return readProperty("TextLeft");
    }

    public String getTextRight() {
        return readProperty("TextRight");
    }

    private boolean _hasAgreed;
    public boolean getHasAgreed() { return _hasAgreed; }
    public void setHasAgreed(boolean value) {
        // Notifies under PropertyHasAgreed only on an actual change, so setting the same value
        // again is silent.
        if (_hasAgreed != value) {
            _hasAgreed = value;
            notify(PropertyHasAgreed);
        }
    }

}
