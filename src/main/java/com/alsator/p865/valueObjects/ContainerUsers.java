/*
 * Holds the search term, sort order and new-chat flag for a user list. Search-term and sort
 * changes notify under their property names; the new-chat flag changes silently.
 */
package com.alsator.p865.valueObjects;

public class ContainerUsers extends ContainerFolder {
	public static final String PropertySearchTerm = "searchTerm";
	public static final String PropertySort = "sort";
	/**
	 * _sort starts at 0, which matches neither constant until setSort is called.
	 */
	public static final int SortByLastName = 1;
	public static final int SortByFirstName = 2;

	private String _searchTerm;
	private int _sort;
	private boolean _isForNewChat;

	public boolean isForNewChat() {
		return _isForNewChat;
	}

	public void setForNewChat(boolean value) {
		_isForNewChat = value;
	}

	public String getSearchTerm() {
		return _searchTerm;
	}

	public void setSearchTerm(String value) {
		// Compares references, so a different String object with the same text still counts as a
		// change and notifies.
		if (value != _searchTerm) {
			_searchTerm = value;
			notify(PropertySearchTerm);
		}
	}

	public int getSort() {
		return _sort;
	}

	public void setSort(Integer value) {
		// The Integer is unboxed for the comparison, so a null argument throws
		// NullPointerException.
		if (value != _sort) {
			_sort = value;
			notify(PropertySort);
		}
	}
}
