/*
 * Shows a synchronization progress screen: a spinning indicator with a large done/total counter on
 * top of it, and a please-wait message below, centred in the space under the navigation bar.
 * loadView replaces the inherited scrolling content with a plain content view and builds the
 * labels. updateState rewrites the counter after load and whenever the container reports a change
 * to either count. updateState uses _labelProgress, which only loadView assigns, so loadView must
 * have run first.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerSynchronizationTemplate extends ContainerBaseTemplate
{
	private ContainerSynchronization _synchronizationContainer;
	private TextView _labelProgress;
	
	public ContainerSynchronizationTemplate (ContainerBase container, Context context)
	{
		super (container, context);
	}
	
	@Override
	protected void initialize (Object container)
	{
		super.initialize (container);
		_synchronizationContainer = (ContainerSynchronization) container;
	}
	
	@Override
	protected void updateState()
	{
		super.updateState();
		// Fills the localized format with the done count first and the total second.
		_labelProgress.setText (String.format (getContext().getString (R.string.SynchronizationProgress), 
				_synchronizationContainer.getCountItemsDone(), _synchronizationContainer.getCountItemsTotal()));
	}
	
	@Override
	protected void baseTemplateSetNavigationTitle()
	{
		_barNavigationLabelTitle.setText (R.string.SynchronizationNavigationTitle);
		
	}
	
	@Override
	public void load()
	{
		super.load();
		updateState();
	}
	
	@Override
	protected void loadView()
	{
		super.loadView();
		
		// Detaches the inherited content view and its scroll view and drops the scroll reference,
		// so this screen has a fixed layout that does not scroll.
		_viewContent.removeFromSuperview();
		removeView (_viewScroll);
		_viewScroll = null;
		
		_viewContent = new CustomView (getContext());
		addView (_viewContent);
		// The height starts at 0 and is set at the end of this method, and the width leaves one
		// default margin on each side.
		_viewContent.setFrame (new Rect (Styles.marginDefault(), 0, getBounds().width() - 2 * Styles.marginDefault(), 0));
		
		CustomActivityIndicatorView activityIndicator = new CustomActivityIndicatorView (getContext());
		_viewContent.addView (activityIndicator);
		activityIndicator.setStyle (CustomActivityIndicatorView.StyleWizard);
		activityIndicator.setCenter (new Point (_viewContent.getBounds().width() / 2, activityIndicator.getFrame().height() / 2));
		activityIndicator.setIsAlwaysVisible (true);
		activityIndicator.setIsAnimating (true);
		
		TextView labelPleaseWait = createLabelWithText (R.string.SynchronizationPleaseWait);
		Rect frameLabelPleaseWait = Rect.fromLayoutParams (labelPleaseWait.getLayoutParams());
		// The label is as wide as the content minus two margins, so centring places it one margin
		// in: with content 300 and margin 16, a 268-wide label goes to x 16.
		frameLabelPleaseWait.origin.x = (_viewContent.getBounds().width() - frameLabelPleaseWait.width()) / 2; 
		frameLabelPleaseWait.origin.y = activityIndicator.getFrame().bottom() + Styles.marginDefault();
		labelPleaseWait.setLayoutParams (frameLabelPleaseWait.toLayoutParams());
		
		_labelProgress = createLabelWithText ("");
		// Reusing the indicator's layout params puts the count text over the spinner instead of
		// below it.
		_labelProgress.setLayoutParams (activityIndicator.getLayoutParams());
		_labelProgress.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.ConvertSPToPX (24F));
		
		Rect frameContentView = _viewContent.getFrame();
		frameContentView.size.height = frameLabelPleaseWait.bottom();
		// Centres the content vertically below the navigation bar: with bounds 800, bar bottom 100
		// and content 200, y is 100 + 250 = 350.
		frameContentView.origin.y = _barNavigation.getFrame().bottom() + 
				(getBounds().height() - _barNavigation.getFrame().bottom() - frameContentView.height()) / 2;
		_viewContent.setFrame (frameContentView);
	}
	
	private TextView createLabelWithText (int textId)
	{
		return createLabelWithText (getContext().getString (textId));
	}
	
	/**
	 * Adds the label to _viewContent, so this must run after _viewContent exists. The height comes
	 * from measuring the text wrapped at the content width minus two margins, and x stays 0 for
	 * the caller to move.
	 */
	private TextView createLabelWithText (String text)
	{
		TextView label = new TextView (getContext());
		_viewContent.addView (label);
		label.setGravity (Gravity.CENTER);
		label.setTextColor (Color.BLACK);
		label.setTypeface (Styles.fontMedium());
		label.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSize2() * 0.6F);
		label.setSingleLine (false);
		label.setText (text);
		
		Rect frameLabel = new Rect (0, 0, _viewContent.getBounds().width() - 2 * Styles.marginDefault(), 0);
		frameLabel.size.height = customViewMeasureViewWithMaxWidth (label, frameLabel.width()).height;
		label.setLayoutParams (frameLabel.toLayoutParams());
		
		return label;
	}
	
	@Override
	protected boolean baseTemplateLoadsBarTab ()
	{
		return false;
	}
	
	@Override
	public void propertyChange (PropertyChangeEvent event)
	{
		super.propertyChange (event);
		
		if (event.getPropertyName().equals ("countItemsDone") || event.getPropertyName().equals ("countItemsTotal"))
		{
			updateState();
		}
	}
}
