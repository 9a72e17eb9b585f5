/*
 * Abstract base for full-screen views: each instance picks up the Model singleton during
 * initialize, drops it on dispose, and in loadView sizes itself to a screen size that
 * setScreenSize shares across every BaseView. Its button factories all register this view as the
 * click listener, and onClick passes every click to the buttonClicked hook that subclasses
 * override. A depth-first subview search plus no-op keyboard hooks let a root view such as
 * MainView broadcast keyboard height changes to every nested BaseView.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.model.Model;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public abstract class BaseView extends CustomView implements View.OnClickListener
{
    protected Model _model;
    
    /**
     * Shared by all instances; setScreenSize must run before any loadView, which reads width and
     * height from it and throws NullPointerException if it is still null.
     */
    private static CustomView.Size _screenSize;
    
    //region Life Cycle
    
    public BaseView(Context context)
    {
        super(context);
    }
    
    public BaseView(Context context, Object options)
    {
        super(context, options);
    }
    
    @Override
    public void dispose()
    {
        this._model = null;
        
        super.dispose();
    }
    
    @Override
    protected void initialize(Object options)
    {
        super.initialize(options);
        
        this._model = Model.getInstance();
    }
    
    //endregion
    
    //region Private Methods
    
    protected <T extends View> ArrayList<T> baseViewGetAllSubViewsOfClass(Class<T> ofClass)
    {
        // Collects matching descendants depth-first, parent before children, leaving out this view
        // itself; for this → group A → B, with A and B both BaseView, the result is [A, B].
        ArrayList<T> allSubviews = new ArrayList<T>();
        
        getAllSubViewsOfClass(ofClass, this, allSubviews);
        
        return allSubviews;
    }
    
    private <T extends View> void getAllSubViewsOfClass(Class<T> ofClass, View fromView, ArrayList<T> subviews)
    {
        if (fromView != this && ofClass.isInstance(fromView) == true) {
            subviews.add(ofClass.cast(fromView));
        }
        
        // Only ViewGroups are descended into; leaf views end the recursion.
        if (fromView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) fromView;
            
            for (int i = 0; i < group.getChildCount(); i++)
                getAllSubViewsOfClass(ofClass, group.getChildAt(i), subviews);
        }
    }
    
    protected void updateState()
    {
    
    }
    
    //endregion
    
    //region Base Methods
    
    @Override
    protected void loadView()
    {
        super.loadView();
        
        this.setFrame(new Rect(0, 0, _screenSize.width, _screenSize.height));
        this.setBackgroundColor(Styles.colorBackgroundWindow());
    }
    
    protected CustomButton baseViewCreateButtonWithImage(int drawableResource)
    {
        Context context = this.getContext();
        
        // The resource must resolve to a BitmapDrawable, since the overload below needs its
        // Bitmap; any other drawable type fails this cast with ClassCastException.
        BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(drawableResource);
        
        return baseViewCreateButtonWithImage(image);
    }
    
    protected CustomButton baseViewCreateButtonWithImage(BitmapDrawable image)
    {
        CustomButton result = new CustomButton(this.getContext());
        
        // The button frame takes the image's intrinsic size at origin 0,0.
        result.setFrame(new Rect(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight()));
        result.setBackgroundImage(image.getBitmap());
        result.setOnClickListener(this);
        
        return result;
    }
    
    protected CustomButton baseViewCreateButtonWithImage(Bitmap image)
    {
        CustomButton result = new CustomButton(this.getContext());
        
        result.setFrame(new Rect(0, 0, image.getWidth(), image.getHeight()));
        result.setBackgroundImage(image);
        result.setOnClickListener(this);
        
        return result;
    }
    
    protected CustomButton baseViewCreateButtonWithText(int stringResourceId)
    {
        Context context = this.getContext();
        
        String text = context.getResources().getString(stringResourceId);
        
        return baseViewCreateButtonWithText(text);
    }
    
    protected CustomButton baseViewCreateButtonWithText(String text)
    {
        CustomButton result = new CustomButton(getContext());
        
        // Width spans this view's frame minus a default margin on each side: a 320 wide frame with
        // margin 10 gives 300.
        int width = this.getFrame().width() - Styles.marginDefault() * 2;
        int height = Styles.heightDefault1();
        
        result.setFrame(new Rect(Styles.marginDefault(), 0, width, height));
        result.setText(text);
        result.setOnClickListener(this);
        
        return result;
    }
    
    @Override
    public void onClick(View view)
    {
        // Every button built by the factories above reports here, and the click is handed on to
        // the overridable hook.
        buttonClicked(view);
    }
    
    protected void buttonClicked(View view)
    {
    }
    
    public static void setScreenSize(CustomView.Size value)
    {
        _screenSize = value;
    }
    
    public boolean baseViewHandlesKeyboard()
    {
        return false;
    }
    
    public void baseViewKeyboardDidShowWithHeight(int height)
    {
    }
    
    public void baseViewKeyboardDidHideWithHeight(int height)
    {
    }
    
    //endregion
}
