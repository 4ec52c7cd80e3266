package cn.dradavo.mapzone.groupingstatistics;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * The result table of a saved analysis: the grouped sums of GroupingStatisticsPresenter, and below
 * them, when the analysis asks for it, a total row of each summed field.
 */
public class StatisticsTableView extends GroupingStatisticsPresenter {
    private final ViewGroup container;

    public StatisticsTableView(ViewGroup container) {
        super(container);
        this.container = container;
    }

    public void showResult(GroupingInfo info) {
        showStatistics(info);
        // Row 0 is the header; the total adds up the summed columns of the group rows below it.
        if (!info.isShowTotal() || container.getChildCount() < 2) {
            return;
        }
        int groups = info.getGroupingFields().size();
        int columns = ((ViewGroup) container.getChildAt(0)).getChildCount();
        LinearLayout total = new LinearLayout(container.getContext());
        total.setMeasureWithLargestChildEnabled(true);
        for (int c = 0; c < columns; c++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (int r = 1; c >= groups && r < container.getChildCount(); r++) {
                String value = ((TextView) ((ViewGroup) container.getChildAt(r)).getChildAt(c)).getText().toString();
                if (!value.isEmpty()) {
                    sum = sum.add(new BigDecimal(value));
                }
            }
            TextView text = new TextView(container.getContext());
            text.setText(c >= groups ? sum.stripTrailingZeros().toPlainString() : c == 0 ? "合计" : "");
            text.setPadding(8, 8, 8, 8);
            total.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        container.addView(total);
    }
}
