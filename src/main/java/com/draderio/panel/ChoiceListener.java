package com.draderio.panel;

import com.draderio.core.data.dictionary.DictionaryItem;

/**
 * Hears a dictionary choice view: picked and long-pressed items, typed text, and moves on.
 */
public interface ChoiceListener {

    boolean onTextInput(String value);

    String getValue();

    void onItemSelected(DictionaryItem item);

    void onItemLongClick(DictionaryItem item);

    void close();

    void next();

    boolean canBack();

    void onShow();

    void onHide();
}
