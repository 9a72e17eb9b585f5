/*
 * Default preview for containers, with three layouts chosen in loadView. The first is a full-width
 * preview image scaled to keep its aspect ratio. The second stacks optional notes on the left
 * beside a title over an optional subtitle. The third is a row of a 32dp icon next to the title
 * and subtitle, centered vertically. The icon and preview-image resources found in initialize
 * decide the layout and which file supplies the bitmap. The bitmap loads only while the template
 * is visible, and is refreshed on show, hide and "IconFileHash" or "PreviewFileHash" changes.
 * Subclasses can change the texts through the three getter hooks and reuse loadViewSimple.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPreviewDefaultTemplate extends ContainerPreviewBaseTemplate {

	// ==================================================
	// Private Fields (ContainerPreviewDefaultTemplate)
	// ==================================================

	private ContentResource _resourceIcon;
	private ContentResource _resourcePreviewImage;
	
	private ImageView _imageView;
	private TextView _labelTitle;
	private TextView _labelSubtitle;

	/**
	 * Null unless the notes layout ran with non-empty notes.
	 */
	protected TextView _labelNotes;
	
	// =========================================================
	// Constructor & Initializer (ContainerPreviewDefaultTemplate)
	// =========================================================

    public ContainerPreviewDefaultTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // =============================================
    // Methods (ContainerPreviewDefaultTemplate)
    // =============================================

    @Override
	protected void initialize(Object object) {
		super.initialize(object);
		
		// Both resources are looked up by the container's file paths. A null preview image rules
		// out the image layout, and a null icon stops the simple layout from adding an image view.
		_resourceIcon = (ContentResource)_container.getPropertyWithValue(_container.getFilePathIcon());
		_resourcePreviewImage = (ContentResource)_container.getPropertyWithValue(_container.getFilePathPreviewImage());
	}

	private void updateLayoutToWidth(int width) {
		// The x cursor starts at one margin.
		int previous = Styles.marginDefault();

		if (_labelNotes != null) {
			// The notes are measured at the full available width, and their height is then
			// measured at the width they actually took.
			CustomView.Rect frameNotes = new CustomView.Rect(previous, Styles.marginDefault() / 2, customViewMeasureViewWithMaxWidth(_labelNotes, width).width, 0);
			frameNotes.size.height = customViewMeasureViewWithMaxWidth(_labelNotes, frameNotes.width()).height;
			_labelNotes.setLayoutParams(frameNotes.toLayoutParams());
			
			// The notes' right edge is added to the starting margin. For example, with a margin of
			// 8 and notes 40 wide, the right edge is 48 and the title starts at x 56.
			previous += frameNotes.right();
		}
		
		int widthTitle = width - previous;
		// The title width is what remains after the cursor, less one margin. For example, a width
		// of 300 with the cursor at 56 gives widthTitle 244 and a title width of 236.
		CustomView.Rect frameTitle = new CustomView.Rect(previous, Styles.marginDefault() / 2, widthTitle - Styles.marginDefault(), 0);
		frameTitle.size.height = customViewMeasureViewWithMaxWidth(_labelTitle, frameTitle.width()).height;
		_labelTitle.setLayoutParams(frameTitle.toLayoutParams());

		if (_labelSubtitle != null) {
			// The subtitle sits directly under the title, at the same x and width.
			CustomView.Rect frameSubtitle = new CustomView.Rect(previous, frameTitle.bottom(), widthTitle - Styles.marginDefault(), 0);
			frameSubtitle.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle, frameSubtitle.width()).height;
			_labelSubtitle.setLayoutParams(frameSubtitle.toLayoutParams());
		}
	}

	private void updateLayoutToHeight(int height) {
		// Nothing depends on the measured height yet
	}
	
	private void updateImage() {
		Bitmap bitmap = null;

		// When the template is hidden or has no image view, no bitmap is made and any bitmap
		// already shown stays in place.
		if (getIsVisible() && _imageView != null) {
			String filePath = null;

			// The preview image's path takes precedence over the icon's.
			if (_resourcePreviewImage != null) {
				filePath = _container.getFilePathPreviewImage();
			} else if (_resourceIcon != null) {
				filePath = _container.getFilePathIcon();
			}
	
			// The bitmap is requested at the image view's laid-out size.
			bitmap = Styles.getBitmapFromFile(filePath, CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).size);
		}

		if (bitmap != null) {
			_imageView.setImageBitmap(bitmap);
		}
	}

	// =============================================
	// Super Implementation (ContainerPreviewDefaultTemplate)
	// =============================================

	@Override
	public void show() {
		super.show();
		
		updateImage();
	}
	
	@Override
	public void hide() {
		super.hide();
		
		updateImage();
	}

	@Override
	protected void loadView() {
		super.loadView();
		
		// The preview image wins first. Otherwise the notes layout is used when notes exist, or
		// when there is no icon path but there is a subtitle. An empty notes string still selects
		// it, but no notes label is then made.
		if (_resourcePreviewImage != null) {
			loadViewWithPreviewImage();
		} else if ((_container.getFilePathIcon() == null && previewDefaultTemplateGetSubtitle() != null) || previewDefaultTemplateGetNotes() != null) {
			loadViewWithSubtitleOrNotes();
		} else {
			loadViewSimple();
		}
	}
	
	private void loadViewWithPreviewImage() {
		// Both backgrounds become transparent (color 0), so only the image shows.
		setBackgroundColor(0);
		_viewContent.setBackgroundColor(0);
		
		// Keep the preview image's aspect ratio at the content width
		CustomView.Rect frame = _viewContent.getFrame();
		// The image's aspect ratio is kept at the content width. For example, a 1000x500 image at
		// width 320 gives a height of 160. A pixel width of 0 gives a height of 0 instead of
		// dividing by zero.
		frame.size.height = (int)(_resourcePreviewImage.getPixelWidth() == 0 ? 0.0F : _resourcePreviewImage.getPixelHeight() * ((float)frame.size.width / _resourcePreviewImage.getPixelWidth()));
		_viewContent.setFrame(frame);
		
		_imageView = new ImageView(getContext());
		_viewContent.addView(_imageView);
		
		// The image view fills the content bounds.
		_imageView.setLayoutParams(_viewContent.getBounds().toLayoutParams());
		
		CustomView.Rect frameTemplate = getFrame();
		// The template ends at the content's bottom, so a colored bar above is included.
		frameTemplate.size.height = _viewContent.getFrame().origin.y + _viewContent.getFrame().size.height;
		setFrame(frameTemplate);
	}
	
	private void loadViewWithSubtitleOrNotes() {
		String subtitle = previewDefaultTemplateGetSubtitle();
		String notes = previewDefaultTemplateGetNotes();

		if (notes != null && notes.length() > 0) {
			_labelNotes = new TextView(getContext());
			_viewContent.addView(_labelNotes);
			
			_labelNotes.setTextColor(Styles.colorTextAlternative1());
			_labelNotes.setTypeface(Styles.fontDefault());
			_labelNotes.setTextSize(0, Styles.fontSizeDefault());
			_labelNotes.setText(Html.fromHtml(notes));
		}
		
		_labelTitle = new TextView(getContext());
		_viewContent.addView(_labelTitle);
		
		_labelTitle.setTextColor(Styles.colorTextDefault());
		_labelTitle.setTypeface(Styles.fontDefault());
		_labelTitle.setTextSize(0, Styles.fontSizeDefault());
		_labelTitle.setText(previewDefaultTemplateGetTitle());
		
		if (subtitle != null) {
			_labelSubtitle = new TextView(getContext());
			_viewContent.addView(_labelSubtitle);
			
			_labelSubtitle.setTextColor(Styles.colorTextAlternative1());
			_labelSubtitle.setTypeface(Styles.fontDefault());
			_labelSubtitle.setTextSize(0, Styles.fontSizeDefault());
			_labelSubtitle.setText(subtitle);
		}

		// The available width is the content width minus a margin on each side.
		updateLayoutToWidth(_viewContent.getBounds().width() - (Styles.marginDefault() * 2));
		
		CustomView.Rect frameTop = new CustomView.Rect();
		
		for (int item = 0; item < _viewContent.getChildCount(); item++) {
			// The union of all child frames, starting from an empty rect, gives a bottom equal to
			// the lowest child's bottom.
			frameTop = frameTop.union(CustomView.Rect.fromLayoutParams(_viewContent.getChildAt(item).getLayoutParams()));
		}
		
		int height = frameTop.bottom();
		updateLayoutToHeight(height);
		
		// A half margin is added below to match the half-margin top offset of the labels.
		height += Styles.marginDefault() / 2;

		CustomView.Rect frame = _viewContent.getFrame();
		frame.size.height = height;
		_viewContent.setFrame(frame);
		
		CustomView.Rect frameTemplate = getFrame();
		frameTemplate.size.height = _viewContent.getFrame().bottom();
		setFrame(frameTemplate);
	}
	
	protected void loadViewSimple() {
		int previous = Styles.marginDefault() * 2;

		// The icon is shown only when its resource reports a positive pixel height.
		if (_resourceIcon != null && _resourceIcon.getPixelHeight() > 0) {
			_imageView = new ImageView(getContext());
			_viewContent.addView(_imageView);
			_imageView.setLayoutParams(new CustomView.Rect(previous, 0, Styles.ConvertDPToPX(32.0F), Styles.ConvertDPToPX(32.0F)).toLayoutParams());
			_imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			// The text starts two margins after the icon's right edge.
			previous = CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).right() + (Styles.marginDefault() * 2);
		}

		TextView labelTitle = new TextView(getContext());
		_viewContent.addView(labelTitle);

		labelTitle.setTextColor(Styles.colorTextDefault());
		labelTitle.setText(_container.getTitle());
		labelTitle.setTypeface(Styles.fontMedium());
		labelTitle.setTextSize(0, Styles.fontSizeDefault());

		CustomView.Rect frameTitle = new CustomView.Rect(previous, 0, _viewContent.getBounds().width() - previous - (Styles.marginDefault() * 2), 0);
		frameTitle.size.height = customViewMeasureViewWithMaxWidth(labelTitle, frameTitle.width()).height;

		labelTitle.setLayoutParams(frameTitle.toLayoutParams());
		
		TextView labelSubtitle = null;
		
		if (_container.getPreviewSubtitle() != null && _container.getPreviewSubtitle().length() > 0) {
			labelSubtitle = new TextView(getContext());
			_viewContent.addView(labelSubtitle);
			
			labelSubtitle.setTextColor(Styles.color2());
			labelSubtitle.setText(_container.getPreviewSubtitle());
			labelSubtitle.setTypeface(Styles.fontDefault());
			labelSubtitle.setTextSize(0, Styles.fontSizeDefault());

			CustomView.Rect frameSubtitle = new CustomView.Rect(previous, 0, _viewContent.getBounds().width() - previous - (Styles.marginDefault() * 2), 0);
			// The subtitle's height is measured at the title's width, which equals its own frame
			// width.
			frameSubtitle.size.height = customViewMeasureViewWithMaxWidth(labelSubtitle, frameTitle.width()).height;
			frameSubtitle.origin.y = frameTitle.bottom();
			
			labelSubtitle.setLayoutParams(frameSubtitle.toLayoutParams());
		}

		CustomView.Rect frame = _viewContent.getFrame();
		// The content height is the lowest bottom of the title, icon and subtitle, plus two
		// margins.
		frame.size.height = frameTitle.bottom();
		
		if (_imageView != null) {
			frame.size.height = Math.max(frame.size.height, CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).bottom());
		}
		
		if (labelSubtitle != null) {
			frame.size.height = Math.max(frame.size.height, CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams()).bottom());
		}
		
		frame.size.height += Styles.marginDefault() * 2;
		
		_viewContent.setFrame(frame);
		
		if (_imageView != null) {
			CustomView.Rect frameImage = CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams());
			// The icon is centered vertically. For example, a content height of 80 and a 64-high
			// icon give y 8.
			frameImage.origin.y = (_viewContent.getBounds().height() - frameImage.height()) / 2;
			
			_imageView.setLayoutParams(frameImage.toLayoutParams());
		}

		// Center the title/subtitle block vertically
		CustomView.Rect frameTitleNew = CustomView.Rect.fromLayoutParams((labelSubtitle != null ? labelSubtitle : labelTitle).getLayoutParams());
		// The title block moves down by half the space left below its lowest label. For example,
		// with a content height of 80 and a subtitle bottom of 50, the title moves from y 0 to y
		// 15, and the subtitle is re-placed at the title's new bottom.
		frameTitle.origin.y = frameTitle.origin.y + (_viewContent.getBounds().height() - frameTitleNew.bottom()) / 2;
		labelTitle.setLayoutParams(frameTitle.toLayoutParams());
		
		if (labelSubtitle != null) {
			CustomView.Rect frameSubtitle = CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams());
			frameSubtitle.origin.y = frameTitle.bottom();
		
			labelSubtitle.setLayoutParams(frameSubtitle.toLayoutParams());
		}

		CustomView.Rect frameTemplate = getFrame();
		frameTemplate.size.height = _viewContent.getFrame().bottom();

		setFrame(frameTemplate);
	}

	@Override
	protected boolean previewBaseTemplateHasColoredBar() {
		// The bar appears only when the container has a nonzero preview color.
		return _container.getColorPreview() != 0;
	}

	protected String previewDefaultTemplateGetTitle() {
		return _container.getTitle();
	}
	
	protected String previewDefaultTemplateGetSubtitle() {
		return _container.getPreviewSubtitle();
	}
	
	protected String previewDefaultTemplateGetNotes() {
		return _container.getPreviewNotes();
	}

	@Override
	public void propertyChange(PropertyChangeEvent pEvent) {
		super.propertyChange(pEvent);

		if (pEvent.getSource() == _container) {
			// Both properties reload the bitmap through updateImage. The path it uses is still
			// chosen from the resource fields that initialize set.
			if (pEvent.getPropertyName().equals("IconFileHash")) {
				updateImage();
			} else if (pEvent.getPropertyName().equals("PreviewFileHash")) {
				updateImage();
			}
		}
	}

}
