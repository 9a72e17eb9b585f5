/*
 * Lists users with a search field and a sort button in the navigation bar, keeping the field and
 * the users container's search term in step in both directions. Typing in the search field writes
 * the term into the container, and a changed term scrolls the list back to the top. The sort
 * button opens a picker for last-name or first-name order, tagged with the button as its context
 * so the dialog's property changes can be matched to it. A saved choice becomes the container's
 * sort, and a saved or cancelled dialog is closed when its close command allows.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerUsersTemplate extends ContainerFolderTemplate {
    public ContainerUsersTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    private ContainerUsers _usersContainer;
    private CustomButton _buttonSort;

    @Override
    protected void initialize(Object containerBase) {
        super.initialize(containerBase);

        _usersContainer = (ContainerUsers) containerBase;
    }

    @Override
    protected void updateState() {
        super.updateState();

        // The field is rewritten only when the term is non-null and differs from the shown text,
        // so a null term leaves the field as is and equal text is not set again.
        if (_usersContainer.getSearchTerm() != null && !_usersContainer.getSearchTerm().equals(_barNavigationTextFieldSearch.getText().toString()))
            _barNavigationTextFieldSearch.setText(_usersContainer.getSearchTerm());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DialogPickerList values;

        if (view == _buttonSort) {
            ArrayList<DialogPickerListItem> items = new ArrayList<>();
            items.add(new DialogPickerListItem(getResources().getString(R.string.UsersSortLastName), Integer.valueOf(ContainerUsers.SortByLastName)));
            items.add(new DialogPickerListItem(getResources().getString(R.string.UsersSortFirstName), Integer.valueOf(ContainerUsers.SortByFirstName)));
            values = new DialogPickerList(items, null);
            // Nothing opens if the dialog command refuses the picker; context and listener are set
            // only after that check.
            if (!_usersContainer.getCommandDialog().canExecute(values))
                return;

            values.setContext(view);
            values.setListener(this);
            _usersContainer.getCommandDialog().execute(values);
        }
    }

    @Override
    public void load() {
        super.load();

        // Fills the search field from the container once the view is loaded.
        updateState();
    }

    @Override
    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();

        _buttonSort = baseViewCreateButtonWithImage(R.drawable.button_sort);
        _barNavigation.addView(_buttonSort);
        // Centers the button vertically and puts its right edge one default margin from the bar's
        // right edge.
        _buttonSort.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - Styles.marginDefault() - _buttonSort.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));
    }

    @Override
    public void afterTextChanged(Editable text) {
        super.afterTextChanged(text);

        // Text changes from any field other than the search field are not passed on.
        if (_textFieldCurrent == _barNavigationTextFieldSearch)
            _usersContainer.setSearchTerm(text.toString());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        if (event.getSource() == _usersContainer) {
            // A new search term resets the scroll to the top so that the filtered list starts at
            // its first row.
            if (event.getPropertyName().equals("searchTerm"))
                _viewScroll.setScrollY(0);
        }
        else if (event.getSource() instanceof DialogPickerList) {
            DialogPickerList value = (DialogPickerList) event.getSource();

            // Only dialogs opened by the sort button are handled here; other pickers are left to
            // the base class.
            if (value.getContext() == _buttonSort) {
                if (value.getState() == DialogBase.StateSaved)
                    _usersContainer.setSort((Integer) value.getSelectedItem().getValue());

                if ((value.getState() == DialogBase.StateSaved || value.getState() == DialogBase.StateCancelled) && value.getCommandClose().canExecute(null))
                    value.getCommandClose().execute(null);
            }
        }
    }

    @Override
    protected boolean baseTemplateLoadsBarNavigationSearch() {
        return true;
    }
}
