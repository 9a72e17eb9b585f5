/*
 * Shows a folder of timeline entries on a gray background, with a post button at the right of the
 * navigation bar. The button is busy while the folder loads; otherwise it is enabled only when the
 * post command can execute. While shown, a handler-driven timer refreshes the state of the visible
 * child templates every five seconds. The hide method stops that timer and dereferences the
 * handler, so show must have run before hide.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerTimelineTemplate extends ContainerFolderTemplate {
    public ContainerTimelineTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    private CustomButton _buttonPost;
    private Handler _timerUpdateState;

    @Override
    protected void updateState() {
        super.updateState();

        _buttonPost.setIsBusy(_folderContainer.getIsLoading());

        // Enablement is only touched when the button is not busy, so a loading button keeps its
        // previous enabled flag while its indicator runs.
        if (!_buttonPost.getIsBusy())
            _buttonPost.setEnabled(_folderContainer.getCommandPost().canExecute(null));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == _buttonPost) {
            // Only a ContainerMessages folder supplies a target identifier; any other folder posts
            // with null.
            String targetId = _folderContainer instanceof ContainerMessages ? ((ContainerMessages) _folderContainer).getTargetIdentifier() : null;
            _folderContainer.getCommandPost().execute(targetId);
        }
    }

    private void updateTemplates() {
        // Only children that are ContainerBaseTemplate instances are refreshed; other visible rows
        // are skipped.
        for (Object child : _childrenVisible) {
            if (child instanceof ContainerBaseTemplate)
                ((ContainerBaseTemplate)child).updateState();
        }
    }

    @Override
    public void show() {
        super.show();

        // Refreshes the children once right away, because the timer first fires only after its
        // delay.
        updateTemplates();

        startTimerUpdateState();
    }

    /**
     * Each tick refreshes the children, clears whatever is still queued on the current handler and
     * schedules the next tick on a new handler, so one tick is pending at a time; the delay is
     * 1000 * 5 = 5000 ms.
     */
    private void startTimerUpdateState() {
        final ContainerTimelineTemplate thisTemplate = this;

        _timerUpdateState = new Handler();
        _timerUpdateState.postDelayed(new Runnable() {
            public void run() {
                thisTemplate.updateTemplates();

                // Stop previous queue
                _timerUpdateState.removeCallbacksAndMessages(null);

                // Start new queue
                thisTemplate.startTimerUpdateState();
            }
        }, 1000 * 5);
    }

    @Override
    public void hide() {
        super.hide();

        _timerUpdateState.removeCallbacksAndMessages(null);
        _timerUpdateState = null;
    }

    @Override
    protected void loadView() {
        super.loadView();

        setBackgroundColor(Styles.colorGray());
    }

    @Override
    protected Object folderTemplateViewForChild(Object child) {
        return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        return Styles.marginDefault();
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        super.baseTemplateSetNavigationTitle();

        // A null or empty folder title falls back to the fixed timeline title, replacing what the
        // base class set.
        if (_folderContainer.getTitle() == null || _folderContainer.getTitle().isEmpty())
            _barNavigationLabelTitle.setText(R.string.TimelineNavigationTitle);

    }

    @Override
    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();

        _buttonPost = baseViewCreateButtonWithText(R.string.TimelinePost);
        _barNavigation.addView(_buttonPost);

        _buttonPost.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
        _buttonPost.setBackgroundColor(Color.TRANSPARENT);
        _buttonPost.getTextLabel().setTextColor(Styles.colorWhite());
        _buttonPost.getTextLabel().setTypeface(Styles.fontName1());
        _buttonPost.sizeToFit();
        // Centers the button vertically and puts its right edge one default margin from the bar's
        // right edge; for example, bar width 320, button width 60 and margin 10 give center x 320
        // - 30 - 10 = 280, so the right edge is at 310.
        _buttonPost.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _buttonPost.getFrame().width() / 2 - Styles.marginDefault(), _barNavigation.getFrame().height() / 2));
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The folder rebuilds its rows on new children and refreshes on loading changes.
        super.propertyChange(event);
    }
}
