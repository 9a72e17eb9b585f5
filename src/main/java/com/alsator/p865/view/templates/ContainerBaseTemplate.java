/*
 * Wraps a container's content in an Android view with up to four pieces: a top navigation bar, a
 * bottom tab bar, a scrollable content area and an optional social bar. Each bar button is mapped
 * to one of the container's commands. loadView builds the bars, the scroll view and the content
 * view. load then fits the navigation title between the side buttons and subscribes to the
 * container's property changes, and unload unsubscribes. initialize runs the container's load
 * command and dispose runs its unload command. Property changes and command availability changes
 * all lead to updateState, which refreshes the social titles, the tab highlight bars and the
 * badges. The middle tab button opens an animated overlay menu that is built on demand and torn
 * down again, and the view tracks the focused text field so it can hide the soft keyboard and
 * shrink the scroll view while the keyboard is open.
 */
package com.alsator.p865.view.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.BaseView;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.FrameAnimation;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.controls.IObservableScrollViewListener;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The collection, scroll, stack and text watcher callbacks have empty bodies here, so a subclass
 * overrides only the ones it needs; the property, command, focus and custom view callbacks do real
 * work.
 */
public class ContainerBaseTemplate extends BaseView implements
    PropertyChangeListener
  , ICommand.ICommandListener
  , ObservableCollection.IObservableCollectionListener<Object>
  , IObservableScrollViewListener
  , ObservableStack.IObservableStackListener<ContainerBase>
  , View.OnFocusChangeListener
  , TextWatcher
  , CustomView.ICustomViewListener
   {

  // constant
  private final int MenuActionPost = 1;
  /**
   * These action values are compared with the Integer value of the item picked in a
   * DialogPickerList in propertyChange, so each one must stay distinct.
   */
  private final int MenuActionStartChat = 2;
  private final int MenuActionPolling = 3;
  private final int MenuActionQAndA = 4;
  /**
   * propertyChange compares a dialog's context with this constant by reference, so only a dialog
   * created with this exact string instance is treated as the tab menu dialog.
   */
  private final String TagTabMenuDialog = "TagTabMenuDialog";

  // interface
  protected ContainerBase _container;

  /**
   * loadView asks this to decide whether to build the tab bar; a container with no user, or with a
   * user whose state is not completed, gets no tab bar and a taller scroll view.
   */
  protected boolean baseTemplateLoadsBarTab() {
    return this._container.getUser() == null ? false : this._container.getUser().getState() == ContainerLogin.StateCompleted;
  }

  /**
   * The navigation bar is only built when baseTemplateLoadsBarNavigation returns true; subclasses
   * override these three hooks to opt in or out of each bar.
   */
  protected CustomView _barNavigation;
  protected boolean baseTemplateLoadsBarNavigation() { return true; }
  protected boolean baseTemplateLoadsBarNavigationSearch() { return false; }
  protected boolean baseTemplateLoadsBarSocial() { return false; }

  protected CustomButton _barNavigationButtonBack;
  protected CustomButton _barNavigationButtonShare;
  protected TextView _barNavigationLabelTitle;
  /**
   * Called from load and again whenever the container reports a "title" change, so the label
   * follows the container; a null title is shown as an empty string.
   */
  protected void baseTemplateSetNavigationTitle() {

    // The label is absent when the navigation bar holds a search field instead, or when no
    // navigation bar was built.
    if (this._barNavigationLabelTitle == null) { return; }
    this._barNavigationLabelTitle.setText(this._container.getTitle() == null ? "" : this._container.getTitle());
  }
  protected EditText _barNavigationTextFieldSearch;
  protected BadgeView _barNavigationButtonNotificationsBadge;
  protected CustomButton _barNavigationButtonNotifications;

  /**
   * Tab bar and its buttons exist only when baseTemplateLoadsBarTab returned true during loadView;
   * every use of them checks the bar for null first.
   */
  protected CustomView _barTab;
  protected CustomButton _barTabButtonOverview;
  protected CustomButton _barTabButtonFeed;
  protected CustomButton _barTabButtonMenu;
  protected CustomButton _barTabButtonInbox;
  protected CustomButton _barTabButtonProfile;
  protected BadgeView _barTabButtonInboxBadge;

  /**
   * Non-null only while the overlay menu is on screen or fading out; menuToggle uses this nullness
   * as the open/closed state.
   */
  protected CustomView _barTabMenu;
  protected TextView _barTabMenuLabelTitle;
  protected CustomButton _barTabMenuButtonPolling;
  protected CustomButton _barTabMenuButtonQAndA;
  protected CustomButton _barTabMenuButtonPost;
  protected CustomButton _barTabMenuButtonChat;
  protected CustomButton _barTabMenuButtonMoments;
  protected CustomButton _barTabMenuButtonScan;

  /**
   * The scroll view fills the space between the navigation bar and the tab bar, and the content
   * view inside it is where subclasses and the social bar place their views.
   */
  protected ObservableScrollView _viewScroll;
  protected CustomView _viewContent;

  /**
   * Lives inside the content view, so it scrolls with the content; null when neither the like nor
   * the comment command can execute.
   */
  protected CustomView _barSocial;
  protected SocialButton _barSocialButtonLike;
  protected SocialButton _barSocialButtonComment;
  protected SocialButton _barSocialButtonReply;
  protected SocialButton _barSocialButtonShare;

  // variables
  protected CustomTextField _textFieldCurrent;

  /**
   * Keeps the keyboard resize from being applied twice when the show or hide callback fires more
   * than once in a row, since each resize is relative to the current height.
   */
  private boolean _isKeyboardVisible;

  // constructors
  public ContainerBaseTemplate(ContainerBase container, Context context) {
    super(context, container);
  }

  public ContainerBase getContainer() {
    return _container;
  }

  // protected
  @Override
  protected void initialize(Object _interface) {
    // The interface object is the container, so from here on every other method can rely on
    // _container being set.
    super.initialize(_interface);

    this._container = (ContainerBase) _interface;

    // Runs the load command only when the container supplies one and it can execute with a null
    // parameter; otherwise nothing is loaded.
    if (this._container.getCommandLoad() != null && this._container.getCommandLoad().canExecute(null)) { this._container.getCommandLoad().execute(null); }
  }

  @Override
  public void dispose() {

    // Runs the unload command under the same rule as the load command in initialize, and does so
    // before the base class disposes of the view.
    if (this._container.getCommandUnload() != null && this._container.getCommandUnload().canExecute(null)) { this._container.getCommandUnload().execute(null); }

    super.dispose();
  }

  @Override
  protected void updateState() {
    // Every bar element is optional, so each block first checks its view for null before writing
    // to it.
    super.updateState();

    // social like
    if (this._barSocialButtonLike != null) {
      // Zero and one get fixed strings and larger counts fill in the plural format; for example 5
      // likes formats SocialLikesPlural with 5, while 1 like shows SocialLikeSingular unchanged.
      String title = this._container.getLikesCount() == 0 ? this.getContext().getString(R.string.SocialLikeZero) :
              this._container.getLikesCount() == 1 ? this.getContext().getString(R.string.SocialLikeSingular) :
                      String.format(this.getContext().getString(R.string.SocialLikesPlural), this._container.getLikesCount());
      this._barSocialButtonLike.setTitle(title);
      // The like button is active according to the liked flag, while the comment and share buttons
      // below are active whenever their count is above zero.
      this._barSocialButtonLike.setIsActive( this._container.getLikesIsLiked());
    }

    if (this._barSocialButtonComment != null) {
      String title = this._container.getCommentsCount() == 0 ? this.getContext().getString(R.string.SocialCommentZero) :
              this._container.getCommentsCount() == 1 ? this.getContext().getString(R.string.SocialCommentSingular) :
                      String.format(this.getContext().getString(R.string.SocialCommentPlural), this._container.getCommentsCount());
      this._barSocialButtonComment.setTitle(title);
      this._barSocialButtonComment.setIsActive(this._container.getCommentsCount() > 0);
    }

    if (this._barSocialButtonShare != null) {
      String title = this._container.getSharesCount() == 0 ? this.getContext().getString(R.string.SocialShareZero) :
              this._container.getSharesCount() == 1 ? this.getContext().getString(R.string.SocialShareSingular) :
                      String.format(this.getContext().getString(R.string.SocialSharePlural), this._container.getSharesCount());
      this._barSocialButtonShare.setTitle(title);
      this._barSocialButtonShare.setIsActive(this._container.getSharesCount() > 0);
    }

    // tab bar buttons
    if (this._barTab != null) {
      // Only TabButton children are refreshed; the separator line, the raised menu button and the
      // inbox badge in the same bar are skipped by the type check.
      for (int index = 0; index < this._barTab.getChildCount(); index++) {
        View child = this._barTab.getChildAt(index);
        if (!(child instanceof TabButton)) { continue; }
        ((TabButton) child).updateState();
      }
    }

    // navigation bar buttons
    if (this._barNavigationButtonNotificationsBadge != null) { this._barNavigationButtonNotificationsBadge.setCount(this._container.getNotificationsUnread()); }
    // The share button shows its busy indicator while the container is loading and hides it
    // afterwards; property changes to "isLoading" call this method to keep it in step.
    if (this._barNavigationButtonShare != null) { this._barNavigationButtonShare.setIsBusy(this._container.getIsLoading()); }
    if (this._barTabButtonInboxBadge != null) { this._barTabButtonInboxBadge.setCount(this._container.getMessagesUnread()); }
  }

  @Override
  protected void buttonClicked(View view) {
    super.buttonClicked(view);

    // Any click closes the soft keyboard while a text field has focus, so tapping a button never
    // leaves the keyboard covering the next screen.
    if (this._textFieldCurrent != null) { this.baseTemplateKeyboardHide(); }

    // label with links passes the click on to its clickable parents
    if (view instanceof TextView) {
      TextView label = (TextView) view;
      // Only labels with a movement method and no text selection qualify, which matches labels
      // built by baseTemplateCreateLabelHTML; a tap on them is forwarded to each clickable
      // ancestor in turn, up to the root view.
      if (label.getMovementMethod() != null && label.getSelectionStart() == -1 && label.getSelectionEnd() == -1) {
        View parent = label;
        while (parent != null && parent.getParent() instanceof View) {
          parent = (View) parent.getParent();
          if (parent.isClickable()) { this.buttonClicked(parent); }
        }
      }
    }

    // navigation buttons
    if (view == this._barNavigationButtonBack) { this._container.getCommandBack().execute(null); }
    else if (view == _barNavigationButtonNotifications) { this.executeCommand(this._container.getCommandNotifications(), null); }

    // This chain is independent of the back/notifications chain above, and after it runs any click
    // other than the menu button closes the overlay menu; back, share, home, feed and social
    // commands run directly, while the rest go through executeCommand and its checks.
    if (view == this._barNavigationButtonShare) { this._container.getCommandShare().execute(null); }
    else if (view == this._barNavigationLabelTitle) { this._container.getCommandHome().execute(null); }
    // tab buttons
    else if (view == this._barTabButtonOverview) { this._container.getCommandHome().execute(null); }
    else if (view == this._barTabButtonFeed) { this._container.getCommandFeed().execute(null); }
    else if (view == this._barTabButtonMenu) { this.menuToggle(); }
    else if (view == this._barTabButtonProfile) { this.executeCommand(this._container.getCommandProfile(), null); }
    else if (view == this._barTabButtonInbox) { this.executeCommand(this._container.getCommandInbox(), null); }
    // menu buttons
    else if (view == this._barTabMenuButtonPost) { this.executeCommand(this._container.getCommandPost(), null); }
    else if (view == this._barTabMenuButtonPolling) { this.executeCommand(this._container.getCommandPolling(), null); }
    else if (view == this._barTabMenuButtonQAndA) { this.executeCommand(this._container.getCommandQAndA(), null); }
    else if (view == this._barTabMenuButtonMoments) { this.executeCommand(this._container.getCommandMoments(), null); }
    else if (view == this._barTabMenuButtonChat) { this.executeCommand(this._container.getCommandStartChat(), null); }
    else if (view == this._barTabMenuButtonScan) { this.executeCommand(this._container.getCommandScan(), null); }
    // social buttons
    else if (view == this._barSocialButtonLike) { this._container.getCommandLike().execute(null); }
    else if (view == this._barSocialButtonComment) { this._container.getCommandComment().execute(null); }
    else if (view == this._barSocialButtonReply) { this._container.getCommandReply().execute(null); }
    else if (view == this._barSocialButtonShare) { this._container.getCommandShare().execute(null); }
    // hide tab bar menu
    if (view != this._barTabButtonMenu) { this.menuHideAnimated(true); }
  }

  /**
   * A null command or one that cannot execute with this parameter is silently ignored, so callers
   * need no checks of their own.
   */
  protected void executeCommand(ICommand command, Object parameter) {

    if (command == null) { return; }
    if (!command.canExecute(parameter)) { return; }
    command.execute(parameter);
  }

  /**
   * The menu counts as open while _barTabMenu is set; because the field is only cleared when the
   * hide animation ends, a toggle during the fade-out calls menuHideAnimated again rather than
   * menuShow.
   */
  private void menuToggle() {

    if (this._barTabMenu == null) { this.menuShow(); }
    else { this.menuHideAnimated(true); }
  }

  private void menuShow() {

    // Input stays disabled until the title fade in menuShowAnimateStep2 ends, so the user cannot
    // click half-animated buttons.
    this.setEnabled(false);

    // container
    this._barTabMenu = new CustomView(this.getContext());
    // Inserted at the tab bar's child index, which draws the overlay beneath the tab bar, so the
    // rotating menu button stays visible and clickable over the dimmed content.
    this.addView(this._barTabMenu, this.indexOfChild(this._barTab));

    // The overlay covers the whole template, and its bounds height is later used as the starting
    // point for the slide-in animation.
    this._barTabMenu.setFrame(this.getBounds());

    // buttons
    ArrayList<CustomButton> barTabMenuButtons = new ArrayList<CustomButton>();
    // Each menu row is created only when its command exists and can execute, in the order polling,
    // Q&A, post, chat, moments, scan; every new row is stacked above the previous one, so the list
    // ends with the topmost row.
    if (this._container.getCommandPolling() != null && this._container.getCommandPolling().canExecute(null)) {
      this._barTabMenuButtonPolling = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuPolling, R.drawable.menu_icon_polling);
      barTabMenuButtons.add(this._barTabMenuButtonPolling);
    }
    if (this._container.getCommandQAndA() != null && this._container.getCommandQAndA().canExecute(null)) {
      this._barTabMenuButtonQAndA = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuQAndA, R.drawable.menu_icon_qanda);
      barTabMenuButtons.add(this._barTabMenuButtonQAndA);
    }
    if (this._container.getCommandPost() != null && this._container.getCommandPost().canExecute(null)) {
      this._barTabMenuButtonPost = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuPost, R.drawable.menu_icon_timeline_post);
      barTabMenuButtons.add(this._barTabMenuButtonPost);
    }
    if (this._container.getCommandStartChat() != null && this._container.getCommandStartChat().canExecute(null)) {
      this._barTabMenuButtonChat = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuChat, R.drawable.menu_icon_message_send);
      barTabMenuButtons.add(this._barTabMenuButtonChat);
    }
    if (this._container.getCommandMoments() != null && this._container.getCommandMoments().canExecute(null)) {
      this._barTabMenuButtonMoments = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuMoments, R.drawable.menu_icon_photobooth);
      barTabMenuButtons.add(this._barTabMenuButtonMoments);
    }
    if (this._container.getCommandScan() != null && this._container.getCommandScan().canExecute(null)) {
      this._barTabMenuButtonScan = this.baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuScan, R.drawable.menu_icon_qrcode);
      barTabMenuButtons.add(this._barTabMenuButtonScan);
    }

    // label
    this._barTabMenuLabelTitle = new TextView(this.getContext());
    // The title is added after all rows; rows are inserted at index 0, so child 0 of the overlay
    // is still the latest row and the title does not disturb that stacking.
    this._barTabMenu.addView(this._barTabMenuLabelTitle);

    this._barTabMenuLabelTitle.setTypeface(Styles.fontName1());
    this._barTabMenuLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize1());
    this._barTabMenuLabelTitle.setGravity(Gravity.CENTER);
    this._barTabMenuLabelTitle.setTextColor(Styles.colorWhite());
    this._barTabMenuLabelTitle.setText(R.string.TabBarMenuWhatToDo);

        int labelWidth = this._barTabMenu.getBounds().width();
    // The title is measured at the full overlay width, so a long text wraps before its height is
    // fixed.
    int labelHeight = this.customViewMeasureViewWithMaxWidth(this._barTabMenuLabelTitle, labelWidth).height;

    // The title is placed three margins above the last button added. Per the stacking above, that
    // button is the topmost one. Without buttons, the first button's bottom edge is used instead.
    int labelBottom = barTabMenuButtons.isEmpty() ? this._barTab.getFrame().top() - Styles.marginDefault() : barTabMenuButtons.get(barTabMenuButtons.size() - 1).getFrame().top();
    this._barTabMenuLabelTitle.setLayoutParams(new CustomView.Rect(0, labelBottom - labelHeight - Styles.marginDefault() * 3, labelWidth, labelHeight).toLayoutParams());
    // The title starts hidden and is faded in by menuShowAnimateStep2 only after the rows have
    // landed.
    this._barTabMenuLabelTitle.setAlpha(0);

    // flag buttons as hidden
    for (CustomButton button : barTabMenuButtons) { button.setAlpha(0); }

    // animate tab bar menu button
    RotateAnimation rotateAnimation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    // Rotates the menu icon 45 degrees about its centre over 500 ms; fill-after keeps it turned
    // while the menu is open, and menuHideAnimated rotates it back from 45 to 0.
    rotateAnimation.setDuration(500);
    rotateAnimation.setFillAfter(true);

    this._barTabButtonMenu.startAnimation(rotateAnimation);

    // background
    this._barTabMenu.setBackgroundColor(Color.BLACK);
    // An alpha of 178 out of 255 on black dims the content behind the overlay without hiding it
    // completely.
    this._barTabMenu.getBackground().setAlpha(178);

    // animate existence of buttons
    this.menuShowAnimateStep1(barTabMenuButtons);
  }

  /**
   * With no rows the method jumps straight to step 2, so the title still fades in and the view is
   * re-enabled.
   */
  private void menuShowAnimateStep1(final ArrayList<CustomButton> barTabMenuButtons) {

    if (barTabMenuButtons.isEmpty()) { this.menuShowAnimateStep2(); return; }

    for (int buttonIndex = 0; buttonIndex < barTabMenuButtons.size(); buttonIndex++) {
      CustomView button = barTabMenuButtons.get(buttonIndex);

      // The row's stacked position is its final one; the offset is the distance from there down to
      // the overlay's bottom edge, e.g. overlay height 800, row height 40, stacked y 600 gives
      // offset 160.
      CustomView.Rect barTabMenuButtonEndFrame = button.getFrame();
      int offset = this._barTabMenu.getBounds().size.height - button.getFrame().height() - barTabMenuButtonEndFrame.origin.y;

      barTabMenuButtonEndFrame.origin.y = this._barTabMenu.getBounds().size.height - button.getFrame().height();
      // The row is moved to rest at the overlay bottom (y 760 in the example), and the
      // FrameAnimation below slides it back up by the offset to its stacked position at y 600.
      button.setFrame(barTabMenuButtonEndFrame);

      AnimationSet animationSet = new AnimationSet(false);
      animationSet.setFillEnabled(true);

      FrameAnimation barTabMenuButtonAnimationSetUp = new FrameAnimation(button, barTabMenuButtonEndFrame.offset(0, -offset));
      animationSet.addAnimation(barTabMenuButtonAnimationSetUp);
      barTabMenuButtonAnimationSetUp.setDuration(1000);
      // Rows start 100 ms apart, so with three rows the last starts at 200 ms; every row runs 1000
      // ms, so the last one also finishes last and its listener starts step 2.
      barTabMenuButtonAnimationSetUp.setStartOffset(buttonIndex * 100);
      // The overshoot interpolator lets each row slide slightly past its target before settling
      // back.
      barTabMenuButtonAnimationSetUp.setInterpolator(new OvershootInterpolator(0.8f));

      if (buttonIndex == barTabMenuButtons.size() - 1) {
        barTabMenuButtonAnimationSetUp.setAnimationListener(new SimplifiedAnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            ContainerBaseTemplate.this.menuShowAnimateStep2();
          }
        });
      }

      // The fade-in is not offset, so every row fades in during the first second while the slides
      // are still staggered.
      AlphaAnimation barTabMenuButtonAnimationSetAlpha1 = new AlphaAnimation(0, 1);
      animationSet.addAnimation(barTabMenuButtonAnimationSetAlpha1);
      barTabMenuButtonAnimationSetAlpha1.setDuration(1000);
      barTabMenuButtonAnimationSetAlpha1.setStartOffset(0);
      barTabMenuButtonAnimationSetAlpha1.setFillAfter(true);

      button.startAnimation(animationSet);
      // The row's own alpha was set to 0 in menuShow; setting it back to 1 keeps the row visible
      // once the animations have ended.
      button.setAlpha(1);
    }
  }

  /**
   * Fades the menu title in over 200 ms and re-enables input when the fade ends, completing the
   * sequence started in menuShow.
   */
  private void menuShowAnimateStep2() {

    AlphaAnimation labelAnimationIn = new AlphaAnimation(0, 1);
    labelAnimationIn.setDuration(200);
    labelAnimationIn.setFillAfter(true);
    labelAnimationIn.setAnimationListener(new SimplifiedAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        ContainerBaseTemplate.this.setEnabled(true);
      }
    });

    this._barTabMenuLabelTitle.startAnimation(labelAnimationIn);
    // The real alpha must become 1 here as well, or the title would vanish once the animation no
    // longer applies.
    this._barTabMenuLabelTitle.setAlpha(1);
  }

  /**
   * Passing false gives both animations a zero duration, but removal and re-enabling still happen
   * in the end listener rather than right away.
   */
  private void menuHideAnimated(boolean animated) {

    if (this._barTabMenu == null) { return; }

    // Input stays disabled until the overlay has been removed, so no click can reach the fading
    // menu rows.
    this.setEnabled(false);

    // animate tab bar menu button
    RotateAnimation rotateAnimation = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setDuration(animated ? 300 : 0);
    rotateAnimation.setFillAfter(true);
    this._barTabButtonMenu.startAnimation(rotateAnimation);

    // animate opacity
    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
    alphaAnimation.setDuration(!animated ? 0 : 300);
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setAnimationListener(new SimplifiedAnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {

        // The overlay is detached and forgotten only when the fade ends, and that is what puts
        // menuToggle back into the closed state.
        ContainerBaseTemplate.this._barTabMenu.removeFromSuperview();
        ContainerBaseTemplate.this._barTabMenu = null;

        ContainerBaseTemplate.this.setEnabled(true);
      }
    });
    this._barTabMenu.startAnimation(alphaAnimation);
  }

  /**
   * Places the social bar directly below the content's own height, then grows the content frame so
   * the scroll view can reach the bar.
   */
  protected void baseTemplateUpdateLayout() {

    if (this._viewContent == null) { return; }

    // If there is no visible social bar, this value is the content frame's bottom and the content
    // frame is left as it is.
    int contentHeight = this._viewContent.getFrame().bottom();

    // social bar
    if (this._barSocial != null && this._barSocial.getVisibility() == View.VISIBLE) {
      CustomView.Rect frame = this._barSocial.getFrame();
      // The bar's top is the content height, e.g. content 900 high and bar 60 high put the bar at
      // y 900 and contentHeight becomes 960.
      frame.origin.y = this._viewContent.getFrame().height();
      this._barSocial.setFrame(frame);

      contentHeight = frame.bottom();
    }

    // The content frame is only resized when the social bar is actually a child of the content
    // view.
    if (this._barSocial != null && this._barSocial.getVisibility() == View.VISIBLE &&
            this._viewContent != null && this._viewContent.indexOfChild(this._barSocial) >= 0) {
      CustomView.Rect frame = this._viewContent.getFrame();
      frame.size.height = contentHeight;

      // The listener is detached while the frame changes, because customViewDidUpdateBounds calls
      // this method for the content view and would otherwise run it again from inside itself.
      this._viewContent.setListener(null);
      this._viewContent.setFrame(frame);
      this._viewContent.setListener(this);
    }
  }

  @Override
  public void load() {
    super.load();

    // navigation bar
    if (this._barNavigation != null) { this._barNavigation.setBackgroundColor(Styles.color1()); }

    // Works out how far the side buttons reach in from each edge, then gives the title or search
    // field a centred span between them.
    if (this._barNavigation != null) {

      if (this._barNavigationLabelTitle != null) { this.baseTemplateSetNavigationTitle(); }

      // Starting values mean "no button": nothing reaches in from the left, and the right side
      // begins at the full bar width.
      int leftButtonRight = 0;
      int rightButtonLeft = this._barNavigation.getBounds().size.width;

      for (int childIndex = 0; childIndex < this._barNavigation.getChildCount(); childIndex++) {
        View child = this._barNavigation.getChildAt(childIndex);

        // The title and search field are the views being placed, so they are not counted as
        // buttons.
        if (child == this._barNavigationLabelTitle) { continue; }
        if (child == this._barNavigationTextFieldSearch) { continue; }

        if (child instanceof CustomView) {
          CustomView customView = (CustomView) child;
          // Views that are exactly one separator wide or high are treated as divider lines and
          // ignored.
          if (customView.getFrame().width() == Styles.marginSeparator() || customView.getFrame().height() == Styles.marginSeparator()) { continue; }
        }

        CustomView customView = (CustomView) child;

        int buttonLeft = customView.getFrame().left();
        int buttonRight = customView.getFrame().right();

        // A view whose right edge lies in the left half counts as a left button, and any other
        // view counts as a right button.
        if (buttonRight < this._barNavigation.getBounds().width() / 2) {
          if (buttonRight > leftButtonRight) { leftButtonRight = buttonRight; }
        } else {
          if (buttonLeft < rightButtonLeft) { rightButtonLeft = buttonLeft; }
        }

        // check overlap with some margin
        leftButtonRight += Styles.marginDefault();
        // The margins and the layout below run once per counted child, so the span is recomputed
        // for each child and the value from the last child is the one that stays.
        rightButtonLeft -= Styles.marginDefault();

        // ensure label is centered if not occupied by button
        int rightButtonRight = this._barNavigation.getBounds().size.width - rightButtonLeft;
        // Uses the larger of the two insets on both sides so the title stays centred; e.g. width
        // 360, left reach 56, right edge 292 gives insets 56 and 68, so the title is 224 wide
        // starting at x 68.
        if (leftButtonRight > rightButtonRight) { rightButtonRight = leftButtonRight; }

        // overlap
        if (leftButtonRight > rightButtonLeft) {
          // When the buttons leave no room, the title or search field is hidden rather than drawn
          // over them.
          if (this._barNavigationLabelTitle != null) { this._barNavigationLabelTitle.setVisibility(View.GONE); }
          if (this._barNavigationTextFieldSearch != null) { this._barNavigationTextFieldSearch.setVisibility(View.GONE); }
        }
          // no overlap
        else {
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this._barNavigation.getBounds().size.width - rightButtonRight * 2, this._barNavigation.getBounds().size.height);
          layoutParams.leftMargin = rightButtonRight;

          if (this._barNavigationLabelTitle != null) { this._barNavigationLabelTitle.setLayoutParams(layoutParams); }

          if (this._barNavigationTextFieldSearch != null) {
            layoutParams.height = this._barNavigationTextFieldSearch.getLayoutParams().height;
            // The search field keeps its own height and is centred vertically; a 56-high bar and a
            // 30-high field give a top margin of 13.
            layoutParams.topMargin = (this._barNavigation.getBounds().size.height - layoutParams.height) / 2;

            this._barNavigationTextFieldSearch.setLayoutParams(layoutParams);
          }
        }
      }
    }

    // The container is subscribed only after the bars are in place, and unload removes this
    // listener again.
    this._container.addPropertyChangeListener(this);

    // adjust positions
    this.baseTemplateUpdateLayout();
  }

  @Override
  public void hide() {
    super.hide();

    // Hiding the view also closes any keyboard opened for one of its text fields.
    this.baseTemplateKeyboardHide();
  }

  @Override
  public void unload() {
    super.unload();

    this._container.removePropertyChangeListener(this);
  }

  @Override
  protected void loadView() {
    super.loadView();

    // The bars are built first because the scroll view's frame below is derived from their
    // positions.
    if (this.baseTemplateLoadsBarNavigation()) { this.baseTemplateLoadBarNavigation(); }
    if (this.baseTemplateLoadsBarTab()) { this.baseTemplateLoadBarTab(); }

    // scroll adjust
    CustomView.Rect scrollViewFrame = this.getBounds();

    // tab bar and navigation bar only exist if they were loaded
    if (this._barTab != null) { scrollViewFrame.size.height = this._barTab.getFrame().top(); }
    // The scroll view starts at the navigation bar's bottom; e.g. bounds 640, tab bar top 584 and
    // navigation bottom 56 give a scroll view 584 - 56 = 528 high.
    if (this._barNavigation != null) { scrollViewFrame.origin.y = this._barNavigation.getFrame().bottom(); }
    else if (this._barTab != null) { scrollViewFrame.origin.y = 0; }

    // Without a tab bar the height starts as the full bounds height, so this subtraction leaves
    // the space below the navigation bar.
    scrollViewFrame.size.height -= scrollViewFrame.origin.y;

    // scroll view
    this._viewScroll = new ObservableScrollView(this.getContext());
    // Added at index 0 so the navigation bar, the tab bar and the overlays all draw above the
    // scrolling content.
    this.addView(this._viewScroll, 0);

    this._viewScroll.setLayoutParams(scrollViewFrame.toLayoutParams());

    this._viewScroll.setScrollbarFadingEnabled(false);
    this._viewScroll.setVerticalFadingEdgeEnabled(false);
    this._viewScroll.setVerticalScrollBarEnabled(false);
    this._viewScroll.setHorizontalFadingEdgeEnabled(false);
    this._viewScroll.setHorizontalScrollBarEnabled(false);

    // content view
    this._viewContent = new CustomView(this.getContext());
    this._viewScroll.addView(this._viewContent);

    // The content starts the same size as the scroll view; subclasses grow it, and the bounds
    // callback then relays out the social bar.
    this._viewContent.setFrame(new CustomView.Rect(0, 0, this._viewScroll.getLayoutParams().width, this._viewScroll.getLayoutParams().height));
    this._viewContent.setPadding(0, 0, 0, Styles.marginDefault());
    // With this listener set, customViewDidUpdateBounds sees the content's size changes and calls
    // baseTemplateUpdateLayout.
    this._viewContent.setListener(this);

    // social bar
    if (this.baseTemplateLoadsBarSocial()) { this.baseTemplateLoadBarSocial(); }
  }

  @Override
  protected void loadViewCompleted() {
    super.loadViewCompleted();

    // Views that subclasses add during loading would otherwise draw over the tab bar, so it is
    // raised to the front once loading completes.
    if (this._barTab != null) { this.bringChildToFront(this._barTab); }
  }

  // bar navigation
  protected void baseTemplateLoadBarNavigation() {

    this._barNavigation = new CustomView(this.getContext());
    this.addView(this._barNavigation);

    // The bar is placed at the origin, so frames of its buttons are also valid in this template's
    // coordinates, which the badge placement below relies on.
    this._barNavigation.setFrame(new CustomView.Rect(0, 0, this.getBounds().width(), Styles.heightDefault1()));

    // search
    if (this.baseTemplateLoadsBarNavigationSearch()) {
      // This runs from loadView before the content view exists, so the search field takes its
      // width from the template's own bounds.
      this._barNavigationTextFieldSearch = this.baseTemplateCreateTextField();
      this._barNavigation.addView(this._barNavigationTextFieldSearch);

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this._barNavigationTextFieldSearch.getLayoutParams();
      // Only the height is changed here, to 30 dp; load later resets the width and left margin to
      // fit between the buttons.
      layoutParams.height = Styles.ConvertDPToPX(30);
      this._barNavigationTextFieldSearch.setLayoutParams(layoutParams);
    }
    // title
    else {
      this._barNavigationLabelTitle = new TextView(this.getContext());
      this._barNavigation.addView(this._barNavigationLabelTitle);

      this._barNavigationLabelTitle.setSingleLine();
      this._barNavigationLabelTitle.setTextColor(Styles.colorWhite());
      this._barNavigationLabelTitle.setGravity(Gravity.CENTER);
      this._barNavigationLabelTitle.setTypeface(Styles.fontName1());
      this._barNavigationLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
    }

    // The title doubles as a home button only when the home command can execute; buttonClicked
    // then runs that command on a title tap.
    if (this._container.getCommandHome().canExecute(null)) { if (this._barNavigationLabelTitle != null) { this._barNavigationLabelTitle.setClickable(true); this._barNavigationLabelTitle.setOnClickListener(this); } }

    // left button
    if (this._container.getCommandNotifications() != null && this._container.getCommandNotifications().canExecute(null)) {

      // The notifications button takes the left slot, and the back button appears only when there
      // is no usable notifications command.
      this._barNavigationButtonNotifications = this.baseViewCreateButtonWithImage(R.drawable.nav_notification);
      this._barNavigation.addView(this._barNavigationButtonNotifications);
      // The button is centred one default margin in from the left edge and vertically in the bar.
      this._barNavigationButtonNotifications.setCenter(new CustomView.Point(Styles.marginDefault() + this._barNavigationButtonNotifications.getFrame().width() / 2, this._barNavigation.getBounds().height() / 2));

      this._barNavigationButtonNotificationsBadge = new BadgeView(this.getContext());
      // The badge is added to the template rather than the bar, and is centred so that it sits in
      // the button's top-right corner: x is the button's right minus half the badge width, y is
      // the button's top plus half the badge height.
      this.addView(this._barNavigationButtonNotificationsBadge);
      this._barNavigationButtonNotificationsBadge.setCenter(new CustomView.Point(this._barNavigationButtonNotifications.getFrame().right() - this._barNavigationButtonNotificationsBadge.getFrame().width() / 2, this._barNavigationButtonNotifications.getFrame().top() + this._barNavigationButtonNotificationsBadge.getFrame().height() / 2));
    }
    else if (this._container.getCommandBack().canExecute(null)) {
      this._barNavigationButtonBack = this.baseViewCreateButtonWithImage(R.drawable.button_back);
      this._barNavigation.addView(this._barNavigationButtonBack);
      // The back button sits flush against the left edge, with no margin, and is centred
      // vertically.
      this._barNavigationButtonBack.setCenter(new CustomView.Point(this._barNavigationButtonBack.getFrame().width() / 2, this._barNavigation.getBounds().height() / 2));
    }

    // right button
    if (this._container.getCommandShare() != null && this._container.getCommandShare().canExecute(null)) {
      this._barNavigationButtonShare = this.baseViewCreateButtonWithText(R.string.ContainerShare);
      this._barNavigation.addView(this._barNavigationButtonShare);
      this._barNavigationButtonShare.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
      this._barNavigationButtonShare.setBackgroundColor(Color.TRANSPARENT);
      this._barNavigationButtonShare.getTextLabel().setTextColor(Styles.colorWhite());
      this._barNavigationButtonShare.getTextLabel().setTypeface(Styles.fontName1());
      this._barNavigationButtonShare.sizeToFit();
      // The share button is sized to its text and placed one default margin in from the right
      // edge, centred on the bar's height.
      this._barNavigationButtonShare.setCenter(new CustomView.Point(this._barNavigation.getBounds().width() - this._barNavigationButtonShare.getFrame().width() / 2 - Styles.marginDefault(), this._barNavigation.getFrame().height()/2));
    }
  }

  // bar tab
  protected void baseTemplateLoadBarTab() {

    this._barTab = new CustomView(this.getContext());
    this.addView(this._barTab);

    this._barTab.setFrame(new CustomView.Rect(0, 0, this.getBounds().width(), Styles.heightDefault1()));
    // Moves the bar down by bounds height minus bar height, so its bottom lines up with the
    // template's bottom edge.
    this._barTab.setFrame(this._barTab.getFrame().offset(0, this.getBounds().size.height - this._barTab.getBounds().size.height));
    this._barTab.setBackgroundColor(Styles.colorBackgroundWindow());
    // Clipping is off in both the bar and the template so the raised menu button can draw above
    // the bar's top edge.
    this._barTab.setClipChildren(false);

    this.setClipChildren(false);

    // tab buttons
    int buttonWidth = this._barTab.getBounds().size.width / 6;
    CustomView.Rect buttonFrame = new CustomView.Rect(0, 0, buttonWidth, this._barTab.getBounds().size.height);

    // The last argument is true when a command exists but cannot execute; TabButton treats that as
    // the current tab and draws its highlight bar.
    this._barTabButtonOverview = this.baseTemplateLoadBarTabButtonWithFrame(buttonFrame, R.string.TabBarOverview, "nav_bottom_home", this._container.getCommandHome() != null && !this._container.getCommandHome().canExecute(null));
    this._barTabButtonFeed = this.baseTemplateLoadBarTabButtonWithFrame(buttonFrame, R.string.TabBarFeed, "nav_bottom_feed", this._container.getCommandFeed() != null && !this._container.getCommandFeed().canExecute(null));
    this._barTabButtonMenu = this.baseViewCreateButtonWithImage(R.drawable.nav_bottom_interaction);
    this._barTab.addView(this._barTabButtonMenu);
    // The menu button is shifted up 10 dp so it sticks out above the bar.
    this._barTabButtonMenu.setFrame(this._barTabButtonMenu.getBounds().offset(0, -Styles.ConvertDPToPX(10)));
    this._barTabButtonInbox = this.baseTemplateLoadBarTabButtonWithFrame(buttonFrame, R.string.TabBarInbox, "nav_bottom_messages", this._container.getCommandInbox() != null && !this._container.getCommandInbox().canExecute(null));
    this._barTabButtonProfile = this.baseTemplateLoadBarTabButtonWithFrame(buttonFrame, R.string.TabBarProfile, "nav_bottom_profile", this._container.getCommandProfile() != null && !this._container.getCommandProfile().canExecute(null));

    // child adjust
    int buttonOffset = this._barTab.getBounds().width() / this._barTab.getChildCount();
    int buttonCount = 0;
    for (int childIndex = 0; childIndex < this._barTab.getChildCount(); childIndex++) {
      CustomView child = (CustomView) this._barTab.getChildAt(childIndex);
      child.setCenter(new CustomView.Point(buttonOffset / 2 + buttonCount, child.getCenter().y));
      buttonCount += buttonOffset;
    }

    // top bar
    CustomView topBar = new CustomView(this.getContext());
    // The 1 dp separator is inserted at index 0 after the buttons are spaced, so it does not take
    // part in the spacing.
    this._barTab.addView(topBar, 0);
    topBar.setFrame(new CustomView.Rect(0, 0, this._barTab.getBounds().width(), Styles.ConvertDPToPX(1)));
    topBar.setBackgroundColor(Styles.colorSeparator());

    // tab bar: inbox badge
    TabButton inbox = (TabButton) this._barTabButtonInbox;
    this._barTabButtonInboxBadge = new BadgeView(this.getContext());
    this._barTab.addView(this._barTabButtonInboxBadge);
    // x is the inbox button's right edge minus the gap to the right of its icon, which puts the
    // badge centre on the icon's right edge; y puts the badge top 4 dp below the bar's top.
    this._barTabButtonInboxBadge.setCenter(new CustomView.Point(this._barTabButtonInbox.getFrame().right() - (inbox.getBounds().width() - CustomView.Rect.fromLayoutParams(inbox.getImageView().getLayoutParams()).right()), Styles.ConvertDPToPX(4) + this._barTabButtonInboxBadge.getFrame().height() / 2));
  }

  /**
   * Creates one tab button, adds it to the tab bar and routes its clicks to buttonClicked.
   */
  private CustomButton baseTemplateLoadBarTabButtonWithFrame(CustomView.Rect frame, int titleResId, String highlightResId, boolean disabled) {

    CustomButton result = new TabButton(this.getContext(), frame, titleResId, highlightResId, disabled);
    this._barTab.addView(result);
    result.setOnClickListener(this);

    return result;
  }

  /**
   * Builds one overlay menu row, with a round icon on the left and a label to its right, and
   * inserts it above the rows already present.
   */
  @SuppressLint("RtlHardcoded")
  private CustomButton baseTemplateLoadBarTabMenuButtonWithTitle(int titleResId, int highlightResId) {

    // The first row's bottom sits one margin above the tab bar; later rows sit directly on top of
    // child 0, which is the previous row because each row is inserted at index 0.
    int top = this._barTabMenu.getChildCount() == 0 ?  this._barTab.getFrame().top() - Styles.marginDefault() : CustomView.Rect.fromLayoutParams(this._barTabMenu.getChildAt(0).getLayoutParams()).top();

    Drawable drawable = this.getContext().getResources().getDrawable(highlightResId);

    // button
    CustomButton button = new CustomButton(this.getContext());
    this._barTabMenu.addView(button, 0);

    // image
    ImageView menuIcon = new ImageView(this.getContext());
    button.addView(menuIcon);

    menuIcon.setImageDrawable(drawable);
    menuIcon.setFocusable(false);

    // label
    TextView menuLabel = new TextView(this.getContext());
    button.addView(menuLabel);

    menuLabel.setTypeface(Styles.fontName1());
    menuLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
    menuLabel.setGravity(Gravity.LEFT);
    menuLabel.setTextColor(Styles.colorWhite());
    menuLabel.setText(titleResId);
    menuLabel.setFocusable(false);

    // listener
    button.setOnClickListener(this);

    // remove drawable button hover/pressed effect
    button.getBackground().setAlpha(0);

    // measurement
    int buttonLeft = this._barTabButtonMenu.getCenter().x - drawable.getIntrinsicWidth() / 2;
    int labelWidth = this.getBounds().width() - buttonLeft - drawable.getIntrinsicWidth();

    int labelHeight = this.customViewMeasureViewWithMaxWidth(menuLabel, labelWidth).height;
    // The row is as tall as the taller of icon and label, and both are then centred vertically
    // within that height.
    int buttonHeight = drawable.getIntrinsicHeight() > labelHeight ? drawable.getIntrinsicHeight() : labelHeight;

    menuLabel.setLayoutParams(new CustomView.Rect(drawable.getIntrinsicWidth(), (buttonHeight - labelHeight) / 2, labelWidth, labelHeight).toLayoutParams());
    menuIcon.setLayoutParams(new CustomView.Rect(0, (buttonHeight - drawable.getIntrinsicHeight()) / 2, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()).toLayoutParams());

    // button
    button.setFrame(new CustomView.Rect(buttonLeft, top - buttonHeight, this.getBounds().width() - buttonLeft, buttonHeight));

    // background
    CustomView buttonBackground = new CustomView(this.getContext());
    // Inserted at the icon's index, so the circle draws behind the icon.
    button.addView(buttonBackground, button.indexOfChild(menuIcon));

    buttonBackground.setFrame(new CustomView.Rect(0, 0, Styles.ConvertDPToPX(36), Styles.ConvertDPToPX(36)));

    // A radius of half the 36 dp width turns the rounded rectangle into a circle.
    int radius = buttonBackground.getBounds().size.width / 2;

    // RoundRectShape takes eight radii, an x and a y value for each of the four corners.
    ShapeDrawable buttonBackgroundDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
    buttonBackgroundDrawable.getPaint().setColor(Styles.color2());

    buttonBackground.setBackground(buttonBackgroundDrawable);

    CustomView.Rect buttonBackgroundFrame = CustomView.Rect.fromLayoutParams(menuIcon.getLayoutParams());

    // The circle is centred on the icon's frame taken from its layout params.
    buttonBackground.setCenter(new CustomView.Point(buttonBackgroundFrame.origin.x + buttonBackgroundFrame.size.width / 2, buttonBackgroundFrame.origin.y + buttonBackgroundFrame.size.height / 2));
    buttonBackground.setFocusable(false);

    return button;
  }

  // social bar
  protected void baseTemplateLoadBarSocial() {

    this._barSocial = new CustomView(this.getContext());
    // The social bar sits inside the content view so it scrolls with the content;
    // baseTemplateUpdateLayout later moves it below the content.
    this._viewContent.addView(this._barSocial);
    this._barSocial.setBackgroundColor(Styles.colorWhite());

    // buttons
    if (this._container.getCommandLike() != null && this._container.getCommandLike().canExecute(null)) {
      // Like and comment buttons are created only when their commands can execute; reply and share
      // social buttons are never created here.
      this._barSocialButtonLike = this.baseTemplateLoadBarSocialButton(R.drawable.sharing_bookmark, R.drawable.sharing_bookmark_active);
    }

    if (this._container.getCommandComment() != null && this._container.getCommandComment().canExecute(null)) {
      this._barSocialButtonComment = this.baseTemplateLoadBarSocialButton(R.drawable.sharing_comment, R.drawable.sharing_comment_active);
    }

    // With no buttons, the bar is detached and the field cleared, so layout and state updates skip
    // it.
    if (this._barSocial.getChildCount() == 0) {
      ((ViewGroup) this._barSocial.getParent()).removeView(this._barSocial);
      this._barSocial = null;

      return;
    }

    ArrayList<SocialButton> socialButtons = new ArrayList<SocialButton>();
    for (int index = 0; index < this._barSocial.getChildCount(); index++) {
      socialButtons.add((SocialButton) this._barSocial.getChildAt(index));
    }

    // The bar's only children at this point are social buttons, so this list holds exactly the
    // buttons created above.
    if (socialButtons.size() == 0) {
      this._barSocial.setVisibility(View.GONE);
      this._barSocial.setFrame(new CustomView.Rect(0, 0, 0, 0));
      return;
    }

    this._barSocial.setVisibility(View.VISIBLE);

    // container frame
    CustomView.Rect socialBarFrame = new CustomView.Rect(0, 0, CustomView.Rect.fromLayoutParams((this._viewScroll == null ? this : this._viewScroll).getLayoutParams()).width() - Styles.marginDefault(), 0);
    // The width is split into one more slot than there are buttons and each button is centred on a
    // slot boundary; 352 wide with two buttons gives slots of 117 and centres at 117 and 234.
    int widthSlot = socialBarFrame.width() / (socialButtons.size() + 1);

    // button postions
    for (int buttonIndex = 0; buttonIndex < socialButtons.size(); buttonIndex++) {
      CustomView button = socialButtons.get(buttonIndex);
      // The button is also moved down by one margin from the bar's top.
      button.setFrame(button.getFrame().offset(widthSlot * (buttonIndex + 1) - button.getFrame().width() / 2, Styles.marginDefault()));
    }

    CustomView.Rect lastChild = socialButtons.get(socialButtons.size() - 1).getFrame();
    // Adding the top to the bottom leaves the same gap below the buttons as above; a top of 8 and
    // a button 50 high give a height of 66.
    socialBarFrame.size.height = lastChild.bottom() + lastChild.top();

    this._barSocial.setFrame(socialBarFrame);

    // separator
    CustomView separator = new CustomView(this.getContext());
    this._barSocial.addView(separator);
    // A 1 dp grey line along the bar's top, starting one margin in from the left.
    separator.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, this._barSocial.getFrame().width() - Styles.marginDefault(), Styles.ConvertDPToPX(1)));
    separator.setBackgroundColor(Styles.colorGray());
  }

  /**
   * Creates a social button, adds it to the social bar and routes its clicks to buttonClicked.
   */
  protected SocialButton baseTemplateLoadBarSocialButton(int imageResIdDefault, int imageResIdActive) {

    SocialButton button = new SocialButton(this.getContext(), imageResIdDefault, imageResIdActive);
    this._barSocial.addView(button);
    button.setOnClickListener(this);

    return button;
  }

  // general
  protected void baseTemplateKeyboardHide() {

    // Without a tracked text field there is no window token to hide the keyboard from, so nothing
    // happens.
    if (this._textFieldCurrent == null) { return; }

    // hide keyboard
    InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
    // The keyboard is dismissed using the focused field's window token.
    inputMethodManager.hideSoftInputFromWindow(this._textFieldCurrent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
    // Taking focus away from the field triggers its focus callback, which clears _textFieldCurrent
    // through onFocusChange.
    this.requestFocus();
  }

  /**
   * A down and an up event at (0, 0) are sent to the field 100 ms later, so the field reacts as if
   * tapped and opens the keyboard.
   */
  protected void baseTemplateKeyboardShow(final EditText editText) {

    // create and dispatch some artificial touch events to force the keyboard to show. There is
    // a slight delay on this call so that the keyboard animates open somewhat nicely.
    editText.postDelayed(new Runnable() {
      @Override
      @SuppressLint("Recycle")
      public void run() {

        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
      }
    }, 100);
  }

  /**
   * Resolves the string resource and delegates to the String overload.
   */
  protected CustomButton baseTemplateCreateButton(ViewGroup parent, int titleResId) { return this.baseTemplateCreateButton(parent, this.getContext().getResources().getString(titleResId)); }

  protected CustomButton baseTemplateCreateButton(ViewGroup parent, String title) {

    // setup
    CustomButton button = this.baseViewCreateButtonWithText(title);
    // The parent is optional; with null, the caller must add the button itself.
    if (parent != null) { parent.addView(button); }

    button.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.getTextLabel().setTextColor(Styles.colorWhite());
    button.getTextLabel().setTypeface(Styles.fontName1());
    button.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
    button.sizeToFit();

    // adjust frame
    CustomView.Rect buttonFrame = button.getFrame();
    // The negative margin is passed to inset, so the fitted frame is grown around the text rather
    // than shrunk.
    buttonFrame = buttonFrame.inset(new CustomView.Size(-Styles.marginDefault(), -Styles.marginDefault()));
    button.setFrame(buttonFrame);

    return button;
  }

  /**
   * Text fields created here report focus changes and text edits to this template, which is how
   * _textFieldCurrent gets tracked.
   */
  protected CustomTextField baseTemplateCreateTextField() {

    CustomTextField result = new CustomTextField(this.getContext());

    // Falls back to the template's bounds before the content view exists, as when the navigation
    // bar's search field is built; the field's own layout height is kept.
    int width = (this._viewContent == null ? this : this._viewContent).getBounds().width() - Styles.marginDefault() * 2;

    result.setLayoutParams(new CustomView.Rect(Styles.marginDefault(), 0, width, result.getLayoutParams().height).toLayoutParams());
    result.setOnFocusChangeListener(this);
    result.addTextChangedListener(this);

    return result;
  }

  protected TextView baseTemplateCreateLabelHTML(ViewGroup parent, int textFormatResId) {

    return baseTemplateCreateLabelHTML(parent, this.getContext().getResources().getString(textFormatResId));
  }

  protected TextView baseTemplateCreateLabelHTML(ViewGroup parent, String text) {

    return this.baseTemplateCreateLabelHTML(parent, text, Styles.marginDefault());
  }

  /**
   * Builds a wrapping HTML label inside the parent, with a left margin on both sides of the
   * measured width, and makes its links tappable.
   */
  protected TextView baseTemplateCreateLabelHTML(ViewGroup parent, String text, int margin) {

    // setup
    TextView result = new TextView(this.getContext());
    parent.addView(result);

    result.setTypeface(Styles.fontDefault());
    result.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
    result.setTextColor(Styles.colorTextDefault());
    result.setLinkTextColor(Styles.color2());
    // The link movement method is what lets buttonClicked tell this label apart and forward taps
    // on non-link text to clickable ancestors.
    result.setMovementMethod(LinkMovementMethod.getInstance());

    // replace new line characters with break tags
    text = text.replace("\n", "<br/>");
    //remove tab characters
    text = text.replace("\t", "");
    // replace common list item tags with something that looks good
    text = text.replace("<li>", "\u2022 ");
    // For example "<li>Tea</li>" becomes "• Tea<br/>", because the HTML parser has no bullet
    // rendering of its own for list items.
    text = text.replace("</li>", "<br/>");
    // ensure trailing space, to give parser trailing characters
    text += " ";

    // Html.fromHtml turns the prepared markup into styled text with clickable links.
    result.setText(Html.fromHtml(text));
    result.setOnClickListener(this);

    // measure
    CustomView.Size resultSize = this.customViewMeasureViewWithMaxWidth(result, CustomView.Rect.fromLayoutParams(parent.getLayoutParams()).size.width - margin * 2);
    // The label is measured at the parent's layout width minus the margin on each side, e.g. 360 -
    // 2 × 8 = 344.
    FrameLayout.LayoutParams resultLayoutParams = new FrameLayout.LayoutParams(resultSize.width, resultSize.height);

    resultLayoutParams.topMargin = 0;
    resultLayoutParams.leftMargin = margin;

    result.setLayoutParams(resultLayoutParams);

    return result;
  }

  /**
   * Subclasses can return another view, or null to turn off the resize, since both keyboard
   * callbacks stop on null.
   */
  protected View baseViewKeyboardGetViewToResize() { return this._viewScroll; }

  @Override
  public void baseViewKeyboardDidShowWithHeight(int height) {
    super.baseViewKeyboardDidShowWithHeight(height);

    // The resize is done only on the first show after a hide, matching the hide handler below.
    if (this._isKeyboardVisible) { return; }
    this._isKeyboardVisible = true;

    // resize window to ensure that first responder is always visible
    if (!this.baseViewHandlesKeyboard()) { return; }

    View viewToResize = this.baseViewKeyboardGetViewToResize();
    if (viewToResize == null) { return; }

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewToResize.getLayoutParams();
    // The tab bar's height is subtracted because that space lies below the scroll view anyway;
    // keyboard 300 and tab bar 56 shrink the view by 244.
    layoutParams.height -= height - (this._barTab == null ? 0 : this._barTab.getBounds().height());
    viewToResize.setLayoutParams(layoutParams);
  }

  @Override
  public void baseViewKeyboardDidHideWithHeight(int height) {
    super.baseViewKeyboardDidHideWithHeight(height);

    if (!this._isKeyboardVisible) { return; }
    this._isKeyboardVisible = false;

    // resize window
    if (!this.baseViewHandlesKeyboard()) { return; }

    View viewToResize = this.baseViewKeyboardGetViewToResize();
    if (viewToResize == null) { return; }

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewToResize.getLayoutParams();
    // Adds back exactly what the show handler removed, as long as the keyboard and tab bar heights
    // are the same.
    layoutParams.height += height - (this._barTab == null ? 0 : this._barTab.getBounds().height());
    viewToResize.setLayoutParams(layoutParams);
  }

  // property
  @Override
  public void propertyChange(PropertyChangeEvent event) {

    // Only changes from this template's own container are handled; title changes update the label,
    // and the listed counts and flags run updateState.
    if (event.getSource() == this._container) {
      if (event.getPropertyName().equals("isLoading")) { this.updateState(); }
      else if (event.getPropertyName().equals("title")) { this.baseTemplateSetNavigationTitle(); }
      else if (event.getPropertyName().equals("likesIsLiked")) { this.updateState(); }
      else if (event.getPropertyName().equals("sharesCount")) { this.updateState(); }
      else if (event.getPropertyName().equals("likesCount")) { this.updateState(); }
      else if (event.getPropertyName().equals("commentsCount")) { this.updateState(); }
      else if (event.getPropertyName().equals(ContainerBase.PropertyMessagesUnread)) { this.updateState(); }
      else if (event.getPropertyName().equals(ContainerBase.PropertyNotificationsUnread)) { this.updateState(); }
    }

    if (event.getSource() instanceof DialogPickerList) {
      DialogPickerList dialog = (DialogPickerList) event.getSource();

      // Only the picker dialog tagged as the tab menu is handled, and its selected value picks one
      // of the four menu commands.
      if (dialog.getContext() == this.TagTabMenuDialog) {

        if (dialog.getState() == DialogBase.StateSaved) {

          // The selected item's value must be an Integer here, or the cast fails.
          int action = ((Integer) dialog.getSelectedItem().getValue()).intValue();

          if (action == this.MenuActionPost) { this.executeCommand(this._container.getCommandPost() ,null); }
          else if (action == this.MenuActionStartChat) { this.executeCommand(this._container.getCommandStartChat(), null); }
          else if (action == this.MenuActionPolling) { this.executeCommand(this._container.getCommandPolling(), null); }
          else if (action == this.MenuActionQAndA) { this.executeCommand(this._container.getCommandQAndA(), null); }
        }
        // The dialog is closed after being saved or cancelled, and only if its close command can
        // execute.
        if ((dialog.getState() == DialogBase.StateSaved || dialog.getState() == DialogBase.StateCancelled) && dialog.getCommandClose().canExecute(null)) { dialog.getCommandClose().execute(null); }

      }
    }
  }

  // icommand
  @Override
  public void commandCanExecuteChanged(ICommand command) { this.updateState(); }

  // observable collection
  @Override
  public void observableCollectionDidClear(ObservableCollection<Object> collection) {}
  @Override
  public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {}
  @Override
  public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<? extends Object> items) {}
  @Override
  public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object item) {}
  @Override
  public void observableCollectionDidReplaceObjects(ObservableCollection<Object> collection, Collection<? extends Object> oldItems, Collection<? extends Object> newItems) {}

  // scroll view
  @Override
  public void scrollChanged(IObservableScrollView scrollView, int x, int y) {}
  @Override
  public void scrollEnded(IObservableScrollView scrollView, boolean dragging) {}

  // observable stack
  @Override
  public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase container) {}
  @Override
  public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase poppedContainer) {}
  @Override
  public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase remainingTopContainer, ArrayList<ContainerBase> containers) {}
  @Override
  public void stackDidClear(ObservableStack<ContainerBase> stack) {}

  // focus change
  @Override
  public void onFocusChange(View view, boolean hasFocus) {

    // view not focused
    if (!hasFocus) { this._textFieldCurrent = null; }
    // assign new focused view
    else if (view != null && !(view instanceof CustomTextField)) { return; }
    else { this._textFieldCurrent = (CustomTextField) view; }
  }

  // text watcher
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  @Override
  public void afterTextChanged(Editable s) {}

  // custom view
  @Override
  public void customViewDidUpdateBounds(CustomView customView) {
		
	// When the content view changes size, the social bar is moved below it again.
	if (customView == this._viewContent) { this.baseTemplateUpdateLayout(); }

  }

  // tab button child
  private class TabButton extends CustomButton {
	  
	  /**
	   * Holds the disabled flag from the constructor, which marks this as the current tab; it is
	   * set only there.
	   */
	  private Boolean _isSelected;
	  
	  private ImageView _viewImage;
	  private TextView _lableTitle;
	  private CustomView _viewBar;
	  
	  public TabButton(Context context) {
	    super(context);
	  }
	  
	  /**
	   * Stacks the icon above the title, centres both inside the frame, and adds a bottom bar only
	   * for the current tab.
	   */
	  public TabButton(Context context, CustomView.Rect frame, int titleResId, String highlightResId, boolean disabled) {
	    super(context);
	
	    // Variables
	    this._isSelected = disabled;
	    
	    // View
	    this.setFrame(frame);
	    this.setBackgroundColor(Color.TRANSPARENT);
	    
	    // -- image
	    int highlightResourceId = -1;
    	// The icon drawable is looked up by resource name in the app's package; the id stays -1 if
    	// the lookup throws.
    	try { highlightResourceId = getResources().getIdentifier(highlightResId, "drawable", this.getContext().getPackageName()); } catch (Exception exception) {}
	
    	// The drawable is expected to be a bitmap; its intrinsic size becomes the icon frame.
    	BitmapDrawable drawable = (BitmapDrawable) this.getContext().getResources().getDrawable(highlightResourceId);
    	
    	this._viewImage = new ImageView(this.getContext());
    	this.addView(this._viewImage);
    	
    	this._viewImage.setImageDrawable(drawable);
    	
    	CustomView.Rect imageViewFrame = new CustomView.Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
  
    	// -- label
	    this._lableTitle = new TextView(this.getContext());
    	this.addView(this._lableTitle);

    	this._lableTitle.setText(titleResId);
    	this._lableTitle.setTypeface(Styles.fontName2());
    	this._lableTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
    	this._lableTitle.setGravity(Gravity.CENTER);
    	this._lableTitle.setTextColor(Styles.color2());
    	this._lableTitle.setSingleLine();
    	this._lableTitle.setEllipsize(TextUtils.TruncateAt.END);
    	
    	// The label spans the full button width and is measured at that width, on a single line
    	// truncated at the end.
    	CustomView.Rect labelViewFrame = new CustomView.Rect(0, 0, this.getBounds().size.width, 0);
    	labelViewFrame.size.height = customViewMeasureViewWithMaxWidth(this._lableTitle, labelViewFrame.size.width).height;
    	
    	int totalHeight = imageViewFrame.size.height + labelViewFrame.size.height;
    	
    	// The icon and label are centred as one block; e.g. height 56, icon 24 and label 16 give a
    	// top offset of 8.
    	int height = (this.getBounds().size.height - totalHeight) / 2;
	
    	imageViewFrame.origin.x = (this.getBounds().size.width - imageViewFrame.size.width)/2;
    	imageViewFrame.origin.y = height;
	    
    	this._viewImage.setLayoutParams(imageViewFrame.toLayoutParams());
    	
    	labelViewFrame.origin.x = (this.getBounds().size.width - labelViewFrame.size.width)/2;
    	// The label sits directly below the icon.
    	labelViewFrame.origin.y = imageViewFrame.bottom();
    	
    	this._lableTitle.setLayoutParams(labelViewFrame.toLayoutParams());
    	
    	// bar
    	if (disabled) {
    		// Only the current tab gets the 4 dp bar along its bottom edge; updateState colours
    		// it.
    		this._viewBar = new CustomView(context);
    		this.addView(this._viewBar);
    		
    		this._viewBar.setFrame(new CustomView.Rect(0, 0, this.getBounds().size.width, Styles.ConvertDPToPX(4)));
    		
    		// Moves the bar down by button height minus bar height, so it rests on the bottom
    		// edge.
    		this._viewBar.setFrame(this._viewBar.getFrame().offset(0, this.getBounds().size.height-this._viewBar.getBounds().size.height));
    	}
	  }
	  
	  /**
	   * Colours the bar with color2 when selected and transparent otherwise; tabs without a bar
	   * are unaffected.
	   */
	  public void updateState() {
		if (this._viewBar != null) {
			this._viewBar.setBackgroundColor(this._isSelected?Styles.color2():Color.TRANSPARENT);
		}
	  }
	  
	  /**
	   * Used when placing the inbox badge, to find where the icon ends inside the button.
	   */
	  public ImageView getImageView() {
		  return this._viewImage;
	  }
  }
  
  // social button child
  private class SocialButton extends CustomView {

    private boolean _isActive;

    private int _imageResIdDefault;
    private int _imageResIdActive;

    private TextView _labelTitle;
    private ImageView _viewImage;

    public SocialButton(Context context, int imageResIdDefault, int imageResIdActive) {
      super(context);

      // The button is 100 dp wide; its height is set below once the label and image have been
      // placed.
      this.setFrame(new CustomView.Rect(0, 0, Styles.ConvertDPToPX(100), 0));

      // variables
      this._imageResIdDefault = imageResIdDefault;
      this._imageResIdActive = imageResIdActive;

      this._labelTitle = new TextView(this.getContext());
      this.addView(this._labelTitle);

      // label
      this._labelTitle.setText("MEASURE");
      // The label height is measured once here from the text set above and is not measured again
      // when setTitle changes the text.
      this._labelTitle.setTypeface(Styles.fontDefault());
      this._labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
      this._labelTitle.setTextColor(Styles.colorWhite());
      this._labelTitle.setGravity(Gravity.CENTER);

      CustomView.Rect labelFrame = new CustomView.Rect(Styles.marginDefault(), 0, this.getBounds().size.width - Styles.marginDefault() * 2, 0);
      labelFrame.size.height = this.customViewMeasureViewWithMaxWidth(this._labelTitle, labelFrame.size.width).height;

      this._labelTitle.setLayoutParams(labelFrame.toLayoutParams());

      // image
      this._viewImage = new ImageView(this.getContext());
      this.addView(this._viewImage);

      // A 20 dp image is centred horizontally just below the label.
      CustomView.Rect imageFrame = new CustomView.Rect((this.getBounds().width() - Styles.ConvertDPToPX(20)) / 2, labelFrame.bottom(), Styles.ConvertDPToPX(20), Styles.ConvertDPToPX(20));
      this._viewImage.setLayoutParams(imageFrame.toLayoutParams());

      // adjust height
      CustomView.Rect newFrame = this.getFrame();
      // The button's height ends at the image's bottom, so the label and image fill it exactly.
      newFrame.size.height = imageFrame.bottom();
      this.setFrame(newFrame);

      this.updateState();
    }

    public void updateState() {
      // Each refresh sets the label to color2, replacing the white set in the constructor.
      this._labelTitle.setTextColor(Styles.color2());

      // Picks the active or default image according to the active flag.
      Drawable drawable = this.getContext().getResources().getDrawable(this._isActive ? this._imageResIdActive : this._imageResIdDefault);
      if (drawable != null) { this._viewImage.setImageDrawable(drawable); }
    }

    public void setIsActive(boolean isActive) {
      // Setting the same value again is a no-op, so repeated updateState calls do not reload the
      // image.
      if (isActive == this._isActive) { return; }

      this._isActive = isActive;

      this.updateState();
    }

    public void setTitle(String title) {

      String currentTitle = this._labelTitle.getText().toString();
      // TextUtils.equals treats two nulls as equal, so the text is replaced and the button
      // refreshed only when the title really changes.
      if ((title == null && currentTitle != null) || (title != null && currentTitle == null) || !TextUtils.equals(currentTitle, title)) {
        this._labelTitle.setText(title);

        this.updateState();
      }
    }
  }

}
