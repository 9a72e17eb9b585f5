/*
 * Registration request that adds company, role, language and a password-rule flag to the login and
 * device fields it inherits from FTRequestUser, each stored under its own string key in the
 * inherited property store.
 */
package jalredor.valueObjects;

public class FTRequestRegister extends FTRequestUser {

    /**
     * This getter and its setter reach the same value only because both pass the literal
     * IgnorePasswordRules, so a typo in either breaks the round trip.
     */
    public boolean getIgnorePasswordRules(){
        return getPropertyBoolean("IgnorePasswordRules");
    }

    public void setIgnorePasswordRules(boolean ignorePasswordRules) {
        setPropertyBoolean("IgnorePasswordRules", ignorePasswordRules);
    }

    public int getCompanyId() {
        return getPropertyInt("CompanyId");
    }

    public void setCompanyId(int companyId) {
        setPropertyInt("CompanyId", companyId);
    }

    public int getRoleId() {
        return getPropertyInt("RoleId");
    }

    public void setRoleId(int roleId) {
        setPropertyInt("RoleId", roleId);
    }

    public String getLanguageCode() {
        return getPropertyString("LanguageCode");
    }

    public void setLanguageCode(String languageCode) {
        setPropertyString("LanguageCode", languageCode);
    }
}
