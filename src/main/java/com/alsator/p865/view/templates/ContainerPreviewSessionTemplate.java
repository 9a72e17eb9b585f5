/*
 * Shows one session as a row: start time and duration in a left column, a white circle holding the
 * session icon, a vertical line through the circle's centre, and the title and subtitle filling
 * the rest. loadView creates the time labels sized from sample text, so the circle sits at the
 * same x in every session row. It then puts in the real text and calls updateLayout, which places
 * everything and sets the content's and the template's heights. load and unload attach and release
 * the icon bitmap.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ContainerPreviewSessionTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * Same object as the container passed to initialize; it supplies all the texts and the icon
     * path.
     */
    private ContainerSession  _sessionContainer;
    private TextView          _labelTitle;
    private TextView          _labelSubtitle;
    private ImageView         _viewImage;
    private CustomView        _viewCircle;
    private CustomView        _viewSeparator;
    private TextView          _labelStartsOn;
    private TextView          _labelDuration;

    /**
     Constructor.
     **/
    public ContainerPreviewSessionTemplate(ContainerBase previewBase, Context context)
    {
        super(previewBase, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        _sessionContainer = (ContainerSession)(container);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    /**
     * Time used to size the start-time label; it is shared by every instance, computed on first
     * use and then reused.
     */
    private static Date _dateStartsOnLayout = null;

    /**
     * With useDateLayout set, formats the cached widest time instead of the session's start, so
     * the label width fits any time of day. Otherwise it formats the session's start time, or
     * returns null if there is none.
     */
    private String getTextStartsOn(boolean useDateLayout)
    {
        Date dateToUse = _sessionContainer.getStartsOn();
        if (useDateLayout)
        {
            if (_dateStartsOnLayout == null)
            {
                // Every minute of one day is formatted as a time and measured in the default font,
                // and the first widest result is kept because a later tie does not replace it.
                // createLabelWithText adds the measuring label to _viewContent, which is why it is
                // removed afterwards.
                int         maxWidth           = 0;
                TextView    labelTextMeasure = createLabelWithText("", Styles.fontDefault(), Color.WHITE);
                Calendar    calendar           = Calendar.getInstance();
                for(int hour = 0; hour<=23; hour++)
                {
                    for(int minute=0; minute<=59; minute++)
                    {
                        calendar.set(2017, 12, 31, hour, minute);
                        calendar.getTime();
                        labelTextMeasure.setText(DateUtils.formatDateTime(getContext(), calendar.getTime().getTime(), DateUtils.FORMAT_SHOW_TIME));
                        CustomView.Size sizeLabel = customViewMeasureViewWithMaxWidth(labelTextMeasure, 9999999);
                        if (sizeLabel.width > maxWidth)
                        {
                            _dateStartsOnLayout = calendar.getTime();
                            maxWidth            = sizeLabel.width;
                        }
                    }
                }
                _viewContent.removeView(labelTextMeasure);
            }
            dateToUse = _dateStartsOnLayout;
        }

        if (dateToUse == null)
        {
            return null;
        }
        return DateUtils.formatDateTime(getContext(), dateToUse.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * With useDateLayout set, returns a fixed sample of hours and minutes in the localised short
     * units, used only to size the label.
     */
    private String getTextDuration(boolean useDateLayout)
    {
        if (useDateLayout)
        {
            return (String.format("8 %s 55 %s", getContext().getString(R.string.DateDurationShortHour), getContext().getString(R.string.DateDurationShortMinute)));
        }

        if (_sessionContainer.getStartsOn() == null || _sessionContainer.getEndsOn() == null)
        {
            return null;
        }

        // The elapsed milliseconds are read back as a time of day in UTC, so the hour and minute
        // fields are the elapsed hours and minutes. 90 minutes gives one hour and 30 minutes,
        // exactly two hours gives only the hour part, and whole days are dropped, so 25 hours
        // gives 1 hour.
        String   duration = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(_sessionContainer.getEndsOn().getTime() - _sessionContainer.getStartsOn().getTime());

        if (calendar.get(Calendar.HOUR_OF_DAY) > 0)
        {
            duration += String.format("%d %s", calendar.get(Calendar.HOUR_OF_DAY), getContext().getString(R.string.DateDurationShortHour));
        }
        if (calendar.get(Calendar.MINUTE) > 0)
        {
            if (calendar.get(Calendar.HOUR_OF_DAY) > 0)
            {
                duration += " ";
            }
            duration += String.format("%d %s", calendar.get(Calendar.MINUTE), getContext().getString(R.string.DateDurationShortMinute));
        }

        // A duration under one minute yields null rather than an empty string.
        return (duration.length() > 0 ? duration : null);
    }

    /**
     * Places the views in order, each from frames placed before it, so the labels must already
     * hold the sizes given by createLabelWithText.
     */
    private void updateLayout()
    {
        int marginDefault = Styles.marginDefault();

        CustomView.Rect frameLabel = CustomView.Rect.fromLayoutParams(_labelStartsOn.getLayoutParams());
        frameLabel.origin = new CustomView.Point(marginDefault, Styles.marginDefault());
        _labelStartsOn.setLayoutParams(frameLabel.toLayoutParams());

        CustomView.Rect _frameDuration = CustomView.Rect.fromLayoutParams(_labelDuration.getLayoutParams());
        _frameDuration.origin = new CustomView.Point(marginDefault, frameLabel.bottom());
        _labelDuration.setLayoutParams(_frameDuration.toLayoutParams());

        // The circle starts one margin to the right of the wider of the two left labels.
        int nLeft = Math.max(frameLabel.right(), _frameDuration.right()) + Styles.marginDefault();

        _viewCircle.setFrame(_viewCircle.getBounds().offset(nLeft, Styles.marginDefault()));

        nLeft = _viewCircle.getFrame().right() + Styles.marginDefault();
        // Title and subtitle take the whole width between the circle and the right margin, and
        // their heights are measured for that width, so long text wraps.
        CustomView.Rect frameTitle = new CustomView.Rect(nLeft, Styles.marginDefault(), _viewContent.getBounds().width() - nLeft - Styles.marginDefault(), 0);
        frameTitle.size.height = customViewMeasureViewWithMaxWidth(_labelTitle, frameTitle.width()).height;
        _labelTitle.setLayoutParams(frameTitle.toLayoutParams());

        CustomView.Rect frameSubtitle = new CustomView.Rect(nLeft, frameTitle.bottom(), _viewContent.getBounds().width() - nLeft - Styles.marginDefault(), 0);
        frameSubtitle.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle, frameSubtitle.width()).height;
        _labelSubtitle.setLayoutParams(frameSubtitle.toLayoutParams());

        // Content height is the lowest bottom edge among the left column, the circle and the
        // subtitle, plus one margin.
        CustomView.Rect _frameContent = _viewContent.getFrame();
        _frameContent.size.height = Math.max(_frameDuration.bottom(), _viewCircle.getFrame().bottom());
        _frameContent.size.height = Math.max(_frameContent.height(), frameSubtitle.bottom());
        _frameContent.size.height+= Styles.marginDefault();
        _viewContent.setFrame(_frameContent);

        // The separator is a vertical line the full height of the content, with its left edge at
        // the circle's horizontal centre; loadView adds it before the circle, so it is drawn
        // behind the circle.
        _viewSeparator.setFrame(new CustomView.Rect(_viewCircle.getFrame().left() + _viewCircle.getFrame().width() / 2, 0, _viewSeparator.getFrame().width(), _viewContent.getBounds().height()));

        // The template's own height ends where the content ends.
        CustomView.Rect frameView = getFrame();
        frameView.size.height = _viewContent.getFrame().bottom();
        setFrame(frameView);
    }

    @Override
    public void load()
    {
        super.load();

        // The icon is decoded at the image view's size only on load, and replaced with a
        // transparent colour on unload.
        if (_sessionContainer.getFilePathIcon() != null)
        {
            _viewImage.setImageBitmap(Styles.getBitmapFromFile(_sessionContainer.getFilePathIcon(), CustomView.Rect.fromLayoutParams(_viewImage.getLayoutParams()).size));
        }
    }

    @Override
    public void unload()
    {
        super.unload();

        _viewImage.setImageResource(android.R.color.transparent);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // Each time label is first created with sample text so its width fits the widest case,
        // then given the session's real text without being resized; updateLayout places the circle
        // from those widths.
        _labelStartsOn  = createLabelWithText(getTextStartsOn(true),         Styles.fontDefault(), Styles.colorTextAlternative1());
        _labelStartsOn.setText(getTextStartsOn(false));
        _labelDuration  = createLabelWithText(getTextDuration(true),         Styles.fontDefault(), Styles.color2());
        _labelDuration.setText(getTextDuration(false));
        _labelTitle     = createLabelWithText(_sessionContainer.getTitle(),  Styles.fontDefault(), Styles.colorTextDefault());
        _labelSubtitle  = createLabelWithText(_sessionContainer.getPreviewSubtitle(),  Styles.fontDefault(), Styles.colorTextAlternative1());

        _viewSeparator = new CustomView(getContext());
        _viewContent.addView(_viewSeparator);
        _viewSeparator.setFrame(new CustomView.Rect(0, 0, Styles.ConvertDPToPX(1), 0));
        _viewSeparator.setBackgroundColor(Styles.colorGray());

        _viewCircle = new CustomView(getContext());
        _viewContent.addView(_viewCircle);
        _viewCircle.setFrame(new CustomView.Rect(0, 0, Styles.ConvertDPToPX(40), Styles.ConvertDPToPX(40)));

        GradientDrawable gradientDrawable = new GradientDrawable();
        // A corner radius of half the 40dp width turns the white background into a circle.
        gradientDrawable.setCornerRadius(_viewCircle.getBounds().width() / 2);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setStroke(0, 0);
        _viewCircle.setBackgroundDrawable(gradientDrawable);

        _viewImage = new ImageView(getContext());
        _viewCircle.addView(_viewImage);
        // The icon is inset 5dp on every side inside the circle and scaled to fit without
        // cropping.
        _viewImage.setLayoutParams(_viewCircle.getBounds().inset(new CustomView.Size(Styles.ConvertDPToPX(5), Styles.ConvertDPToPX(5))).toLayoutParams());
        _viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        updateLayout();
    }

    /**
     * Adds a label to _viewContent in the default font size and sizes it to its text measured
     * without a width limit.
     */
    private TextView createLabelWithText(String text, Typeface typeface, int textColor)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);

        float fontSize = Styles.fontSizeDefault();

        label.setTextColor(textColor);
        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setText(text);
        CustomView.Rect frameLabel = new CustomView.Rect();
        frameLabel.size = customViewMeasureViewWithMaxWidth(label, 9999999);
        label.setLayoutParams(frameLabel.toLayoutParams());

        return label;
    }
}
