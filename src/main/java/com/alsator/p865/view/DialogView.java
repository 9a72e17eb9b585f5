/*
 * Overlay layer that displays at most one dialog template for the model's current dialog and stays
 * GONE while no dialog is shown. Model "dialog" changes drive updateStateAnimated, which leaves a
 * matching template alone, fades out a stale one and builds a template for a different dialog. The
 * outgoing and incoming fades can overlap because the field is cleared as soon as a hide starts.
 * Templates come from DialogTemplateSelector and are disposed once their fade-out ends.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.view.controls.AlphaAnimation;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.selectors.DialogTemplateSelector;
import com.alsator.p865.view.templates.DialogBaseTemplate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DialogView extends BaseView implements PropertyChangeListener
{
    // Fields
    private DialogBaseTemplate _visibleTemplate;
    
    //region Life Cycle
    
    public DialogView(Context context)
    {
        super(context);
    }
    
    //endregion
    
    //region Private Metods
    
    private void updateStateAnimated(boolean animated)
    {
        // Three cases: the model's dialog already has its template, so nothing changes; another
        // dialog is set, so the old template fades out while the new one is built; no dialog, so
        // the current template fades out.
        if (_model.getDialog() != null) {
            if (_visibleTemplate != null) {
                if (_visibleTemplate.getDialog() == _model.getDialog())
                    return;
                else
                    hideVisibleTemplateAnimated(animated);
            }
            
            showDialogAnimated(_model.getDialog(), animated);
        } else {
            hideVisibleTemplateAnimated(animated);
        }
    }
    
    private void showDialogAnimated(DialogBase dialog, final boolean animated)
    {
        // Builds a template only when none is showing, which updateStateAnimated ensures by
        // clearing the old one first.
        if (_visibleTemplate == null) {
            this.setVisibility(View.VISIBLE);
            
            _visibleTemplate = DialogTemplateSelector.selectTemplateForDialog(dialog, this.getContext());
            this.addView(_visibleTemplate);
            _visibleTemplate.setFrame(this.getBounds());
            _visibleTemplate.load();
    
            // The template is loaded before its fade towards full opacity starts and is shown only
            // when the fade ends; with animated false the duration is 0, so completion still goes
            // through the same listener.
            Animation animation = new AlphaAnimation(_visibleTemplate, 1);
            animation.setDuration(animated ? _visibleTemplate.getDefaultAnimationDuration() : 0);
            animation.setInterpolator(new DecelerateInterpolator());
            
            animation.setAnimationListener(new SimplifiedAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    _visibleTemplate.show();
                    _visibleTemplate.showCompleted(animated);
                }
            });
    
            _visibleTemplate.startAnimation(animation);
        }
    }
    
    private void hideVisibleTemplateAnimated(boolean animated)
    {
        if (_visibleTemplate == null)
            return;
        
        // Kept in a final local because the field is cleared at once, letting a new dialog be
        // built while this one is still fading out.
        final DialogBaseTemplate visibleTemplate = _visibleTemplate;
        
        _visibleTemplate = null;
        
        Animation animation = new AlphaAnimation(visibleTemplate, 0);
        animation.setDuration(animated ? visibleTemplate.getDefaultAnimationDuration() : 0);
        animation.setInterpolator(new DecelerateInterpolator());
        
        animation.setAnimationListener(new SimplifiedAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                visibleTemplate.hide();
                visibleTemplate.unload();
                visibleTemplate.dispose();
                
                // The layer goes GONE only if no dialog was set during the fade, so a dialog
                // opened meanwhile stays visible.
                if (_model.getDialog() == null)
                    DialogView.this.setVisibility(View.GONE);
            }
        });
        
        visibleTemplate.startAnimation(animation);
    }
    
    //endregion
    
    //region CustomView Methods
    
    @Override
    public void load()
    {
        super.load();
        
        _model.addPropertyChangeListener(this);
        
        // Starts GONE, unless a template is still shown, so an empty dialog layer does not cover
        // the containers.
        if (_visibleTemplate == null)
            this.setVisibility(GONE);
        updateStateAnimated(false);
    }
    
    @Override
    public void unload()
    {
        super.unload();
        
        // Only the listener is removed; a template still on screen stays attached.
        _model.removePropertyChangeListener(this);
    }
    
    //endregion
    
    //region Base Methods
    
    @Override
    protected void loadView()
    {
        super.loadView();
        
        // Replaces the window background color that super.loadView applies, leaving this layer
        // transparent.
        this.setBackgroundColor(Color.TRANSPARENT);
    }
    
    //endregion
    
    //region Model Listeners
    
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getSource() == _model) {
            if (e.getPropertyName().equals("dialog"))
                updateStateAnimated(true);
        }
    }
    
    //endregion
}
