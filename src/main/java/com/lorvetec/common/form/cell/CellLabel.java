/*
 * Text and color of a cell label; the color starts from a fixed default string, and FormCell
 * writes both into its label JSON.
 */
package com.lorvetec.common.form.cell;

public class CellLabel {
    private String content;
    private String color;

    public CellLabel() {
        color = "#FF666666";
    }

    public String getColor() {
        return color;
    }

    public String getContent() {
        return content;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
