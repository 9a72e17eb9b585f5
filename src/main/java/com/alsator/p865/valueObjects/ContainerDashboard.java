/*
 * Dashboard folder holding the data behind its tabs: session, like and contact lists, a QR code
 * bitmap, the tab to show first, and commands for achievements and the QR code. The list and
 * bitmap setters raise notifications under the four key constants declared here. The tab and
 * command setters only store their values.
 */
package com.alsator.p865.valueObjects;

import android.graphics.Bitmap;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;
import java.util.List;

public class ContainerDashboard extends ContainerFolder
{

    public static final String PropertySessions = "sessions";
    public static final String PropertyLikes = "likes";
    public static final String PropertyContacts = "contacts";
    public static final String PropertyQRCode = "qrcode";

    public enum Tabs { Default, QRCode, Agenda, Likes, Contacts }

    private ICommand _commandArchievements;
    public ICommand getCommandArchievements() { return _commandArchievements; }
    public void setCommandArchievements(ICommand value) { _commandArchievements = value; }

    private ICommand _commandQRCode;
    public ICommand getCommandQRCode() { return _commandQRCode; }
    public void setCommandQRCode(ICommand value) { _commandQRCode = value; }

    /**
     * Starts as Tabs.Default until a caller sets another tab.
     */
    private Tabs _tabVisibleAtStart = Tabs.Default;
    public Tabs getTabVisibleAtStart() { return _tabVisibleAtStart; }
    public void setTabVisibleAtStart(Tabs value) { _tabVisibleAtStart = value;}

    private ArrayList<ContainerBase> _sessions;
    public ArrayList<ContainerBase> getSessions() { return _sessions; }
    public void setSessions(ArrayList<ContainerBase> value) {
        // Compares by reference, so passing the same list instance after changing its contents
        // sends no notification; a new list is needed to trigger one. setLikes behaves the same.
        if (value != _sessions) {
            _sessions = value;
            notify(PropertySessions);
        }
    }

    private ArrayList<ContainerBase> _likes;
    public ArrayList<ContainerBase> getLikes() { return _likes; }
    public void setLikes(ArrayList<ContainerBase> value) {
        if (value != _likes) {
            _likes = value;
            notify(PropertyLikes);
        }
    }

    private List<ContainerBase> _contacts;
    public List<ContainerBase> getContacts() { return _contacts; }
    public void setContacts(List<ContainerBase> value) {
        // Unlike sessions and likes, notifies on every call, even for the same list.
        _contacts = value;

        notify(PropertyContacts);
    }

    private Bitmap _imageQRCode;
    public Bitmap getImageQRCode() { return _imageQRCode; }
    public void setImageQRCode(Bitmap value) {
        // Reference comparison, so any new bitmap object notifies, even one with the same pixels.
        if (_imageQRCode != value) {
            _imageQRCode = value;

            notify(PropertyQRCode);
        }
    }

}
