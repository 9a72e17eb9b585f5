/*
 * Request that carries a user's login data, project and the device the request comes from, built
 * on FTRequest's generic property store. Every accessor forwards to an inherited typed getter or
 * setter with a fixed string key, so the class declares no fields and all state lives in that
 * store. A setter and its getter share a value only through the identical key literal, so renaming
 * a key on one side alone leaves the other reading a different entry. FTRequestRegister extends it
 * with registration fields.
 */
package jalredor.valueObjects;

import jalredor.FTRequest;

public class FTRequestUser extends FTRequest {

    public String getLoginIdentifier(){
        return getPropertyString("LoginIdentifier");
    }

    public void setLoginIdentifier(String loginIdentifier){
        setPropertyString("LoginIdentifier", loginIdentifier);
    }

    /**
     * ProjectId and DeviceId go through the int accessors, and every other key here goes through
     * the string ones.
     */
    public int getProjectId() {
        return getPropertyInt("ProjectId");
    }

    public void setProjectId(int projectId){
        setPropertyInt("ProjectId", projectId);
    }

    public String getLoginName(){
        return getPropertyString("LoginName");
    }

    public void setLoginName(String loginName){
        setPropertyString("LoginName", loginName);
    }

    public String getPassword(){
        return getPropertyString("Password");
    }

    public void setPassword(String password){
        setPropertyString("Password", password);
    }

    public int getDeviceId(){
        return getPropertyInt("DeviceId");
    }

    public void setDeviceId(int deviceId){
        setPropertyInt("DeviceId", deviceId);
    }

    public String getDeviceToken(){
        return getPropertyString("DeviceToken");
    }

    public void setDeviceToken(String deviceToken){
        setPropertyString("DeviceToken", deviceToken);
    }

    public String getDeviceModel(){
        return getPropertyString("DeviceModel");
    }

    public void setDeviceModel(String deviceModel){
        setPropertyString("DeviceModel", deviceModel);
    }

    public String getDeviceOSType(){
        return getPropertyString("DeviceOSType");
    }

    public void setDeviceOSType(String deviceOSType){
        setPropertyString("DeviceOSType", deviceOSType);
    }

    public String getDeviceOSVersion(){
        return getPropertyString("DeviceOSVersion");
    }

    public void setDeviceOSVersion(String deviceOSVersion){
        setPropertyString("DeviceOSVersion", deviceOSVersion);
    }

    public String getDeviceLanguageCode(){
        return getPropertyString("DeviceLanguageCode");
    }

    public void setDeviceLanguageCode(String deviceLanguageCode){
        setPropertyString("DeviceLanguageCode", deviceLanguageCode);
    }
}
