/*
 * Adapts the timeline entry layout to a message: the author's photo, name and two metadata values
 * fill the header, and the message supplies the date, the text and an optional attached image.
 * Each override reads from the container cast in initialize, and the base layout code calls these
 * hooks while building and showing the entry.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import java.io.File;

public class ContainerTimelineMessageTemplate extends ContainerTimelineBaseTemplate
{
	private ContainerMessage _messageContainer;
	
	public ContainerTimelineMessageTemplate (ContainerBase container, Context context)
	{
		super (container, context);
	}
	
	@Override
	protected void initialize (Object container)
	{
		super.initialize (container);
		_messageContainer = (ContainerMessage) container;
	}
	
	@Override
	protected boolean previewBaseTemplateHasColoredBar()
	{
		// Returns false to the base preview template's coloured-bar hook.
		return false;
	}
	
	@Override
	protected Bitmap timelineBaseTemplateGetIcon()
	{
		// Uses the user's photo file when it exists and otherwise the bundled default user icon.
		// This never returns null, so the base template's rounded backdrop for a missing icon is
		// not applied here.
		ContentResource contentResource = _messageContainer.getUser().getPhoto();
		
		if (contentResource != null && contentResource.getValue() != null)
		{
			File resourceFile = new File (contentResource.getValue());
			if (resourceFile.exists())
			{
				return Styles.getBitmapFromFile (resourceFile, Rect.fromLayoutParams (_imageViewIcon.getLayoutParams()).size);
			}
		}
		
		return ((BitmapDrawable) getContext().getResources().getDrawable (R.drawable.icon_user_default)).getBitmap();
	}
	
	@Override
	protected String timelineBaseTemplateGetTitle()
	{
		return _messageContainer.getUser().getTitle();
	}
	
	@Override
	protected String timelineBaseTemplateGetSubtitle1()
	{
		return _messageContainer.getUser().getValueForMetadata (8);
	}
	
	@Override
	protected String timelineBaseTemplateGetSubtitle2()
	{
		return _messageContainer.getUser().getValueForMetadata (6);
	}
	
	@Override
	protected int timelineBaseTemplateGetDate()
	{
		// A positive visible-from value makes the base template build the date label and show the
		// time relative to now.
		return _messageContainer.getMessage().getVisibleFrom();
	}
	
	@Override
	protected Size timelineBaseTemplateGetImageSize()
	{
		// An attached resource, with its pixel size, decides whether the base layout reserves an
		// image area.
		FTResponseResource contentResource = _messageContainer.getMessage().getResource();
		
		if (contentResource != null)
		{
			return new Size (contentResource.getPixelWidth(), contentResource.getPixelHeight());
		}
		
		return null;
	}
	
	@Override
	protected Bitmap timelineBaseTemplateGetImage()
	{
		FTResponseResource contentResource = _messageContainer.getMessage().getResource();
		
		if (contentResource != null && contentResource.getHash() != null)
		{
			// The resource's hash value is used as the file path, and null is returned until that
			// file exists, so the base keeps its spinner going while loading.
			File resourceFile = new File (contentResource.getHash());
			if (resourceFile.exists())
			{
				return Styles.getBitmapFromFile (resourceFile, Rect.fromLayoutParams (_imageViewResource.getLayoutParams()).size);
			}
		}
		
		return null;
	}
	
	@Override
	protected String timelineBaseTemplateGetText()
	{
		return _messageContainer.getMessage().getText();
	}
}
