/*
 * Holds an image resource id and a name for one toolbar entry, with constants that mark the mode
 * as button or tab.
 */
package cn.dradavo.mapzone.wiget;

public class ToolbarItem {
  public static final int MODE_BUTTON = 0;
  public static final int MODE_TAB = 1;
  protected int mode;
  private int img;
  private String action;

  public ToolbarItem() {
  }

  public int getImg() {
    return img;
  }

  /**
   * Returns the action field, which setName also writes.
   */
  public String getName() {
    return action;
  }

  public void setImg(int img) {
    this.img = img;
  }

  public void setName(String action) {
    this.action = action;
  }

  public ToolbarItem(int img, String action) {

    this.img = img;
    this.action = action;
  }

}
