package com.draderio.panel;

/**
 * Hears an input panel: its size, its value changes and whether it may close.
 */
public interface PanelListener {

    void onSizeChanged(int width, int height);

    /**
     * @return true when the value is refused
     */
    boolean validate(String value, String text);

    /**
     * @return true to keep the text, false to restore the old one
     */
    boolean onTextChanged(BackPressHandler panel, String oldText, String text);

    /**
     * @return true to keep the panel open
     */
    boolean canClose(BackPressHandler panel, String text);

    boolean canBack();

    void next();
}
