/*
 * Project entry in a response, exposing its id, identifier, name and interface URL through
 * FTResponse's string-keyed property store.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

public class FTResponseProject extends FTResponse {

    /**
     * Holds the same key that getDbId and setDbId pass as a literal, so changing this constant
     * alone does not move where they read or write.
     */
    public static final String DbIdProperty = "Id";

    public int getDbId(){
        return getPropertyInt("Id");
    }

    public void setDbId(int dbId) {
        setPropertyInt("Id", dbId);
    }

    public String getIdentifier() {
        return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier) {
        setPropertyString("Identifier", identifier);
    }

    public String getName() {
        return getPropertyString("Name");
    }

    public void setName(String name) {
        setPropertyString("Name", name);
    }

    public String getInterfaceURL() {
        return getPropertyString("InterfaceURL");
    }

    public void setInterfaceURL(String interfaceURL) {
        setPropertyString("InterfaceURL", interfaceURL);
    }
}
