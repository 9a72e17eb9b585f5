/*
 * Shows a badge-award dialog: a white card centred in the container, with a coloured headline, a
 * close button at the top right, a transparent button over the lower area, and the result's badge
 * centred below the headline. loadView reads the result from _badgeDialog, so initialize must have
 * stored it first. load and showCompleted make the background image, badge image and badge text
 * transparent. showCompleted then fades those three in one after another, each fade started from
 * the previous one's end listener. The close button runs the close command, and the lower button
 * runs the achievements command when it is present and can execute.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBadge;
import com.alsator.p865.view.controls.AlphaAnimation;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

public class DialogBadgeTemplate extends DialogBaseTemplate {
	private CustomView _viewDialog;
	private ImageView _viewImageBackground;
	private GameBadgeView _viewBadge;
	private CustomButton _buttonArchievements;
	private CustomButton _buttonClose;
	/**
	 * Set in initialize. Supplies the commands used by buttonClicked and the result whose game and
	 * badge loadView displays.
	 */
	private DialogBadge _badgeDialog;

	public DialogBadgeTemplate(ContainerBase container, Context context) {
		super(container, context);
	}

	protected void initialize(Object data) {
		super.initialize(data);

		_badgeDialog = (DialogBadge)data;
	}

	protected void buttonClicked(View view) {
		super.buttonClicked(view);

		// Close runs without checks, but the achievements command is checked for null and
		// canExecute first, so a tap does nothing when it is absent or disabled.
		if (view == _buttonClose) {
			_badgeDialog.getCommandClose().execute(null);
		} else if (view == _buttonArchievements) {
			if (_badgeDialog.getCommandArchievements() != null && _badgeDialog.getCommandArchievements().canExecute(null)) {
				_badgeDialog.getCommandArchievements().execute(null);
			}
		}
	}

	/**
	 * Makes the card fully visible and the three fading parts fully transparent, which is the
	 * starting point the fade chain expects.
	 */
	private void resetAnimations() {
		_viewDialog.setAlpha(1f);
		_viewImageBackground.setAlpha(0f);
		_viewBadge.getViewImage().setAlpha(0f);
		_viewBadge.getLabelText().setAlpha(0f);
	}

	@Override
	public void load() {
		super.load();
		resetAnimations();
	}

	public void showCompleted(boolean animated) {
		super.showCompleted(animated);

		// Resets before fading, so a repeated show starts again from transparent parts.
		resetAnimations();

		showBackgroundImage(animated);
	}

	/**
	 * First of three chained fades: background, then badge image, then badge text. When animated
	 * is false the duration is 0, but the chain still passes through each end listener, so every
	 * step jumps straight to its end.
	 */
	private void showBackgroundImage(final boolean animated) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(_viewImageBackground, 1f);
		alphaAnimation.setDuration(animated ? getDefaultAnimationDuration() : 0);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setAnimationListener(new SimplifiedAnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				showBadgeImage(animated);
			}
		});

		_viewImageBackground.startAnimation(alphaAnimation);
	}

	/**
	 * Started only from the background fade's end listener, and in turn starts the text fade when
	 * it ends.
	 */
	private void showBadgeImage(final boolean animated) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(_viewBadge.getViewImage(), 1f);
		alphaAnimation.setDuration(animated ? getDefaultAnimationDuration() : 0);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setAnimationListener(new SimplifiedAnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				showBadgeText(animated);
			}
		});
		
		_viewBadge.getViewImage().startAnimation(alphaAnimation);
	}

	/**
	 * Last link of the chain, so it sets no listener.
	 */
	private void showBadgeText(boolean animated) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(_viewBadge.getLabelText(), 1f);
		alphaAnimation.setDuration(animated ? getDefaultAnimationDuration() : 0);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		_viewBadge.getLabelText().startAnimation(alphaAnimation);
	}

	@Override
	public void hide() {
		super.hide();
		// The card goes to alpha 0 here and returns to 1 only through resetAnimations in load or
		// showCompleted.
		_viewDialog.setAlpha(0f);
	}

	protected void loadView() {
		super.loadView();

		// The drawable's intrinsic width and height become the card's size, so the card matches
		// the background image exactly.
		Drawable drawableBackgroundImage = getContext().getResources().getDrawable(R.drawable.bg_new_badge);
		
		_viewDialog = new CustomView(getContext());
		addView(_viewDialog);
		_viewDialog.setFrame(new CustomView.Rect(0, 0, drawableBackgroundImage.getIntrinsicWidth(), drawableBackgroundImage.getIntrinsicHeight()));
		_viewDialog.setCenter(new CustomView.Point(getBounds().size.width / 2, getBounds().size.height / 2));
		_viewDialog.setBackgroundColor(Styles.colorWhite());

		_viewImageBackground = new ImageView(getContext());
		_viewDialog.addView(_viewImageBackground);
		_viewImageBackground.setLayoutParams(_viewDialog.getBounds().toLayoutParams());
		_viewImageBackground.setImageDrawable(drawableBackgroundImage);

		TextView labelHeadline = new TextView(getContext());
		_viewDialog.addView(labelHeadline);
		CustomView.Rect rectLabelHeadline = new CustomView.Rect(0, 0, _viewDialog.getBounds().size.width, Styles.ConvertDPToPX(35f));
		labelHeadline.setLayoutParams(rectLabelHeadline.toLayoutParams());
		labelHeadline.setBackgroundColor(Styles.color1());
		labelHeadline.setGravity(Gravity.CENTER);
		labelHeadline.setSingleLine();
		labelHeadline.setTextColor(Styles.colorWhite());
		labelHeadline.setTypeface(Styles.fontName1());
		labelHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
		labelHeadline.setText(R.string.BadgeDialogCongratulations);

		_buttonClose = baseViewCreateButtonWithImage(R.drawable.button_close);
		_viewDialog.addView(_buttonClose);
		// Shifts the close button right by the card width minus its own width, pinning it to the
		// top right corner; for example, a 300 px card and a 40 px button give x = 260.
		_buttonClose.setFrame(_buttonClose.getFrame().offset(_viewDialog.getBounds().size.width - _buttonClose.getFrame().size.width, 0));

		_buttonArchievements = new CustomButton(getContext());
		_viewDialog.addView(_buttonArchievements);
		CustomView.Rect rectButtonArchievements = new CustomView.Rect(0, rectLabelHeadline.bottom(), _viewDialog.getBounds().size.width, 0);
		// The button fills the dialog from below the headline to its bottom.
		rectButtonArchievements.size.height = _viewDialog.getBounds().size.height - rectButtonArchievements.origin.y;
		_buttonArchievements.setFrame(rectButtonArchievements);
		_buttonArchievements.setOnClickListener(this);
		// Transparent, so it acts as a tap area covering everything below the headline without
		// painting over the card.
		_buttonArchievements.setBackgroundColor(Color.TRANSPARENT);
		
		_viewBadge = new GameBadgeView(getContext(), _badgeDialog.getResult().getGame());
		_viewDialog.addView(_viewBadge);
		_viewBadge.setBadge(_badgeDialog.getResult().getBadge());
		// Centres the badge in the area below the headline; for example, a 100 px headline and a
		// 400 px card give centre y = 100 + 300 / 2 = 250.
		_viewBadge.setCenter(new CustomView.Point(_viewDialog.getBounds().size.width / 2, rectLabelHeadline.bottom() + (_viewDialog.getBounds().size.height - rectLabelHeadline.bottom()) / 2));
	}

	@Override
	public long getDefaultAnimationDuration() {
		return 700;
	}
}
