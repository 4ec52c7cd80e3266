package cn.dradavo.mapzone.bean;

/** A tool button's text and icon. */
public class TextIconButtonBean {
    public String text;
    public int imageId;

    public TextIconButtonBean(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }
}
