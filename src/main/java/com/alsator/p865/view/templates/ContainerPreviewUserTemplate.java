/*
 * Builds a user preview row: a cropped photo under a shared overlay image, the user's title, two
 * optional metadata lines and a badge at the photo's top-right corner. Chat users in an attended
 * conversation also get a non-clickable status icon on the right. loadView creates the views and
 * computes heights. show loads the photo bitmap, and hide replaces both images with a transparent
 * color, so bitmaps are held only while the row is shown. Changes to the container's "Photo" and
 * "badgeCount" properties refresh the photo and the badge count through propertyChange.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerPreviewUserTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * Shared by all instances and loaded on the first initialize; its intrinsic size also fixes
     * the photo frame in loadView.
     */
    private static BitmapDrawable _imageOverlay;

    private ContainerUser _userContainer;
    private ImageView _imageViewPhoto;
    private ImageView _imageViewPhotoOverlay;
    private CustomView _viewAttended;
    private BadgeView _viewBadge;

    public ContainerPreviewUserTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _userContainer = (ContainerUser)container;

        // The null check keeps the overlay drawable from being fetched again for each new row.
        if(_imageOverlay == null)
        {
            _imageOverlay = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer);
        }
    }

    @Override
    protected void updateState()
    {
        super.updateState();
        // Reads _viewBadge, which loadView creates, so this must not run before the view is
        // loaded.
        _viewBadge.setCount(_userContainer.getBadgeCount());
    }

    /**
     * Tries the container's photo path first and falls back to the default user icon when the
     * photo, its value or the file is missing, or when decoding returns null.
     */
    protected void showPhoto()
    {
        Bitmap imageProfile = null;

        if(_userContainer.getPhoto() != null)
        {
            if(_userContainer.getPhoto().getValue() != null)
            {
                File fileImage = null;

                fileImage = new File(_userContainer.getPhoto().getValue());

                if(fileImage.exists() == true)
                {
                    // Decodes to the photo view's current size, which loadView derives from the
                    // overlay size.
                    imageProfile = Styles.getBitmapFromFile(fileImage, Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).size);
                }
            }
        }

        if(imageProfile == null)
        {
            imageProfile = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default)).getBitmap();
        }

        _imageViewPhoto.setImageBitmap(imageProfile);
        _imageViewPhotoOverlay.setImageDrawable(_imageOverlay);
    }

    @Override
    public void load()
    {
        super.load();
        updateState();
    }

    @Override
    public void show()
    {
        super.show();
        showPhoto();
    }

    @Override
    public void hide()
    {
        super.hide();

        // Dispose of any image resources when hidden
        _imageViewPhoto.setImageResource(android.R.color.transparent);
        _imageViewPhotoOverlay.setImageResource(android.R.color.transparent);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        Rect frame = _viewContent.getFrame();
        int margin = Styles.marginDefault();
        Rect frameImage = new Rect(0, 0, _imageOverlay.getIntrinsicWidth(), _imageOverlay.getIntrinsicHeight());

        _imageViewPhoto = new ImageView(getContext());
        _viewContent.addView(_imageViewPhoto);
        // The photo sits inset by the margin inside the overlay frame; the overlay view is added
        // after the photo so it is drawn above it.
        _imageViewPhoto.setLayoutParams(frameImage.inset(new Size(margin, margin)).toLayoutParams());
        _imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

        _imageViewPhotoOverlay = new ImageView(getContext());
        _viewContent.addView(_imageViewPhotoOverlay);
        _imageViewPhotoOverlay.setLayoutParams(frameImage.toLayoutParams());

        // The text column starts right of the overlay frame and one margin down. Its width starts
        // as the full content width and is narrowed to the attended icon's left edge when that
        // icon is shown.
        Rect frameContent = new Rect(frameImage.right(), margin, 0, 0);
        frameContent.size.width = frame.width();

        if(_userContainer instanceof ContainerChatUser)
        {
            // Metadata 23: conversation status of the chat user
            if("attended".equalsIgnoreCase(_userContainer.getValueForMetadata(23)))
            {
                _viewAttended = baseViewCreateButtonWithImage(R.drawable.icon_attended);
                _viewContent.addView(_viewAttended);
                // Places the icon against the right edge of the content view, one margin in from
                // it.
                _viewAttended.setFrame(_viewAttended.getFrame().offset((_viewContent.getBounds().size.width - margin) - _viewAttended.getBounds().size.width, 0));
            _viewAttended.setOnClickListener(null);
            _viewAttended.setClickable(false);
                frameContent.size.width = _viewAttended.getFrame().left();
            }
        }

        // Width becomes the space between the text column's left edge and its right limit, less
        // one margin; e.g. content width 320, overlay right 60 and margin 8 give 320 - (60 + 8) =
        // 252.
        frameContent.size.width -= (frameContent.left() + margin);

        TextView label = createLabelWithFont(Styles.fontMedium(), frameContent, _userContainer.getTitle());
        label.setTextColor(Styles.colorTextDefault());
        // Later lines start below the title, and their width is recomputed from the full content
        // width, without the attended icon's narrowing.
        frameContent = Rect.fromLayoutParams(label.getLayoutParams());
        frameContent.origin.y = frameContent.bottom();
        frameContent.size.width = frame.width() - frameContent.left() - margin;

        // Each metadata line is added only when its value is non-empty; the company line sits
        // below the job line when both exist, otherwise directly below the title.
        String textChatJob = _userContainer.getValueForMetadata(8);
        String textChatCompany = _userContainer.getValueForMetadata(6);
        TextView labelChatCompany = null;
        TextView labelChatJob = null;

        if(textChatJob != null && textChatJob.length() > 0)
        {
            labelChatJob = createLabelWithFont(Styles.fontDefault(), new Rect(frameContent), textChatJob);
            labelChatJob.setTextColor(Styles.color2());
            Rect rectLabel = Rect.fromLayoutParams(labelChatJob.getLayoutParams());
            frameContent.origin.y = rectLabel.bottom();
        }

        if(textChatCompany != null && textChatCompany.length() > 0)
        {
            labelChatCompany = createLabelWithFont(Styles.fontDefault(), new Rect(frameContent), textChatCompany);
        }

        // Content height is the tallest of the overlay frame and each shown label, plus one bottom
        // margin.
        frame.size.height = java.lang.Math.max(frameImage.bottom(), Rect.fromLayoutParams(label.getLayoutParams()).bottom());

        if(labelChatJob != null)
        {
            frame.size.height = java.lang.Math.max(frame.height(), Rect.fromLayoutParams(labelChatJob.getLayoutParams()).bottom());
        }

        if(labelChatCompany != null)
        {
            frame.size.height = java.lang.Math.max(frame.height(), Rect.fromLayoutParams(labelChatCompany.getLayoutParams()).bottom());
        }

        frame.size.height += Styles.marginDefault();
        _viewContent.setFrame(frame);

        _viewBadge = new BadgeView(getContext());
        _viewContent.addView(_viewBadge);
        // The badge center is half its size in from the photo's right and top edges, so the
        // badge's right and top edges line up with the photo's.
        _viewBadge.setCenter(new Point(Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).right() - _viewBadge.getFrame().width() / 2, Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).top() + _viewBadge.getFrame().height() / 2));

        if(_viewAttended != null)
        {
            // Vertically centers the attended icon once the content height is known, keeping its x
            // position.
            _viewAttended.setCenter(new Point(_viewAttended.getCenter().x, _viewContent.getBounds().size.height / 2));
        }

        frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    /**
     * Adds a label to the content view in the given font at the default size, measures it against
     * the frame's width and writes the measured size back into the passed Rect, which is why the
     * metadata calls pass a copy.
     */
    private TextView createLabelWithFont(Typeface font, Rect frameLabel, String textValue)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);
        // Default color for these labels; the title call overrides it afterwards.
        label.setTextColor(Styles.colorTextAlternative1());
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        label.setText(textValue);
        frameLabel.size = customViewMeasureViewWithMaxWidth(label, frameLabel.width());
        label.setLayoutParams(frameLabel.toLayoutParams());

        return label;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if(event.getSource() == _userContainer)
        {
            if(event.getPropertyName().equals("Photo") == true)
            {
                showPhoto();
            }
            else if(event.getPropertyName().equals("badgeCount") == true)
            {
                updateState();
            }
        }
    }
}
