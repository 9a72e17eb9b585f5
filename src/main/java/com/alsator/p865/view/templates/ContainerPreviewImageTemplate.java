/*
 * Shows a single image container as a borderless picture whose height follows the image's aspect
 * ratio. initialize picks the content resource whose value is the preview path, or else the full
 * image path. loadView sizes the content and an ImageView to that ratio. The bitmap itself is
 * decoded only while loaded: load, unload and a "PreviewFileHash" change all call updateImage.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPreviewImageTemplate extends ContainerPreviewBaseTemplate
{
    private ImageView _imageView;
    private ContainerImage _imageContainer;
    private ContentResource _resourceImage;

    public ContainerPreviewImageTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        _imageContainer = (ContainerImage) container;
        // The resource is found by its value, the file path, rather than by property name, and its
        // pixel size is later used for the layout.
        _resourceImage = (ContentResource) _imageContainer.getPropertyWithValue(_imageContainer.getFilePathPreviewImage());
        if (_resourceImage == null)
            _resourceImage = (ContentResource) _imageContainer.getPropertyWithValue(_imageContainer.getFilePathImage());
    }

    private void updateImage()
    {
        // While unloaded or without a file, the view shows transparent, so the decoded bitmap is
        // dropped on unload.
        if (!getIsLoaded() || _resourceImage == null || _resourceImage.getValue() == null)
        {
            _imageView.setImageResource(android.R.color.transparent);
            return;
        }

        Bitmap bitmap = Styles.getBitmapFromFile(_resourceImage.getValue(),
                CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).size);
        _imageView.setImageBitmap(bitmap);
    }

    @Override
    public void load()
    {
        super.load();

        updateImage();
    }

    @Override
    public void unload()
    {
        super.unload();

        updateImage();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        getBackground().setAlpha(0);
        _viewContent.getBackground().setAlpha(0);

        CustomView.Rect frame = _viewContent.getFrame();
        // The height scales the image to the content width. For example, width 320 with a 640x480
        // image gives 320 / 640 * 480 = 240. It is 0 when there is no resource or its pixel width
        // is 0, which avoids dividing by zero.
        frame.size.height = _resourceImage == null || _resourceImage.getPixelWidth() == 0 ? 0
                : (int)((float)frame.width() / (float)_resourceImage.getPixelWidth() * (float)_resourceImage.getPixelHeight());
        _viewContent.setFrame(frame);

        _imageView = new ImageView(getContext());
        _viewContent.addView(_imageView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_viewContent.getBounds().width(), _viewContent.getBounds().height());
        _imageView.setLayoutParams(params);
        // FIT_XY stretches the bitmap into the box, which already has the image's ratio, so
        // nothing is distorted.
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        frame = getFrame();
        // The template ends at the content's bottom edge, so its height includes the content's top
        // offset.
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        super.propertyChange(propertyChangeEvent);

        // Only a preview change on this template's own container reloads the picture.
        if (propertyChangeEvent.getSource() == _container && propertyChangeEvent.getPropertyName().equals("PreviewFileHash"))
            updateImage();
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }
}
