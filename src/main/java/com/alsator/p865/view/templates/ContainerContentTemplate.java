/*
 * Extends the folder screen with a tab bar and a navigation bar that shows a search button on the
 * right and a centred logo in place of the title. Tapping search runs the content container's
 * search command with a null parameter, but only if a command is set and canExecute allows it.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerContentTemplate extends ContainerFolderTemplate
{
    //private

    private CustomButton _buttonSearch;
    private ContainerContent _contentContainer;

    //constructors

    public ContainerContentTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // The cast requires a ContainerContent container; any other type throws
        // ClassCastException.
        _contentContainer = (ContainerContent)container;
    }

    //methods / overrides

    @Override
    protected void buttonClicked(View buttonClicked)
    {
        super.buttonClicked(buttonClicked);

        if ((buttonClicked == _buttonSearch) && (_contentContainer.getCommandSearch() != null) && (_contentContainer.getCommandSearch().canExecute(null) == true))
            _contentContainer.getCommandSearch().execute(null);
    }

    //methods / template

    @Override
    protected boolean baseTemplateLoadsBarTab()
    {
        return true;
    }

    @Override
    protected void baseTemplateLoadBarNavigation()
    {
        super.baseTemplateLoadBarNavigation();

        _buttonSearch = this.baseViewCreateButtonWithImage(R.drawable.nav_search);
        _barNavigation.addView(_buttonSearch);
        // The search button is right-aligned one margin from the navigation bar's right edge and
        // centred vertically.
        _buttonSearch.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - Styles.marginDefault() - _buttonSearch.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));

        if (_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setAlpha(0);

        CustomButton buttonImageLogo = this.baseViewCreateButtonWithImage(R.drawable.logo_header);
        _barNavigation.addView(buttonImageLogo);
        buttonImageLogo.setCenter(new CustomView.Point(_barNavigation.getBounds().width() / 2, _barNavigation.getBounds().height() / 2));
        // The logo is built as a button only to display the image, so clicks on it are disabled.
        buttonImageLogo.setClickable(false);
    }
}
