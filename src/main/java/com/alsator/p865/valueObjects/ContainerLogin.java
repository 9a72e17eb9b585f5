/*
 * Holds the state of a login flow on top of the profile data: login name, password, the
 * authenticating and authenticated flags, and a numeric step. It also holds the commands for
 * login, password, privacy and terms. Setters for the observed values store the new value and call
 * notify with the matching Property name only when the value differs from the stored one. The
 * command fields are plain setters and never notify.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerLogin extends ContainerProfile
{
    // Constants

    public final static String PropertyIsAuthenticated = "isAuthenticated";
    public final static String PropertyIsAuthenticating = "isAuthenticating";
    public final static String PropertyLoginName = "loginName";
    public final static String PropertyLoginPassword = "loginPassword";
    public final static String PropertyState = "state";

    /**
     * Numeric step values for setState. StatePrivacy (7) and StateStorage (8) are lower than
     * StateLogin (10), so comparing steps by size does not follow the order in which they are
     * declared.
     */
    public final static int StateUnknown = 0;
    public final static int StateLogin = 10;
    public final static int StatePassword = 15;
    public final static int StateProjects = 20;
    public final static int StateSync = 30;
    public final static int StatePush = 40;
    public final static int StateBluetooth = 50;
    public final static int StateProfile = 60;
    public final static int StateCompleted = 70;
    public final static int StatePrivacy = 7;
    public final static int StateStorage = 8;

    // Private

    private ICommand _commandLogin;
    private ICommand _commandPassword;
    private ICommand _commandPrivacy;
    private ICommand _commandTerms;
    private boolean _isAuthenticated;
    private boolean _isAuthenticating;
    private String _loginName;
    private String _loginPassword;
    private int _state;

    // Accessors

    public ICommand getCommandLogin()
    {
        return _commandLogin;
    }

    public void setCommandLogin(ICommand commandLogin)
    {
        _commandLogin = commandLogin;
    }

    public ICommand getCommandPassword()
    {
        return _commandPassword;
    }

    public void setCommandPassword(ICommand commandPassword)
    {
        _commandPassword = commandPassword;
    }

    /**
     * Overrides ContainerProfile's privacy accessors with this class's own field. On a
     * ContainerLogin, these calls never reach the parent's private _commandPrivacy.
     */
    @Override
    public ICommand getCommandPrivacy()
    {
        return _commandPrivacy;
    }

    @Override
    public void setCommandPrivacy(ICommand commandPrivacy)
    {
        _commandPrivacy = commandPrivacy;
    }

    public ICommand getCommandTerms()
    {
        return _commandTerms;
    }

    public void setCommandTerms(ICommand commandTerms)
    {
        _commandTerms = commandTerms;
    }

    public int getState()
    {
        return _state;
    }

    public void setState(int state)
    {
        // Setting the same step again sends no notification, so a repeated setState(StateSync)
        // reaches listeners once.
        if (state != _state)
        {
            _state = state;

            notify(PropertyState);
        }
    }

    public String getLoginName()
    {
        return _loginName;
    }

    public void setLoginName(String loginName)
    {
        if (loginName != _loginName)
        {
            _loginName = loginName;

            notify(PropertyLoginName);
        }
    }

    public String getLoginPassword()
    {
        return _loginPassword;
    }

    public void setLoginPassword(String loginPassword)
    {
        if (loginPassword != _loginPassword)
        {
            _loginPassword = loginPassword;

            notify(PropertyLoginPassword);
        }
    }

    public boolean getIsAuthenticating()
    {
        return _isAuthenticating;
    }

    public void setIsAuthenticating(boolean isAuthenticating)
    {
        // Each boolean flag notifies only when it flips: setting true twice in a row sends one
        // notification.
        if (isAuthenticating != _isAuthenticating)
        {
            _isAuthenticating = isAuthenticating;

            notify(PropertyIsAuthenticating);
        }
    }

    public boolean getIsAuthenticated()
    {
        return _isAuthenticated;
    }

    public void setIsAuthenticated(boolean isAuthenticated)
    {
        if (isAuthenticated != _isAuthenticated)
        {
            _isAuthenticated = isAuthenticated;

            notify(PropertyIsAuthenticated);
        }
    }
}
