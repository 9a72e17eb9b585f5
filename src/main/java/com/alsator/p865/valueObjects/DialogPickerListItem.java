package com.alsator.p865.valueObjects;

/**
 * One entry of a DialogPickerList: the text shown, the value handed back when it is picked and an optional icon.
 */
public class DialogPickerListItem {
	private String _name;
	private Object _value;
	private int _imageResIdIcon;

	/**
	 * The icon id stays 0 here, which means the item has no icon.
	 */
	public DialogPickerListItem(String name, Object value) {
		_name = name;
		// The value is kept as given; null is accepted and returned as is.
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public Object getValue() {
		return _value;
	}

	/**
	 * Drawable resource id of the icon, 0 for none.
	 */
	public int getImageResIdIcon() {
		return _imageResIdIcon;
	}
}
