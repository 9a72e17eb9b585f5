/*
 * Root view that layers a ContainersView under a DialogView, both sized to its bounds, and relays
 * its own load, show, hide and unload to the two children after running them itself. It caches the
 * bounds at each layout pass and re-frames both children from that cache. Height changes reported
 * by onSizeChanged are read as the soft keyboard opening or closing, and the resulting height is
 * broadcast to every BaseView nested beneath it.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.alsator.p865.view.controls.CustomView;

import java.util.ArrayList;

public class MainView extends BaseView
{
    // Fields
    private ContainersView _viewControllerContainers;
    private CustomView _viewDialog;
    
    /**
     * Until the first layout pass this holds the Rect created in initialize, so frames set from
     * getBounds in loadView are corrected by customViewUpdateLayout.
     */
    private Rect _boundsLayout;
    /**
     * Height without the keyboard; 0 means not recorded yet.
     */
    private int _heightBeforeKeyboard = 0;
    
    //region Life Cycle
    
    public MainView(Context context)
    {
        super(context);
    }
    
    //endregion
    
    //region CustomView Methods
    
    @Override
    protected void initialize(Object options)
    {
        super.initialize(options);
        
        _boundsLayout = new Rect();
    }
    
    @Override
    public void dispose()
    {
        _viewDialog.dispose();
        
        super.dispose();
    }
    
    @Override
    public void load()
    {
        super.load();
        
        _viewControllerContainers.load();
        _viewDialog.load();
    }
    
    @Override
    public void show()
    {
        super.show();
        
        _viewControllerContainers.show();
        _viewDialog.show();
    }
    
    @Override
    public void hide()
    {
        super.hide();
        
        _viewControllerContainers.hide();
        _viewDialog.hide();
    }
    
    @Override
    public void unload()
    {
        super.unload();
        
        _viewControllerContainers.unload();
        _viewDialog.unload();
    }
    
    //endregion
    
    //region Base Methods
    
    @Override
    protected void loadView()
    {
        super.loadView();
        
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        _viewControllerContainers = new ContainersView(this.getContext());
        this.addView(_viewControllerContainers);
        _viewControllerContainers.setFrame(this.getBounds());
        
        _viewDialog = new DialogView(this.getContext());
        // Added after the containers view, so the dialog layer is drawn above it.
        this.addView(_viewDialog);
        _viewDialog.setFrame(this.getBounds());
    }
    
    
    @Override
    protected void onSizeChanged(int w, int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // A zero old width marks the first sizing, which has no previous height to compare.
        if (oldw == 0)
            return;
        
        // Deferred with post so the checks run later on the UI thread, outside onSizeChanged.
        // Example: baseline 1000; keyboard opens, 1000 to 600, reports show 400; closes, 600 to
        // 1000, reports hide 400; resizes, 600 to 500, reports hide 400 then show 500.
        post(new Runnable() {
            @Override
            public void run() {
                
                // take initial height as the height without keyboard
                if (_heightBeforeKeyboard == 0)
                    _heightBeforeKeyboard = oldh;
                
                if (oldh != _heightBeforeKeyboard) {
                    baseViewKeyboardDidHideWithHeight(_heightBeforeKeyboard - oldh);
                }
                
                if (h < _heightBeforeKeyboard) {
                    baseViewKeyboardDidShowWithHeight(_heightBeforeKeyboard - h);
                }
            }});
    }
    
    @Override
    public Rect getBounds()
    {
        // Returns the bounds cached at the last layout, not the live frame.
        return _boundsLayout;
    }
    
    @Override
    protected void customViewUpdateLayout()
    {
        super.customViewUpdateLayout();
        
        // Refresh the cache from the live bounds before re-framing both children from it.
        _boundsLayout = super.getBounds();
        
        if (_viewControllerContainers != null)
            _viewControllerContainers.setFrame(getBounds());
        
        if (_viewDialog != null)
            _viewDialog.setFrame(getBounds());
        
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public void baseViewKeyboardDidShowWithHeight(int height)
    {
        super.baseViewKeyboardDidShowWithHeight(height);
        
        // Every descendant BaseView, leaving out this one, gets the height once, however deeply it
        // is nested.
        ArrayList<BaseView> baseViews = this.baseViewGetAllSubViewsOfClass(BaseView.class);
        
        for (BaseView control : baseViews) {
            control.baseViewKeyboardDidShowWithHeight(height);
        }
    }
    
    @Override
    public void baseViewKeyboardDidHideWithHeight(int height)
    {
        super.baseViewKeyboardDidHideWithHeight(height);
        
        ArrayList<BaseView> baseViews = this.baseViewGetAllSubViewsOfClass(BaseView.class);
        
        for (BaseView control : baseViews) {
            control.baseViewKeyboardDidHideWithHeight(height);
        }
    }
    
    //endregion
}
