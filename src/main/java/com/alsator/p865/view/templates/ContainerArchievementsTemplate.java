/*
 * Builds a two-tab achievements screen. The badges tab shows one badge per game result in a
 * two-column grid. The leaderboard tab puts the current user in the middle, with up to three
 * better-ranked users above and up to three worse-ranked users below. loadView creates both tabs
 * and both content views, and the view builders read the container that initialize stores.
 * Selecting a tab shows only that tab's view and re-runs layout, which positions the view and, the
 * first time the leaderboard is visible, slides its entries in. Tapping a leaderboard entry looks
 * up the user id in that entry's tag and passes the matching user to the container's select
 * command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.view.controls.CustomImageView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.FrameAnimation;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.util.List;

public class ContainerArchievementsTemplate extends ContainerBaseTabsTemplate {

    private TextView _buttonTabBadges;
    private TextView _buttonTabLeaderboard;
    private CustomView _viewBadges;
    private CustomView _viewLeaderboard;
    private ContainerArchievements _archievementsContainer;
    /**
     * Makes the leaderboard slide-in play only once; initialize resets it to false.
     */
    private boolean _didAnimateLeaderboard;

    public ContainerArchievementsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    protected void initialize(Object parameters) {
        super.initialize(parameters);
        _archievementsContainer = (ContainerArchievements)parameters;
        _didAnimateLeaderboard = false;
    }

    /**
     * Only direct subviews of the leaderboard (the user views from createUserView) are handled
     * here. The better list is searched before the worse list, and the first id match wins. If the
     * id appears in neither list, nothing happens.
     */
    protected void buttonClicked(View view) {
        super.buttonClicked(view);
        if (_viewLeaderboard.getSubviews().contains(view)) {
            // The tag is the Integer user id set in createUserView.
            int userId = ((Integer)view.getTag()).intValue();
            ContainerUser user = null;
            if (_archievementsContainer.getUsersBetter() != null) {
                for (ContainerUser u : _archievementsContainer.getUsersBetter()) {
                    if (u.getUserId() == userId) {
                        user = u;
                        break;
                    }
                }
            }
            if (user == null && _archievementsContainer.getUsersWorse() != null) {
                for (ContainerUser u : _archievementsContainer.getUsersWorse()) {
                    if (u.getUserId() == userId) {
                        user = u;
                        break;
                    }
                }
            }
            // The select command runs only if its canExecute accepts this user.
            if (user != null && _archievementsContainer.getCommandSelect().canExecute(user)) {
                _archievementsContainer.getCommandSelect().execute(user);
            }
        }
    }

    /**
     * Does nothing unless the leaderboard tab is selected and the animation has not run yet. Child
     * 0 is skipped because it is the current user's view, which loadViewLeaderboard creates first.
     * Every other child starts one full template height lower and moves back to its real frame
     * over 700 ms, with a 700 ms stagger per index: child 1 starts after 700 ms, child 2 after
     * 1400 ms.
     */
    private void showLeaderboardAnimations() {
        if (!_buttonTabLeaderboard.isSelected()) return;
        if (_didAnimateLeaderboard) return;
        _didAnimateLeaderboard = true;

        for (int i = 1; i < _viewLeaderboard.getChildCount(); i++) {
            View view = _viewLeaderboard.getChildAt(i);
            CustomView.Rect frame = CustomView.Rect.fromLayoutParams(view.getLayoutParams());
            CustomView.Rect fromFrame = frame.offset(0, getBounds().size.height);
            // The layout params are set to the start frame before the animation begins, so each
            // entry waits below its final place during its start offset.
            view.setLayoutParams(fromFrame.toLayoutParams());
            FrameAnimation animation = new FrameAnimation(view, fromFrame, frame);
            animation.setDuration(700);
            animation.setStartOffset(700 * i);
            animation.setInterpolator(new OvershootInterpolator());
            view.startAnimation(animation);
        }
    }

    /**
     * The tabs are added before the content views. The badges view is added to _viewContent before
     * the leaderboard view.
     */
    protected void loadView() {
        super.loadView();
        _buttonTabBadges = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.ArchievementsTabBadges));
        _buttonTabLeaderboard = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.ArchievementsTabLeaderboard));
        loadViewBadges();
        loadViewLeaderboard();
    }

    /**
     * Badges go in two columns around the view's midline. With width W, margin m and badge width
     * b, x = (W+m)/2, and even indices subtract b+m. So the left badge ends at (W-m)/2 and the
     * right badge starts at (W+m)/2, leaving a gap of m. The row is i/2: indices 0 and 1 sit at y
     * 0, and indices 2 and 3 sit at h+m.
     */
    private void loadViewBadges() {
        _viewBadges = new CustomView(getContext());
        _viewContent.addView(_viewBadges);
        // The height starts at 0 and is set once all badges are in place.
        _viewBadges.setFrame(new CustomView.Rect(0, 0, _viewContent.getFrame().size.width, 0));
        if (_archievementsContainer.getUser().getGameResults() != null) {
            List<GameResult> gameResults = _archievementsContainer.getUser().getGameResults();
            for (int i = 0; i < gameResults.size(); i++) {
                GameResult gameResult = gameResults.get(i);
                GameBadgeView gameBadgeView = new GameBadgeView(getContext(), gameResult.getGame());
                _viewBadges.addView(gameBadgeView);
                CustomView.Rect frame = gameBadgeView.getFrame();
                frame.origin.y = (i / 2) * (frame.size.height + Styles.marginDefault());
                frame.origin.x = (_viewBadges.getBounds().size.width + Styles.marginDefault()) / 2;
                if (i % 2 == 0) {
                    frame.origin.x -= frame.size.width + Styles.marginDefault();
                }
                gameBadgeView.setFrame(frame);
                gameBadgeView.setBadge(gameResult.getBadge());
            }
        }
        CustomView.Rect frame = _viewBadges.getFrame();
        // The last badge is in the lowest row, so its bottom is the bottom of the grid. With no
        // game results the height is just one margin.
        frame.size.height = _viewBadges.getChildCount() > 0 ? ((CustomView)_viewBadges.getChildAt(_viewBadges.getChildCount() - 1)).getFrame().bottom() : 0;
        frame.size.height += Styles.marginDefault();
        _viewBadges.setFrame(frame);
    }

    /**
     * User views are placed relative to the current user's view v and then shifted so the topmost
     * one sits at y 0. Better users go above v: index 0 at a quarter of the width, 1 at three
     * quarters, 2 in the middle, rising by half, one and one-and-a-half view heights. Worse users
     * mirror this below v. Users past index 2 are still added as children but set to GONE.
     */
    private void loadViewLeaderboard() {
        final Context context = getContext();
        _viewLeaderboard = new CustomView(context);
        _viewContent.addView(_viewLeaderboard);
        _viewLeaderboard.setFrame(new CustomView.Rect(0, 0, _viewContent.getFrame().size.width, 0));
        CustomView v = createUserView(_archievementsContainer.getUser());
        // The leaderboard's height is still 0 here, so v is centred on y 0 and its top is
        // negative.
        v.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 2, _viewLeaderboard.getBounds().size.height / 2));

        if (_archievementsContainer.getUsersBetter() != null) {
            for (int i = 0; i < _archievementsContainer.getUsersBetter().size(); i++) {
                ContainerUser user = _archievementsContainer.getUsersBetter().get(i);
                CustomView userView = createUserView(user);
                switch (i) {
                    case 0: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 4, v.getFrame().top() - v.getFrame().size.height / 2));
                        break;
                    }
                    case 1: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 4 * 3, v.getFrame().top() - v.getFrame().size.height));
                        break;
                    }
                    case 2: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 2, (int)(v.getFrame().top() - 1.5 * v.getFrame().size.height)));
                        break;
                    }
                    default: {
                        userView.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }

        if (_archievementsContainer.getUsersWorse() != null) {
            for (int i = 0; i < _archievementsContainer.getUsersWorse().size(); i++) {
                ContainerUser user = _archievementsContainer.getUsersWorse().get(i);
                CustomView userView = createUserView(user);
                switch (i) {
                    case 0: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 4, v.getFrame().bottom() + v.getFrame().size.height / 2));
                        break;
                    }
                    case 1: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 4 * 3, v.getFrame().bottom() + v.getFrame().size.height));
                        break;
                    }
                    case 2: {
                        userView.setCenter(new CustomView.Point(_viewLeaderboard.getBounds().size.width / 2, (int)(v.getFrame().bottom() + 1.5 * v.getFrame().size.height)));
                        break;
                    }
                    default: {
                        userView.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }

        // Both bounds start at 0, so the measured range always includes y 0. GONE views are
        // measured too.
        int minY = 0;
        int maxY = 0;
        for (View subview : _viewLeaderboard.getSubviews()) {
            CustomView view = (CustomView)subview;
            CustomView.Rect frame = view.getFrame();
            minY = Math.min(minY, frame.top());
            maxY = Math.max(maxY, frame.bottom());
        }
        // Every view moves down by -minY, and so does maxY. For example, if every view is 100
        // tall, v's top is -50 and better index 2 is centred at -200 with its top at -250. All
        // views then move down by 250.
        if (minY < 0) {
            maxY -= minY;
            for (View subview : _viewLeaderboard.getSubviews()) {
                CustomView view = (CustomView)subview;
                CustomView.Rect frame = view.getFrame();
                view.setFrame(frame.offset(0, -minY));
            }
        }
        CustomView.Rect frame = _viewLeaderboard.getFrame();
        frame.size.height = maxY;
        frame.size.height += Styles.marginDefault();
        _viewLeaderboard.setFrame(frame);

        final int colorInactive = Color.rgb(157, 157, 157);
        final Typeface fontLabel = Styles.fontMedium();
        final float sizeLabel = Styles.fontSize2();

        // The photo is child 0 of v, because createUserView adds it first. The rank label goes one
        // margin to the left of the photo and the points label one margin to its right, each
        // centred vertically on the photo. These labels are added after the leaderboard height is
        // fixed, so they do not change it.
        CustomView.Rect photoFrame = CustomView.Rect.fromLayoutParams(v.getChildAt(0).getLayoutParams());
        TextView label = createLabelWithParentView(v, String.format(getContext().getString(R.string.ArchievementsRank), _archievementsContainer.getUser().getGameRanking()), fontLabel, sizeLabel, colorInactive);
        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        labelFrame.origin.x = photoFrame.left() - labelFrame.size.width - Styles.marginDefault();
        labelFrame.origin.y = photoFrame.top() + (photoFrame.size.height - labelFrame.size.height) / 2;
        label.setLayoutParams(labelFrame.toLayoutParams());
        // The singular string is used only when the points are exactly 1; any other value is
        // formatted into the plural string.
        label = createLabelWithParentView(v, _archievementsContainer.getUser().getGamePoints().intValue() == 1 ? getContext().getString(R.string.ArchievementsPoint) : String.format(getContext().getString(R.string.ArchievementsPoints), _archievementsContainer.getUser().getGamePoints()), fontLabel, sizeLabel, colorInactive);
        labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        labelFrame.origin.x = photoFrame.right() + Styles.marginDefault();
        labelFrame.origin.y = photoFrame.top() + (photoFrame.size.height - labelFrame.size.height) / 2;
        label.setLayoutParams(labelFrame.toLayoutParams());

        ((ViewGroup)v.getParent()).setClipChildren(false);
        // Clipping is turned off on v and on its parent because the rank and points labels extend
        // beyond v's frame on both sides.
        v.setClipChildren(false);
    }

    /**
     * Adding the view to the leaderboard here means call order sets child order. The view's tag
     * holds the user id, which buttonClicked reads. The icon_layer_blue drawable only supplies the
     * photo's intrinsic size. The view's width is the larger of the photo width and the title
     * width, both are centred horizontally, and the title sits under the photo.
     */
    private CustomView createUserView(ContainerUser user) {
        final CustomView v = new CustomView(getContext());
        _viewLeaderboard.addView(v);
        v.setTag(Integer.valueOf(user.getUserId()));
        v.setOnClickListener(this);

        Drawable drawable = getResources().getDrawable(R.drawable.icon_layer_blue);
        final CustomImageView imageView = new CustomImageView(getContext());
        v.addView(imageView);
        CustomView.Rect photoFrame = new CustomView.Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.setLayoutParams(photoFrame.toLayoutParams());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(false);
        imageView.setFocusable(false);

        // The default user icon is shown when there is no photo path or the file does not exist.
        File file = user.getPhoto() != null && user.getPhoto().getValue() != null ? new File(user.getPhoto().getValue()) : null;
        if (file != null && file.exists()) {
            imageView.setImageBitmap(Styles.getBitmapFromFile(file, CustomView.Rect.fromLayoutParams(imageView.getLayoutParams()).size));
        } else {
            imageView.setImageResource(R.drawable.icon_user_default);
        }

        final int colorTitle;
        final Typeface fontTitle;
        final float sizeTitle;
        // This is an identity comparison. Only the exact object returned by getUser gets the
        // black, larger title; any other object gets the grey style.
        if (user == _archievementsContainer.getUser()) {
            colorTitle = Color.BLACK;
            fontTitle = Styles.fontName1();
            sizeTitle = Styles.fontSizeDefault();
        } else {
            colorTitle = Color.rgb(157, 157, 157);
            fontTitle = Styles.fontName3();
            sizeTitle = Styles.fontSize4();
        }

        TextView title = createLabelWithParentView(v, user.getTitle(), fontTitle, sizeTitle, colorTitle);
        CustomView.Rect titleFrame = CustomView.Rect.fromLayoutParams(title.getLayoutParams());

        CustomView.Rect frame = new CustomView.Rect(0, 0, Math.max(photoFrame.size.width, titleFrame.size.width), 0);
        photoFrame.origin.x = (frame.size.width - photoFrame.size.width) / 2;
        photoFrame.origin.y = 0;
        imageView.setLayoutParams(photoFrame.toLayoutParams());

        titleFrame.origin.x = (frame.size.width - titleFrame.size.width) / 2;
        titleFrame.origin.y = photoFrame.bottom();
        title.setLayoutParams(titleFrame.toLayoutParams());

        frame.size.height = titleFrame.bottom();
        v.setFrame(frame);

        return v;
    }

    /**
     * Creates a single-line label inside v. Its width is measured with a maximum of half the
     * template's width and capped at that value. Its height is measured separately with a maximum
     * width of 0.
     */
    private TextView createLabelWithParentView(CustomView v, String text, Typeface font, float fontSize, int textColor) {
        TextView label = new TextView(getContext());
        v.addView(label);
        label.setClickable(false);
        label.setFocusable(false);
        label.setSingleLine();
        label.setTextColor(textColor);
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setText(text);

        CustomView.Rect frame = new CustomView.Rect(0, 0,
                customViewMeasureViewWithMaxWidth(label, getBounds().size.width / 2).width,
                customViewMeasureViewWithMaxWidth(label, 0).height
        );
        if (frame.size.width > getBounds().size.width / 2) frame.size.width = getBounds().size.width / 2;
        label.setLayoutParams(frame.toLayoutParams());

        return label;
    }

    /**
     * Nothing is laid out if neither tab is selected or the tab fields are not set yet.
     */
    protected void baseTabsTemplateUpdateLayout() {
        super.baseTabsTemplateUpdateLayout();
        CustomView view = (_buttonTabBadges != null && _buttonTabBadges.isSelected()) ? _viewBadges
                : ((_buttonTabLeaderboard != null && _buttonTabLeaderboard.isSelected()) ? _viewLeaderboard : null);
        if (view == null) return;

        // Places the selected view one margin below the top, keeping its current x. If the
        // scroll area is taller than the content, the view is centred vertically instead.
        view.setFrame(new CustomView.Rect(view.getFrame().origin.x, Styles.marginDefault(), view.getFrame().size.width, view.getFrame().size.height));
        CustomView.Rect frame = (CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()));
        if (frame.size.height > view.getFrame().bottom()) {
            view.setCenter(new CustomView.Point(view.getCenter().x, frame.size.height / 2));
        }
        // The animation is triggered from layout so that it starts from the leaderboard's final
        // frame. The method itself returns early unless the leaderboard is the selected tab.
        showLeaderboardAnimations();
    }

    protected void baseTabsTemplateTabSelected(TextView tab) {
        super.baseTabsTemplateTabSelected(tab);
        // Visibility is updated before layout runs, so only the selected view is visible when it
        // is positioned.
        _viewBadges.setVisibility(_buttonTabBadges.isSelected() ? View.VISIBLE : View.GONE);
        _viewLeaderboard.setVisibility(_buttonTabLeaderboard.isSelected() ? View.VISIBLE : View.GONE);
        baseTabsTemplateUpdateLayout();
    }

    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.ArchievementsNavigationTitle);
    }
}
