/*
 * Message container for a chat, adding a user reference that is stored and returned as given.
 */
package com.alsator.p865.valueObjects;

public class ContainerChat extends ContainerMessages
{

    private ContainerUser _userChat;
    public ContainerUser getUserChat() { return _userChat; }
    public void setUserChat(ContainerUser value) { _userChat = value; }

}
