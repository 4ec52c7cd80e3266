package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.View;

/**
 * State 37, create from the selected feature: a new feature of the chosen layer takes the selected
 * one's shape (the engine's copy to a layer).
 */
public class CreatePanel extends CopyPanel {

    public CreatePanel(Context context, View contentView) {
        super(context, contentView);
    }

    @Override
    protected String getTitle() {
        return "选择要素创建：选择新要素的图层";
    }
}
