/*
 * Builds a user's profile page as a folder, in order: a header view, contact and chat buttons when
 * their commands can execute, the folder's own children, and one panel. The panel lists profile
 * values, answered interest questions and game achievements. Its content is stacked by hand: each
 * helper reads the bottom of the panel's last subview and places its new view below it, so the
 * order of calls fixes the vertical order. The panel is rebuilt every time the sorted children are
 * requested, and only a confirmed user gets the buttons and the panel.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerUserTemplate extends ContainerFolderTemplate {
    public ContainerUserTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    private ContainerUser _userContainer;
    protected CustomButton _buttonChat;
    protected CustomButton _buttonContact;
    protected UserHeaderView _viewUserHeader;
    protected CustomView _viewQuestions;

    @Override
    protected void initialize(Object containerBase) {
        super.initialize(containerBase);

        _userContainer = (ContainerUser) containerBase;
    }

    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        if (button == _buttonChat) {
            _userContainer.getCommandChat().execute(null);
        }
        else if (button == _buttonContact) {
            _userContainer.getCommandContact().execute(null);

            // Lays the folder out again after contacting, because the contact button is only among
            // the sorted children while its command can execute.
            folderTemplateUpdateLayout();
        }
    }

    @Override
    public void load() {
        super.load();

        // The header is shown and hidden together with the template's load and unload.
        _viewUserHeader.show();
    }

    @Override
    public void unload() {
        super.unload();

        _viewUserHeader.hide();
    }

    @Override
    protected void loadView() {
        super.loadView();

        // User header
        _viewUserHeader = new UserHeaderView(_userContainer, getContext());
        // The header starts at full content width with zero height.
        _viewUserHeader.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0));

        // Buttons
        _buttonChat = baseViewCreateButtonWithText(R.string.UserChat);
        _buttonContact = baseViewCreateButtonWithText(R.string.UserContact);
    }

    /**
     * Adds at most one value per prioritized metadata id, in the fixed order 12, 3, 10, 11,
     * whatever order the container holds them in, and closes the group with a separator only if at
     * least one value was added.
     */
    private void loadViewsMetadatas() {
        if (_userContainer.getMetadatas() == null || _userContainer.getMetadatas().size() == 0)
            return;

        boolean contentAdded = false;

        List<Integer> idPrioritized = new ArrayList<>();
        idPrioritized.add(12);
        idPrioritized.add(3);
        idPrioritized.add(10);
        idPrioritized.add(11);

        for (Integer id : idPrioritized) {
            for (ContainerUser.Metadata metadata : _userContainer.getMetadatas()) {
                // Integer ids are compared by value here, assuming getId returns a primitive, so
                // ids above the small cached range still match.
                if (metadata.getId() != id)
                    continue;

                // Metadata 10 and 11 are shown as links
                boolean asHtml = metadata.getId() == 10 || metadata.getId() == 11;
                contentAdded |= addValueOfMetadata(metadata, asHtml);

                // Stops at the first metadata with this id, so a duplicate id adds one value only.
                break;
            }
        }

        if (contentAdded)
            createSeparator();
    }

    private void loadViewsQuestions() {
        if (_userContainer.getQuestions() == null || _userContainer.getQuestions().size() == 0)
            return;

        // The section header is added before any answers so that they stack under it; it is
        // removed again if no question had an answer.
        TextView viewSectionTitle = createHeaderWithText(getContext().getString(R.string.UserInterests));
        boolean contentAdded = false;

        // User questions
        for (ContainerUser.QuestionBase question : _userContainer.getQuestions()) {
            contentAdded |= addAnswersOfQuestion(question);
        }

        if (contentAdded)
            createSeparator();
        else
            ((ViewGroup) viewSectionTitle.getParent()).removeView(viewSectionTitle);
    }

    /**
     * Adds ranking, points and badges under an achievements header, ending with a separator when
     * any of them was shown; otherwise the header is removed. Unlike the other sections, the
     * header is created even when the user has no game data.
     */
    private void loadViewsArchievements() {
        TextView viewSectionTitle = createHeaderWithText(getContext().getString(R.string.UserArchievements));
        int height = 0;
        boolean contentAdded = false;
        boolean asHtml = false;
        TextView label;
        CustomView.Rect frame;
        String text;

        // Game ranking
        if (_userContainer.getGameRanking() != null && _userContainer.getGameNumberOfUsers() != null) {
            // Ranking is shown as rank over total, e.g. 5 of 120 users gives "5/120", and only
            // when both numbers are present.
            text = String.format("%d/%d", _userContainer.getGameRanking(), _userContainer.getGameNumberOfUsers());
            label = addValue(text, getContext().getString(R.string.UserGameRanking), asHtml);
            contentAdded |= label != null;
        }

        // Game points
        if (_userContainer.getGamePoints() != null) {
            text = String.format("%d", _userContainer.getGamePoints());
            label = addValue(text, getContext().getString(R.string.UserGamePoints), asHtml);
            contentAdded |= label != null;
        }

        // Badges
        if (_userContainer.getGameResults() != null && _userContainer.getGameResults().size() > 0) {
            TextView viewBadgesTitle = createLabelWithText(getContext().getString(R.string.UserBadges), Styles.fontMedium(), Styles.fontSizeDefault(), asHtml);
            frame = CustomView.Rect.fromLayoutParams(viewBadgesTitle.getLayoutParams());
            frame = frame.offset(0, Styles.marginDefault());
            viewBadgesTitle.setLayoutParams(frame.toLayoutParams());

            // All badges share one top edge: the bottom of the last subview, which at this point
            // is the badges title just added.
            if (_viewQuestions.getSubviews().size() == 0)
                height = 0;
            else {
                View lastChild = _viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1);
                height = CustomView.Rect.fromLayoutParams(lastChild.getLayoutParams()).bottom();
            }

            // Badges
            int badgeCounter = 0;
            int badgeSlotLeft = Styles.marginDefault();
            // Splits the panel width into equal slots with one margin before, between and after
            // them; for example, width 300, 3 results and margin 10 give (300 - 4 * 10) / 3 = 86.
            // The count includes results that are skipped below, so their slots stay empty at the
            // right end.
            int badgeSlotWidth = (_viewQuestions.getBounds().size.width - ((_userContainer.getGameResults().size() + 1) * Styles.marginDefault())) / _userContainer.getGameResults().size();
            for (GameResult result : _userContainer.getGameResults()) {
                // Results without a badge get no view and do not advance the slot position.
                if (result.getBadge() == Games.badges.BadgeNone)
                    continue;

                GameBadgeView viewBadge = new GameBadgeView(getContext(), result.getGame());
               _viewQuestions.addView(viewBadge);
                viewBadge.setBadge(result.getBadge());

                // Shrinks a badge wider than its slot to fit, but never enlarges one; for example,
                // slot 86 and badge 100 give factor 0.86, while a badge of 60 keeps factor 1.
                float factor = (float) badgeSlotWidth / viewBadge.getFrame().size.width;
                if (factor > 1)
                    factor = 1;

                viewBadge.setFrame(viewBadge.getFrame().offset(badgeSlotLeft, height));
                viewBadge.scaleWithFactor(factor);

                badgeCounter++;
                badgeSlotLeft = badgeSlotLeft + badgeSlotWidth + Styles.marginDefault();
            }

            // The title is removed when every result had no badge, so an empty badges heading is
            // never left behind.
            if (badgeCounter == 0)
                ((ViewGroup)viewBadgesTitle.getParent()).removeView(viewBadgesTitle);
            else
                contentAdded = true;
        }

        if (contentAdded)
            createSeparator();
        else
            ((ViewGroup) viewSectionTitle.getParent()).removeView(viewSectionTitle);
    }

    /**
     * Returns false only when the user has no stored answer for the question; any non-empty stored
     * answer counts as added.
     */
    private boolean addAnswersOfQuestion(ContainerUser.QuestionBase question) {
        String text = _userContainer.getAnswerForQuestion(question.getIdentifier());
        if (text == null || text.length() == 0)
            return false;

        // Several answers are stored in one string separated by "###".
        List<String> answers = Arrays.asList(text.split("###"));
        if (question instanceof ContainerUser.QuestionSelect) {
            ContainerUser.QuestionSelect questionSelect = (ContainerUser.QuestionSelect) question;

            List<String> answerHumanReadable = new ArrayList<>();
            // For select questions, the stored identifiers become the answers' display texts, in
            // the order of the question's answer list; identifiers that match no answer are
            // dropped.
            for (ContainerUser.QuestionAnswer answer : questionSelect.getAnswers()) {
                if (answers.contains(answer.getIdentifier()))
                    answerHumanReadable.add(answer.getText());
            }

            answers = answerHumanReadable;
        }

        // Answers are joined with a comma and two spaces, e.g. "A,  B".
        addValue(TextUtils.join(",  ", answers), question.getText(), false);
        return true;
    }

    /**
     * Returns false without adding views when the metadata has no value; otherwise it adds a name
     * and value pair and tags the value label with its metadata.
     */
    private boolean addValueOfMetadata(ContainerUser.Metadata metadata, Boolean asHtml) {
        String text = _userContainer.getValueForMetadata(metadata.getId());
        if (text == null || text.length() == 0)
            return false;

        // Check if we need to create an url here
        if (asHtml) {
            // Check for http
            if (!text.startsWith("http://") && !text.startsWith("https://"))
                text = "http://" + text;

            // The same encoded text is used both as the link target and as the visible text.
            text = String.format("<a href=\"%1$s\">%1$s</a>", TextUtils.htmlEncode(text));
        }

        TextView label;
        label = addValue(text, metadata.getName(), asHtml);
        if (label != null)
            label.setTag(metadata);

        return true;
    }

    /**
     * Adds a name label and, below it, a value label to the panel, then grows the panel to fit.
     * Returns the value label, or null without adding anything when the value is null or empty.
     */
    private TextView addValue(String value, String name, Boolean asHtml) {
        if (value == null || value.length() == 0)
            return null;

        View lastSubview = null;
        FrameLayout.LayoutParams layoutParams = null;
        int top;
        int height;

        if (_viewQuestions.getChildCount() > 0)
            lastSubview = _viewQuestions.getChildAt(_viewQuestions.getChildCount() - 1);

        if (lastSubview != null)
            layoutParams = (FrameLayout.LayoutParams) lastSubview.getLayoutParams();

        if (layoutParams != null) {
            top = layoutParams.topMargin;
            height = layoutParams.height;
        }
        else
            top = height = 0;

        top += Styles.marginDefault();

        TextView viewName = createLabelWithText(name, Styles.fontMedium(), Styles.fontSizeDefault(), false);
        layoutParams = (FrameLayout.LayoutParams) viewName.getLayoutParams();
        // The name sits one default margin below the previous content.
        layoutParams.topMargin += Styles.marginDefault();
        viewName.setLayoutParams(layoutParams);
        height = layoutParams.topMargin + layoutParams.height;

        TextView viewValue = createLabelWithText(value, Styles.fontDefault(), Styles.fontSizeDefault(), asHtml);
        layoutParams = (FrameLayout.LayoutParams) viewValue.getLayoutParams();
        // The value label is placed under the name's bottom, with a gap of the separator margin.
        layoutParams.topMargin = height + Styles.marginSeparator();
        viewValue.setLayoutParams(layoutParams);
        CustomView.Rect frame = _viewQuestions.getFrame();
        // The panel's height becomes the value's bottom plus one default margin.
        frame.size.height = layoutParams.topMargin + layoutParams.height;
        frame.size.height += Styles.marginDefault();
        _viewQuestions.setFrame(frame);

        return viewValue;
    }

    /**
     * Creates a section heading in the first named font, one default margin below the previous
     * content.
     */
    private TextView createHeaderWithText(String text) {
        TextView viewName = createLabelWithText(text, Styles.fontName1(), Styles.fontSizeDefault(), false);
        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(viewName.getLayoutParams());
        frame = frame.offset(0, Styles.marginDefault());
        viewName.setLayoutParams(frame.toLayoutParams());

        return viewName;
    }

    /**
     * Appends a label to the panel directly under the bottom of its last subview, or at the top
     * when the panel is empty. The label is one default margin in from each side, and its height
     * is measured from its text at that width.
     */
    private TextView createLabelWithText(String text, Typeface font, float fontSize, boolean asHtml) {
        int height;
        if (_viewQuestions.getSubviews().size() == 0)
            height = 0;
        else {
            View lastChild = _viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1);
            height = CustomView.Rect.fromLayoutParams(lastChild.getLayoutParams()).bottom();
        }

        TextView viewLabel = new TextView(getContext());
        _viewQuestions.addView(viewLabel);
        viewLabel.setTypeface(font);
        viewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        viewLabel.setTextColor(Styles.colorTextDefault());
        viewLabel.setText(asHtml ? Html.fromHtml(text) : text);
        // Lets links inside HTML text respond to taps.
        viewLabel.setMovementMethod(LinkMovementMethod.getInstance());
        CustomView.Rect frame = new CustomView.Rect(Styles.marginDefault(), height, _viewQuestions.getBounds().width() - Styles.marginDefault() * 2, 0);
        frame.size.height = customViewMeasureViewWithMaxWidth(viewLabel, frame.width()).height;
        viewLabel.setLayoutParams(frame.toLayoutParams());

        return viewLabel;
    }

    /**
     * Appends a separator line one default margin below the panel's last subview, inset one margin
     * on each side, with the separator margin as its height.
     */
    private CustomView createSeparator() {
        int height;
        if (_viewQuestions.getSubviews().size() == 0)
            height = 0;
        else {
            View lastChild = _viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1);
            height = CustomView.Rect.fromLayoutParams(lastChild.getLayoutParams()).bottom();
        }

        CustomView viewSeparator = new CustomView(getContext());
        _viewQuestions.addView(viewSeparator);
        viewSeparator.setFrame(new CustomView.Rect(Styles.marginDefault(), height + Styles.marginDefault(), _viewQuestions.getBounds().size.width - Styles.marginDefault() * 2, Styles.marginSeparator()));
        viewSeparator.setBackgroundColor(Styles.colorSeparator());

        return viewSeparator;
    }

    /**
     * Called to produce the folder's rows: the header is inserted first, and for confirmed users
     * the buttons, a fresh panel and its contents are added. Each call replaces the panel, so the
     * helpers above only work after it has been created here.
     */
    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> children = super.folderTemplateGetSortedChilren();
        boolean hasContent = children.size() > 0;

        // User header
        children.add(0, _viewUserHeader);

        // If user is not confirmed then we won't do anything more
        if (!_userContainer.getIsConfirmed())
            return children;

        // Actions
        int index = 1;
        // Contact is checked for null before its availability; chat is only checked for
        // availability. Inserted buttons go right after the header, with contact before chat.
        if (_userContainer.getCommandContact() != null && _userContainer.getCommandContact().canExecute(null))
            children.add(index++, _buttonContact);

        if (_userContainer.getCommandChat().canExecute(null))
            children.add(index++, _buttonChat);

        // Create container for the questions
        _viewQuestions = new CustomView(getContext());
        // The panel is created with zero height; adding values and the final resize below grow it.
        _viewQuestions.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0));
        _viewQuestions.setBackgroundColor(Styles.colorBackgroundDefault());

        // Create separator
        if (hasContent) {
            CustomView viewSeparator = createSeparator();
            // When the folder has its own children, a separator leads the panel; it is created one
            // margin down and then moved up by its own top so that it sits at y = 0.
            viewSeparator.setFrame(viewSeparator.getFrame().offset(0, -viewSeparator.getFrame().origin.y));
        }

        // Load user metadata
        loadViewsMetadatas();

        // Load views for questions and answers
        loadViewsQuestions();

        // Load views for archievements
        loadViewsArchievements();

        // An empty panel is not added; otherwise its height is set to its last subview's bottom
        // plus one margin, and it is appended as the last row.
        if (_viewQuestions.getChildCount() > 0) {
            CustomView.Rect frame = _viewQuestions.getFrame();
            View lastChild = _viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1);
            frame.size.height = CustomView.Rect.fromLayoutParams(lastChild.getLayoutParams()).bottom();
            frame.size.height += Styles.marginDefault();
            _viewQuestions.setFrame(frame);

            children.add(_viewQuestions);
        }

        return children;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child) {
        // The header sits flush at the top, and the panel and the buttons get default margins;
        // every other child uses the base margins.
        if (child == _viewUserHeader)
            return 0;

        if (child == _viewQuestions)
            return Styles.marginDefault();

        return super.folderTemplateMarginBeforeChild(child);
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        if (child == _viewUserHeader)
            return Styles.marginDefault();

        if (child == _buttonChat || child == _buttonContact)
            return Styles.marginDefault();

        return super.folderTemplateMarginAfterChild(child);
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        // The title is always the fixed user title, without the base class's title logic.
        _barNavigationLabelTitle.setText(R.string.UserNavigationTitle);
    }

    @Override
    protected boolean baseTemplateLoadsBarSocial() {
        return true;
    }
}
