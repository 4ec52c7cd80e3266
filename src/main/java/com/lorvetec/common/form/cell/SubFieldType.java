/*
 * A FieldType built with type 2; neither argument is kept.
 */
package com.lorvetec.common.form.cell;

public class SubFieldType extends FieldType {

  public SubFieldType(String bind, String display) {
    super(bind, 2);
  }

}
