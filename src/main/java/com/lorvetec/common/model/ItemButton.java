package com.lorvetec.common.model;

/**
 * A menu button of a list card: its id, title, text colour, background colour and side in dp.
 */
public class ItemButton {
    private int id;
    private String title;
    private int textColor;
    private int backgroundColor;
    private int size = 48;

    public ItemButton(int id, String title, int textColor, int backgroundColor) {
        this.id = id;
        this.title = title;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getSize() {
        return size;
    }
}
