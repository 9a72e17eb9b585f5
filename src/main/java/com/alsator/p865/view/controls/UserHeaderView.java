package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

/**
 * Header for a user: photo framed by the icon_layer ring on the left, and title, job (metadata 8)
 * and company (metadata 6) stacked beside it. The height follows from the width, so a setFrame
 * with any height is corrected at once. Bitmaps are loaded on show and released on hide.
 */
public class UserHeaderView extends CustomView
{
	//------------------------------------------------------------------------------------------------------------------------------
	//--listener interface
	//------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Extends ICustomViewListener so one object can be passed to setListener for both callbacks.
	 */
	public interface IUserHeaderViewListener extends CustomView.ICustomViewListener {
		void userHeaderViewSelected(UserHeaderView view);
	}
	//------------------------------------------------------------------------------------------------------------------------------
	//--private variables
	//------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Shared across all instances and loaded once, on first initialize; its intrinsic size sets
	 * the photo area.
	 */
	private static BitmapDrawable _imageOverlay;

	private ContainerUser _userContainer;
	/**
	 * Picked photo that is shown instead of the user's stored photo while set.
	 */
	private File _filePhoto;
	private ViewGroup.MarginLayoutParams _insets;
	private ImageView _imageViewPhoto;
	private ImageView _imageViewPhotoOverlay;
	private TextView _labelTitle;
	private TextView _labelJob;
	private TextView _labelCompany;
	/**
	 * Set while the layout runs, because the layout itself calls setFrame with the new height.
	 */
	private boolean _isUpdatingLayout;

	public UserHeaderView(ContainerUser user, Context context) {
		super(context, user);
	}

	/**
	 * Runs inside the super constructor before loadView, so the user and the overlay are there
	 * when the children are built.
	 */
	@Override
	protected void initialize(Object parameter) {
		super.initialize(parameter);
		// Any other parameter type fails this cast. Null is accepted and leaves the title, job and
		// company empty.
		_userContainer = (ContainerUser)parameter;

		if(_imageOverlay == null) {
			// Loaded through the first instance's context and then kept in the static field for
			// every later header.
			_imageOverlay = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer);
		}
	}

	@Override
	protected void loadView() {
		// Installs the layout params that setFrame casts, so a frame can be set before the header
		// has a parent.
		super.loadView();

		int margin = Styles.marginDefault();

		//-----------------------------------------------------------------------------------------------
		//--photo: the ring has the overlay's size, the photo is inset by one margin inside it
		//-----------------------------------------------------------------------------------------------
		Rect frameImage = new Rect(margin, margin, _imageOverlay.getIntrinsicWidth(), _imageOverlay.getIntrinsicHeight());

		_imageViewPhoto = new ImageView(getContext());
		addView(_imageViewPhoto);
		_imageViewPhoto.setLayoutParams(frameImage.inset(new Size(margin, margin)).toLayoutParams());
		_imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

		_imageViewPhotoOverlay = new ImageView(getContext());
		addView(_imageViewPhotoOverlay);
		// The ring is added after the photo, so it is drawn over it.
		_imageViewPhotoOverlay.setLayoutParams(frameImage.toLayoutParams());

		//-----------------------------------------------------------------------------------------------
		//--labels: empty job or company lines are left out
		//-----------------------------------------------------------------------------------------------
		String textTitle = _userContainer != null ? _userContainer.getTitle() : null;
		String textJob = _userContainer != null ? _userContainer.getValueForMetadata(8) : null;
		String textCompany = _userContainer != null ? _userContainer.getValueForMetadata(6) : null;

		_labelTitle = createLabel(Styles.fontMedium(), Styles.fontSize2(), Styles.colorTextDefault(), textTitle);
		_labelJob = createLabel(Styles.fontDefault(), Styles.fontSizeDefault(), Styles.color2(), textJob);
		_labelCompany = createLabel(Styles.fontDefault(), Styles.fontSizeDefault(), Styles.colorTextAlternative1(), textCompany);

		//-----------------------------------------------------------------------------------------------
		//--tap
		//-----------------------------------------------------------------------------------------------
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(_listener instanceof IUserHeaderViewListener) {
					((IUserHeaderViewListener)_listener).userHeaderViewSelected(UserHeaderView.this);
				}
			}
		});
	}

	private TextView createLabel(Typeface font, float fontSize, int color, String text) {
		TextView label = new TextView(getContext());
		addView(label);
		label.setTypeface(font);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		label.setTextColor(color);
		label.setText(text);
		// A GONE label gets zero size in the layout, so an empty job or company leaves no gap.
		label.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		// Every label has layout params from the start; the layout reads them and replaces them.
		label.setLayoutParams(new Rect().toLayoutParams());
		return label;
	}

	@Override
	protected void customViewUpdateLayout() {
		super.customViewUpdateLayout();
		userHeaderViewUpdateLayout();
	}

	/**
	 * Places the labels for the current width and sets the height to the taller of photo and text
	 * plus one margin. The text column ends one margin plus the right inset short of the right
	 * edge, and is centred vertically on the photo when it is shorter.
	 */
	private void userHeaderViewUpdateLayout() {
		// Returns when already running (the re-entry from setFrame below), before loadView has
		// built the labels, or while there is no frame.
		if(_isUpdatingLayout || _labelTitle == null || getFrame() == null) return;
		// Cleared only at the end of this path; the early return above never sets it.
		_isUpdatingLayout = true;

		int margin = Styles.marginDefault();
		int insetRight = _insets != null ? _insets.rightMargin : 0;
		Rect frameImage = Rect.fromLayoutParams(_imageViewPhotoOverlay.getLayoutParams());

		// The text column starts one margin to the right of the ring.
		int left = frameImage.right() + margin;
		// Example: width 360, ring right edge 108, margin 8, right inset 40 gives left 116 and
		// width 196. A narrower header clamps the width to 0.
		int width = Math.max(0, getBounds().width() - left - margin - insetRight);

		TextView[] labels = new TextView[] { _labelTitle, _labelJob, _labelCompany };
		Size[] sizes = new Size[labels.length];
		int heightText = 0;

		for(int i = 0; i < labels.length; i++) {
			// Hidden labels and a column with no room take no space.
			if(labels[i].getVisibility() == View.GONE || width == 0) {
				sizes[i] = new Size(0, 0);
			}
			else {
				sizes[i] = customViewMeasureViewWithMaxWidth(labels[i], width);
			}
			heightText += sizes[i].height;
		}

		// Example: photo 100 high and text 60 high give y = margin + 20. Text taller than the
		// photo starts at the top margin.
		int y = margin + Math.max(0, (frameImage.height() - heightText) / 2);

		for(int i = 0; i < labels.length; i++) {
			labels[i].setLayoutParams(new Rect(left, y, sizes[i].width, sizes[i].height).toLayoutParams());
			y += sizes[i].height;
		}

		Rect frame = getFrame();
		// The header reaches down to whichever is lower, ring or text, plus one margin.
		int height = Math.max(frameImage.bottom(), y) + margin;

		// Only a change calls setFrame, so once the height is stable the round ends.
		if(frame.height() != height) {
			frame.size.height = height;
			// Sizes the header and tells the listener; the guard stops the nested layout call.
			setFrame(frame);
		}

		_isUpdatingLayout = false;
	}

	/**
	 * Falls back to the default user icon when there is no picked photo and no stored photo, or
	 * the file is missing or gives no bitmap.
	 */
	private void showPhoto() {
		Bitmap imageProfile = null;
		// The photo view's size is passed to the loader together with the file.
		Size sizePhoto = Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).size;

		// A picked file comes before the stored photo.
		File fileImage = _filePhoto;

		if(fileImage == null && _userContainer != null && _userContainer.getPhoto() != null && _userContainer.getPhoto().getValue() != null) {
			// The stored photo's value is taken as a file path.
			fileImage = new File(_userContainer.getPhoto().getValue());
		}

		// A missing file is not read and falls through to the default icon.
		if(fileImage != null && fileImage.exists()) {
			imageProfile = Styles.getBitmapFromFile(fileImage, sizePhoto);
		}

		if(imageProfile == null) {
			imageProfile = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default)).getBitmap();
		}

		_imageViewPhoto.setImageBitmap(imageProfile);
		// The overlay is set again here because releasePhoto clears it on every hide.
		_imageViewPhotoOverlay.setImageDrawable(_imageOverlay);
	}

	private void releasePhoto() {
		// The transparent colour replaces the bitmaps, so the views stop holding them while
		// hidden.
		_imageViewPhoto.setImageResource(android.R.color.transparent);
		_imageViewPhotoOverlay.setImageResource(android.R.color.transparent);
	}

	@Override
	public void show() {
		super.show();
		showPhoto();
	}

	@Override
	public void hide() {
		super.hide();
		releasePhoto();
	}

	/**
	 * Keeps the user and the child views: folder templates dispose a header they scroll away and
	 * later add the same instance again. Only the bitmaps are released.
	 */
	@Override
	public void dispose() {
		super.dispose();
		releasePhoto();
	}
	//-----------------------------------------------------------------------------
	//--property getters / setters
	//-----------------------------------------------------------------------------
	/**
	 * Only the right margin is used: it keeps the text clear of a view the caller puts at the
	 * right edge.
	 */
	public void setInsets(ViewGroup.MarginLayoutParams insets) {
		_insets = insets;
		// Laid out again at once, since the right inset changes the text width and so possibly the
		// height.
		userHeaderViewUpdateLayout();
	}

	/**
	 * A non-null file is shown instead of the user's stored photo; null goes back to the stored
	 * photo. The photo is reloaded at once while the header is visible, otherwise on the next
	 * show.
	 */
	public void setPhoto(File photo) {
		_filePhoto = photo;

		// While hidden the file is only remembered, and show loads it.
		if(getIsVisible()) {
			showPhoto();
		}
	}
}
