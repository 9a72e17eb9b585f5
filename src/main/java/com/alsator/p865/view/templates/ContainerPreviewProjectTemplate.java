/*
 * Fills the default preview template with a project's name as title, its location as subtitle, and
 * its start and end dates as notes. The notes given to the default template are always two lines
 * built from today's date. After the base layout is done, loadView replaces the label's text with
 * the real dates, which may give zero, one or two lines.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.view.styles.Styles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class ContainerPreviewProjectTemplate extends ContainerPreviewDefaultTemplate {
	private ContainerProject _projectContainer;

	// Constructor
	public ContainerPreviewProjectTemplate(ContainerBase containerBase, Context context) {
		super(containerBase, context);
	}

    // MARK: State
    @Override
    protected void initialize(Object container) {
        super.initialize(container);

        // Throws ClassCastException if the container is not a ContainerProject.
        _projectContainer = (ContainerProject)container;
    }

    private String getNotesText(boolean asList) {
        Date date1 = _projectContainer.getStartsOn();
        Date date2 = _projectContainer.getEndsOn();

        // Placeholder dates, so both lines are always present
        if (asList) {
            date1 = new Date();
            date2 = new Date();
        }

        // Prepare formatter
        List<String> dates = new ArrayList<String>();
        // Each date appears as a two-digit day, month and year separated by dots, using the app's
        // Styles locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Styles.locale());

        // Start date
        if (date1 != null) {
            dates.add(format.format(date1));
        }

        // End date
        if (date2 != null) {
            dates.add(format.format(date2));
        }

        // Build
        return TextUtils.join("<br>", dates);
    }

    // MARK: Update
	@Override
	protected void loadView() {
		super.loadView();

        if (_labelNotes != null) {
            // Runs after super.loadView, so the real dates overwrite the two-line notes text
            // supplied through previewDefaultTemplateGetNotes.
            _labelNotes.setText(Html.fromHtml(getNotesText(false)));
            _labelNotes.setTextColor(Styles.colorTextAlternative1());
        }
	}

    @Override
    protected String previewDefaultTemplateGetTitle() {
        return _projectContainer.getName();

    }

    @Override
    protected String previewDefaultTemplateGetSubtitle() {
        return _projectContainer.getLocation();
    }

    @Override
    protected String previewDefaultTemplateGetNotes() {
        return getNotesText(true);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar() {
        return true;
    }
}
