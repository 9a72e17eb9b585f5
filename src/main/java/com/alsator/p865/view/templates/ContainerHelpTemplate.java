/*
 * Shows a help container's children as a horizontal row of preview pages, with an optional next
 * arrow in the navigation bar. loadView moves the shared content view out of the vertical scroll
 * view into a new horizontal scroll view and removes the vertical one. load then asks the selector
 * for a preview template per child, places the previews side by side, and sizes the horizontal
 * viewport to one page centered in this template. unload hides, detaches and unloads every preview
 * that load created. scrollEnded treats the viewport width set in load as the page width when
 * snapping.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.controls.ObservableScrollViewHorizontal;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;

import java.util.ArrayList;

public class ContainerHelpTemplate extends ContainerBaseTemplate
{
	/**
	 * Cast from the initialize context; its children and its next command drive the pages and the
	 * next button.
	 */
	private ContainerHelp	    _helpContainer;
	/**
	 * Assigned only when the next command exists and can execute at bar load time; otherwise it
	 * stays null and buttonClicked never matches it.
	 */
	private CustomButton        _buttonNext;

	private ObservableScrollViewHorizontal	_viewScrollHorizontal;

	/**
	 * Previews added by load in page order, released and cleared by unload.
	 */
	private ArrayList<ContainerPreviewBaseTemplate> _templates;

	// Initialize the template
		@Override
	protected void initialize(Object context)
	{
		super.initialize(context);

		_helpContainer = (ContainerHelp)context;
		_templates     = new ArrayList<ContainerPreviewBaseTemplate>();
	}

	@Override
	protected void buttonClicked(View sender)
	{
		super.buttonClicked(sender);

		if (sender == _buttonNext)
		{
			_helpContainer.getCommandNext().execute(null);
		}
	}

		@Override
	public void load()
	{
		super.load();

		for (int i = 0; i < _helpContainer.getChildren().size(); i++)
		{
			// A child for which the selector returns null is skipped, but the offset below uses
			// the child index i, so a skipped child leaves an empty slot in the row.
			ContainerPreviewBaseTemplate template = ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase)_helpContainer.getChildren().get(i), this.getContext());

			if (template != null)
			{
				_viewContent.addView(template);
				_templates.add(template);

				template.load();
				template.show();

				// Shift each page right by its own width times the child index: with 300-wide
				// pages, child 2 starts at x = 600.
				template.setFrame(template.getFrame().offset(new CustomView.Point(template.getFrame().width() * i, 0)));
			}
		}

		// With no previews the content and viewport keep the sizes they already had.
		if (_templates.size() > 0)
		{
			ContainerPreviewBaseTemplate templateLast = _templates.get(_templates.size() - 1);
			CustomView.Rect              frameContent = _viewContent.getFrame();

			// Content width ends at the last page's right edge, e.g. three 300-wide pages give
			// 900, the range the horizontal scroll view can cover.
			frameContent.size.width = templateLast.getFrame().right();
			_viewContent.setFrame(frameContent);

			CustomView.Rect frameTemplate = templateLast.getBounds();

			// Viewport is one page, centered in this template: a 300x400 page in a 360x640
			// template gets origin (30, 120).
			frameTemplate.origin.x = (getBounds().width() - frameTemplate.width()) / 2;
			frameTemplate.origin.y = (getBounds().height() - frameTemplate.height()) / 2;
			_viewScrollHorizontal.setLayoutParams(frameTemplate.toLayoutParams());
		}

		updateState();
	}

		@Override
	public void unload()
	{
		super.unload();

		for (ContainerPreviewBaseTemplate template : _templates)
		{
			template.hide();
			((ViewGroup)template.getParent()).removeView(template);

			template.unload();
		}

		_templates.clear();
	}

		@Override
	protected void loadView()
	{
		super.loadView();

		// The horizontal scroll view shows no bars or fading edges and reports its scroll events
		// to this template.
		_viewScrollHorizontal = new ObservableScrollViewHorizontal(this.getContext());
		this.addView(_viewScrollHorizontal);

		_viewScrollHorizontal.setScrollbarFadingEnabled(false);
		_viewScrollHorizontal.setVerticalFadingEdgeEnabled(false);
		_viewScrollHorizontal.setVerticalScrollBarEnabled(false);
		_viewScrollHorizontal.setHorizontalFadingEdgeEnabled(false);
		_viewScrollHorizontal.setHorizontalScrollBarEnabled(false);
		_viewScrollHorizontal.setListener(this);

		((ViewGroup)_viewContent.getParent()).removeView(_viewContent);
		_viewScrollHorizontal.addView(_viewContent);

		((ViewGroup)_viewScroll.getParent()).removeView(_viewScroll);
		// The vertical scroll view is detached and nulled, so no later code in this template may
		// use _viewScroll.
		_viewScroll = null;
	}

		@Override
	protected void baseTemplateLoadBarNavigation()
	{
		super.baseTemplateLoadBarNavigation();

		// When next is available, the back button is removed and replaced by a next arrow at the
		// right of the bar.
		if ((_helpContainer.getCommandNext() != null) && _helpContainer.getCommandNext().canExecute(null))
		{
			if (_barNavigationButtonBack != null)
			{
				((ViewGroup)_barNavigationButtonBack.getParent()).removeView(_barNavigationButtonBack);
				_barNavigationButtonBack = null;
			}

			_buttonNext = baseViewCreateButtonWithImage(R.drawable.button_arrow_next);
			_barNavigation.addView(_buttonNext);

			// Center x is bar width minus button width, so the arrow sits half its own width in
			// from the right edge, vertically centered.
			_buttonNext.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _buttonNext.getFrame().width(), _barNavigation.getBounds().height() / 2));
		}
	}

		@Override
	public void scrollEnded(IObservableScrollView observableScrollView, boolean isUserInitialized)
	{
		super.scrollEnded(observableScrollView, isUserInitialized);

		// Snapping runs only when isUserInitialized is false.
		if (isUserInitialized)
		{
			return;
		}

		// Nearest page from scroll offset and page width: offset 470 with width 300 gives
		// round(1.57) = 2, clamped into the page range, then target x = 600.
		int index = Math.round((float)_viewScrollHorizontal.getScrollX() / _viewScrollHorizontal.getLayoutParams().width);
		if (index < 0)
		{
			index = 0;
		}

		if (index >= _templates.size())
		{
			index = _templates.size() - 1;
		}

		int x = index * _viewScrollHorizontal.getLayoutParams().width;

		// Scrolls only when not already on a page boundary.
		if (x != _viewScrollHorizontal.getScrollX())
		{
			_viewScrollHorizontal.scrollTo(x, 0, true);
		}
	}

	public ContainerHelpTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
}
