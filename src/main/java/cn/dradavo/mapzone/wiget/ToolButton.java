package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

/**
 * A toolbar button: an icon over a label, inflated from the given layout or the plain one. Its
 * label is its name in the toolbars' maps; selected and disabled states show on the icon and label.
 */
public class ToolButton extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;

    public ToolButton(Context context, Integer layoutRes) {
        super(context);
        setGravity(android.view.Gravity.CENTER);
        // the toolbars count 50dp a button (CreateToolFragment): narrower, a label breaks inside a word
        setMinimumWidth(Math.round(50 * getResources().getDisplayMetrics().density));
        LayoutInflater.from(context).inflate(layoutRes != null ? layoutRes : R.layout.view_image_text_layout, this, true);
        iconView = findViewById(R.id.iv_tool_icon);
        textView = findViewById(R.id.tv_tool_text);
        setClickable(true);
    }

    public void setTextAndIcon(String text, int iconRes) {
        textView.setText(text);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
        }
    }

    public void setContent(String text, int iconRes) {
        setTextAndIcon(text, iconRes);
    }

    public String getText() {
        return textView.getText().toString();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        textView.setTextColor(selected ? 0xFF1976D2 : 0xFF202020);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        iconView.setEnabled(enabled);
        textView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
