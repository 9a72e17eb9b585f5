/*
 * Badge tile for a single game: a square image over a two-line caption, with the image and text
 * chosen from the game and badge level. The game comes in as the constructor parameter through
 * initialize. loadView builds the children and sizes the tile, and setBadge refreshes the content.
 * scaleWithFactor applies a persistent visual scale, and show applies it again.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.view.styles.Styles;

public class GameBadgeView extends CustomView
{
	//--------------------------------------------------------------------------------------------------------------------------
	//--private variables
	//--------------------------------------------------------------------------------------------------------------------------
	private Games.games _game;
	private Games.badges _badge;
	private float _scale;
	private ImageView _viewImage;
	private TextView _labelText;

	public GameBadgeView(Context context) {
		super(context);
	}

	public GameBadgeView(Context context, Object parameter) {
		super(context, parameter);
		//---------------------------------------------------------------------------------
		//--super will call loadView and loadViewCompleted, all properties are set after this
		//---------------------------------------------------------------------------------
		_scale = 1.f;
	}

	/**
	 * Runs from the base constructor before this class's constructor body; the fields it sets have
	 * no initializers, so nothing resets them afterwards.
	 */
	@Override
	protected void initialize(Object parameter) {
		super.initialize(parameter);
		_game = (Games.games)parameter;
		_badge = Games.badges.BadgeNone;
	}

	/**
	 * Builds the drawable name as a per-game base plus a level suffix, e.g. GameCodebreaker with
	 * BadgeSilver gives "badge_qrcode_2", and the caption as game name plus level on a second
	 * line.
	 */
	private void updateState() {
		String imageName = null;
		String labelString = null;
		String name = null;
		
		switch(_game) {
		case GameAttentInPolls:
			name = getContext().getString(R.string.GamesNameAttendInPolls);
			imageName = "badge_pollattender";
			break;
		case GameCodebreaker:
			name = getContext().getString(R.string.GamesNameCodebreaker);
			imageName = "badge_qrcode";
			break;
		case GameDiscoverBeacons:
			name = getContext().getString(R.string.GamesNameDiscoverBeacons);
			imageName = "badge_beacondiscoverer";
			break;
		case GameShareContent:
			name = getContext().getString(R.string.GamesNameShareContent);
			imageName = "badge_socialsharer";
			break;
		case GameWhitePaperReader:
			name = getContext().getString(R.string.GamesNameWhitePaperReader);
			imageName = "badge_bookworm";
			break;
		}
		// BadgeNone uses suffix "_0" and leaves labelString null, which clears the caption; the
		// default branch shows the name alone with no suffix.
		switch(_badge) {
		case BadgeBronze:
			imageName += "_1";
			labelString = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeBronze));
			break;
		case BadgeGold:
			imageName += "_3";
			labelString = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeGold));
			break;
		case BadgeNone:
			imageName += "_0";
			break;
		case BadgeSilver:
			imageName += "_2";
			labelString = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeSilver));
			break;
		default:
			labelString = name;
			break;
		}
		// Looks up the drawable by name at runtime; getIdentifier returns 0 when no resource of
		// that name exists.
		int resource = this.getResources().getIdentifier(imageName, "drawable", this.getContext().getPackageName());
		_viewImage.setImageResource(resource);
		_labelText.setText(labelString);;
	}

	public void scaleWithFactor(float factor) {
		_scale = factor;
		// Scales from 1 to factor around the top-left corner, with zero duration and fillAfter so
		// the result stays. This changes only drawing, not the layout size.
		ScaleAnimation animation = new ScaleAnimation(1.f, factor, 1.f, factor, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		this.startAnimation(animation);
	}

	@Override
	public void show() {
		// Applies the stored scale again when the badge is shown.
		super.show();
		scaleWithFactor(_scale);
	}

	@Override
	protected void loadView() {
		super.loadView();
		//-----------------------------------------------------------------------------------------------
		//--vars
		//-----------------------------------------------------------------------------------------------
		CustomView.Rect frame = new CustomView.Rect(0,0, Styles.ConvertDPToPX(140.f), 0);
		//-----------------------------------------------------------------------------------------------
		//--clickable
		//-----------------------------------------------------------------------------------------------
		this.setClickable(false);
		//-----------------------------------------------------------------------------------------------
		//--view image
		//-----------------------------------------------------------------------------------------------
		CustomView.Rect viewImageFrame = new CustomView.Rect(0,0, frame.size.width, frame.size.width);
		_viewImage = new ImageView(this.getContext());
		this.addView(_viewImage);
		// Image is a square as wide as the tile.
		_viewImage.setLayoutParams(viewImageFrame.toLayoutParams());
		//-----------------------------------------------------------------------------------------------
		//--label text
		//-----------------------------------------------------------------------------------------------
		_labelText = new TextView(this.getContext());
		this.addView(_labelText);
		_labelText.setLines(2);
		_labelText.setTextColor(Color.BLACK);
		_labelText.setTypeface(Styles.fontName1());
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
		_labelText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		//--get label height
		_labelText.setText("Measure\nMeasure");
		// A two-line sample text is measured at the tile width to fix the label height before any
		// real text is set, and is cleared right after.
		int labelHeight = this.customViewMeasureViewWithMaxWidth(_labelText, frame.size.width).height;
		_labelText.setText(null);
		
		// Label sits below the image plus the default margin; with a 420px width, a 24px margin
		// and a 100px label, it spans y 444..544.
		CustomView.Rect labelFrame = new CustomView.Rect(0, viewImageFrame.bottom() + Styles.marginDefault(), frame.size.width, labelHeight);
		_labelText.setLayoutParams(labelFrame.toLayoutParams());

		// Tile height ends at the label bottom (544 in that example), and setFrame commits the
		// size.
		frame.size.height = labelFrame.bottom();
		this.setFrame(frame);
	}

	public void setBadge(Games.badges badge) {
		_badge = badge;
		updateState();
	}
	
	public ImageView getViewImage() {
		return _viewImage;
	}
	public TextView getLabelText() {
		return _labelText;
	}
}
