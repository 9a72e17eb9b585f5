/*
 * Lays out a folder's rows as a lazily built vertical stack inside a scroll view. _children holds
 * the rows to show and _childrenVisible is a parallel list whose slot is null before the row is
 * first reached, a live View while it intersects the viewport, or the row's last frame once its
 * view is released. folderTemplateUpdateLayout releases every view and rebuilds both lists; each
 * scroll then runs folderTemplateUpdateChildrenViews, which stacks rows by running offset and
 * creates or releases views around the viewport. Subclasses choose the rows, their views and the
 * gaps through the protected hooks.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;
import com.velsania.ContentContainer;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerFolderTemplate extends ContainerBaseResourcesTemplate {

    protected ContainerFolder _folderContainer;
    protected boolean _isBarsVisible;
    protected ArrayList<Object> _children;
    protected ArrayList<Object> _childrenVisible;

    public ContainerFolderTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter) {
        super.initialize(parameter);
        _folderContainer = (ContainerFolder)parameter;
        _childrenVisible = new ArrayList<>();
    }

    /**
     * Viewport in content coordinates: with scrollY 900 and height 800, frames overlapping y 900
     * to 1700 count as visible.
     */
    private boolean isFrameVisible(CustomView.Rect rect) {
        return new CustomView.Rect(0, _viewScroll.getScrollY(), _viewScroll.getLayoutParams().width,
            _viewScroll.getLayoutParams().height).intersects(rect);
    }

    @Override
    public void load() {
        super.load();
        _viewScroll.setListener(this);
        folderTemplateUpdateLayout();
        updateState();
    }

    @Override
    public void show() {
        super.show();
        folderTemplateUpdateChildrenVisibility();
    }

    @Override
    public void hide() {
        super.hide();
        folderTemplateShowBarsAnimated(false);
        folderTemplateUpdateChildrenVisibility();
    }

    @Override
    public void unload() {
        super.unload();
        // Runs after super.unload so that, once the template reports itself unloaded, live child
        // views are hidden and unloaded too.
        folderTemplateUpdateChildrenVisibility();
        _viewScroll.setListener(null);
    }

    @Override
    protected void loadView() {
        super.loadView();
        folderTemplateHideBarsWhenScrolling();
        _isBarsVisible = true;
    }

    protected void folderTemplateUpdateLayout() {
        int scrollOffset = _viewScroll.getScrollY();
        for (Object child : _childrenVisible) hideVisibleChild(child);
        _childrenVisible.clear();
        _children = folderTemplateGetSortedChilren();
        if (_children != null) for (int i = 0; i < _children.size(); i++) _childrenVisible.add(null);
        // Enlarge the content temporarily so the previous scroll offset can be restored
        CustomView.Rect contentFrame = _viewContent.getFrame();
        contentFrame.size.height = 9999999;
        _viewContent.setFrame(contentFrame);
        // The listener is detached so restoring the offset does not start a nested pass through
        // scrollChanged.
        _viewScroll.setListener(null);
        _viewScroll.setScrollY(scrollOffset);
        _viewScroll.setListener(this);
        folderTemplateUpdateChildrenViews();

    }

    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<ContentContainer> result = new ArrayList<>(_folderContainer.getChildren());
        for (int i = 0; i < result.size(); i++)
            if (result.get(i).getIsHidden()) {
                result.remove(i);
                // Stepping back keeps the next element from being skipped: in [a, hidden b, hidden
                // c, d], removing b moves c to index 1, which is checked again.
                i--;
            }
        return (ArrayList<Object>)((ArrayList<?>)result);
    }

    protected void folderTemplateUpdateChildrenViews() {
        if (_children == null) {
            CustomView.Rect contentFrame = _viewContent.getFrame();
            contentFrame.size.height = 0;
            _viewContent.setFrame(contentFrame);
            return;
        }
        boolean isBeforeViewport = true;
        int offset = 0;
        CustomView.Rect childFrame;
        int i = 0;
        for (i = 0; i < _children.size(); i++) {
            Object child = _children.get(i);
            Object childVisible = _childrenVisible.get(i);
            childFrame = null;
            // A saved frame is reused only while off screen; once it intersects the viewport the
            // row's view is built again.
            if (childVisible instanceof CustomView.Rect) {
                childFrame = (CustomView.Rect)childVisible;
                if (isFrameVisible(childFrame)) childVisible = null;
            }
            if (childVisible == null) {
                if (child instanceof View) childVisible = child;
                else childVisible = folderTemplateViewForChild(child);
            }
            if (childVisible instanceof View) {
                View childView = (View) childVisible;
                if (_childrenVisible.get(i) != childVisible) {
                    _childrenVisible.set(i, childVisible);
                    _viewContent.addView(childView);
                }
                if (childView instanceof CustomView) childFrame = ((CustomView)childView).getFrame();
                else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)childView.getLayoutParams();
                    childFrame = new CustomView.Rect(
                        params.leftMargin,
                        params.topMargin,
                        params.width,
                        params.height);
                }
                // Zero-height rows get no gap; otherwise the gap is the larger of the previous
                // after-margin and this before-margin, e.g. 0 and 16 give 16.
                if (childFrame.height() > 0) {
                    int marginValue = 0;
                    if (i > 0) marginValue = folderTemplateMarginAfterChild(_children.get(i - 1));
                    int marginBefore = folderTemplateMarginBeforeChild(child);
                    if (marginBefore > marginValue) marginValue = marginBefore;
                    offset += marginValue;
                }
                childFrame.origin.y = offset;
                if (childView instanceof CustomView) ((CustomView)childView).setFrame(childFrame);
                else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)childView.getLayoutParams();
                    params.topMargin = offset;
                }
            }
            // A row the hook could not turn into a view takes no space.
            if (childFrame == null) continue;
            offset = childFrame.bottom();
            if (isFrameVisible(childFrame)) isBeforeViewport = false;
            else {
                // Once past the visible area, release all remaining views
                if (!isBeforeViewport) {
                    // Releases views after the viewport up to the first never-built slot and ends
                    // the pass, leaving later rows unmeasured.
                    for (int j = i; j < _childrenVisible.size(); j++) {
                        Object visibleChild = _childrenVisible.get(j);
                        if (visibleChild == null) break;
                        _childrenVisible.set(j, hideVisibleChild(visibleChild));
                    }
                    break;
                }
                // Rows above the viewport are released but keep their frame, so later offsets stay
                // stable.
                _childrenVisible.set(i, hideVisibleChild(childVisible));
            }
        }
        // When the pass ended early, content extends one viewport further so scrolling can reach
        // the next rows: offset 2000 with an 800-high viewport gives at least 2800.
        if (i < _children.size() - 1) offset += _viewScroll.getLayoutParams().height;
        CustomView.Rect contentFrame = _viewContent.getFrame();
        // Content only grows while rows remain unmeasured and is set exactly once the last row is
        // placed.
        if ((contentFrame.height() < offset) || ((i >= _children.size() - 1) && (contentFrame.height() != offset))) {
            contentFrame.size.height = offset;
            _viewContent.setFrame(contentFrame);
        }
        folderTemplateUpdateChildrenVisibility();
    }

    /**
     * Removes the view, hides, unloads and disposes a CustomView, and returns its frame (read
     * before dispose) so the slot keeps its geometry; saved frames pass through and anything else
     * becomes null.
     */
    private Object hideVisibleChild(Object child) {
        if (child instanceof CustomView.Rect) return child;
        if (child instanceof View) {
            CustomView.Rect frame;
            View view = (View)child;
            ((ViewGroup)view.getParent()).removeView(view);
            if (child instanceof CustomView) {
                CustomView customView = (CustomView)child;
                if (customView.getIsVisible()) customView.hide();
                if (customView.getIsLoaded()) customView.unload();
                frame = customView.getFrame();
                customView.dispose();
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                frame = new CustomView.Rect(
                    params.leftMargin,
                    params.topMargin,
                    params.width,
                    params.height);
            }
            return frame;
        }
        return null;
    }

    protected void folderTemplateUpdateChildrenVisibility() {
        for (Object child : _childrenVisible) {
            if (!(child instanceof CustomView)) continue;
            CustomView view = (CustomView)child;
            // Views are loaded and shown only while the template is loaded and their frame
            // intersects the viewport; nested CustomViews are shown as well.
            if (getIsLoaded() && isFrameVisible(view.getFrame())) {
                if (!view.getIsLoaded()) view.load();
                if (!view.getIsVisible()) {
                    view.show();
                    if (view instanceof CustomView) {
                        for (View subview : view.getSubviews()) if (subview instanceof CustomView) ((CustomView) subview).show();
                    }
                }
            } else {
                if (view.getIsVisible()) view.hide();
                // Off-screen views are only hidden; unloading waits until the template itself is
                // unloaded.
                if (!getIsLoaded() && view.getIsLoaded()) view.unload();
            }
        }
    }

    protected void folderTemplateShowBarsAnimated(boolean animated) {
    }

    protected void folderTemplateHideBarsAnimated(boolean animated) {
    }

    protected boolean folderTemplateHideBarsWhenScrolling() {
        return false;
    }

    protected Object folderTemplateViewForChild(Object child) {
        if (child instanceof ContainerBase) {
            return ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase)child, getContext());
        }
        return null;
    }

    protected int folderTemplateMarginBeforeChild(Object child) {
        // Compared by identity: the first row gets no gap, others the default margin for large
        // spacing and the separator margin otherwise.
        if (child == _children.get(0)) return 0;
        if (_folderContainer.getMarginVertical() == ContainerFolder.MarginLarge) return Styles.marginDefault();
        return Styles.marginSeparator();
    }

    protected int folderTemplateMarginAfterChild(Object child) {
        return 0;
    }

    @Override
    public void scrollChanged(IObservableScrollView observableScrollView, int horizontal, int vertical) {
        super.scrollChanged(observableScrollView, horizontal, vertical);
        if (observableScrollView == _viewScroll) {
            // Every scroll re-runs the incremental pass, building rows entering the viewport and
            // releasing those leaving it.
            folderTemplateUpdateChildrenViews();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        if (event.getSource() == _folderContainer) {
            if (event.getPropertyName().equals("children")) {
                folderTemplateUpdateLayout();
                updateState();
            }
        }
    }

}
