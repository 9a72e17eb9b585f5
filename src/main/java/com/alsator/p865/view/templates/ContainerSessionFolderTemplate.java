/*
 * A folder template that lists sessions chosen by a header control placed between the navigation
 * bar and the scroll view. The header receives all folder children and reports which sessions are
 * visible. The folder then shows just those, with no margins between them, and lays them out again
 * from the top whenever the header's selection changes.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.SessionsHeader;

import java.util.ArrayList;

public class ContainerSessionFolderTemplate extends ContainerFolderTemplate implements SessionsHeader.Listener
{
    private SessionsHeader _headerSessions;

	public ContainerSessionFolderTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

    @Override
    protected void loadView()
    {
        super.loadView();

        // Runs after super.loadView so the navigation bar and scroll view exist to position
        // against.
        _headerSessions = new SessionsHeader(_folderContainer.getChildren(), getContext());
        addView(_headerSessions);
        _headerSessions.setFrame(new Rect(0, _barNavigation.getFrame().bottom(), getBounds().width(), _headerSessions.getFrame().height()));
        _headerSessions.setHeaderListener(this);

        Rect rect = Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        rect.origin.y = _headerSessions.getFrame().bottom();
        // The scroll view keeps its bottom edge: its top moves down to the header's bottom and its
        // height shrinks by the same amount; e.g. a top of 50 moving to 90 cuts 40 from the
        // height.
        rect.size.height -= (rect.origin.y - Rect.fromLayoutParams(_viewScroll.getLayoutParams()).origin.y);
        _viewScroll.setLayoutParams(rect.toLayoutParams());
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        ArrayList<Object> sortedChildren = new ArrayList<Object>();
        // Rows come from the header's visible sessions rather than from the folder's children, and
        // a null list yields no rows.
        ArrayList<ContainerSession> sessions = _headerSessions.getSessionsVisible();

        if(sessions != null)
        {
            for(ContainerSession session : sessions)
            {
                sortedChildren.add(session);
            }
        }

        return sortedChildren;
    }

    @Override
    public void sessionHeaderVisibleSessionsChanged(SessionsHeader sessionView)
    {
        _viewScroll.setScrollY(0);
        folderTemplateUpdateLayout();
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child)
    {
        return 0;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child)
    {
        return 0;
    }
}
