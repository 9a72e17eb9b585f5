/*
 * Folder container holding two user lists, better and worse, stored by reference.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

public class ContainerArchievements extends ContainerFolder
{
    public ContainerArchievements() {
    }

    ArrayList<ContainerUser> _usersBetter;
    public ArrayList<ContainerUser> getUsersBetter() { return _usersBetter; }
    public void setUsersBetter(ArrayList<ContainerUser> value) {
        // The identity check is the only guard on the assignment, and no change notification is
        // sent, so listeners are not told about a new list.
        if (value != _usersBetter) {
            _usersBetter = value;
        }
    }

    ArrayList<ContainerUser> _usersWorse;
    public ArrayList<ContainerUser> getUsersWorse() { return _usersWorse; }
    public void setUsersWorse(ArrayList<ContainerUser> value) {
        if (value != _usersWorse) {
            _usersWorse = value;
        }
    }

}
