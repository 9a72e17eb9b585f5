/*
 * A folder-style wizard step that lists the container's projects ordered by start date, with a
 * header image inserted as the first child. It hands the parent a sorted copy of the children,
 * opts out of the tab bar and uses the app name as its title.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.view.controls.CustomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContainerWizardProjectsTemplate extends ContainerFolderTemplate {

    private ContainerWizardProjects _projectsContainer;

    public ContainerWizardProjectsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter) {
        super.initialize(parameter);

        // Unchecked cast: the template expects a ContainerWizardProjects.
        _projectsContainer = (ContainerWizardProjects)parameter;
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        // Sorting a new list leaves the container's own child order untouched.
        ArrayList<Object> children = new ArrayList<Object>(_projectsContainer.getChildren());

        Collections.sort(children, new Comparator<Object>() {
            @Override
            public int compare(Object left, Object right) {
                // Every child must be a ContainerProject, or the cast throws during the sort.
                ContainerProject leftProject = (ContainerProject)left;
                ContainerProject rightProject = (ContainerProject)right;

                // Projects with no start date sort last. If both dates are null, the projects
                // compare as equal.
                if(null == leftProject.getStartsOn()) return null == rightProject.getStartsOn() ? 0 : 1;
                else if(null == rightProject.getStartsOn()) return -1;

                return leftProject.getStartsOn().compareTo(rightProject.getStartsOn());
            }
        });

        BitmapDrawable drawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.header_wizard);

        ImageView imageView = new ImageView(getContext());
        // The header is inserted after sorting, so it stays first whatever the dates are.
        children.add(0, imageView);

        CustomView.Rect rect = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);
        // Full content width with the drawable's aspect ratio: a 720 by 200 image in a 360-wide
        // view gets height 100.
        rect.size.height = (int)(rect.width() / (double)drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
        imageView.setLayoutParams(rect.toLayoutParams());
        imageView.setImageDrawable(drawable);

        return children;
    }

    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return false;
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.main_application_name);
    }
}
