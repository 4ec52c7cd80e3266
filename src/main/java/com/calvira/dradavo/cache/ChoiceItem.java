/*
 * Holds one selectable entry: display text, an optional position where -1 means none, a click
 * listener, a view and a kind number; toString returns the text.
 */
package com.calvira.dradavo.cache;

import android.view.View;

import com.calvira.dradavo.task2.SafeClickListener;

public class ChoiceItem {
	private String text;
	private int index = -1;
	private SafeClickListener data;
	private View view;
	private int kind;

	public ChoiceItem(View view) {
		this.view = view;
	}

	public int getIndex() {
		return index;
	}

	public SafeClickListener getData() {
		return data;
	}

	public String getText() {
		return text;
	}

	public View getView() {
		return view;
	}

	public int getKind() {
		return kind;
	}

	public boolean hasIndex() {
		return index != -1;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Sets text to empty, so toString does not return null for index-based items; kind stays 0.
	 */
	public ChoiceItem(int index, SafeClickListener data) {
		this.text = "";
		this.index = index;
		this.data = data;
	}

	public ChoiceItem(String text, SafeClickListener data) {
		// Resolves to the (kind, text, data) constructor, so the -1 goes into kind, not index;
		// index stays -1.
		this(-1, text, data);
	}

	public ChoiceItem(int kind, String text, SafeClickListener data) {
		this.kind = kind;
		this.text = text;
		this.index = -1;
		this.data = data;
	}
}
