/*
 * Base layout for wizard steps. Subclasses supply a numbered sequence of items, and loadView
 * stacks them top to bottom inside the content view, then adds optional Next and Skip buttons and
 * sizes the content to fit. Items can be bitmap drawables, HTML strings or ready-made views.
 * Clicks on the two buttons run the container's next and skip commands unless a subclass claims
 * button handling itself, and load recolors the navigation bar.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardBaseTemplate extends ContainerBaseTemplate {

    protected CustomButton _buttonNext;
    protected CustomButton _buttonSkip;

    private ContainerWizardBase _wizardContainer;

    public ContainerWizardBaseTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter) {
        super.initialize(parameter);

        _wizardContainer = parameter instanceof ContainerWizardBase ? (ContainerWizardBase)parameter : null;
    }

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        // When a subclass claims custom handling both commands are left to it; otherwise each
        // button runs its command with a null argument.
        if(!wizardBaseTemplateCustomButtonHandling()) {
            if(view == _buttonNext) {
                _wizardContainer.getCommandNext().execute(null);
            }
            else if(view == _buttonSkip) {
                _wizardContainer.getCommandSkip().execute(null);
            }
        }
    }

    @Override
    public void load() {
        super.load();

        _barNavigation.setBackgroundColor(Styles.color1Default());
    }

    @Override
    protected void loadView() {
        super.loadView();

        // y is the running top edge for the next item and starts one margin below the content top.
        int y = Styles.marginDefault();
        Object value;
        // Items are read from index 0 upward and the loop stops at the first null, so indices must
        // be contiguous; the base supplier returns null at once, giving no items.
        for(int index = 0; null != (value = wizardBaseTemplateGetContextAtIndex(index)); index ++) {
            if(value instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable)value;

                ImageView imageView = new ImageView(getContext());
                _viewContent.addView(imageView);

                imageView.setImageDrawable(drawable);

                CustomView.Rect rect = new CustomView.Rect(0, y, 0, 0);
                // CENTER keeps the drawable's natural size and centers it horizontally: a 100 by
                // 50 image in a 320-wide content view lands at x = 110.
                if(wizardBaseTemplateGetScalingModeAtIndex(index) == ImageView.ScaleType.CENTER) {
                    rect.size.width = drawable.getIntrinsicWidth();
                    rect.size.height = drawable.getIntrinsicHeight();
                    rect.origin.x = (_viewContent.getBounds().width() - rect.width()) / 2;
                }
                else {
                    // Any other mode stretches to the content width and keeps the aspect ratio: a
                    // 640 by 400 drawable in a 320-wide view becomes 320 by 200.
                    rect.size.width = _viewContent.getBounds().width();
                    rect.size.height = (int) ((float) rect.size.width / drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
                }
                imageView.setLayoutParams(rect.toLayoutParams());

                y = rect.bottom();
            }
            else if(value instanceof String) {
                y += Styles.marginDefault();

                String text = (String)value;

                TextView viewLabel = baseTemplateCreateLabelHTML(_viewContent, text, Styles.marginDefault() * 2);
                // The label is shifted down by y from where the helper placed it, and y then moves
                // to one margin below its bottom.
                viewLabel.setLayoutParams(CustomView.Rect.fromLayoutParams(viewLabel.getLayoutParams()).offset(0, y).toLayoutParams());
                viewLabel.setTextColor(Color.BLACK);
                y = CustomView.Rect.fromLayoutParams(viewLabel.getLayoutParams()).bottom() + Styles.marginDefault();
            }
            else if(value instanceof View) {
                View view = ((View)value);

                // A view can have only one parent, so a supplied view still attached elsewhere is
                // detached before being added here.
                if(view.getParent() != null)
                    ((ViewGroup)view.getParent()).removeView(view);
                _viewContent.addView(view);

                CustomView.Rect rect = CustomView.Rect.fromLayoutParams(view.getLayoutParams());
                rect.origin.y = y;
                view.setLayoutParams(rect.toLayoutParams());

                y = rect.bottom() + Styles.marginDefault();
            }

            // Every item, of any kind, is followed by one more margin; with margin 8, a 200-high
            // image starting at 8 leaves y at 216.
            y += Styles.marginDefault();
        }

        // Button(s)
        if(wizardBaseTemplateCustomButtonHandling() || _wizardContainer.getCommandNext() != null && _wizardContainer.getCommandNext().canExecute(null)) {
            // Reached when custom handling is on, since && binds tighter than ||, or when the next
            // command exists and can execute with a null argument; the override below puts the
            // button inside the content view, and it is then moved down to y.
            _buttonNext = baseViewCreateButtonWithText(wizardBaseTemplateGetButtonTextNext());

            _buttonNext.setFrame(_buttonNext.getFrame().offset(0, y));
            _buttonNext.setBackgroundColor(Styles.color1Default());

            y = _buttonNext.getFrame().bottom() + Styles.marginDefault();
        }
        if(wizardBaseTemplateCustomButtonHandling() || _wizardContainer.getCommandSkip() != null && _wizardContainer.getCommandSkip().canExecute(null)) {
            Integer textId = wizardBaseTemplateGetButtonTextSkip();
            // A subclass can return null for the skip text to suppress the Skip button even when
            // its command can execute.
            if(null != textId) {
                _buttonSkip = baseViewCreateButtonWithText(textId);

                _buttonSkip.setFrame(_buttonSkip.getFrame().offset(0, y));
                _buttonSkip.setBackgroundColor(Styles.color2Default());

                y = _buttonSkip.getFrame().bottom() + Styles.marginDefault();
            }
        }

        CustomView.Rect rect = _viewContent.getFrame();
        // The content height becomes the stacked height of all items and buttons, including the
        // trailing margin.
        rect.size.height = y;
        _viewContent.setFrame(rect);
    }

    protected Integer wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardButtonNext;
    }
    protected Integer wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardButtonSkip;
    }

    protected boolean wizardBaseTemplateCustomButtonHandling() {
        return false;
    }

    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        return null;
    }
    protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int index) {
        return ImageView.ScaleType.CENTER;
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.WizardNavigationTitle);
    }

    @Override
    protected CustomTextField baseTemplateCreateTextField() {
        CustomTextField viewTextField = super.baseTemplateCreateTextField();

        // Text fields and buttons made through these helpers are placed inside the content view,
        // so they join the stacked layout.
        _viewContent.addView(viewTextField);

        return viewTextField;
    }

    @Override
    protected CustomButton baseViewCreateButtonWithText(int textId) {
        CustomButton button = super.baseViewCreateButtonWithText(textId);

        _viewContent.addView(button);

        return button;
    }

    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return false;
    }
}
