/*
 * Rating dialog with a close button at the top right and a SUBMIT button at the bottom. Between
 * them, a scroll area holds a reason headline with three reason buttons, then an interest question
 * with Yes and No buttons. Taps write the choice into the DialogRating value object and call
 * updateState, which disables the button matching the current choice. Cancel and SUBMIT run the
 * dialog's cancel and save commands. Subviews are transparent after load and hide and opaque after
 * show, and show replaces the base's dim backdrop with a solid colour.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogRating;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.List;

public class DialogRatingTemplate extends DialogBaseTemplate {
    private DialogRating _ratingDialog;
    /**
     * Filled in loadView. updateState compares each button's label with the stored reason, so the
     * label text is the value that gets stored.
     */
    private List<CustomButton> _buttonsWhy;
    private CustomButton _buttonInterestedYes;
    private CustomButton _buttonInterestedNo;
    private CustomButton _buttonCancel;
    private CustomButton _buttonSave;

    public DialogRatingTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object data) {
        super.initialize(data);

        _ratingDialog = (DialogRating) data;

        _buttonsWhy = new ArrayList<>();
    }

    @Override
    protected void updateState() {
        super.updateState();

        for (CustomButton button : _buttonsWhy) {
            // A reason button is enabled unless its label equals the stored reason; if getWhy
            // returns null, equals is false and every reason button stays enabled.
            button.setEnabled(!button.getTextLabel().getText().toString().equals(_ratingDialog.getWhy()));
        }

        // getInterested has three states: null enables both buttons, true disables Yes, and false
        // disables No.
        _buttonInterestedYes.setEnabled(_ratingDialog.getInterested() == null || !_ratingDialog.getInterested());
        _buttonInterestedNo.setEnabled(_ratingDialog.getInterested() == null || _ratingDialog.getInterested());
    }

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if (view == _buttonInterestedYes || view == _buttonInterestedNo) {
            // Yes stores true and No stores false.
            _ratingDialog.setInterested(view == _buttonInterestedYes);
            updateState();
        } else if (_buttonsWhy.contains(view)) {
            CustomButton button = (CustomButton) view;
            _ratingDialog.setWhy(button.getTextLabel().getText().toString());
            updateState();
        } else if (view == _buttonCancel) {
            _ratingDialog.getCommandCancel().execute(null);
        } else if (view == _buttonSave) {
            _ratingDialog.getCommandSave().execute(null);
        }
    }

    @Override
    public void load() {
        super.load();

        // Relies on the buttons created in loadView.
        updateState();

        for (View view : getSubviews()) {
            view.setAlpha(0);
        }
    }

    @Override
    public void show() {
        super.show();

        // Replaces the translucent backdrop set by the base show with solid Styles.color1.
        setBackgroundColor(Styles.color1());

        for (View view : getSubviews()) {
            view.setAlpha(1);
        }
    }

    @Override
    public void hide() {
        super.hide();

        for (View view : getSubviews()) {
            view.setAlpha(0);
        }
    }

    @Override
    protected void loadView() {
        super.loadView();

        _buttonCancel = baseViewCreateButtonWithImage(R.drawable.button_close);
        addView(_buttonCancel);
        // Offsets the button's bounds, whose origin is 0,0, so it sits marginDefault in from the
        // right and top edges.
        _buttonCancel.setFrame(_buttonCancel.getBounds().offset(getBounds().width() - _buttonCancel.getFrame().width() - Styles.marginDefault(), Styles.marginDefault()));

        _buttonSave = baseViewCreateButtonWithText("SUBMIT");
        addView(_buttonSave);
        // A centre y of half the button height plus marginDefault above the bottom puts the
        // button's bottom edge marginDefault above the container's bottom.
        _buttonSave.setCenter(new CustomView.Point(getBounds().size.width / 2, getBounds().height() - _buttonSave.getFrame().height() / 2 - Styles.marginDefault()));
        _buttonSave.setBackgroundColor(Styles.colorWhite());
        _buttonSave.getTextLabel().setTextColor(Styles.color1());

        // The scroll area fills the gap between the close button and SUBMIT, with marginDefault on
        // each side.
        CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        rectScroll.origin.y = _buttonCancel.getFrame().bottom();
        rectScroll.origin.y += Styles.marginDefault();
        rectScroll.size.height = _buttonSave.getFrame().top() - rectScroll.origin.y;
        rectScroll.size.height -= Styles.marginDefault();
        _viewScroll.setLayoutParams(rectScroll.toLayoutParams());

        // i is a running y inside _viewContent. Each row is placed at i, and i then moves to that
        // row's bottom plus a margin; this first headline is placed at top 0.
        int i = CustomView.Rect.fromLayoutParams(createHeadlineWithText("Tell Us Why?", 0).getLayoutParams()).bottom() + Styles.marginDefault() * 2;

        // Button "Why?" 1:
        CustomButton buttonWhy1 = baseViewCreateButtonWithText("The topic was not relevant to me");
        _viewContent.addView(buttonWhy1);
        _buttonsWhy.add(buttonWhy1);
        buttonWhy1.setFrame(buttonWhy1.getFrame().offset(0, i));
        i = buttonWhy1.getFrame().bottom() + Styles.marginDefault();

        // Button "Why?" 2:
        CustomButton buttonWhy2 = baseViewCreateButtonWithText("I did not like the content");
        _viewContent.addView(buttonWhy2);
        _buttonsWhy.add(buttonWhy2);
        buttonWhy2.setFrame(buttonWhy2.getFrame().offset(0, i));
        i = buttonWhy2.getFrame().bottom() + Styles.marginDefault();

        // Button "Why?" 3:
        CustomButton buttonWhy3 = baseViewCreateButtonWithText("None of the above");
        _viewContent.addView(buttonWhy3);
        _buttonsWhy.add(buttonWhy3);
        buttonWhy3.setFrame(buttonWhy3.getFrame().offset(0, i));
        // A double margin after the last reason separates the second section.
        i = buttonWhy3.getFrame().bottom() + Styles.marginDefault() * 2;

        i = CustomView.Rect.fromLayoutParams(createHeadlineWithText("Interested in more on this topic?", i).getLayoutParams()).bottom() + Styles.marginDefault() * 2;

        // Buttons "Interested?" yes and no:
        _buttonInterestedYes = baseViewCreateButtonWithText("Yes");
        _viewContent.addView(_buttonInterestedYes);
        _buttonInterestedYes.setFrame(_buttonInterestedYes.getFrame().offset(0, i));
        i = _buttonInterestedYes.getFrame().bottom() + Styles.marginDefault();

        _buttonInterestedNo = baseViewCreateButtonWithText("No");
        _viewContent.addView(_buttonInterestedNo);
        _buttonInterestedNo.setFrame(_buttonInterestedNo.getFrame().offset(0, i));
        // No margin after the last button, so the content height ends exactly at its bottom, which
        // sets the scrollable extent.
        i = _buttonInterestedNo.getFrame().bottom();

        CustomView.Rect rectContent = _viewContent.getFrame();
        rectContent.size.height = i;
        _viewContent.setFrame(rectContent);
    }

    private TextView createHeadlineWithText(String text, int top) {
        TextView result = new TextView(getContext());
        _viewContent.addView(result);
        result.setTextColor(Styles.colorWhite());
        result.setTypeface(Styles.fontDefault());
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.ConvertSPToPX(20));
        result.setText(text);
        // The label starts marginDefault from the left, and its size is measured against the
        // content width minus both side margins, so long text wraps within the content.
        CustomView.Rect rect = new CustomView.Rect(new CustomView.Point(Styles.marginDefault(), top), customViewMeasureViewWithMaxWidth(result, _viewContent.getBounds().width() - 2 * Styles.marginDefault()));
        result.setLayoutParams(rect.toLayoutParams());

        return result;
    }

    @Override
    protected CustomButton baseViewCreateButtonWithText(String text) {
        CustomButton button = super.baseViewCreateButtonWithText(text);

        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(Styles.ConvertDPToPX(2), Styles.colorWhite());
        gd.setColor(Color.TRANSPARENT);
        button.setBackgroundDrawable(gd);

        return button;
    }
}
