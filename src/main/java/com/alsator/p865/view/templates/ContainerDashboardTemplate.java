/*
 * Builds a dashboard screen on the tabbed folder template. A QR-code tab (only when the
 * container's QR command can run), a sessions tab and a contacts tab share one scroll area fed by
 * the dashboard container. loadView creates the tabs, an edit icon in the user header and a
 * centered QR image, and load asks the container to render the code at that image's size.
 * Selecting a tab either shows the QR image or rebuilds the list through the folder layout pass,
 * which calls the row, view and margin hooks overridden here. On the sessions tab a SessionsHeader
 * filter sits above the scroll area and shrinks it until removed.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SessionsHeader;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerDashboardTemplate extends ContainerBaseTabsTemplate implements SessionsHeader.Listener {

    /**
     * The initialize parameter cast to a dashboard, read by every hook for commands, lists and the
     * QR bitmap.
     */
    private ContainerDashboard _dashboardContainer;
    private CustomButton _buttonArchievements;
    private TextView _buttonTabQRCode;
    private TextView _buttonTabLikes;
    private TextView _buttonTabSessions;
    private TextView _buttonTabContacts;
    /**
     * Exists only while the sessions tab is selected and sessions exist; its tag holds the list it
     * was built from, and while it exists the scroll area is pushed down by its height.
     */
    private SessionsHeader _viewSessionsHeader;
    private ImageView _viewImageQRCode;
    /**
     * Side in pixels of the square QR image, also passed to the QR command in load.
     */
    private int _sizeImage;
    private ImageView _viewEdit;

    public ContainerDashboardTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter) {
        super.initialize(parameter);
        _dashboardContainer = (ContainerDashboard)parameter;
    }

    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);
        if (button == _buttonArchievements) _dashboardContainer.getCommandArchievements().execute(null);
    }

    private void showQRCode() {
        // The bitmap may not exist yet; the "qrcode" property event calls this again once it does.
        if (_dashboardContainer.getImageQRCode() == null) return;
        _viewImageQRCode.setVisibility(View.VISIBLE);
        _viewImageQRCode.setImageBitmap(_dashboardContainer.getImageQRCode());
    }

    @Override
    protected void baseTabsTemplateUpdateLayout() {
        super.baseTabsTemplateUpdateLayout();
        if (_viewEdit != null) {
            // Re-pins the edit icon to the right edge of the user header, vertically centered, as
            // a square of the drawable's intrinsic width: a header 1080 by 200 with a 64 icon and
            // margin 16 gives x 1000 and y 68.
            BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_edit);
            _viewEdit.setImageDrawable(drawable);
            _viewEdit.setLayoutParams(new CustomView.Rect(
                _baseTabsViewUserHeader.getBounds().size.width - drawable.getIntrinsicWidth() - Styles.marginDefault(),
                (_baseTabsViewUserHeader.getBounds().size.height - drawable.getIntrinsicHeight()) / 2,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicWidth()).toLayoutParams());
        }
    }

    @Override
    public void load() {
        super.load();
        // The bitmap arrives later through the "qrcode" property change.
        if ((_dashboardContainer.getCommandQRCode() != null) && _dashboardContainer.getCommandQRCode().canExecute(null)) {
            _dashboardContainer.getCommandQRCode().execute(_sizeImage);
        }
    }

    @Override
    protected void loadView() {
        super.loadView();
        _viewEdit = new ImageView(getContext());
        _baseTabsViewUserHeader.addView(_viewEdit);
        BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_edit);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(100, 100);
        // Reserves a right inset of icon width plus default margin so header content leaves room
        // for the edit icon.
        params.setMargins(0, 0, drawable.getIntrinsicWidth() + Styles.marginDefault(), 0);
        _baseTabsViewUserHeader.setInsets(params);
        _sizeImage = getBounds().size.width / 2;
        // The QR tab is added first and only when its command can run, so tabs read QR code,
        // sessions, contacts.
        if ((_dashboardContainer.getCommandQRCode() != null) && _dashboardContainer.getCommandQRCode().canExecute(null)) {
            _buttonTabQRCode = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleQRCode));
        }
        _buttonTabSessions = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleSessions));
        _buttonTabContacts = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleContacts));
        TextView tab = null;
        // A start tab whose button was not created maps to null and falls through to the chain
        // below.
        switch (_dashboardContainer.getTabVisibleAtStart()) {
            case Likes:
                tab = _buttonTabLikes;
                break;
            case Agenda:
                tab = _buttonTabSessions;
                break;
            case Contacts:
                tab = _buttonTabContacts;
                break;

            case QRCode:
            case Default:
                tab = _buttonTabQRCode;
                break;
        }
        // Fall back to the first available tab
        if (tab == null) tab = _buttonTabQRCode;
        if (tab == null) tab = _buttonTabSessions;
        if (tab == null) tab = _buttonTabLikes;
        if (tab == null) tab = _buttonTabContacts;
        if (tab != null) tab.setSelected(true);

        CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        // Fits the square vertically with a margin above and below: width 1080 gives 540, but a
        // 500-high scroll area with margin 16 turns it into 468.
        if (_sizeImage > rectScroll.size.height) {
            _sizeImage = rectScroll.size.height - Styles.marginDefault() * 2;
        }
        _viewImageQRCode = new ImageView(getContext());
        // Added to the template, not the scroll content, so list scrolling does not move it.
        addView(_viewImageQRCode);
        _viewImageQRCode.setLayoutParams(new CustomView.Rect(rectScroll.origin.x + (rectScroll.size.width - _sizeImage) / 2,
            rectScroll.origin.y + (rectScroll.size.height - _sizeImage) / 2, _sizeImage, _sizeImage).toLayoutParams());
        _viewImageQRCode.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Pins the header to the top of the scroll area at full width and pushes the scroll area down
     * by the header's height; folderTemplateUpdateLayout undoes this shift on removal. Example:
     * scroll y 300, height 1200, header 150 gives y 450, height 1050.
     */
    private void updateSessionHeaderFrames() {
        if (_viewSessionsHeader == null) return;
        CustomView.Rect rectSessionsHeaderFrame = _viewSessionsHeader.getFrame();
        CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        rectSessionsHeaderFrame.origin.x = 0;
        rectSessionsHeaderFrame.origin.y = rectScroll.top();
        rectSessionsHeaderFrame.size.width = getBounds().width();
        _viewSessionsHeader.setFrame(rectSessionsHeaderFrame);
        rectScroll.origin.y += rectSessionsHeaderFrame.height();
        rectScroll.size.height -= rectSessionsHeaderFrame.height();
        _viewScroll.setLayoutParams(rectScroll.toLayoutParams());
    }

    @Override
    protected void baseTemplateUpdateLayout() {
        super.baseTemplateUpdateLayout();
        updateSessionHeaderFrames();
    }

    @Override
    protected void baseTabsTemplateTabSelected(TextView tab) {
        super.baseTabsTemplateTabSelected(tab);
        // Hidden on every tab change so it never shows over a list.
        _viewImageQRCode.setVisibility(View.GONE);
        if (tab == _buttonTabQRCode) {
            showQRCode();
        } else {
            // Other tabs start at the top; the state update is posted so it runs after this
            // method, rebuild included, has finished.
            _viewScroll.setScrollY(0);
            _viewScroll.post(new Runnable() {
                @Override
                public void run() {
                    updateStateAnimated(true);
                }
            });
        }
        // For the QR tab the row lookup yields null, so the list is emptied.
        folderTemplateUpdateLayout();
    }

    @Override
    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();
        if ((_dashboardContainer.getCommandArchievements() != null) && _dashboardContainer.getCommandArchievements().canExecute(null)) {
            _buttonArchievements = baseViewCreateButtonWithImage(R.drawable.button_badges);
            _barNavigation.addView(_buttonArchievements);
            // Right-aligns the button with a default margin, centered vertically: center x = bar
            // width - half button width - margin.
            _buttonArchievements.setCenter(new CustomView.Point(
                _barNavigation.getBounds().size.width - _buttonArchievements.getFrame().size.width / 2 - Styles.marginDefault(),
                _barNavigation.getBounds().size.height / 2));
        }
    }

    @Override
    protected void folderTemplateUpdateLayout() {
        // Drops the header when sessions is no longer selected or the container now holds a
        // different sessions list object than the tag; the scroll area gets back its height and
        // the reference is cleared so a fresh header can be built below.
        if ((_viewSessionsHeader != null) && ((_buttonTabSessions != null) && (!_buttonTabSessions.isSelected() || _viewSessionsHeader.getTag() != _dashboardContainer.getSessions()))) {
            CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
            rectScroll.origin.y -= _viewSessionsHeader.getFrame().height();
            rectScroll.size.height += _viewSessionsHeader.getFrame().height();
            _viewScroll.setLayoutParams(rectScroll.toLayoutParams());
            _viewSessionsHeader.removeFromSuperview();
            _viewSessionsHeader.setHeaderListener(null);
            _viewSessionsHeader = null;
        }
        // No header for an empty or missing sessions list; the scroll area keeps its full height.
        if ((_buttonTabSessions != null) && _buttonTabSessions.isSelected() &&
            (_viewSessionsHeader == null) && (_dashboardContainer.getSessions() != null) && (_dashboardContainer.getSessions().size() > 0)) {
            _viewSessionsHeader = new SessionsHeader(_dashboardContainer.getSessions(), getContext());
            // Insert the header below the tab bar
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == _baseTabsViewBarTab) {
                    addView(_viewSessionsHeader, i);
                    break;
                }
            }
            _viewSessionsHeader.setHeaderListener(this);
            _viewSessionsHeader.setTag(_dashboardContainer.getSessions());
            updateSessionHeaderFrames();
        }
        // Runs last so the list is built against the final scroll frame and the header's current
        // filter.
        super.folderTemplateUpdateLayout();
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<ContainerBase> children = null;
        if ((_buttonTabLikes != null) && _buttonTabLikes.isSelected()) children = _dashboardContainer.getLikes();
        else if ((_buttonTabSessions != null) && _buttonTabSessions.isSelected()) {
            // Sessions come from the header's filtered view, so without a header this tab lists
            // nothing.
            if (_viewSessionsHeader != null) {
                ArrayList<ContainerSession> sessionsVisible = _viewSessionsHeader.getSessionsVisible();
                if (sessionsVisible != null) {
                    children = new ArrayList<>();
                    for (ContainerSession session : sessionsVisible) children.add(session);
                }
            }
        } else if ((_buttonTabContacts != null) && _buttonTabContacts.isSelected()) {
            children = new ArrayList<>();
            if (_dashboardContainer.getContacts() != null) children.addAll(_dashboardContainer.getContacts());
        }
        // An empty selection is reported as null, which the folder pass treats as no rows and
        // collapses the content height to zero.
        if ((children != null) && (children.size() > 0)) {
            ArrayList<Object> result = new ArrayList<>();
            result.addAll(children);
            return result;
        }
        return null;
    }

    @Override
    protected Object folderTemplateViewForChild(Object child) {
        // Messages on the likes tab use timeline templates; other rows get the folder's preview
        // template.
        if ((_buttonTabLikes != null) && _buttonTabLikes.isSelected() &&
            (child instanceof ContainerMessage)) {
            return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase)child, getContext());
        }
        return super.folderTemplateViewForChild(child);
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child) {
        // Session rows are packed with no gap, since the folder pass uses the larger of the
        // previous after-margin and this before-margin.
        if ((_buttonTabSessions != null) && _buttonTabSessions.isSelected()) {
            return 0;
        } else {
            return super.folderTemplateMarginBeforeChild(child);
        }
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        if ((_buttonTabSessions != null) && _buttonTabSessions.isSelected()) {
            return 0;
        } else {
            return Styles.marginDefault();
        }
    }

    @Override
    protected void baseTabsTemplateUserHeaderSelected() {
        // Tapping the user header opens the profile only when the select command accepts the
        // profile type.
        if (_dashboardContainer.getCommandSelect().canExecute(ContainerProfile.class)) {
            _dashboardContainer.getCommandSelect().execute(ContainerProfile.class);
        }
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.DashboardNavigationTitle);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Only the list behind the selected tab is rebuilt; selecting another tab rebuilds its
        // list anyway.
        if (event.getSource() == _dashboardContainer) {
            if (event.getPropertyName().equals("sessions")) {
                if ((_buttonTabSessions != null) && _buttonTabSessions.isSelected()) folderTemplateUpdateLayout();
            } else if (event.getPropertyName().equals("likes")) {
                if ((_buttonTabLikes != null) && _buttonTabLikes.isSelected()) folderTemplateUpdateLayout();
            } else if (event.getPropertyName().equals("qrcode")) {
                if ((_buttonTabQRCode != null) && _buttonTabQRCode.isSelected()) showQRCode();
            } else if (event.getPropertyName().equals("contacts")) {
                if (_buttonTabContacts.isSelected()) folderTemplateUpdateLayout();
            }
        }
    }

    @Override
    public void sessionHeaderVisibleSessionsChanged(SessionsHeader sessionsHeader) {
        // A new filter starts from the top and rebuilds with the header's visible sessions.
        _viewScroll.setScrollY(0);
        folderTemplateUpdateLayout();
    }

}
