/*
 * Builds a profile form and keeps it in step with a ContainerProfile. The form holds a user header
 * with photo buttons, a confirmation checkbox, optional contact checkboxes, metadata text fields
 * in a fixed order, lazily built question views, and save and logout buttons. loadView stacks each
 * new view below the lowest bottom edge already in _viewContent, so creation order is layout
 * order. load positions the visible questions with updateQuestions and then copies container
 * values into the views with updateState. User edits go back to the container through
 * afterTextChanged, onCheckedChanged and buttonClicked, and container property changes call
 * updateState or updateQuestions again.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Questions;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerProfileTemplate extends ContainerBaseResourcesTemplate
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * The container cast once in initialize; every value, answer and command the form shows or
     * runs comes from it.
     */
    private ContainerProfile _profileContainer;

    private UserHeaderView _viewUserHeader;

    /**
     * Separator above the questions; updateQuestions hides it unless at least one question is
     * visible and moves it to sit above the first visible one.
     */
    CustomView _viewSeparatorQuestions;

    private CustomButton _buttonPhotoCapture;
    private CustomButton _buttonPhotoGallery;
    private CustomButton _buttonPhotoLinkedIn;
    private CustomButton _buttonPhotoRemove;
    private CustomButton _buttonLogout;
    private CustomButton _buttonSave;

    private CheckBox _checkboxConfirmation;

    private TextView _labelPrivacy;

    /**
     * Checkboxes bound to metadata: each one's tag is the metadata id, and its value is stored as
     * the string "1" or "0".
     */
    private ArrayList<CheckBox> _metadataSwitches;
    /**
     * Text fields bound to metadata, each tagged with its metadata id; updateQuestions starts its
     * layout below the last entry, so it expects at least one field to exist.
     */
    private ArrayList<CustomTextField> _metadataTextFields;

    /**
     * One relation per container question, created in loadView; the relation's views stay null
     * until updateQuestions first finds the question visible.
     */
    private ArrayList<QuestionAnswerRelation> _questionAnswerRelations;

    private int SeparatorMargin;
    /**
     * Identity marker set as the tag of every separator; createLabelWithText compares a view's tag
     * with it to detect a preceding separator.
     */
    private Object ViewTagSeparator;

    public ContainerProfileTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        this._profileContainer = (ContainerProfile)container;

        this._metadataTextFields = new ArrayList<CustomTextField>();
        this._metadataSwitches = new ArrayList<>();
        this._questionAnswerRelations = new ArrayList<>();

        this.ViewTagSeparator = new Object();
        // Gap used above and below separators, three default margins; with a default margin of 8
        // it is 24.
        this.SeparatorMargin = Styles.marginDefault() * 3;
    }

    @Override
    protected void updateState() {
        super.updateState();
        _viewUserHeader.setPhoto(_profileContainer.getPhotoImage());

        // While the container is loading, every photo button is disabled and shows its busy state.
        _buttonPhotoCapture.setEnabled(!_profileContainer.getIsLoading());
        _buttonPhotoCapture.setIsBusy(_profileContainer.getIsLoading());

        _buttonPhotoGallery.setEnabled(!_profileContainer.getIsLoading());
        _buttonPhotoGallery.setIsBusy(_profileContainer.getIsLoading());

        // Import and remove additionally need their commands to report canExecute.
        _buttonPhotoLinkedIn.setEnabled(!_profileContainer.getIsLoading() &&
                _profileContainer.getCommandPhotoImport().canExecute(null));
        _buttonPhotoLinkedIn.setIsBusy(_profileContainer.getIsLoading());

        _buttonPhotoRemove.setEnabled(!_profileContainer.getIsLoading() &&
                _profileContainer.getCommandPhotoRemove().canExecute(null));
        _buttonPhotoRemove.setIsBusy(_profileContainer.getIsLoading());

        // Copies container metadata into each text field, but only when the two differ, so a field
        // that already matches is never rewritten.
        for(CustomTextField metadataTextField : _metadataTextFields) {
            String metadataValue = metadataTextField.getText().toString();
            int metadataId = (Integer)metadataTextField.getTag();

            String containerMetadataValue = _profileContainer.getValueForMetadata(metadataId);

            // Make sure there's no null mismatches
            metadataValue = (metadataValue == null || metadataValue.equals("")) ? null : metadataValue;
            containerMetadataValue = (containerMetadataValue == null || containerMetadataValue.equals("")) ? null : containerMetadataValue;

            if(!TextUtils.equals(metadataValue, containerMetadataValue)) {
                // The text listener is removed around setText so this programmatic change does not
                // run afterTextChanged and write the value straight back.
                metadataTextField.removeTextChangedListener(this);
                metadataTextField.setText(containerMetadataValue);
                metadataTextField.addTextChangedListener(this);
            }

            metadataTextField.setEnabled(!_profileContainer.getIsLoading());
        }

        // Detaching the listener keeps setChecked from reaching onCheckedChanged, which would call
        // setIsConfirmed and updateState again.
        _checkboxConfirmation.setOnCheckedChangeListener(null);
        _checkboxConfirmation.setChecked(_profileContainer.getIsConfirmed());
        _checkboxConfirmation.setOnCheckedChangeListener(this);
        _checkboxConfirmation.setEnabled(!_profileContainer.getIsLoading());

        for (CheckBox switcher : _metadataSwitches) {
            int metadataId = (Integer)switcher.getTag();

            switcher.setOnCheckedChangeListener(null);
            // A switch is checked only when the stored value is exactly "1"; null, "0" or anything
            // else leaves it unchecked.
            switcher.setChecked("1".equals(_profileContainer.getValueForMetadata(metadataId)));
            switcher.setOnCheckedChangeListener(this);

            switcher.setEnabled(!_profileContainer.getIsLoading());
        }

        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            // Questions that were never shown have no answer views yet and are skipped.
            if(relation.getViewsAnswers() == null || relation.getViewsAnswers().size() == 0) {
                continue;
            }

            String answer = _profileContainer.getAnswerForQuestion(relation.getQuestion().getIdentifier());

            if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
                List<String> selectedAnswers;

                if (answer != null) {
                    // Select answers are stored as answer identifiers joined by "###"; for example
                    // "a###c" selects the answers whose identifiers are a and c.
                    selectedAnswers = Arrays.asList(answer.split("###"));
                }
                else {
                    selectedAnswers = new ArrayList<>();
                }

                // View i was built from answer i in addQuestion, so the same index picks the
                // checkbox and its answer.
                for (int i = 0; i < relation.getViewsAnswers().size(); i++) {
                    CustomCheckbox checkboxAnswer = (CustomCheckbox)relation.getViewsAnswers().get(i);
                    ContainerUser.QuestionAnswer questionAnswer = ((ContainerUser.QuestionSelect)relation.getQuestion()).getAnswers().get(i);

                    checkboxAnswer.setSelected(selectedAnswers != null && selectedAnswers.contains(questionAnswer.getIdentifier()));
                }
            }
            else if (relation.getQuestion() instanceof ContainerUser.QuestionDateTime) {
                // Date/time questions have no answer views to update
            }
            else if (relation.getQuestion() instanceof ContainerUser.QuestionInput) {
                ContainerUser.QuestionInput question = (ContainerUser.QuestionInput) relation.getQuestion();

                // Only Single and Multi inputs are synced here; each has its single text field at
                // index 0.
                if (question.getType() != Questions.inputTypes.Single && question.getType() != Questions.inputTypes.Multi) {
                    continue;
                }

                customViewSetTextToTextField((CustomTextField)relation.getViewsAnswers().get(0), answer);
            }
        }

        _buttonSave.setEnabled(_profileContainer.getCommandSave().canExecute(null));
        _buttonSave.setIsBusy(_profileContainer.getIsLoading());

        // The logout button exists only when the container had a logout command during loadView.
        if(_buttonLogout != null) {
            _buttonLogout.setEnabled(_profileContainer.getCommandLogout().canExecute(null));
            _buttonLogout.setIsBusy(_profileContainer.getIsLoading());
        }
    }

    @Override
    protected void buttonClicked(View button) {
        // The privacy label returns before super.buttonClicked, so the base handling never runs
        // for it.
        if (button == _labelPrivacy) {
            _profileContainer.getCommandPrivacy().execute(null);
            return;
        }

        super.buttonClicked(button);

        if (button == _buttonPhotoCapture) {
            // Capture and gallery go through the base resource selection with the matching action,
            // while the other buttons run container commands directly.
            baseResourcesTemplateSelectResourceWithAction(ResourceActionValueCapture);
        }
        else if (button == _buttonPhotoGallery) {
            baseResourcesTemplateSelectResourceWithAction(ResourceActionValueGallery);
        }
        else if (button == _buttonPhotoLinkedIn) {
            _profileContainer.getCommandPhotoImport().execute(null);
        }
        else if (button == _buttonPhotoRemove) {
            _profileContainer.getCommandPhotoRemove().execute(null);
        }
        else if (button == _buttonSave) {
            _profileContainer.getCommandSave().execute(null);
        }
        else if (button == _buttonLogout) {
            _profileContainer.getCommandLogout().execute(null);
        }
        else {
            // Any other view may be an answer checkbox; this finds the relation whose answer views
            // contain it.
            for (QuestionAnswerRelation relation : _questionAnswerRelations) {
                if (relation.getViewsAnswers() == null || !relation.getViewsAnswers().contains(button)) {
                    continue;
                }

                if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
                    ContainerUser.QuestionSelect question = (ContainerUser.QuestionSelect) relation.getQuestion();
                    CustomCheckbox clickedAnswerView = (CustomCheckbox) button;

                    // The clicked box is toggled first, then single-select clears the others. With
                    // answers A and B and A selected, clicking B gives only B; clicking B again
                    // leaves nothing selected.
                    clickedAnswerView.setSelected(!clickedAnswerView.isSelected());

                    ArrayList<String> selectedAnswers = new ArrayList<>();

                    for (int k = 0; k < relation.getViewsAnswers().size(); k++) {
                        CustomCheckbox checkboxAnswer = (CustomCheckbox) relation.getViewsAnswers().get(k);

                        if (question.getType() == Questions.selectTypes.Single) {
                            if (checkboxAnswer != clickedAnswerView) {
                                checkboxAnswer.setSelected(false);
                            }
                        }

                        if(checkboxAnswer.isSelected()) {
                            selectedAnswers.add(question.getAnswers().get(k).getIdentifier());
                        }
                    }

                    // Stays null when nothing is selected, so the container gets null rather than
                    // an empty string.
                    String newAnswer = null;

                    if(selectedAnswers.size() != 0) {
                        newAnswer = TextUtils.join("###", selectedAnswers);
                    }

                    _profileContainer.setAnswerForQuestion(newAnswer, question.getIdentifier());
                }

                // Stops at the first relation holding the clicked view.
                break;
            }
        }
    }

    private void updateQuestions() {
        // Layout starts at the bottom edge of the last metadata text field.
        int y = CustomView.Rect.fromLayoutParams(_metadataTextFields.get(_metadataTextFields.size() - 1).getLayoutParams()).bottom();

        // The separator is hidden first and shown again only when the loop reaches a visible
        // question.
        _viewSeparatorQuestions.setVisibility(View.GONE);

        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            if(relation.getViewQuestion() != null) {
                // Questions that are not visible have their views set to GONE.
                relation.getViewQuestion().setVisibility(relation.getQuestion().getIsVisible() ? View.VISIBLE : View.GONE);
            }

            if(!relation.getQuestion().getIsVisible()) {
                continue;
            }

            // Before the first visible question the separator is placed one SeparatorMargin below
            // y, and the question starts one more SeparatorMargin down. With y = 500 and a margin
            // of 24, the separator goes to 524 and the question to 548.
            if(_viewSeparatorQuestions.getVisibility() != View.VISIBLE) {
                _viewSeparatorQuestions.setVisibility(View.VISIBLE);

                y += SeparatorMargin;
                _viewSeparatorQuestions.setFrame(_viewSeparatorQuestions.getBounds().offset(_viewSeparatorQuestions.getFrame().left(), y));

                y += SeparatorMargin;
            }

            if(relation.getViewQuestion() == null) {
                // Views are built on first visibility only; later passes just move them.
                addQuestion(relation);
            }

            relation.getViewQuestion().setFrame(relation.getViewQuestion().getBounds().offset(relation.getViewQuestion().getFrame().left(), y));
            // The next question starts one default margin below this one.
            y = relation.getViewQuestion().getFrame().bottom() + Styles.marginDefault();
        }

        // The trailing default margin after the last question is taken back, and one
        // SeparatorMargin is added before the save button.
        y = (_viewSeparatorQuestions.getVisibility() == View.VISIBLE) ? y - Styles.marginDefault() : y;
        y += SeparatorMargin;
        _buttonSave.setFrame(_buttonSave.getBounds().offset(_buttonSave.getFrame().left(), y));
        y = _buttonSave.getFrame().bottom();

        if(_buttonLogout != null) {
            y = y + Styles.marginDefault();
            _buttonLogout.setFrame(_buttonLogout.getBounds().offset(_buttonLogout.getFrame().left(), y));
            y = _buttonLogout.getFrame().bottom();
        }

        // Content height ends one default margin below the last button.
        CustomView.Rect contentBounds = _viewContent.getFrame();
        contentBounds.size.height = y;
        contentBounds.size.height += Styles.marginDefault();

        _viewContent.setFrame(contentBounds);
    }

    @Override
    public void load() {
        super.load();
        _viewUserHeader.show();
        _profileContainer.getCommandSave().setListener(this);
        // Questions are laid out before updateState, so visible relations already have answer
        // views to fill.
        updateQuestions();
        updateState();
    }

    @Override
    public void unload(){
        super.unload();
        _viewUserHeader.hide();
        _profileContainer.getCommandSave().setListener(this);
    }

    @Override
    protected void loadView() {
        // Order matters below: each create call places its view under whatever is currently lowest
        // in _viewContent.
        super.loadView();

        // Top header
        _viewUserHeader = new UserHeaderView(_profileContainer, getContext());
        _viewContent.addView(_viewUserHeader);

        // The header spans the full content width and starts at height zero.
        _viewUserHeader.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0));

        // Photo buttons
        _buttonPhotoCapture = baseViewCreateButtonWithText(R.string.ProfilePhotoCapture);
        // The capture button is pushed two more default margins down on top of the spacing the
        // button factory adds.
        _buttonPhotoCapture.setFrame(_buttonPhotoCapture.getFrame().offset(0, Styles.marginDefault() * 2));
        _buttonPhotoGallery = baseViewCreateButtonWithText(R.string.ProfilePhotoGallery);
        _buttonPhotoLinkedIn = baseViewCreateButtonWithText(R.string.ProfilePhotoLinkedIn);
        _buttonPhotoRemove = baseViewCreateButtonWithText(R.string.ProfilePhotoRemove);

        // Complex label
        TextView labelIsMessagesEnabledText = createLabelWithText(R.string.ProfileIsMessagesEnabledText);
        // createLabelWithText already placed the label one default margin below the previous view;
        // shifting it by SeparatorMargin minus that margin leaves a total gap of exactly
        // SeparatorMargin.
        CustomView.Rect frameIsMessagesEnabledText =
                CustomView.Rect.fromLayoutParams(labelIsMessagesEnabledText.getLayoutParams()).offset(0, SeparatorMargin - Styles.marginDefault());

        labelIsMessagesEnabledText.setLayoutParams(frameIsMessagesEnabledText.toLayoutParams());

        // This uses the String overload, so the confirmation box is not in _metadataSwitches and
        // onCheckedChanged handles it on its own.
        _checkboxConfirmation = createCheckboxWithMetadata(getContext().getResources().getString(R.string.ProfileIsMessagesEnabledConfirmation));

        createSeparator();

        // Privacy section
        boolean privacySectionAdded = false;
        // Only metadata ids 21 and 22 appear in this section, and the heading label is added just
        // once, before the first of them.
        for (ContainerUser.Metadata metadata : _profileContainer.getMetadatas()) {
            if (metadata.getId() != 21 && metadata.getId() != 22){
                continue;
            }

            if (!privacySectionAdded) {
                privacySectionAdded = true;
                createLabelWithText(R.string.ProfileContact);
            }

            createCheckboxWithMetadata(metadata);
        }

        // The privacy label and its separator are added only if at least one of those metadata
        // entries exists.
        if(privacySectionAdded) {
            _labelPrivacy = createLabelWithText(R.string.ProfileContactPrivacy);

            CustomView.Rect frameP = CustomView.Rect.fromLayoutParams(_labelPrivacy.getLayoutParams());
            frameP = frameP.offset(0, Styles.marginDefault());

            _labelPrivacy.setLayoutParams(frameP.toLayoutParams());


            createSeparator();
        }

        // User data
        Integer[] orderedMetadatas = new Integer[]{
            1,
            2,
            8,
            6,
            12,
            3,
            10,
            11
        };

        // Fields follow the order of orderedMetadatas rather than the container's order; ids the
        // container lacks are skipped. The input types set below replace the whole CAP_WORDS value
        // set in createTextFieldWithMetadata.
        for (int tag : orderedMetadatas) {
            for (ContainerUser.Metadata metadata : _profileContainer.getMetadatas()) {
                if (metadata.getId() == tag) {
                    EditText textField = createTextFieldWithMetadata(metadata);

                    switch (tag) {
                    case 3:
                        textField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;

                    case 10:
                    case 11:
                        textField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                        break;

                    case 12:
                        textField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PHONETIC);
                        break;
                    }
                }
            }
        }

        // The reference is kept so updateQuestions can hide or move this separator.
        _viewSeparatorQuestions = createSeparator();

        // Questions
        for (ContainerUser.QuestionBase question : _profileContainer.getQuestions()) {
            // Only the relation is created here; its views are built later by addQuestion.
            QuestionAnswerRelation relation = new QuestionAnswerRelation();
            _questionAnswerRelations.add(relation);

            relation.setQuestion(question);
        }

        // The save button starts right under the separator, and updateQuestions moves it below the
        // questions.
        _buttonSave = baseViewCreateButtonWithText(R.string.ProfileSave);
        _buttonSave.setFrame(_buttonSave.getFrame().offset(0, Styles.marginDefault() * 2));

        if(_profileContainer.getCommandLogout() != null) {
            _buttonLogout = baseViewCreateButtonWithText(R.string.ProfileLogout);
            _buttonLogout.setBackgroundColor(Color.rgb(153, 153, 153));
        }

        CustomView.Rect bounds = _viewContent.getFrame();
        // The first content height ends at the lowest button; updateQuestions recomputes it with a
        // trailing margin.
        bounds.size.height = (_buttonLogout != null ? _buttonLogout : _buttonSave).getFrame().bottom();

        _viewContent.setFrame(bounds);
    }

    /**
     * Returns the bottom of the union of all direct subviews' frames, the y below which new views
     * are stacked.
     */
    private int getViewContentBottom() {
        CustomView.Rect framesUnion = new CustomView.Rect();

        for (View view : _viewContent.getSubviews()) {
            framesUnion = framesUnion.union(CustomView.Rect.fromLayoutParams(view.getLayoutParams()));
        }

        return framesUnion.bottom();
    }

    private CustomView createSeparator() {
        int y = getViewContentBottom() + this.SeparatorMargin;

        CustomView separatorView = new CustomView(getContext());
        _viewContent.addView(separatorView);

        // Inset by one default margin on each side, with a height of marginSeparator.
        separatorView.setFrame(new CustomView.Rect(Styles.marginDefault(),
                y,
                _viewContent.getBounds().width() - Styles.marginDefault() * 2,
                Styles.marginSeparator()));

        separatorView.setBackgroundColor(Styles.colorSeparator());

        separatorView.setTag(this.ViewTagSeparator);
        return separatorView;
    }

    /**
     * <p>
     *     Creates a <checkbox, {@link com.alsator.p865.valueObjects.ContainerUser.Metadata}> pair.
     * </p>
     * @param metadata The metadata that gets bound to the switch and the label.
     * @return The newly-created switch.
     */
    private CheckBox createCheckboxWithMetadata(ContainerUser.Metadata metadata) {
        // Wraps the String overload and binds the checkbox to metadata through its tag and
        // _metadataSwitches.
        CheckBox checkBox = createCheckboxWithMetadata(metadata.getName());

        _metadataSwitches.add(checkBox);
        checkBox.setTag(metadata.getId());

        return checkBox;
    }

    /**
     * <p>
     *     Creates a <checkbox, label> pair.
     * </p>
     * @param text The label of the checkbox
     * @return The newly-created switch.
     */
    private CheckBox createCheckboxWithMetadata(String text) {
        // The label is created first so it lands below the current content; the checkbox is then
        // aligned to the label's row.
        TextView label = createLabelWithText(text);

        CheckBox checkBox = new CheckBox(getContext());
        _viewContent.addView(checkBox);

        // Measured with no width limit to get the checkbox's natural size.
        CustomView.Rect checkBoxFrame =
                new CustomView.Rect(new CustomView.Point(0,0), customViewMeasureViewWithMaxWidth(checkBox, Integer.MAX_VALUE));

        // The checkbox is right-aligned, one default margin from the content edge.
        checkBoxFrame.origin.x = _viewContent.getBounds().width()
                - Styles.marginDefault()
                - checkBoxFrame.width();

        checkBox.setOnCheckedChangeListener(this);

        // The label will use all the space to the left of the checkbox
        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        // The label fills the space up to the checkbox. With a content width of 320, a margin of
        // 8, a 32-wide checkbox and the label at x = 8, the checkbox is at 280 and the label gets
        // 280 - 8 - 8 = 264.
        labelFrame.size.width = checkBoxFrame.left() - Styles.marginDefault() - labelFrame.origin.x;
        labelFrame.size.height = customViewMeasureViewWithMaxWidth(label, labelFrame.width()).height;

        // Both views are centered vertically inside the taller one's height; a 40-high label and a
        // 32-high checkbox put the checkbox 4 lower.
        int maxHeight = Math.max(labelFrame.height(), checkBoxFrame.height());

        checkBoxFrame.origin.y = labelFrame.origin.y + (maxHeight - checkBoxFrame.height()) / 2;
        checkBox.setLayoutParams(checkBoxFrame.toLayoutParams());

        labelFrame.origin.y += (maxHeight - labelFrame.height()) / 2;
        label.setLayoutParams(labelFrame.toLayoutParams());

        return checkBox;
    }

    /**
     * <p>
     *     Creates and adds a label with the provided text.
     * </p>
     * @param stringId The string id used immediately.
     * @return The newly-created and added label.
     */
    private TextView createLabelWithText(int stringId) {
        return this.createLabelWithText(getContext().getString(stringId));
    }

    /**
     * <p>
     *     Creates and adds a label with the provided text.
     * </p>
     * @param text The text of the label.
     * @return The newly-created and added label.
     */
    private TextView createLabelWithText(String text) {
        // The position is based on the last child, so _viewContent must already hold at least one
        // view.
        View lastSubview = _viewContent.getChildAt(_viewContent.getChildCount() - 1);
        int y = CustomView.Rect.fromLayoutParams(lastSubview.getLayoutParams()).bottom() + Styles.marginDefault();

        // After a separator, two more default margins are added above the label.
        if(this.ViewTagSeparator.equals(lastSubview.getTag())) {
            y += Styles.marginDefault() * 2;
        }

        TextView label = super.baseTemplateCreateLabelHTML(_viewContent, text);

        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).offset(0, y);
        // The height is measured at the label's base width, so long text wraps to several lines.
        frame.size = customViewMeasureViewWithMaxWidth(label, frame.width());

        label.setLayoutParams(frame.toLayoutParams());

        return label;
    }

    /**
     * <p>
     *     Creates a <textfield, {@link com.alsator.p865.valueObjects.ContainerUser.Metadata}> pair.
     * </p>
     * @param metadata The metadata that gets bound to the textfield and the label.
     * @return The newly-created textfield.
     */
    private CustomTextField createTextFieldWithMetadata(ContainerUser.Metadata metadata){
        TextView label = createLabelWithText(metadata.getName());

        CustomTextField textField = super.baseTemplateCreateTextField();
        _viewContent.addView(textField);

        FrameLayout.LayoutParams frameLabel = (FrameLayout.LayoutParams)label.getLayoutParams();
        FrameLayout.LayoutParams frameField = (FrameLayout.LayoutParams)textField.getLayoutParams();

        // The field starts half a default margin under its label.
        frameField.topMargin = frameLabel.topMargin + frameLabel.height + Styles.marginDefault() / 2;

        textField.setLayoutParams(frameField);

        // The tag is the metadata id that updateState and afterTextChanged read back.
        textField.setTag(metadata.getId());
        textField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        _metadataTextFields.add(textField);

        return textField;
    }

    /**
     * <p>
     *     Adds the views of a question and its answers.
     * </p>
     * @param relation The question-answer relation to build views for.
     */
    private void addQuestion(QuestionAnswerRelation relation) {
        // The question gets its own container at y = 0; updateQuestions moves it to its final
        // place.
        CustomView viewQuestion = new CustomView(getContext());

        _viewContent.addView(viewQuestion);
        relation.setViewQuestion(viewQuestion);

        viewQuestion.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0));

        ArrayList<View> answers = new ArrayList<>();
        relation.setViewsAnswers(answers);

        TextView label = createLabelWithText(relation.getQuestion().getText());
        ((ViewGroup)label.getParent()).removeView(label);

        viewQuestion.addView(label);

        CustomView.Rect frameLabel = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        frameLabel.origin.y = 0;
        label.setLayoutParams(frameLabel.toLayoutParams());

        int y = frameLabel.bottom() + Styles.marginDefault() / 2;

        if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
            ContainerUser.QuestionSelect question = (ContainerUser.QuestionSelect)relation.getQuestion();

            for (int k = 0; k < question.getAnswers().size(); k++) {
                ContainerUser.QuestionAnswer answer = question.getAnswers().get(k);

                if (k > 0) {
                    // Answer checkboxes after the first are spaced by marginSeparator.
                    y += Styles.marginSeparator();
                }

                CustomCheckbox checkbox = new CustomCheckbox(getContext());
                viewQuestion.addView(checkbox);
                // The answer list order matches getAnswers, which updateState and buttonClicked
                // rely on.
                answers.add(checkbox);

                checkbox.setText(answer.getText());
                checkbox.setOnClickListener(this);

                checkbox.setFrame(new CustomView.Rect(Styles.marginDefault(),
                    y,
                    getBounds().width() - Styles.marginDefault() * 2,
                    0));

                checkbox.sizeToFit();
                y = checkbox.getFrame().bottom();
            }
        }
        else if (relation.getQuestion() instanceof ContainerUser.QuestionDateTime) {
            // Date/time questions get no answer views
        }
        else if (relation.getQuestion() instanceof ContainerUser.QuestionInput) {
            ContainerUser.QuestionInput question = (ContainerUser.QuestionInput)relation.getQuestion();

            // A Single input gets a one-line field; every other input type gets a multi-line field
            // two default heights tall.
            if (question.getType() == Questions.inputTypes.Single) {
                CustomTextField textField = baseTemplateCreateTextField();
                viewQuestion.addView(textField);

                answers.add(textField);

                CustomView.Rect frame = CustomView.Rect.fromLayoutParams(textField.getLayoutParams()).offset(0, y);
                textField.setLayoutParams(frame.toLayoutParams());

                textField.setInputType(getKeyboardType(question));
                y = frame.bottom();
            }
            else {
                CustomTextField textField = baseTemplateCreateTextField();
                viewQuestion.addView(textField);
                answers.add(textField);

                // Multi-line fields keep their text at the top instead of centering it.
                textField.setSingleLine(false);
                textField.setGravity(Gravity.TOP);

                CustomView.Rect frame = CustomView.Rect.fromLayoutParams(textField.getLayoutParams()).offset(0, y);

                frame.size.height = 2 * Styles.heightDefault1();

                textField.setLayoutParams(frame.toLayoutParams());

                textField.setInputType(getKeyboardType(question) | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                y = frame.bottom();
            }
        }
        else if(relation.getQuestion() instanceof ContainerUser.QuestionText) {
            // Text-only questions end right below the label
            y = frameLabel.bottom();
        }

        CustomView.Rect frameBackgroundQuestion = viewQuestion.getFrame();
        // The question view's height is the bottom of its last child, which updateQuestions uses
        // to place the next question.
        frameBackgroundQuestion.size.height = y;
        viewQuestion.setFrame(frameBackgroundQuestion);
    }

    private int getKeyboardType(ContainerUser.QuestionInput question) {
        // Text is the default for any keyboard type the switch does not list.
        int inputType = InputType.TYPE_CLASS_TEXT;

        switch (question.getKeyboardType()) {
        case Numbers:
            inputType = InputType.TYPE_CLASS_NUMBER;
            break;

        case Phone:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;

        case Mail:
            inputType = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        }

        return inputType;
    }

    @Override
    protected void baseResourcesTemplateDidSelectResource(File file) {
        _profileContainer.setPhotoImage(null);
        _profileContainer.setPhotoImage(file);
    }

    @Override
    protected boolean baseTemplateLoadsBarTab() {
        // The bar tab is loaded only when the container offers a logout command.
        return _profileContainer.getCommandLogout() != null;
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        super.baseTemplateSetNavigationTitle();
        _barNavigationLabelTitle.setText(R.string.ProfileNavigationTitle);
    }

    @Override
    protected CustomButton baseViewCreateButtonWithText(String text) {
        CustomButton button = super.baseViewCreateButtonWithText(text);
        // Every button built through this factory is placed one default margin below the current
        // content and added to it.
        button.setFrame(button.getFrame().offset(new CustomView.Point(0, getViewContentBottom() + Styles.marginDefault())));
        _viewContent.addView(button);

        return button;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);

        if (_textFieldCurrent != null) {
            // Metadata fields write their text under the id in their tag; any other field is
            // matched to a question.
            if (_metadataTextFields.contains(_textFieldCurrent)) {
                _profileContainer.setValueForMetadata(editable.toString(), (Integer)_textFieldCurrent.getTag());
            }
            else {
                for (QuestionAnswerRelation relation : _questionAnswerRelations) {
                    if(relation.getViewsAnswers() == null || !relation.getViewsAnswers().contains(_textFieldCurrent)) {
                        continue;
                    }

                    // The loop does not break, so every relation whose views hold the field
                    // receives its text.
                    _profileContainer.setAnswerForQuestion(_textFieldCurrent.getText().toString(), relation.getQuestion().getIdentifier());
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == _checkboxConfirmation) {
            // The confirmation change is applied and updateState runs at once.
            _profileContainer.setIsConfirmed(isChecked);
            updateState();
        }
        else if(_metadataSwitches.contains(buttonView)) {
            int id = (Integer)buttonView.getTag();
            // The same "1" and "0" strings that updateState checks for.
            String value = isChecked ? "1" : "0";
            _profileContainer.setValueForMetadata(value, id);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        if (event.getSource() == _profileContainer) {
            // Property names are compared case-sensitively as written here; "Questions" triggers a
            // relayout, and the others trigger a value refresh.
            if (event.getPropertyName().equals("metadatas") || event.getPropertyName().equals("answers")) {
                updateState();
            }
            else if (event.getPropertyName().equals("Questions")) {
                updateQuestions();
            }
            else if (event.getPropertyName().equals("PhotoImage")) {
                updateState();
            }
            else if (event.getPropertyName().equals("isConfirmed")) {
                updateState();
            }
        }
    }

    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }

    /**
     * Pairs a question with its container view and answer views; both views stay null until
     * addQuestion runs for it.
     */
    private class QuestionAnswerRelation {
        private ContainerUser.QuestionBase _question;
        private CustomView _viewQuestion;
        private ArrayList<View> _viewsAnswers;

        public ContainerUser.QuestionBase getQuestion() {
            return _question;
        }

        public void setQuestion(ContainerUser.QuestionBase question) {
            this._question = question;
        }

        public CustomView getViewQuestion() {
            return _viewQuestion;
        }

        public void setViewQuestion(CustomView viewQuestion) {
            this._viewQuestion = viewQuestion;
        }

        public ArrayList<View> getViewsAnswers() {
            return _viewsAnswers;
        }

        public void setViewsAnswers(ArrayList<View> viewsAnswers) {
            this._viewsAnswers = viewsAnswers;
        }

    }
}
