/*
 * Keeps one template view per container in the model's opened-containers stack, layered as
 * children of this view, with only the topmost template loaded, visible and shown. Stack events
 * are coalesced through a short Handler delay into updateTemplates, which compares templates and
 * containers by identity, moves the divergent tail into a removal list and appends templates for
 * new containers. It then cross-fades the old and new top templates, whose completion callbacks
 * end in updateTemplatesVisibility, or calls that sync directly when this view is not visible. A
 * dialog change hides or restores the top template.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.selectors.ContainerTemplateSelector;
import com.alsator.p865.view.templates.ContainerBaseTemplate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class ContainersView extends BaseView
        implements ObservableStack.IObservableStackListener<ContainerBase>, PropertyChangeListener
{
    // Fields
    private ArrayList<ContainerBaseTemplate> _templates = new ArrayList<ContainerBaseTemplate>();
    /**
     * Templates already dropped from the stack but still attached as children, so their fade-out
     * can finish; updateTemplatesVisibility hides, detaches and unloads them.
     */
    private ArrayList<ContainerBaseTemplate> _templatesRemoved = new ArrayList<ContainerBaseTemplate>();
    
    /**
     * Pending delayed update; null when none is scheduled.
     */
    private Handler _timerUpdateTemplates;
    
    //region Life Cycle
    
    public ContainersView(Context context)
    {
        super(context);
    }
    
    //endregion
    
    //region Private Methods
    
    private void updateTemplatesAfterStackUpdate()
    {
        // Cancelling the previous callback makes a burst of stack events, such as several pushes
        // in a row, produce a single updateTemplates run about 10 ms after the last one.
        if (_timerUpdateTemplates != null) {
            _timerUpdateTemplates.removeCallbacksAndMessages(null);
            _timerUpdateTemplates = null;
        }
        
        _timerUpdateTemplates = new Handler();
        _timerUpdateTemplates.postDelayed(new Runnable()
        {
            public void run()
            {
                // Cleared first so the field shows that no update is pending while this one runs.
                _timerUpdateTemplates = null;
                timerUpdateTemplatesEllapsed();
            }
        }, 10);
    }
    
    private void timerUpdateTemplatesEllapsed()
    {
        // Animate only when this view is currently visible; otherwise templates are synced without
        // animation.
        updateTemplates(this.getIsVisible());
    }
    
    private void updateTemplates(final boolean showAnimation)
    {
        // Both indices default to their list's size, meaning nothing to add or remove; the loops
        // lower them to the first position where template and container differ by identity.
        // Example: stack [A,B,C] against templates [A,B] gives add 2, remove 2 (push); stack [A]
        // against [A,B] gives add 1, remove 1 (pop); stack [A,C] against [A,B] gives add 1, remove
        // 1 (replace).
        int firstItemToAddIndex = _model.getOpenedContainers().size();
        int firstItemToRemoveIndex = _templates.size();
        ContainerBaseTemplate previousTemplate = null;
        ContainerBaseTemplate newTemplate = null;
        
        for (int i = 0; i < _model.getOpenedContainers().size(); i++) {
            ContainerBase container = _model.getOpenedContainers().get(i);
            
            if (_templates.size() <= i || _templates.get(i).getContainer() != container) {
                firstItemToAddIndex = i;
                break;
            }
        }
        
        for (int i = 0; i < _templates.size(); i++) {
            ContainerBaseTemplate template = _templates.get(i);
            
            if (_model.getOpenedContainers().size() <= i || _model.getOpenedContainers().get(i) != template.getContainer()) {
                firstItemToRemoveIndex = i;
                break;
            }
        }
        
        if (firstItemToAddIndex >= _model.getOpenedContainers().size() && firstItemToRemoveIndex >= _templates.size()) {
            // Ensure visibility of templates corresponds to general container state
            updateTemplatesVisibility();
            
            return;
        }
        
        // Captured before the tail is removed: this is the top template currently on screen, the
        // one to fade out.
        if (_templates.size() > 0)
            previousTemplate = _templates.get(_templates.size() - 1);
        
        // Always removes at the same index, since the list shrinks on each pass; every template
        // from that index up moves to the removal list.
        while (_templates.size() > firstItemToRemoveIndex) {
            ContainerBaseTemplate templateToRemove = _templates.get(firstItemToRemoveIndex);
            
            _templates.remove(templateToRemove);
            _templatesRemoved.add(templateToRemove);
        }
        
        if (firstItemToAddIndex < _model.getOpenedContainers().size()) {
            for (int i = firstItemToAddIndex; i < _model.getOpenedContainers().size(); i++) {
                newTemplate = ContainerTemplateSelector.selectTemplateForContainer(_model.getOpenedContainers().get(i), this.getContext());
                _templates.add(newTemplate);
                
                // New templates are appended as children, take this view's full bounds and start
                // GONE; the animation or sync below brings only the last one on screen.
                this.addView(newTemplate);
                
                newTemplate.setFrame(this.getBounds());
                newTemplate.setVisibility(GONE);
            }
            
            if (showAnimation == true)
                showTemplate(_templates.get(_templates.size() - 1), previousTemplate);
            else
                updateTemplatesVisibility();
        } else if (_templatesRemoved.size() > 0) {
            // A pure pop fades out the old top and fades in the template now on top, or none if
            // the stack became empty.
            if (showAnimation == true)
                hideTemplate(previousTemplate, _templates.size() > 0 ? _templates.get(_templates.size() - 1) : null);
            else
                updateTemplatesVisibility();
        }
    }
    
    /**
     * Teardown comes first: each removed template is hidden if shown, detached from this view and
     * unloaded if loaded.
     */
    private void updateTemplatesVisibility()
    {
        while (_templatesRemoved.size() > 0) {
            ContainerBaseTemplate template = _templatesRemoved.get(0);
            
            if (template.getIsVisible() == true)
                template.hide();
            
            template.removeFromSuperview();
            
            if (template.getIsLoaded() == true)
                template.unload();
            
            _templatesRemoved.remove(template);
        }
        
        for (int i = 0; i < _templates.size(); i++) {
            ContainerBaseTemplate template = _templates.get(i);
            
            // Every template below the top ends hidden, GONE and unloaded.
            if (i < _templates.size() - 1) {
                if (template.getIsVisible() == true && (!this.getIsVisible() || i < _templates.size() - 1))
                    template.hide();
                
                if (template.getVisibility() != GONE)
                    template.setVisibility(GONE);
                
                if (template.getIsLoaded() == true && (!this.getIsLoaded() || i < _templates.size() - 1))
                    template.unload();
            }
            
            // The top template mirrors this view: hidden or unloaded when this view is not visible
            // or loaded, loaded when this view is loaded, always set VISIBLE, and shown when this
            // view is visible, loading before showing.
            if (i == _templates.size() - 1) {
                if (this.getIsVisible() == false && template.getIsVisible() == true)
                    template.hide();
                
                if (this.getIsLoaded() == false && template.getIsLoaded() == true)
                    template.unload();
                
                if (this.getIsLoaded() == true && template.getIsLoaded() == false)
                    template.load();
                
                if (template.getVisibility() == GONE)
                    template.setVisibility(View.VISIBLE);
                
                if (this.getIsVisible() == true && template.getIsVisible() == false)
                    template.show();
            }
        }
    }
    
    /**
     * Makes the incoming template VISIBLE and loaded and hides the outgoing one's state at once,
     * then fades the first from 0 to 1 and the second from 1 to 0, both over 300 ms; only the
     * fade-in carries the completion callback.
     */
    private void showTemplate(final ContainerBaseTemplate templateToShow, final ContainerBaseTemplate templateToHide)
    {
        if (templateToShow.getVisibility() != VISIBLE)
            templateToShow.setVisibility(View.VISIBLE);
        
        if (templateToHide != null && templateToHide.getIsVisible() == true)
            templateToHide.hide();
        
        if (templateToShow.getIsLoaded() == false)
            templateToShow.load();
        
        Animation showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new SimplifiedAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                completeShowAnimation(templateToShow, templateToHide);
            }
        });
        
        templateToShow.startAnimation(showAnimation);
        
        if (templateToHide != null) {
            Animation hideAnimation = new AlphaAnimation(1, 0);
            hideAnimation.setDuration(300);
            
            templateToHide.startAnimation(hideAnimation);
        }
    }
    
    /**
     * Runs after the fade-in: unloads the outgoing template and shows the incoming one only if the
     * outgoing no longer reports visible, then the full sync detaches removed templates and sets
     * everything below the top to GONE.
     */
    private void completeShowAnimation(ContainerBaseTemplate templateToShow, ContainerBaseTemplate templateToHide)
    {
        if (templateToHide != null && templateToHide.getIsLoaded() == true)
            templateToHide.unload();
        
        if (templateToHide == null || templateToHide.getIsVisible() == false)
            templateToShow.show();
        
        updateTemplatesVisibility();
    }
    
    /**
     * Counterpart of showTemplate for pops: the outgoing template's state is hidden first and its
     * fade carries the completion callback, while the template revealed underneath, if any, is set
     * VISIBLE, loaded and faded in alongside.
     */
    private void hideTemplate(final ContainerBaseTemplate templateToHide, final ContainerBaseTemplate templateToShow)
    {
        if (templateToHide.getIsVisible() == true)
            templateToHide.hide();
        
        Animation hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(new SimplifiedAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                completeHideAnimation(templateToShow, templateToHide);
            }
        });
        
        templateToHide.startAnimation(hideAnimation);
        
        if (templateToShow != null) {
            if (templateToShow.getVisibility() != VISIBLE)
                templateToShow.setVisibility(View.VISIBLE);
            
            if (templateToShow.getIsLoaded() == false)
                templateToShow.load();
    
            Animation showAnimation = new AlphaAnimation(0, 1);
            showAnimation.setDuration(300);
            
            templateToShow.startAnimation(showAnimation);
        }
    }
    
    private void completeHideAnimation(ContainerBaseTemplate templateToShow, ContainerBaseTemplate templateToHide)
    {
        if (templateToHide.getIsLoaded() == true)
            templateToHide.unload();
        
        // The revealed template is shown only once the outgoing one reports not visible; the sync
        // then detaches the outgoing template, which already sits in the removal list.
        if (templateToShow != null && templateToHide.getIsVisible() == false)
            templateToShow.show();
        
        updateTemplatesVisibility();
    }
    //endregion
    
    //region CustomView Methods
    
    @Override
    public void load()
    {
        super.load();
        
        // Listening starts before the initial build, which runs synchronously without animation so
        // the current stack appears at once.
        _model.addPropertyChangeListener(this);
        _model.getOpenedContainers().addListener(this);
        
        updateTemplates(false);
    }
    
    @Override
    public void show()
    {
        super.show();
        
        updateTemplatesVisibility();
    }
    
    @Override
    public void hide()
    {
        super.hide();
        
        updateTemplatesVisibility();
    }
    
    @Override
    public void unload()
    {
        super.unload();
        
        // Stops model callbacks, then syncs so the top template follows whatever loaded and
        // visible state super.unload leaves.
        _model.removePropertyChangeListener(this);
        _model.getOpenedContainers().removeListener(this);
        
        updateTemplatesVisibility();
    }
    
    //endregion
    
    //region Model Listeners
    
    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object)
    {
        // All four stack events ignore their arguments and go to the delayed update, because
        // updateTemplates diffs the whole stack anyway.
        updateTemplatesAfterStackUpdate();
    }
    
    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase object)
    {
        updateTemplatesAfterStackUpdate();
    }
    
    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> containers)
    {
        updateTemplatesAfterStackUpdate();
    }
    
    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack)
    {
        updateTemplatesAfterStackUpdate();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getSource() == _model) {
            if (e.getPropertyName().equals("dialog")) {
                // Hide the topmost container while a dialog is shown, restore it afterwards
                if (this.getChildCount() > 0) {
                    // Takes the last-added child as the top template; the cast assumes every child
                    // is a ContainerBaseTemplate, which holds for the children this class adds.
                    ContainerBaseTemplate templateToUpdate = (ContainerBaseTemplate) this.getChildAt(this.getChildCount() - 1);
                    
                    if (templateToUpdate != null) {
                        // A null new value means the dialog closed, so the template is reloaded if
                        // needed and shown again.
                        if (e.getNewValue() == null) {
                            if (templateToUpdate.getIsLoaded() == false)
                                templateToUpdate.load();
                            
                            if (templateToUpdate.getIsVisible() == false)
                                templateToUpdate.show();
                        } else {
                            if (templateToUpdate.getIsVisible() == true)
                                templateToUpdate.hide();
                        }
                    }
                }
            }
        }
    }
    
    //endregion
}
