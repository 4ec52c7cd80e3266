/*
 * Presents a FormModel as a MediaGroup, built from that model.
 */
package com.lorvetec.common.form.cell;

import main.com.mapzone_utils_camera.model.MediaGroup;

public class FormModelBridge implements MediaGroup {

  public FormModelBridge(FormModel model) {

  }

}
