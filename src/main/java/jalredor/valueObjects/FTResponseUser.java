/*
 * User record in a response holding the id, login identifier, role, mail, device, language and the
 * user's projects, all read from FTResponse's string-keyed property store.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

import java.util.List;

public class FTResponseUser extends FTResponse {

    /**
     * Reads the Id key rather than Identifier, so it returns the numeric id.
     */
    public int getIdentifier(){
        return getPropertyInt("Id");
    }

    public void setIdentifier(int identifier) {
        setPropertyInt("Id", identifier);
    }

    public String getLoginIdentifier(){
        return getPropertyString("LoginIdentifier");
    }

    public void setLoginIdentifier(String loginIdentifier){
        setPropertyString("LoginIdentifier", loginIdentifier);
    }

    public int getRoleId() {
        return getPropertyInt("RoleId");
    }

    public void setRoleId(int roleId) {
        setPropertyInt("RoleId", roleId);
    }

    public String getMail(){
        return getPropertyString("Mail");
    }

    public void setMail(String mail){
        setPropertyString("Mail", mail);
    }

    public int getDeviceId(){
        return getPropertyInt("DeviceId");
    }

    public void setDeviceId(int deviceId){
        setPropertyInt("DeviceId", deviceId);
    }

    public String getLanguageCode() {
        return getPropertyString("LanguageCode");
    }

    public void setLanguageCode(String languageCode) {
        setPropertyString("LanguageCode", languageCode);
    }

    /**
     * The raw cast lets any list stored under Projects through unchecked; an element that is not
     * an FTResponseProject fails with ClassCastException only when it is used as one.
     */
    public List<FTResponseProject> getProjects(){
        return (List) getProperty("Projects");
    }
}
