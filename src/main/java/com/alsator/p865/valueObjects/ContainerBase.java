/*
 * Shared base for the containers, adding to ContentContainer a set of key constants, a permission
 * map, many command slots, and counters and flags kept in fields. Text values such as icon and
 * preview hashes, subtitle, notes and link name are read from, and some written to, the underlying
 * content properties by key. The like, share, comment, loading and badge setters compare with the
 * old value and call notify with the key, old value and new value only on change. The unread
 * setters also notify only on change, but pass just the key.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentContainer;
import com.alsator.p865.commands.ICommand;

import java.util.HashMap;

/**
 * Base class for all containers
 */
public class ContainerBase extends ContentContainer {

    /**
     * Notification keys. The first two are also the content property names read by getFilePathIcon
     * and getFilePathPreviewImage.
     */
    public static final String PropertyFilePathIcon = "IconFileHash";
    public static final String PropertyFilePathPreviewImage = "PreviewFileHash";
    public static final String PropertyLikesIsLiked = "likesIsLiked";
    public static final String PropertyLikesCount = "likesCount";
    public static final String PropertySharesCount = "sharesCount";
    public static final String PropertyCommentsCount = "commentsCount";
    public static final String PropertyIsLoading = "isLoading";
    public static final String PropertyBadgeCount = "badgeCount";

    /**
     * PropertyPreviewColor is the key read by getColorPreviewString. PropertyPreviewSubtitle has
     * the same text as the literal used by the subtitle accessors, so renaming one without the
     * other splits them.
     */
    public static final String PropertyPreviewColor = "PreviewColor";
    public static final String PropertyPreviewSubtitle = "PreviewSubtitle";

    /**
     * Keys for the unread counters. Their setters use the one-argument notify, so listeners get no
     * old or new value.
     */
    public static final String PropertyMessagesUnread = "messagesUnread";
    public static final String PropertyNotificationsUnread = "notificationsUnread";

    public static final String PropertyPermissions = "permissions";

    /**
     * Created lazily by permissionSet. Until the first set it is null, and every permission reads
     * as false.
     */
    private HashMap<String, Boolean> _permissions;
    /**
     * Returns true only when the map exists, contains the key and maps it to a non-null true. For
     * example, a never-set permission, or any permission before the map is created, gives false.
     */
    public boolean permissionGet(String permission) {
        return _permissions != null && _permissions.containsKey(permission) &&
                _permissions.get(permission) != null &&
                _permissions.get(permission);
    }
    /**
     * Creates the map on first use, then stores the flag under the permission name. Notifies under
     * PropertyPermissions on every call, even when the stored value does not change.
     */
    public void permissionSet(String permission, boolean enabled) {
        if (_permissions == null)
            _permissions = new HashMap<String, Boolean>();

        if (_permissions.containsKey(permission))
            _permissions.remove(permission);

        _permissions.put(permission, enabled);

        notify(PropertyPermissions);
    }

    /**
     * Command slots are stored and returned as given, stay null until assigned, and raise no
     * change notification.
     */
    private ICommand _commandBack;
    public ICommand getCommandBack() { return _commandBack; }
    public void setCommandBack(ICommand value) { _commandBack = value; }

    private ICommand _commandHome;
    public ICommand getCommandHome() { return _commandHome; }
    public void setCommandHome(ICommand value) { _commandHome = value; }

    private ICommand _commandSelect;
    public ICommand getCommandSelect() { return _commandSelect; }
    public void setCommandSelect(ICommand value) { _commandSelect = value; }

    private ICommand _commandLoad;
    public ICommand getCommandLoad() { return _commandLoad; }
    public void setCommandLoad(ICommand value) { _commandLoad = value; }

    private ICommand _commandUnload;
    public ICommand getCommandUnload() { return _commandUnload; }
    public void setCommandUnload(ICommand value) { _commandUnload = value; }

    private ICommand _commandDialog;
    public ICommand getCommandDialog() { return _commandDialog; }
    public void setCommandDialog(ICommand value) { _commandDialog = value; }

    private ICommand _commandLike;
    public ICommand getCommandLike() { return _commandLike; }
    public void setCommandLike(ICommand value) { _commandLike = value; }

    private ICommand _commandComment;
    public ICommand getCommandComment() { return _commandComment; }
    public void setCommandComment(ICommand value) { _commandComment = value; }

    private ICommand _commandReply;
    public ICommand getCommandReply() { return _commandReply; }
    public void setCommandReply(ICommand value) { _commandReply = value; }

    private ICommand _commandAction;
    public ICommand getCommandAction() { return _commandAction; }
    public void setCommandAction(ICommand value) { _commandAction = value; }

    private ICommand _commandShare;
    public ICommand getCommandShare() { return _commandShare; }
    public void setCommandShare(ICommand value) { _commandShare = value; }

    private ICommand _commandFeed;
    public ICommand getCommandFeed() { return _commandFeed; }
    public void setCommandFeed(ICommand value) { _commandFeed = value; }

    private ICommand _commandProfile;
    public ICommand getCommandProfile() { return _commandProfile; }
    public void setCommandProfile(ICommand value) { _commandProfile = value; }

    private ICommand _commandInbox;
    public ICommand getCommandInbox() { return _commandInbox; }
    public void setCommandInbox(ICommand value) { _commandInbox = value; }

    private ICommand _commandPost;
    public ICommand getCommandPost() { return _commandPost; }
    public void setCommandPost(ICommand value) { _commandPost = value; }

    private ICommand _commandStartChat;
    public ICommand getCommandStartChat() { return _commandStartChat; }
    public void setCommandStartChat(ICommand value) { _commandStartChat = value; }

    private ICommand _commandPolling;
    public ICommand getCommandPolling() { return _commandPolling; }
    public void setCommandPolling(ICommand value) { _commandPolling = value; }

    private ICommand _commandQAndA;
    public ICommand getCommandQAndA() { return _commandQAndA; }
    public void setCommandQAndA(ICommand value) { _commandQAndA = value; }

    private ICommand _commandMoments;
    public ICommand getCommandMoments() { return _commandMoments; }
    public void setCommandMoments(ICommand value) { _commandMoments = value; }

    private ICommand _commandScan;
    public ICommand getCommandScan() { return _commandScan; }
    public void setCommandScan(ICommand value) { _commandScan = value; }

    private ICommand _commandNotifications;
    public ICommand getCommandNotifications() { return _commandNotifications; }
    public void setCommandNotifications(ICommand value) {
        _commandNotifications = value;
    }

    private ICommand _commandPermission;
    public ICommand getCommandPermission() { return _commandPermission; }
    public void setCommandPermission(ICommand value) {
        _commandPermission = value;
    }

    /**
     * Login container reference held in a field, with no notification on change.
     */
    private ContainerLogin _user;
    public ContainerLogin getUser() { return _user; }
    public void setUser(ContainerLogin value) { _user = value; }

    /**
     * Numeric preview color kept apart from the PreviewColor property text returned by
     * getColorPreviewString; nothing here converts between them.
     */
    private int _colorPreview;
    public int getColorPreview() { return _colorPreview; }
    public void setColorPreview(int colorPreview) {
        _colorPreview = colorPreview;
    }

    public String getPreviewSubtitle() {
        return readProperty("PreviewSubtitle");
    }
    /**
     * Writes through the content properties rather than a field, so the value lives with the
     * container's other loaded properties.
     */
    public void setPreviewSubtitle(String previewSubtitle) {
        setProperty("PreviewSubtitle", previewSubtitle);
    }

    public String getPreviewNotes() {
        return readProperty("PreviewNotes");
    }
    public void setPreviewNotes(String previewNotes) {
        setProperty("PreviewNotes", previewNotes);
    }

    public String getColorPreviewString() {
        return readProperty(PropertyPreviewColor);
    }

    public String getFilePathIcon() {
        return readProperty(PropertyFilePathIcon);
    }

    public String getFilePathPreviewImage() {
        return readProperty(PropertyFilePathPreviewImage);
    }

    public String getLinkName() {
        return readProperty("LinkName");
    }

    private boolean _likesIsLiked;
    public boolean getLikesIsLiked() { return _likesIsLiked; }
    public void setLikesIsLiked(boolean likesIsLiked) {
        // Captures the old value before assigning so notify can report both. For example, moving
        // from false to true sends (likesIsLiked, false, true).
        boolean old =_likesIsLiked;
        if (likesIsLiked != old) {
            _likesIsLiked = likesIsLiked;
            notify(PropertyLikesIsLiked, old, likesIsLiked);
        }
    }

    private int _likesCount;
    public int getLikesCount() { return _likesCount; }
    public void setLikesCount(int value) {
        int old = _likesCount;
        // Setting 5 when the count is already 5 sends nothing; moving from 3 to 5 sends
        // (likesCount, 3, 5). The share, comment, loading and badge setters below follow the same
        // pattern.
        if (value != old) {
            _likesCount = value;
            notify(PropertyLikesCount, old, value);
        }
    }

    private int _sharesCount;
    public int getSharesCount() { return _sharesCount; }
    public void setSharesCount(int value) {
        int old = _sharesCount;
        if (value != old) {
            _sharesCount = value;
            notify(PropertySharesCount, old, value);
        }
    }

    private int _commentsCount;
    public int getCommentsCount() { return _commentsCount; }
    public void setCommentsCount(int value) {
        int old = _commentsCount;
        if (value != old) {
            _commentsCount = value;
            notify(PropertyCommentsCount, old, value);
        }
    }

    private boolean _isLoading;
    public boolean getIsLoading() { return _isLoading; }
    public void setIsLoading(boolean value) {
        boolean old = _isLoading;
        if (value != old) {
            _isLoading = value;
            notify(PropertyIsLoading, old, value);
        }
    }

    private int _badgeCount;
    public int getBadgeCount() { return _badgeCount; }
    public void setBadgeCount(int value) {
        int old = _badgeCount;
        if (value != old) {
            _badgeCount = value;
            notify(PropertyBadgeCount, old, value);
        }
    }

    public String getSharingTextTwitter() {
        return readProperty("SharingTextTwitter");
    }
    public void setSharingTextTwitter(String sharingTextTwitter) {
        setProperty("SharingTextTwitter", sharingTextTwitter);
    }

    public String getCategoriesString() {
        return readProperty("Categories");
    }

    private int _notificationsUnread;
    public int getNotificationsUnread() { return _notificationsUnread; }
    public void setNotificationsUnread(int notificationsUnread) {
        // Notifies only on change, and unlike the counters above, passes no old or new value.
        if (notificationsUnread != _notificationsUnread) {
            _notificationsUnread = notificationsUnread;
            notify(PropertyNotificationsUnread);
        }
    }

    private int _messagesUnread;
    public int getMessagesUnread() { return _messagesUnread; }
    public void setMessagesUnread(int messagesUnread) {
        if (messagesUnread != _messagesUnread) {
            _messagesUnread = messagesUnread;
            notify(PropertyMessagesUnread);
        }
    }

    public boolean isSendButtonVisible() {
        // True only for the exact text "1"; null, "0", "true" or any other text give false.
        return ("1".equals(readProperty("IsSendButtonVisible")));
    }
}
