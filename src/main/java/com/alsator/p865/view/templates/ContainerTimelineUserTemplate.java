/*
 * Shows a user as a timeline row, supplying the row's icon and two subtitles from the user
 * container the template was initialized with. The icon is the user's photo file, scaled to the
 * icon view's size, when that file exists; otherwise it is the bundled default user image.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

public class ContainerTimelineUserTemplate extends ContainerTimelineBaseTemplate {
    public ContainerTimelineUserTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    private ContainerUser _userContainer;

    @Override
    protected void initialize(Object containerBase) {
        super.initialize(containerBase);

        _userContainer = (ContainerUser) containerBase;
    }

    @Override
    protected Bitmap timelineBaseTemplateGetIcon() {
        ContentResource content = _userContainer.getPhoto();
        // Falls through to the default icon when there is no photo resource, the resource has no
        // path, or no file exists at that path.
        if (content != null && content.getValue() != null) {
            File file = new File(content.getValue());
            if (file.exists()) {
                // The target size comes from the icon view's current layout parameters, so the
                // bitmap matches the frame it will fill.
                CustomView.Rect iconFrame = CustomView.Rect.fromLayoutParams(_imageViewIcon.getLayoutParams());
                return Styles.getBitmapFromFile(file, iconFrame.size);
            }
        }

        BitmapDrawable icon = null;
        icon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_user_default);
        return icon.getBitmap();
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle1() {
        // The subtitles are the values of metadata 8 and 6, which may be null.
        return _userContainer.getValueForMetadata(8);
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle2() {
        return _userContainer.getValueForMetadata(6);
    }
}
