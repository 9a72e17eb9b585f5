/*
 * Displays a map image in a web view with an optional map pin and an optional user-location pin
 * drawn on top at pixel positions, rebuilding the page each time the template is shown or the
 * container's userCenter changes. getResourceForValue resolves a container path to a content
 * resource and accepts it only with a value, nonzero pixel size and an existing file. updateMap
 * builds a div with the map as background image and absolutely placed img tags, then loads it with
 * a file base URL of the app files directory so the relative file names resolve there. hide stops
 * any page load still in progress.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velsania.ContentResource;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.view.controls.CustomView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Locale;

public class ContainerMapTemplate extends ContainerBaseTemplate
{
	private ContainerMap	_mapContainer;
	private WebView 		_viewWeb;

	// Initialize the template
		@Override
	protected void initialize(Object context)
	{
		super.initialize(context);

		_mapContainer = (ContainerMap)context;
	}

	// Get the content resource for the given value
	private ContentResource getResourceForValue(String value)
	{
		if (value == null)
		{
			return null;
		}

		// The container maps the path to a property, cast to ContentResource.
		ContentResource contentResource = (ContentResource)_mapContainer.getPropertyWithValue(value);

		if (contentResource == null)
		{
			return null;
		}

		if (contentResource.getValue() == null)
		{
			return null;
		}

		// Zero width or height is rejected because the sizes feed the div size and the pin
		// offsets.
		if ((contentResource.getPixelWidth() == 0) || (contentResource.getPixelHeight() == 0))
		{
			return null;
		}

		File fileResource = new File(contentResource.getValue());

		if (!fileResource.exists())
		{
			return null;
		}

		return contentResource;
	}

	// Update the map
	private void updateMap()
	{
		// Without a map path nothing is loaded and the web view keeps its previous page.
		if (_mapContainer.getFilePathMap() == null)
		{
			return;
		}

		ContentResource contentMap = this.getResourceForValue(_mapContainer.getFilePathMap());

		if (contentMap == null)
		{
			return;
		}

		if (contentMap.getPixelWidth() == 0)
		{
			return;
		}

		// ========== BUILD WEB VIEW ==========
		String html;

		ContentResource contentPin = this.getResourceForValue(_mapContainer.getFilePathPin());
		// User pin image comes from a fixed file name in the files directory and is drawn only if
		// that file exists.
		File            filePinUser  = new File(Globals.directoryFiles(), "icon_map_pin");

		// Only bare file names go into the HTML; they resolve against the base URL below, which is
		// the files directory.
		html = String.format(Locale.getDefault(), "<div style=\"width:%dpx; height:%dpx; background-image:url('%s')\">", contentMap.getPixelWidth(), contentMap.getPixelHeight(), new File(contentMap.getValue()).getName());

		if (contentPin != null)
		{
			if (_mapContainer.getPinCenter() != null)
			{
				// Pin left/top = pin center minus a quarter of the pin size: center (200, 150)
				// with a 40x60 pin gives left 190, top 135.
				html += String.format(Locale.getDefault(), "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", new File(contentPin.getValue()).getName(), _mapContainer.getPinCenter().x - contentPin.getPixelWidth() / 4, _mapContainer.getPinCenter().y - contentPin.getPixelHeight() / 4);
			}
		}

		if (filePinUser.exists())
		{
			// A user center of (0, 0) counts as unset and draws no user pin.
			if ((_mapContainer.getUserCenter() != null) && !(new CustomView.Point(0, 0).pointEqualToPoint(_mapContainer.getUserCenter())))
			{
				Bitmap bitmap = BitmapFactory.decodeFile(filePinUser.getAbsolutePath());

				// User pin centered on the point: a 32x32 bitmap at (100, 80) gets left 84, top
				// 64.
				html += String.format(Locale.getDefault(), "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", filePinUser.getName(), _mapContainer.getUserCenter().x - (bitmap.getWidth() / 2), _mapContainer.getUserCenter().y - (bitmap.getHeight() / 2));
			}
		}

		html += "</div>";

		String baseURL = "file://" + Globals.directoryFiles().getPath() + "/";
		_viewWeb.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
	}

		@Override
	public void show()
	{
		super.show();

		this.updateMap();
	}

		@Override
	public void hide()
	{
		super.hide();

		_viewWeb.stopLoading();
	}

	// Create the content view
		@Override
	protected void loadView()
	{
		super.loadView();

		_viewWeb = new WebView(this.getContext());

		// Add the web view with the layout of the scroll view
		this.addView(_viewWeb, _viewScroll.getLayoutParams());

		WebSettings webSettings = _viewWeb.getSettings();
		// Wide viewport with overview mode and zoom controls lets the page open zoomed out and be
		// zoomed by the user.
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setDomStorageEnabled(true);
		_viewWeb.getSettings().setLoadWithOverviewMode(true);
		_viewWeb.getSettings().setUseWideViewPort(true);
	}

	// A property of an object did change
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Only userCenter changes on this template's own container rebuild the map; other events
		// are ignored here.
		if ((event.getSource() == _mapContainer) && event.getPropertyName().equals("userCenter"))
		{
			this.updateMap();
		}
	}

	public ContainerMapTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
}
