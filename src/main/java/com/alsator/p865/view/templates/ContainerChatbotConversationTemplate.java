/*
 * Shows a chatbot conversation as a scrolling column of message bubbles (with optional images) and
 * right-aligned bubbles for answers already given. Below them sit buttons for the currently
 * available option answers, and a bottom bar offers free-text input. Items from the container's
 * visible-items collection are stacked under the bottom of the last placed item view and faded in
 * one after another. updateAnswers then runs with a start offset equal to the total stagger, so
 * the answer controls appear last. Additions to the collection are batched through a 100 ms
 * Handler, and a change of available answers rebuilds the controls only when no batch is pending.
 * show subscribes to the collection; hide unsubscribes and cancels a pending batch.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerBase;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerInput;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerOption;
import com.alsator.p865.valueObjects.ContainerChatbotConversation;
import com.alsator.p865.valueObjects.ContainerChatbotMessage;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerChatbotConversationTemplate extends ContainerBaseTemplate
{
    //private

    private ArrayList<View> _viewsItems;
    /**
     * Option buttons for the current available answers, in the same order as the option entries of
     * getAvailableAnswers(); removed and recreated by every updateAnswers call.
     */
    private ArrayList<CustomView> _buttonsAnswers;
    /**
     * Input bar placed directly above the tab bar; hidden unless the available answers contain an
     * input answer, and moved up or down as the keyboard shows or hides.
     */
    private CustomView _viewInput;
    private CustomTextField _viewInputTextField;
    private CustomView _viewInputButtonSend;
    private ContainerChatbotConversation _conversationContainer;
    /**
     * Items reported by the visible-items collection but not yet laid out; drained by the delayed
     * runnable, which lays them out and then clears the list.
     */
    private ArrayList<Object> _itemsToAdd;
    /**
     * Non-null while a delayed batch is waiting; propertyChange uses this to skip rebuilding
     * answers until the batch has run.
     */
    private Handler _itemsToAddTimer;

    //constructors

    public ContainerChatbotConversationTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // The cast requires the template to be built for a ContainerChatbotConversation; any other
        // container type throws ClassCastException here.
        _conversationContainer = (ContainerChatbotConversation)container;

        _viewsItems = new ArrayList<>();
        _buttonsAnswers = new ArrayList<>();

        _itemsToAdd = new ArrayList<>();
    }

    //methods / utility

    @Override
    protected void updateState()
    {
        super.updateState();

        // Send is enabled only for non-empty text. This reads the input views, so it needs
        // loadViewInput to have run first; it is called from afterTextChanged and whenever the
        // input bar is made visible.
        _viewInputButtonSend.setEnabled((_viewInputTextField.getText() != null) && (_viewInputTextField.getText().length() > 0));
    }

    //methods / events

    @Override
    protected void buttonClicked(View buttonClicked)
    {
        super.buttonClicked(buttonClicked);

        if (_buttonsAnswers.contains(buttonClicked) == true)
        {
            // This index is into the option buttons, so it selects the matching option entry of
            // getAvailableAnswers(), skipping input answers.
            int answer = _buttonsAnswers.indexOf(buttonClicked);

            ContainerChatbotAnswerBase answerBase = null;
            for (ContainerChatbotAnswerBase answerCandidate : _conversationContainer.getAvailableAnswers())
            {
                // The && short-circuits, so answer is decremented only on option entries. Example:
                // answers [Input, OptionA, OptionB] with the second button clicked gives answer 1;
                // Input is skipped, OptionA tests 1 == 0 and drops it to 0, and OptionB tests 0 ==
                // 0 and is chosen.
                if ((answerCandidate instanceof ContainerChatbotAnswerOption) && (answer-- == 0))
                {
                    answerBase = answerCandidate;
                    break;
                }
            }

            // answerBase stays null when there are more option buttons than option entries, and
            // that null is what canExecute receives; nothing runs when the container has no answer
            // command.
            if ((_conversationContainer.getCommandAnswer() != null) && (_conversationContainer.getCommandAnswer().canExecute(answerBase) == true))
                _conversationContainer.getCommandAnswer().execute(answerBase);
        }
        else if (buttonClicked == _viewInputButtonSend)
        {
            // getAvailableAnswers() can be null once the send button is visible, so it is checked
            // before iterating.
            if (_conversationContainer.getAvailableAnswers() == null)
                return;

            for (ContainerChatbotAnswerBase answerBase : _conversationContainer.getAvailableAnswers())
            {
                if (answerBase instanceof ContainerChatbotAnswerInput)
                {
                    // The typed text is stored on the answer object before the command sees it;
                    // the text field itself is not cleared here.
                    answerBase.setAnswer(_viewInputTextField.getText().toString());

                    if ((_conversationContainer.getCommandAnswer() != null) && (_conversationContainer.getCommandAnswer().canExecute(answerBase) == true))
                        _conversationContainer.getCommandAnswer().execute(answerBase);

                    // Only the first input answer in the list receives the text.
                    break;
                }
            }
        }
    }

    /**
     * Lays a batch of conversation items out under the current last item, fades them in one after
     * another, and then rebuilds the answer controls so they start after the last fade.
     */
    private void addItems(ArrayList<Object> items)
    {
        if ((items == null) || (items.size() == 0))
            return;

        // The loop runs over a snapshot of the passed list rather than the caller's list.
        items = new ArrayList<>(items);

        ArrayList<View> animations = new ArrayList<>();

        for (Object item : items)
        {
            // Measured from the last view in _viewsItems (option buttons are ignored because
            // considerAnswers is false), so each item, including an image added earlier in this
            // loop, stacks under the one before.
            int y = this.getCurrentBottom(false);

            if (item instanceof ContainerChatbotMessage)
            {
                y += Styles.marginDefault();

                ContainerChatbotMessage message = (ContainerChatbotMessage)item;

                CustomView view = new CustomView(this.getContext());
                _viewContent.addView(view);

                _viewsItems.add(view);
                animations.add(view);

                // Starts at the left margin and leaves three margins free on the right; e.g.
                // content width 1000 with margin 20 gives x 20 and width 920. Height stays 0 until
                // the label has been measured.
                view.setFrame(new CustomView.Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 4, 0));


                GradientDrawable backgroundView = new GradientDrawable();
                backgroundView.setCornerRadius(Styles.ConvertDPToPX(5));
                backgroundView.setColor(Styles.colorGray());

                view.setBackgroundDrawable(backgroundView);


                TextView label = new TextView(this.getContext());
                view.addView(label);

                label.setText(message.getText());
                label.setSingleLine(false);
                label.setTextColor(Styles.colorTextDefault());
                label.setTypeface(Styles.fontDefault());
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
                // The label is inset by one margin and measured against the bubble width minus two
                // margins, so it may wrap onto several lines.
                label.setLayoutParams(new CustomView.Rect(new CustomView.Point(Styles.marginDefault(), Styles.marginDefault()), this.customViewMeasureViewWithMaxWidth(label, view.getBounds().width() - Styles.marginDefault() * 2)).toLayoutParams());

                CustomView.Rect frameView = view.getFrame();
                // The label's bottom already includes the top margin; adding one more margin gives
                // equal padding above and below the text.
                frameView.size.height = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).bottom();
                frameView.size.height += Styles.marginDefault();
                view.setFrame(frameView);

                if (message.getImage() != null)
                {
                    // The decode is limited to the bubble width, while the 99999 height puts no
                    // practical limit on height.
                    Bitmap image = Styles.getBitmapFromFile(message.getImage().getValue(), new CustomView.Size(view.getBounds().width(), 99999));

                    if (image != null)
                    {
                        ImageView imageView = new ImageView(this.getContext());
                        // The image goes into the content view, not the bubble, and its top sits 5
                        // dp above the bubble's bottom edge, the same size as the bubble's corner
                        // radius.
                        _viewContent.addView(imageView);

                        _viewsItems.add(imageView);
                        animations.add(imageView);

                        // Scales to the bubble width while keeping the aspect ratio; e.g. a 400 x
                        // 300 bitmap in a 920 px bubble gives 300 × 2.3 = 690 px.
                        double imageViewHeight = image.getHeight() * ((float)view.getBounds().width() / image.getWidth());
                        imageView.setLayoutParams(new CustomView.Rect(view.getFrame().left(), view.getFrame().bottom() - Styles.ConvertDPToPX(5), view.getBounds().width(), (int)imageViewHeight).toLayoutParams());

                        imageView.setImageBitmap(image);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
            }
            else if (item instanceof ContainerChatbotAnswerBase)
            {
                y += Styles.marginDefault();

                ContainerChatbotAnswerBase answerBase = (ContainerChatbotAnswerBase)item;

                // Answers already given are drawn as filled buttons, right-aligned one margin from
                // the edge, and made non-clickable, so they never reach buttonClicked.
                CustomView buttonAnswer = this.createButtonForAnswer(answerBase.getAnswer(), null, true);
                _viewContent.addView(buttonAnswer);

                _viewsItems.add(buttonAnswer);
                animations.add(buttonAnswer);

                // Only the size is taken from getBounds(); the origin is then replaced, with x =
                // content width − button width − one margin.
                CustomView.Rect frame = buttonAnswer.getBounds();
                frame.origin.x = _viewContent.getBounds().width() - buttonAnswer.getFrame().width() - Styles.marginDefault();
                frame.origin.y = y;
                buttonAnswer.setFrame(frame);

                buttonAnswer.setClickable(false);
            }
        }

        // Each view starts 1500 ms after the previous one (a 500 ms fade plus a 1000 ms pause).
        // With 3 views, the offsets are 0, 1500 and 3000, and duration ends at 4500, which becomes
        // the start offset for the answers.
        int duration = 0;

        for (int n = 0; n < animations.size(); n++)
        {
            View view = animations.get(n);

            AlphaAnimation translateAnimation = new AlphaAnimation(0.0f, 1.0f);
            translateAnimation.setDuration(500);
            translateAnimation.setStartOffset(duration);
            // fillAfter keeps each view at full alpha once its fade has ended.
            translateAnimation.setFillAfter(true);
            view.startAnimation(translateAnimation);

            duration += 500 + 1000;
        }

        this.updateAnswers(duration);
    }

    /**
     * Rebuilds the answer controls from getAvailableAnswers(). It removes the old option buttons
     * and hides the input bar, then adds one button per option answer and shows the bar for an
     * input answer, each fading in from startOffset on.
     */
    private void updateAnswers(int startOffset)
    {
        // The keyboard is hidden while a text field is being edited, because the input bar is
        // hidden next and is shown again only if an input answer is still available.
        if (_textFieldCurrent != null)
            this.baseTemplateKeyboardHide();


        _viewInput.setVisibility(View.GONE);

        for (CustomView button : _buttonsAnswers)
            button.removeFromSuperview();
        _buttonsAnswers.clear();

        if ((_conversationContainer.getAvailableAnswers()!= null) && (_conversationContainer.getAvailableAnswers().size() > 0))
        {
            // Options are stacked one margin under the last item view; the old option buttons were
            // removed just above.
            int y = this.getCurrentBottom(false) + Styles.marginDefault();

            for (ContainerChatbotAnswerBase answerBase : _conversationContainer.getAvailableAnswers())
            {
                if (answerBase instanceof ContainerChatbotAnswerOption)
                {
                    final ContainerChatbotAnswerOption answerOption = (ContainerChatbotAnswerOption)answerBase;

                    final CustomView buttonAnswerOption = this.createButtonForAnswer(answerOption.getText(), answerOption.getFilePathIcon(), false);
                    _viewContent.addView(buttonAnswerOption);

                    _buttonsAnswers.add(buttonAnswerOption);

                    // createButtonForAnswer returns a frame at origin 0,0, so offsetting moves it
                    // to the left margin and the current y.
                    buttonAnswerOption.setFrame(buttonAnswerOption.getFrame().offset(Styles.marginDefault(), y));
                    buttonAnswerOption.setOnClickListener(this);

                    AlphaAnimation translateAnimation = new AlphaAnimation(0.0f, 1.0f);
                    translateAnimation.setDuration(200);
                    translateAnimation.setStartOffset(startOffset);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setAnimationListener(new SimplifiedAnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Once its fade ends, each option resizes the content to end below
                            // itself and scrolls to it, so the button that finishes last ends up
                            // in view.
                            ContainerChatbotConversationTemplate.this.scrollToView(buttonAnswerOption);
                        }
                    });
                    buttonAnswerOption.startAnimation(translateAnimation);

                    // Options start 100 ms apart; e.g. startOffset 4500 gives 4500, 4600 and 4700
                    // for three buttons.
                    startOffset += 100;

                    // The next option sits half a margin below this one.
                    y = buttonAnswerOption.getFrame().bottom() + Styles.marginDefault() / 2;
                }
                else if (answerBase instanceof ContainerChatbotAnswerInput)
                {
                    // The bar becomes VISIBLE at once but fades in from alpha 0 after the offset;
                    // updateState sets the send button for the current text.
                    _viewInput.setVisibility(View.VISIBLE);
                    this.updateState();

                    AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeAnimation.setDuration(500);
                    fadeAnimation.setStartOffset(startOffset);
                    fadeAnimation.setFillAfter(true);
                    fadeAnimation.setAnimationListener(new SimplifiedAnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // The keyboard is raised only if the template is still visible when
                            // the fade ends.
                            if (ContainerChatbotConversationTemplate.this.getIsVisible() == false)
                                return;

                            if (_viewInputTextField == null)
                                return;

                            ContainerChatbotConversationTemplate.this.baseTemplateKeyboardShow(_viewInputTextField);
                        }
                    });
                    _viewInput.startAnimation(fadeAnimation);

                    // Any option listed after the input answer starts a further 1500 ms later.
                    startOffset += 500 + 1000;
                }
            }
        }
    }

    /**
     * Resizes the content view to end one margin below the given view, then scrolls so the
     * content's bottom lines up with the scroll view's bottom.
     */
    private void scrollToView(View view)
    {
        _viewContent.setFrame(new CustomView.Rect(0, 0, _viewScroll.getLayoutParams().width, CustomView.Rect.fromLayoutParams(view.getLayoutParams()).bottom() + Styles.marginDefault()));

        // E.g. content 1800 and scroll view 1200 give scrollY 600; content shorter than the scroll
        // view is clamped to 0, i.e. the top.
        int offsetY = _viewContent.getBounds().height() - _viewScroll.getLayoutParams().height;
        if (offsetY < 0)
            offsetY = 0;

        _viewScroll.setScrollY(offsetY);
    }

    /**
     * Returns the bottom of the last option button when considerAnswers is true and any exist,
     * otherwise the bottom of the last item view, or 0 for an empty conversation; every call in
     * this class passes false.
     */
    private int getCurrentBottom(boolean considerAnswers)
    {
        View viewToCheck = null;

        if ((considerAnswers == true) && (_buttonsAnswers.size() > 0))
            viewToCheck = _buttonsAnswers.get(_buttonsAnswers.size() - 1);
        else if (_viewsItems.size() > 0)
            viewToCheck = _viewsItems.get(_viewsItems.size() - 1);

        return ((viewToCheck != null) ? CustomView.Rect.fromLayoutParams(viewToCheck.getLayoutParams()).bottom() : 0);
    }

    //public

    //methods / overrides

    @Override
    public void load()
    {
        super.load();

        // Each item view must still be attached, because its parent is cast and used to remove it;
        // clearing here makes the next show rebuild the items.
        for (View view : _viewsItems)
            ((ViewGroup)view.getParent()).removeView(view);

        _viewsItems.clear();
    }

    @Override
    public void show()
    {
        super.show();

        // Each message or given answer has exactly one non-image view, and images are extra.
        // Example: two messages (one with an image) plus one answer give 4 views, 3 counted, which
        // matches 3 visible items.
        int itemViewsCount = 0;
        for (View view : _viewsItems)
            if ((view instanceof ImageView) == false)
                itemViewsCount++;

        // A count mismatch means the shown items are out of date, so all item views are removed
        // and rebuilt from the full visible list.
        if (itemViewsCount != _conversationContainer.getItemsVisible().size())
        {
            for (View view : _viewsItems)
                ((ViewGroup) view.getParent()).removeView(view);

            _viewsItems.clear();


            this.addItems(_conversationContainer.getItemsVisible());
        }

        // Additions are observed only while shown; hide removes this listener again.
        _conversationContainer.getItemsVisible().addListener(this);
    }

    @Override
    public void hide()
    {
        super.hide();

        _conversationContainer.getItemsVisible().removeListener(this);

        if (_itemsToAddTimer != null)
        {
            // Cancels a pending batch so nothing is laid out while hidden; _itemsToAdd keeps
            // whatever it had collected.
            _itemsToAddTimer.removeCallbacksAndMessages(null);
            _itemsToAddTimer = null;
        }
    }

    @Override
    public void unload()
    {
        super.unload();

        for (View view : _viewsItems)
            ((ViewGroup)view.getParent()).removeView(view);

        _viewsItems.clear();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The input bar is placed relative to _barTab, so it is built after the base view.
        this.loadViewInput();
    }

    private void loadViewInput()
    {
        // The bar is 1.5 × the default height, spans the full width and sits directly above the
        // tab bar.
        int height = (int)(Styles.heightDefault1() * 1.5);

        _viewInput = new CustomView(this.getContext());
        this.addView(_viewInput);

        _viewInput.setFrame(new CustomView.Rect(0, _barTab.getFrame().top() - height, this.getBounds().size.width, height));
        _viewInput.setBackgroundColor(Styles.colorBackgroundDefault());
        _viewInput.setVisibility(View.GONE);


        CustomView separator = new CustomView(this.getContext());
        _viewInput.addView(separator);
        separator.setLayoutParams(new CustomView.Rect(0, 0, _viewInput.getBounds().size.width, Styles.marginSeparator()).toLayoutParams());
        separator.setBackgroundColor(Styles.colorSeparator());

        _viewInputButtonSend = this.baseViewCreateButtonWithImage(R.drawable.button_slider_right);
        _viewInput.addView(_viewInputButtonSend);
        // The send button is centred vertically, with its right edge one margin from the bar's
        // right edge.
        _viewInputButtonSend.setCenter(new CustomView.Point(_viewInput.getBounds().width() - _viewInputButtonSend.getFrame().width() / 2 - Styles.marginDefault(), _viewInput.getBounds().height() / 2));

        _viewInputTextField = this.baseTemplateCreateTextField();
        _viewInput.addView(_viewInputTextField);
        _viewInputTextField.setSingleLine(false);
        // The field runs from the left margin to one margin before the send button, inset by one
        // margin top and bottom.
        _viewInputTextField.setLayoutParams(new CustomView.Rect(Styles.marginDefault(), Styles.marginDefault(), _viewInputButtonSend.getFrame().left() - Styles.marginDefault() * 2, _viewInput.getBounds().height() - Styles.marginDefault() * 2).toLayoutParams());
        _viewInputTextField.setHint(R.string.MessagesYourMessage);
        _viewInputTextField.setGravity(Gravity.TOP);
        _viewInputTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    /**
     * Builds a rounded, color2-stroked bubble sized to its text and an optional 30 dp icon, with
     * its origin at 0,0. filled selects a color2 background with white text; otherwise the
     * background is clear and the text is color2.
     */
    private CustomView createButtonForAnswer(String answer, String filePathIcon, boolean filled)
    {
        CustomView button = new CustomView(this.getContext());

        // Starts at the widest allowed width so the label can be measured; the width is shrunk to
        // fit further down.
        button.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0));


        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(Styles.ConvertDPToPX(5));
        drawable.setStroke(Styles.ConvertDPToPX(2), Styles.color2());
        if (filled == true)
            drawable.setColor(Styles.color2());
        button.setBackgroundDrawable(drawable);


        ImageView imageView = null;

        int x = Styles.marginDefault();

        if (filePathIcon != null)
        {
            Bitmap image = Styles.getBitmapFromFile(filePathIcon, new CustomView.Size(Styles.ConvertDPToPX(30), Styles.ConvertDPToPX(30)));

            if (image != null)
            {
                imageView = new ImageView(this.getContext());
                button.addView(imageView);

                imageView.setLayoutParams(new CustomView.Rect(x, 0, Styles.ConvertDPToPX(30), Styles.ConvertDPToPX(30)).toLayoutParams());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(image);
            }
        }

        if (imageView != null)
            x = CustomView.Rect.fromLayoutParams(imageView.getLayoutParams()).right() + Styles.marginDefault();


        TextView label = new TextView(this.getContext());
        button.addView(label);

        label.setText(answer);
        label.setSingleLine(false);
        label.setTextColor(filled == true ? Styles.colorWhite() : Styles.color2());
        label.setTypeface(Styles.fontDefault());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        // The label's max width is the button width minus its x offset minus two margins.
        label.setLayoutParams(new CustomView.Rect(new CustomView.Point(x, 0), this.customViewMeasureViewWithMaxWidth(label, button.getBounds().width() - x - Styles.marginDefault() * 2)).toLayoutParams());


        CustomView.Rect frame = button.getFrame();
        // Width is the label's right edge plus two margins; e.g. x 20, label 300 wide and margin
        // 20 give right 320 and width 360.
        frame.size.width = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).right() + Styles.marginDefault() * 2;
        frame.size.height = label.getLayoutParams().height;

        // Height is the taller of the label and the icon, plus one margin above and below.
        if ((imageView != null) && (imageView.getLayoutParams().height > frame.height()))
            frame.size.height = imageView.getLayoutParams().height;

        frame.size.height += Styles.marginDefault() * 2;

        button.setFrame(frame);


        // Once the final height is known, the icon and label are centred vertically.
        if (imageView != null)
        {
            CustomView.Rect imageViewFrame = CustomView.Rect.fromLayoutParams(imageView.getLayoutParams());
            imageViewFrame.origin.y = (button.getBounds().height() - imageViewFrame.height()) / 2;
            imageView.setLayoutParams(imageViewFrame.toLayoutParams());
        }


        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        labelFrame.origin.y = (button.getBounds().height() - labelFrame.height()) / 2;
        label.setLayoutParams(labelFrame.toLayoutParams());


        return button;
    }

    //methods / template

    @Override
    public boolean baseViewHandlesKeyboard()
    {
        // The keyboard is handled here by moving the input bar, through the two callbacks below.
        return true;
    }

    @Override
    public void baseViewKeyboardDidShowWithHeight(int height)
    {
        super.baseViewKeyboardDidShowWithHeight(height);

        CustomView.Rect frameViewInput = _viewInput.getFrame();
        // The bar is moved up by the keyboard height minus the tab bar height, because it already
        // sits above the tab bar; e.g. keyboard 800 and tab bar 150 move it 650 up. The hide
        // callback reverses this, so both must receive the same height.
        frameViewInput.origin.y -= height - (_barTab != null ? _barTab.getBounds().height() : 0);
        _viewInput.setFrame(frameViewInput);
    }

    @Override
    public void baseViewKeyboardDidHideWithHeight(int height)
    {
        super.baseViewKeyboardDidHideWithHeight(height);

        CustomView.Rect frameViewInput = _viewInput.getFrame();
        frameViewInput.origin.y += height - (_barTab != null ? _barTab.getBounds().height() : 0);
        _viewInput.setFrame(frameViewInput);
    }

    //methods / overrides

    @Override
    public void afterTextChanged(Editable s)
    {
        super.afterTextChanged(s);

        // Only edits in the chat input refresh the send button.
        if (_textFieldCurrent == _viewInputTextField)
            this.updateState();
    }

    //delegates / observable collection

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object newObject)
    {
        super.observableCollectionDidAddObject(collection, newObject);

        // Only additions to this conversation's visible items are batched.
        if (collection == _conversationContainer.getItemsVisible())
        {
            // Each addition cancels the waiting runnable and starts a new one, so the batch runs
            // 100 ms after the last addition.
            if (_itemsToAddTimer != null)
            {
                _itemsToAddTimer.removeCallbacksAndMessages(null);
                _itemsToAddTimer = null;
            }

            // items added in quick succession are collected and shown together
            _itemsToAdd.add(newObject);

            _itemsToAddTimer = new Handler();
            _itemsToAddTimer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before addItems so the batch no longer counts as pending; addItems
                    // works on its own copy, so clearing _itemsToAdd afterwards is fine.
                    _itemsToAddTimer = null;

                    ContainerChatbotConversationTemplate.this.addItems(_itemsToAdd);
                    _itemsToAdd.clear();
                }
            }, 100);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // While a batch is pending, answer changes are left alone, because that batch's addItems
        // calls updateAnswers after its fades; otherwise the answers are rebuilt at once with no
        // offset.
        if ((event.getSource() == _conversationContainer) && (event.getPropertyName().equals("availableAnswers") == true) && (_itemsToAddTimer == null))
            this.updateAnswers(0);
    }
}
