/*
 * Adds a horizontal tab bar to a folder template, with equal-width text tabs, a selected-tab
 * indicator strip along the bar's bottom and, unless a subclass turns it off, a user header above
 * the bar. Subclasses add tabs with baseTabsTemplateAddTabWithTitle and react through
 * baseTabsTemplateTabSelected. A tab click goes through buttonClicked, which keeps exactly one tab
 * selected and then moves the indicator and updates fonts. Layout is recomputed when a tab is
 * added, the base layout changes, the header's bounds change, or the bounds differ from those of
 * the last layout.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerBaseTabsTemplate extends ContainerFolderTemplate implements UserHeaderView.IUserHeaderViewListener {

    // region Properties

    protected UserHeaderView _baseTabsViewUserHeader;
    /**
     * Bounds at the last completed tab layout, compared in loadViewCompleted to skip redundant
     * relayouts.
     */
    private CustomView.Rect _boundsOld;
    protected CustomView _baseTabsViewBarTab;
    /**
     * Tabs in insertion order; a tab's index sets its horizontal slot.
     */
    private ArrayList<TextView> _baseTabsTabs;
    private CustomView _baseTabsViewIndicatorTabSelected;

    // endregion

    // region Setup

    public ContainerBaseTabsTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        // Adding a tab and running the layout both read this list without a null check, so it must
        // exist before either happens.
        _baseTabsTabs = new ArrayList<>();
    }

    // endregion

    // region State

    protected void updateStateAnimated(boolean animated) {
        updateState();

        // The indicator is also a child of the bar, but it is not a TextView, so this loop skips
        // it.
        for (int f = 0; f < _baseTabsViewBarTab.getChildCount(); f++) {
            if (_baseTabsViewBarTab.getChildAt(f) instanceof TextView) {
                TextView viewTab = (TextView) _baseTabsViewBarTab.getChildAt(f);
                viewTab.setTypeface(viewTab.isSelected() ? Styles.fontMedium() : Styles.fontDefault());

                CustomView.Rect boundsTab = CustomView.Rect.fromLayoutParams(viewTab.getLayoutParams());
                // Moves the indicator's x center to the tab's center and keeps its y. A tab at x
                // 120 with width 120 gives 240 - 60 = 180.
                if (viewTab.isSelected())
                    _baseTabsViewIndicatorTabSelected.setCenter(new CustomView.Point(boundsTab.right() - boundsTab.width() / 2, _baseTabsViewIndicatorTabSelected.getCenter().y));
            }
        }
    }

    // endregion

    // region Fire

    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        // Other buttons are left to the superclass handler.
        if (_baseTabsTabs.contains(view)) {
            TextView viewTab = (TextView) view;

            // Clicking the tab that is already selected fires no hook.
            if (viewTab.isSelected()) return;

            for (TextView textView : _baseTabsTabs) {
                textView.setSelected(false);
            }

            viewTab.setSelected(true);
            updateStateAnimated(true);

            // Runs after the indicator has moved, so the subclass sees the final selection.
            baseTabsTemplateTabSelected(viewTab);
        }
    }

    protected void baseTabsTemplateTabSelected(TextView viewTab) {

    }

    // endregion

    // region Content

    protected boolean baseTabsTemplateUserHeaderIsVisible() {
        // When a subclass returns false, the header field stays null and every header step below
        // is skipped.
        return true;
    }

    protected void baseTabsTemplateUserHeaderSelected() {
    }

    protected void baseTabsTemplateUpdateLayout() {
        // With no tabs this returns before the division below, and _boundsOld is left unchanged.
        if (_baseTabsTabs.size() == 0) return;

        _boundsOld = getBounds();

        // Integer division: a 361 px bar with 3 tabs gives 120 px each, so 1 px on the right stays
        // empty.
        int tabWidth = _baseTabsViewBarTab.getBounds().size.width / _baseTabsTabs.size();
        for (int f = 0; f < _baseTabsTabs.size(); f++) {
            TextView viewTab = _baseTabsTabs.get(f);
            viewTab.setLayoutParams(new CustomView.Rect(tabWidth * f, 0, tabWidth, _baseTabsViewBarTab.getBounds().size.height).toLayoutParams());
        }

        // The indicator is the tab width minus one default margin for each tab after the first,
        // and four separator margins tall.
        CustomView.Rect boundsIndicatorTabSelected = new CustomView.Rect(0, 0, _baseTabsViewBarTab.getBounds().size.width / _baseTabsTabs.size() - (_baseTabsTabs.size() - 1) * Styles.marginDefault(), Styles.marginSeparator() * 4);
        boundsIndicatorTabSelected.origin.y = _baseTabsViewBarTab.getBounds().size.height - boundsIndicatorTabSelected.size.height;
        _baseTabsViewIndicatorTabSelected.setFrame(boundsIndicatorTabSelected);

        if (_baseTabsViewUserHeader != null) {
            // The header sits just under the navigation bar and keeps its current height, or 0
            // before it has a frame.
            CustomView.Rect frameTab = new CustomView.Rect(0, _barNavigation.getFrame().bottom(), _viewScroll.getLayoutParams().width, _baseTabsViewUserHeader.getFrame() != null ? _baseTabsViewUserHeader.getFrame().height() : 0);
            _baseTabsViewUserHeader.setFrame(frameTab);

            CustomView.Rect frame = _baseTabsViewBarTab.getFrame();
            frame.origin.y = _baseTabsViewUserHeader.getFrame().bottom();
            _baseTabsViewBarTab.setFrame(frame);

            CustomView.Rect frameScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
            frameScroll.origin.y = _baseTabsViewBarTab.getFrame().bottom();
            // The scroll view fills the space from the tab bar's bottom to the top of _barTab.
            frameScroll.size.height = _barTab.getFrame().top() - frameScroll.top();
            _viewScroll.setLayoutParams(frameScroll.toLayoutParams());
        }

        // Puts the indicator back under the current selection after the tabs were resized.
        updateStateAnimated(false);
    }

    public void load() {
        super.load();

        if (_baseTabsViewUserHeader != null) {
            _baseTabsViewUserHeader.show();
            // Attached here and detached in unload, so header taps reach this template only while
            // it is loaded.
            _baseTabsViewUserHeader.setListener(this);
        }

        if (_baseTabsTabs.size() > 0) {
            TextView viewTab = _baseTabsTabs.get(0);
            for (TextView item : _baseTabsTabs) {
                if (item.isSelected()) {
                    viewTab = item;
                    break;
                }
            }
            // Clears the selection so that buttonClicked's early return does not skip it. The
            // simulated click then reselects the tab and fires the hook.
            viewTab.setSelected(false);

            buttonClicked(viewTab);
        }
    }

    public void unload() {
        super.unload();

        if (_baseTabsViewUserHeader != null) {
            _baseTabsViewUserHeader.hide();
            _baseTabsViewUserHeader.setListener(null);
        }
    }

    // endregion

    // region View

    protected void loadView() {
        super.loadView();

        if (baseTabsTemplateUserHeaderIsVisible()) {
            _baseTabsViewUserHeader = new UserHeaderView(getContainer().getUser(), getContext());
            addView(_baseTabsViewUserHeader);
        }

        _baseTabsViewBarTab = new CustomView(getContext());
        addView(_baseTabsViewBarTab);
        // The bar starts at y 0. Only when a header exists does the layout move it below the
        // header.
        _baseTabsViewBarTab.setFrame(new CustomView.Rect(0, 0, _viewScroll.getLayoutParams().width, Styles.heightDefault1()));
        _baseTabsViewBarTab.setBackgroundColor(Styles.color2());

        _baseTabsViewIndicatorTabSelected = new CustomView(getContext());
        // The indicator's frame is relative to the tab bar, not to the template.
        _baseTabsViewBarTab.addView(_baseTabsViewIndicatorTabSelected);
        _baseTabsViewIndicatorTabSelected.setBackgroundColor(Styles.color1());

        baseTabsTemplateUpdateLayout();
    }

    public void loadViewCompleted() {
        super.loadViewCompleted();

        if (!getBounds().isEqualToRect(_boundsOld))
            baseTabsTemplateUpdateLayout();
    }

    protected TextView baseTabsTemplateAddTabWithTitle(String title) {
        TextView viewTab = new TextView(getContext());
        // Adds the tab both to the bar and to the list; the list order sets its position.
        _baseTabsViewBarTab.addView(viewTab);
        _baseTabsTabs.add(viewTab);
        viewTab.setGravity(Gravity.CENTER);
        viewTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeSmall());
        viewTab.setTextColor(Styles.colorWhite());
        viewTab.setText(title);
        viewTab.setOnClickListener(this);
        // Re-lays out after each added tab so every tab width is shared out again.
        baseTabsTemplateUpdateLayout();

        return viewTab;
    }

    // endregion

    // region Events

    protected void baseTemplateUpdateLayout() {
        super.baseTemplateUpdateLayout();

        baseTabsTemplateUpdateLayout();
    }

    public void userHeaderViewSelected(UserHeaderView userHeaderView) {
        baseTabsTemplateUserHeaderSelected();
    }

    public void customViewDidUpdateBounds(CustomView customView) {
        super.customViewDidUpdateBounds(customView);

        // A header height change moves the tab bar and the scroll view, so the layout is run
        // again.
        if (customView == _baseTabsViewUserHeader)
            baseTabsTemplateUpdateLayout();
    }

    // endregion
}
