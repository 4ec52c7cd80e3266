/*
 * Holds an option value given at construction; label stays null here and setHint keeps nothing.
 */
package com.lorvetec.common.form.cell;

public class OptionItem {
  private String label;
  private String value;

  public OptionItem(String value) {
    this.value = value;
  }

  public void setHint(String hint) {
  }

  public String getLabel() {
    return label;
  }

  public String getValue() {
    return value;
  }
}
