/*
 * Shows the children of a gallery container one at a time, with the media area on top, a title bar
 * with previous and next buttons under it, and a caption below that. loadView builds the title bar
 * and labels, then calculateFrame sizes everything from the first child's aspect ratio and the
 * tallest caption. show registers for notifications and builds the current item. Each button click
 * rebuilds the item through loadCurrentMedia and createCurrentMedia. hide stops any video and
 * detaches the media, and notificationReceived pauses or resumes a visible video.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.notificationCenter.NotificationCenter;
import com.alsator.p865.notificationCenter.Notifications;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

public class ContainerPreviewGalleryTemplate extends ContainerPreviewBaseTemplate implements NotificationCenter.INotificationCenterObserver
{
    /**
     * The same object as the base container, cast once in initialize so that calculateFrame can
     * read the children without casting again.
     */
    private ContainerGallery _galleryContainer;

    /**
     * Height of the media area, set only by calculateFrame from the first child's aspect ratio. It
     * stays 0 when there is no child or no sizing resource, which leaves the media frame empty and
     * the title bar at the top.
     */
    private int _mediaHeight;
    /**
     * Index of the child shown now. It is not reset by hide, so showing the template again returns
     * to the same item.
     */
    private int _currentIndex = 0;
    /**
     * Child of _currentContentView: a VideoView, an ImageView, or a plain View on black when the
     * video file is missing. It is kept so that a video can be stopped, paused or resumed.
     */
    private View _currentMediaView;

    private CustomView _currentContentView;
    private CustomView _viewTitle;
    private CustomButton _buttonPrev;
    private CustomButton _buttonNext;
    private TextView _labelTitle;
    private TextView _labelText;

    public ContainerPreviewGalleryTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        _galleryContainer = (ContainerGallery) container;
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        // Both directions wrap around. With 3 children, next from index 2 gives 0, and previous
        // from 0 gives 2.
        if (view == _buttonNext)
        {
            _currentIndex++;
            if (_currentIndex >= _container.getChildren().size())
                _currentIndex = 0;
        }
        else if (view == _buttonPrev)
        {
            _currentIndex--;
            if (_currentIndex < 0)
                _currentIndex = _container.getChildren().size() - 1;
        }

        // This runs after every click that reaches this method, not only prev and next, so any
        // other button also rebuilds the current media.
        loadCurrentMedia();
    }

    private void loadCurrentMedia()
    {
        // A video is stopped before its view is detached from the content view.
        if (_currentContentView != null)
        {
            if (_currentMediaView instanceof VideoView)
                ((VideoView)_currentMediaView).stopPlayback();

            _viewContent.removeView(_currentContentView);
        }

        // With no children the media area stays empty and both labels keep their previous text.
        if (_container.getChildren().size() == 0)
            return;

        createCurrentMedia((ContainerBase) _container.getChildren().get(_currentIndex));
    }

    private void createCurrentMedia(ContainerBase container)
    {
        _labelTitle.setText(container.getTitle());
        _labelText.setText(getTextForMedia(container));

        if (_currentContentView != null)
            _currentContentView.removeFromSuperview();

        _currentContentView = new CustomView(getContext());
        _viewContent.addView(_currentContentView);
        // The media frame sits at the top of the content, spanning its full width and _mediaHeight
        // tall, just above the title bar that loadView placed at y = _mediaHeight.
        _currentContentView.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().size.width, _mediaHeight));

        if (container instanceof ContainerVideo)
        {
            ContainerVideo videoContainer = (ContainerVideo) container;

            // When the video file is absent, an empty View on a black background stands in for the
            // player.
            if (!(new File(videoContainer.getFilePathVideo()).exists()))
            {
                _currentMediaView = new View(getContext());
                _currentContentView.setBackgroundColor(Color.BLACK);
            }
            else
            {
                VideoView videoView = new VideoView(getContext());
                videoView.setVideoPath(videoContainer.getFilePathVideo());
                videoView.setBackgroundColor(Color.TRANSPARENT);
                // Looping can only be set on the MediaPlayer once it is prepared. start is called
                // straight after setting the path.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer)
                    {
                        mediaPlayer.setLooping(true);
                    }
                });
                videoView.start();

                _currentMediaView = videoView;
            }
        }
        else if (container instanceof ContainerImage)
        {
            ContainerImage imageContainer = (ContainerImage) container;

            ImageView imageView = new ImageView(getContext());

            // The full image is preferred, and the preview path is used only when the full path is
            // null.
            String path = imageContainer.getFilePathImage() != null ? imageContainer.getFilePathImage() : imageContainer.getFilePathPreviewImage();
            // The bitmap is requested at the media frame's size, the same box the ImageView then
            // fills.
            Bitmap bitmap = Styles.getBitmapFromFile(path, CustomView.Rect.fromLayoutParams(_currentContentView.getLayoutParams()).size);

            imageView.setImageBitmap(bitmap);
            imageView.setAdjustViewBounds(true);

            _currentMediaView = imageView;
        }

        _currentContentView.addView(_currentMediaView, _currentContentView.getBounds().toLayoutParams());
    }

    private String getTextForMedia(ContainerBase container)
    {
        // Any child that is not an image is read as a video.
        String text = "";
        if (container instanceof ContainerImage)
            text = ((ContainerImage)container).getText();
        else
            text = ((ContainerVideo)container).getText();

        return text;
    }

    @Override
    public void show()
    {
        super.show();

        // The observer is registered only between show and hide, so pause and resume events reach
        // the video only while the gallery is shown.
        NotificationCenter.addObserver(this);

        loadCurrentMedia();
    }

    @Override
    public void hide()
    {
        super.hide();

        NotificationCenter.removeObserver(this);

        if (_currentContentView != null)
        {
            if (_currentMediaView instanceof VideoView)
                ((VideoView)_currentMediaView).stopPlayback();

            _viewContent.removeView(_currentContentView);
            // Clearing both references makes the next loadCurrentMedia skip teardown and makes
            // notificationReceived ignore events.
            _currentContentView =  null;
            _currentMediaView = null;
        }
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setClipChildren(true);

        // The buttons are created first because the title bar's height is taken from the previous
        // button's bounds.
        _buttonPrev = baseViewCreateButtonWithImage(R.drawable.button_slider_left);
        _buttonNext = baseViewCreateButtonWithImage(R.drawable.button_slider_right);

        _viewTitle = new CustomView(getContext());
        _viewContent.addView(_viewTitle);
        // The width starts at 0 and is widened to the content width once calculateFrame has run.
        _viewTitle.setFrame(new CustomView.Rect(0, 0, 0, _buttonPrev.getBounds().height()));

        _viewTitle.addView(_buttonPrev);
        _viewTitle.addView(_buttonNext);

        _labelTitle = new TextView(getContext());
        _viewTitle.addView(_labelTitle);
        _labelTitle.setTextColor(Color.BLACK);
        _labelTitle.setBackgroundColor(Color.TRANSPARENT);
        _labelTitle.setTypeface(Styles.fontDefault());
        _labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelTitle.setGravity(Gravity.CENTER);

        _labelText = new TextView(getContext());
        _viewContent.addView(_labelText);
        _labelText.setTextColor(Styles.colorTextDefault());
        _labelText.setTypeface(Styles.fontDefault());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setGravity(Gravity.TOP);

        // adjust the sizes
        _viewContent.setFrame(calculateFrame());
        // calculateFrame has now set _mediaHeight, so the title bar is stretched to the content
        // width and moved down beneath the media area.
        CustomView.Rect frame = _viewTitle.getFrame();
        frame.size.width = _viewContent.getBounds().width();
        frame.origin.y = _mediaHeight;
        _viewTitle.setFrame(frame);

        // center elements properly
        _buttonPrev.setCenter(new CustomView.Point(_buttonPrev.getFrame().width() / 2,
                _viewTitle.getBounds().height() / 2));
        _buttonNext.setCenter(new CustomView.Point(_viewTitle.getBounds().width() - _buttonNext.getFrame().width() / 2,
                _viewTitle.getBounds().height() / 2));

        // The title label fills the gap between the buttons. For example, a 300-wide bar with
        // 40-wide buttons gives x = 40 and width 220.
        _labelTitle.setLayoutParams(new CustomView.Rect(_buttonPrev.getFrame().right(), 0,
                _buttonNext.getFrame().left() - _buttonPrev.getFrame().right(),
                _viewTitle.getBounds().height()).toLayoutParams());
        // calculateFrame sized the caption. Here it is moved right by the default margin and down
        // to just below the title bar.
        _labelText.setLayoutParams(CustomView.Rect.fromLayoutParams(_labelText.getLayoutParams())
                .offset(Styles.marginDefault(), _viewTitle.getFrame().bottom()).toLayoutParams());

        // The template's own height is matched to the content so that nothing is clipped by
        // setClipChildren.
        frame = getFrame();
        frame.size.height = _viewContent.getBounds().height();
        setFrame(frame);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    /**
     * The content frame is the template frame inset by the margin on both sides. Its height is
     * media + title bar + tallest caption + 1 dp. For example, width 320 with margin 10 gives
     * width 300; a 600x400 first child gives ratio 0.5 and media height 200; adding a 40 title and
     * a 60 caption gives 300 plus 1 dp.
     */
    private CustomView.Rect calculateFrame()
    {
        CustomView.Rect frame = getFrame();

        frame.origin.x = Styles.marginDefault();
        frame.size.width -= frame.origin.x * 2;
        frame.size.height = 200; // fallback height until the gallery has children

        if (_galleryContainer.getChildren() == null || _galleryContainer.getChildren().size() == 0)
            return frame;

        ContainerBase container = (ContainerBase) _galleryContainer.getChildren().get(0);

        // Videos are sized by "FileHash". Other items use "PreviewFileHash", and images fall back
        // to "FileHash" when that is absent.
        ContentResource resource = (ContentResource) container.getPropertyWithName(container instanceof ContainerVideo ? "FileHash" : "PreviewFileHash");
        if (resource == null && container instanceof ContainerImage)
            resource = (ContentResource) container.getPropertyWithName("FileHash");

        if (resource == null)
            return frame;

        // Only the first child's aspect ratio is used. Every other item is drawn into the same
        // box.
        float mediaRatio = (float)frame.size.width / (float)resource.getPixelWidth();
        frame.size.height = (int)(mediaRatio * (float) resource.getPixelHeight());
        _mediaHeight = frame.size.height;

        frame.size.height += _viewTitle.getFrame().size.height;

        // now calculate the height for the labelText displays
        int heightLabel = 0;
        // Each caption is put into _labelText and measured in turn, so the label ends holding the
        // last child's text until createCurrentMedia sets it.
        for (int i = 0; i < getContainer().getChildren().size(); i++)
        {
            _labelText.setText(getTextForMedia((ContainerBase) _galleryContainer.getChildren().get(i)));

            CustomView.Size size = customViewMeasureViewWithMaxWidth(_labelText,
                    (_viewContent.getBounds().size.width - Styles.marginDefault() * 2));
            if (size.height > heightLabel)
                heightLabel = _labelText.getMeasuredHeight();
        }

        _labelText.setLayoutParams(new CustomView.Rect(0, 0,
                _viewContent.getBounds().width() - Styles.marginDefault() * 2, heightLabel).toLayoutParams());

        frame.size.height += heightLabel;
        frame.size.height += Styles.ConvertDPToPX(1);

        return frame;
    }

    @Override
    public void notificationReceived(int messageType)
    {
        // 1 stops the video playback, 4 resumes it
        if (messageType != Notifications.ApplicationDidPause && messageType != Notifications.ApplicationDidResume)
            return;

        // Images and placeholders ignore pause and resume.
        if (!(_currentMediaView instanceof VideoView))
            return;

        VideoView videoView = (VideoView)_currentMediaView;

        if (messageType == Notifications.ApplicationDidPause)
            videoView.pause();
        else
            videoView.start();
    }
}
