/*
 * Picker dialog holding a list of items and the selected one. A selection change goes through the
 * three-argument notify with the old and new item, so DialogBase also passes it to its listener.
 * Replacing the item list notifies nothing.
 */
package com.alsator.p865.valueObjects;

import java.util.List;

public class DialogPickerList extends DialogBase {
	/* data types */
	private List<DialogPickerListItem> _items;
	private DialogPickerListItem _selectedItem;

	/* properties */
	public static final String PropertyItems = "items";
	public static final String PropertySelectedItem = "item";

	/* getter/setter */
	public List<DialogPickerListItem> getItems() {
		return _items;
	}

	public void setItems(List<DialogPickerListItem> _items) {
		this._items = _items;
	}


	public DialogPickerListItem getSelectedItem() {
		return _selectedItem;
	}

	/**
	 * Compares references, so setting the same item again does nothing.
	 */
	public void setSelectedItem(DialogPickerListItem value) {
		DialogPickerListItem oldValue = _selectedItem;
		if (oldValue != value) {
			_selectedItem = value;
			this.notify(PropertySelectedItem, oldValue, _selectedItem);
		}
	}

	/* constructor */
	public DialogPickerList(List<DialogPickerListItem> items, DialogPickerListItem selectedItem) {
		// Assigns the fields directly, so the initial selection is never announced.
		_items = items;
		_selectedItem = selectedItem;
	}
}
