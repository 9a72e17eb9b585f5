/*
 * Shows a video container as an inline VideoView that plays its local file while the template is
 * both loaded and visible. The load, show, hide and unload calls and a "FileHash" change all route
 * through updateVideo. That method tears the player down when the template is not visible, and
 * creates and starts it when the file exists. The template's height comes from the video
 * resource's pixel aspect ratio. Its content view is removed so the player fills the template's
 * bounds.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerVideo;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerPreviewVideoTemplate extends ContainerPreviewBaseTemplate implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    private ContainerVideo _videoContainer;
    private ContentResource _resourceVideo;
    private VideoView _videoView;

    public ContainerPreviewVideoTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _videoContainer = (ContainerVideo)container;
        // The resource found for the file path supplies pixel dimensions for sizing; it may be
        // null, which leaves the height at zero.
        _resourceVideo = (ContentResource)_videoContainer.getPropertyWithValue(_videoContainer.getFilePathVideo());
    }

    /**
     * Order matters: the teardown runs before the loaded and file checks, so a hidden template
     * drops its player even when it is unloaded or the file is gone.
     */
    public void updateVideo()
    {
        if(getIsVisible() == false)
        {
            if(_videoView != null)
            {
                removeView(_videoView);
                _videoView.setOnPreparedListener(null);
                _videoView = null;
            }
        }

        if(getIsLoaded() == false)
        {
            return;
        }

        if(_videoContainer.getFilePathVideo() == null)
        {
            return;
        }

        File fileVideo = new File(_videoContainer.getFilePathVideo());

        if(fileVideo.exists() == false)
        {
            return;
        }

        if(getIsVisible() == true)
        {
            // The player is created once per visible period; repeated calls only call start on it
            // again.
            if(_videoView == null)
            {
                _videoView = new VideoView(getContext());
                addView(_videoView);
                _videoView.setLayoutParams(getBounds().toLayoutParams());
                // The white background covers the view until onPrepared clears it.
                _videoView.setBackgroundColor(Color.WHITE);

                _videoView.setVideoPath(fileVideo.getPath());
                _videoView.setOnPreparedListener(this);
                _videoView.setOnCompletionListener(this);
            }

            _videoView.start();
        }
    }

    @Override
    public void load()
    {
        super.load();
        updateVideo();
    }

    @Override
    public void show()
    {
        super.show();
        updateVideo();
    }

    @Override
    public void hide()
    {
        super.hide();
        updateVideo();
    }

    @Override
    public void unload()
    {
        super.unload();
        updateVideo();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _viewContent.removeFromSuperview();
        Rect frame = getFrame();
        frame.size.height = 0;

        if(_resourceVideo != null)
        {
            if(_resourceVideo.getPixelWidth() != 0)
            {
                // Height keeps the video's aspect ratio at the template width, e.g. 640x360 at
                // width 320 gives 360 * (320 / 640) = 180; a zero pixel width is skipped to avoid
                // division by zero.
                frame.size.height = (int)(_resourceVideo.getPixelHeight() * ((float)frame.width() / _resourceVideo.getPixelWidth()));
            }
        }

        setFrame(frame);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if(event.getSource() == _videoContainer)
        {
            // A new file hash can mean the file has just become available, so playback is tried
            // again.
            if(event.getPropertyName().equals("FileHash") == true)
            {
                updateVideo();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        _videoView.setBackgroundColor(Color.TRANSPARENT);
    }
}
