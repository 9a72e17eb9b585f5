/*
 * Cross-fades through the images of a live banner over a background image. load subscribes to each
 * child's property changes and shows the first image. show starts a timer that every 5000 ms fades
 * the current view out and the next one in over 500 ms. When the fade ends, showNextImage swaps
 * the two views and preloads the following child. hide stops the timer, and unload unsubscribes
 * and clears every image.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velsania.ContentContainer;
import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLiveBanner;
import com.alsator.p865.view.controls.AlphaAnimation;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.Iterator;

public class ContainerPreviewLiveBannerTemplate extends ContainerPreviewBaseTemplate
{
    private ContainerLiveBanner _bannerContainer;

    /**
     * Index of the next child to preload. It runs one ahead of the image on screen and is wrapped
     * back to 0 in showNextImage.
     */
    private int _indexImage;
    /**
     * Set while the timer runs. hide clears its pending callbacks and sets it to null.
     */
    private Handler _timerImages;
    private ImageView _imageViewBackground;
    /**
     * _imageViewCurrent and _imageViewNext trade places after each fade, and both sit above
     * _imageViewBackground in the content view.
     */
    private ImageView _imageViewCurrent;
    private ImageView _imageViewNext;

    public ContainerPreviewLiveBannerTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        _bannerContainer = (ContainerLiveBanner) container;
    }

    private void updateImages()
    {
        // When unloaded, all three views are emptied. When loaded, only the background is set
        // here; the slide images come from showNextImage.
        if (!getIsLoaded())
        {
            _imageViewBackground.setImageDrawable(null);
            _imageViewCurrent.setImageDrawable(null);
            _imageViewNext.setImageDrawable(null);
            return;
        }

        ContentResource resource = _bannerContainer.getResourceBackground();
        if (resource == null || resource.getValue() == null)
            return;

        Bitmap bitmap = Styles.getBitmapFromFile(resource.getValue(), CustomView.Rect.fromLayoutParams(_imageViewBackground.getLayoutParams()).size);
        _imageViewBackground.setImageBitmap(bitmap);
    }

    /**
     * First call: current is empty, so child 0 goes into current and the index becomes 1, then
     * child 1 is preloaded into next and the index becomes 2. Later calls swap the views and
     * preload the child at the index.
     */
    private void showNextImage()
    {
        if (_indexImage < 0)
            _indexImage = 0;

        // With 2 children the index reaches 2, so it wraps to 0, and after the swap child 0 is
        // preloaded next.
        if (_bannerContainer.getChildren().size() <= _indexImage)
        {
            // might happen if the images were all updated and now the count is less or equal
            // than that of the images displayed so far
            if (_indexImage == 0) // nothing to show really...
                return;

            _indexImage = 0;
        }

        // An empty current view means this is the first image after load, so it is filled directly
        // instead of swapped.
        if (_imageViewCurrent.getDrawable() == null)
        {
            ContainerImage container = (ContainerImage) _bannerContainer.getChildren().get(_indexImage);
            _imageViewCurrent.setImageBitmap(container.getFilePathImage() != null ?
                    Styles.getBitmapFromFile(container.getFilePathImage(),
                            CustomView.Rect.fromLayoutParams(_imageViewCurrent.getLayoutParams()).size) : null);
            _indexImage++;
        }
        else
        {
            // After a fade, next is fully visible, so it becomes current and the faded-out view is
            // reused for preloading.
            ImageView image = _imageViewCurrent;
            _imageViewCurrent = _imageViewNext;
            _imageViewNext = image;
        }

        if (_indexImage < _bannerContainer.getChildren().size())
        {
            ContainerImage nextContainer = (ContainerImage) _bannerContainer.getChildren().get(_indexImage);
            _imageViewNext.setImageBitmap(nextContainer.getFilePathImage() != null ?
                    Styles.getBitmapFromFile(nextContainer.getFilePathImage(),
                            CustomView.Rect.fromLayoutParams(_imageViewNext.getLayoutParams()).size) : null);
            // The preloaded image starts invisible until the next fade brings it in.
            _imageViewNext.setAlpha(0.0f);
        }

        _indexImage++;
    }

    private void timerImagesEllapsed()
    {
        // Both fades run together for 500 ms. Only the fade-in's end moves the slideshow on.
        AlphaAnimation animation = new AlphaAnimation(_imageViewCurrent, 1.0f, 0.0f);
        animation.setDuration(500);
        _imageViewCurrent.startAnimation(animation);

        animation = new AlphaAnimation(_imageViewNext, 0.0f, 1.0f);
        animation.setDuration(500);
        animation.setAnimationListener(new SimplifiedAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                showNextImage();
            }
        });

        _imageViewNext.startAnimation(animation);
    }

    @Override
    public void load()
    {
        super.load();

        // Subscribing to every child lets propertyChange see each image's "FileHash" updates.
        Iterator iterator = _bannerContainer.getChildren().iterator();
        while (iterator.hasNext())
        {
            ContentContainer container = (ContentContainer) iterator.next();
            container.addPropertyChangeListener(this);
        }

        // The index is reset on each load, so the slideshow starts over from child 0.
        _indexImage = 0;
        updateImages();
        showNextImage();
    }

    @Override
    public void show()
    {
        super.show();

        startTimerImages();
    }

    private void startTimerImages()
    {
        _timerImages = new Handler();
        _timerImages.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                timerImagesEllapsed();

                // Each run clears pending callbacks and schedules a fresh Handler, so there is one
                // fade about every 5000 ms until hide.
                _timerImages.removeCallbacksAndMessages(null);
                startTimerImages();
            }
        }, 5000);
    }

    @Override
    public void hide()
    {
        super.hide();

        // The null check covers hide being called without a prior show.
        if (_timerImages != null)
        {
            _timerImages.removeCallbacksAndMessages(null);
            _timerImages = null;
        }
    }

    @Override
    public void unload()
    {
        super.unload();

        Iterator iterator = _bannerContainer.getChildren().iterator();
        while (iterator.hasNext())
        {
            ContentContainer container = (ContentContainer) iterator.next();
            container.removePropertyChangeListener(this);
        }

        updateImages();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        ContentResource resource = _bannerContainer.getResourceBackground();

        setBackgroundColor(Color.TRANSPARENT);
        _viewContent.setBackgroundColor(Color.TRANSPARENT);

        CustomView.Rect frame = _viewContent.getFrame();
        frame.size.height = 0;

        // The height follows the background's ratio at the content width. For example, a 1200x600
        // background at width 300 gives 150. It stays 0 when there is no background or its pixel
        // height is 0.
        if (resource != null && resource.getPixelHeight() != 0)
            frame.size.height = (int) (((float) resource.getPixelHeight()) * frame.size.width / resource.getPixelWidth());
        _viewContent.setFrame(frame);

        // Views added later draw above earlier ones, so the background is created first and stays
        // beneath the two slide views.
        _imageViewBackground = createImageView();
        _imageViewCurrent = createImageView();
        _imageViewNext = createImageView();


        frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    private ImageView createImageView()
    {
        ImageView imageView = new ImageView(getContext());

        _viewContent.addView(imageView);
        imageView.setLayoutParams(_viewContent.getBounds().toLayoutParams());

        return imageView;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        super.propertyChange(propertyChangeEvent);

        if (propertyChangeEvent.getSource() == _bannerContainer)
        {
            if (propertyChangeEvent.getPropertyName().equals("FileHash"))
                updateImages();
        }
        else if (_bannerContainer.getChildren().contains(propertyChangeEvent.getSource()))
        {
            if (propertyChangeEvent.getPropertyName().equals("FileHash"))
            {
                // Stepping the index back one means the child preloaded last is loaded again on
                // the next swap. A negative result is clamped to 0 by showNextImage.
                _indexImage--;
                updateImages();
            }
        }
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }
}
