/*
 * Shows each analysis condition, a field name, as a label with that field's display name taken
 * from the template's table, and removes a condition when its label is tapped. The removal edits
 * the same list the caller passed in, copies it into the analysis bean if there is one, redraws
 * every row, and then tells the fragment the conditions changed. The constructor calls
 * setAnalyzeData, so the table is loaded before any binding happens.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.fragment.AnalyzeFragment;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import java.util.List;

public class AnalyzeFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private TableInfo fieldSet;
	private List<String> conditions;
	private Activity activity;
	private TemplateAnalyzeBean analyzeBean;
	private AnalyzeFragment fragment;

	public AnalyzeFilterAdapter(Activity activity, List<String> conditions, String templateName, TemplateAnalyzeBean analyzeBean,
			AnalyzeFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
		setAnalyzeData(conditions, templateName, analyzeBean);
	}

	public void setAnalyzeData(List<String> conditions, String templateName, TemplateAnalyzeBean analyzeBean) {
		this.conditions = conditions;
		this.analyzeBean = analyzeBean;
		// Binding looks up every condition in this table, so call this method again whenever the
		// template changes, or the labels will come from the wrong table.
		fieldSet = ConfigManager.getInstance().getTable(templateName);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.item_analyze_filter_or_field, null);
		return new FilterViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof FilterViewHolder) {
			FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
			// The row position is stored on the view so the single listener class knows which
			// condition to drop. Every removal redraws all rows, so the tags are reset and stay in
			// step with the list.
			filterViewHolder.filterText.setTag(position);
			String conditionField = conditions.get(position);
			FieldInfo filedInfo = fieldSet.getField(conditionField);
			// If the template's table has no such field, the row's text and click listener are
			// left as they were.
			if (filedInfo != null) {
				filterViewHolder.filterText.setText(filedInfo.displayName);
				filterViewHolder.filterText.setOnClickListener(new RemoveConditionListener( ));
			}
		}
	}
	class RemoveConditionListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int position = (int) view.getTag();
			// The position is an int, so this removes by index. For example, tag 1 on
			// ["a","b","c"] leaves ["a","c"].
			conditions.remove(position);
			if (null != analyzeBean) {
				analyzeBean.setAnalyzeConditions(conditions);
			}
			// A full redraw is needed because every row after the removed one now has a smaller
			// index.
			notifyDataSetChanged();
			fragment.onConditionsChanged();
		}
	}
	@Override
	public int getItemCount() {
		return conditions == null ? 0 : conditions.size();
	}

	class FilterViewHolder extends RecyclerView.ViewHolder {

		TextView filterText;
		public FilterViewHolder(View itemView) {
			super(itemView);
			filterText = itemView.findViewById(R.id.analyze_filter_or_field_tv );
		}
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
}
