/*
 * Link container holding a link type, which starts as Unknown, and a target container set
 * separately from the TargetName property text.
 */
package com.alsator.p865.valueObjects;

/**
 * Base class for all links in loaded containers
 */
public class ContainerLink extends ContainerBase {

    public enum Types { Unknown, Container, Website, Logout, QRCode, Agenda,
            Contacts, Profile, Moments, Inbox }

    private Types _type = Types.Unknown;
    public Types getType() { return _type; }
    public void setType(Types value) { _type = value; }

    public String getTargetName() {
        return readProperty("TargetName");
    }

    /**
     * Not derived from getTargetName; it stays null until setTarget is called.
     */
    private ContainerBase _target;
    public ContainerBase getTarget() { return _target; }
    public void setTarget(ContainerBase value) { _target = value; }
}
