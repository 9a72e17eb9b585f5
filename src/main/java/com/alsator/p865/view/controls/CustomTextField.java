/*
 * Text input with a thin light grey border, default padding and a height taken from Styles,
 * showing grey text while disabled. It keeps its own list of added TextWatchers, so setInputType
 * can detach them around the platform call and reattach them afterwards, restoring the current
 * typeface as well.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class CustomTextField extends EditText
{
	private void updateState()
	{
		if(isEnabled())
		{
			setTextColor(_textColorCustom);
		}
		else
		{
			// Disabled text is a fixed mid grey, and enabled text uses the custom colour.
			setTextColor(Color.rgb(150,150,150));
		}
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher)
	{
		super.addTextChangedListener(watcher);
		// Mirrors the platform's watcher list so setInputType can find the watchers. A watcher
		// added twice is listed twice, and each remove drops one entry.
		_watchers.add(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher)
	{
		super.removeTextChangedListener(watcher);
		_watchers.remove(watcher);
	}

	@Override
	public void setInputType(int type)
	{
		// The list is copied because removeTextChangedListener changes _watchers during the loop.
		// No watcher is attached while the input type changes.
		ArrayList<TextWatcher> watchers = new ArrayList<TextWatcher>(_watchers);

		for(TextWatcher watcher: watchers)
		{
			removeTextChangedListener(watcher);
		}

		// Changing the input type can change the typeface (password types switch to monospace), so
		// the current typeface is saved and restored.
		Typeface typeface = getTypeface();
		super.setInputType(type);
		setTypeface(typeface);

		for(TextWatcher watcher: watchers)
		{
			addTextChangedListener(watcher);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		updateState();
	}

	public CustomTextField(Context context)
	{
		super(context);
		// Created before the setInputType call below, which reads this list.
		_watchers = new ArrayList<TextWatcher>();
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,Styles.heightDefault1()));
		setBackgroundColor(Color.TRANSPARENT);
		setInputType(InputType.TYPE_CLASS_TEXT);
		_textColorCustom = Styles.colorTextDefault();
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(Styles.marginDefault(),0,Styles.marginDefault(),0);

		GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setStroke(Styles.ConvertDPToPX(1),Color.LTGRAY);
		backgroundDrawable.setColor(Styles.colorBackgroundDefault());
		setBackgroundDrawable(backgroundDrawable);
	}

	public int getTextColorCustom()
	{
		return(_textColorCustom);
	}

	public void setTextColorCustom(int value)
	{
		// Only stored here; the shown colour updates on the next setEnabled call.
		_textColorCustom = value;
	}

	private ArrayList<TextWatcher> _watchers = null;
	private int _textColorCustom;
}
