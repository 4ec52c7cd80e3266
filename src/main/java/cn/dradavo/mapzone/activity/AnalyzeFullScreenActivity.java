/*
 * Shows a grouping-statistics result full screen. readAnalyzeTemplate takes a template key from
 * the launching intent and looks up the saved template. It copies the template's target table,
 * grouping fields, statistics fields, total flag and name into a GroupingInfo. initView then
 * titles the page with the table's alias name and renders that GroupingInfo into a
 * StatisticsTableView. readAnalyzeTemplate must run first, because initView needs targetTable and
 * statisticsHelper.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.groupingstatistics.GroupingInfo;
import cn.dradavo.mapzone.groupingstatistics.StatisticsTableView;
import cn.dradavo.mapzone.project.AnalyzeTemplateStore;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTryActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class AnalyzeFullScreenActivity extends MzTryActivity implements View.OnClickListener {

    private String filterKey;
    private String targetTable;
    /**
     * Only the exact value 是 turns totals on; null, empty or any other text turns them off.
     */
    private String isShowTotal;
    private String analyzeTitle;
    private String analyzeName;
    private List<String> analyzeConditions;
    private List<String> analyzeFields;

    private GroupingInfo statisticsHelper;

    private void initView() {

        TableInfo table = ConfigManager.getInstance().getTable(targetTable);
        if (table != null) {
            // Without a matching table, analyzeTitle stays null and the title view shows empty
            // text.
            analyzeTitle = table.getAliasName() + "叠加分析";
        }


        TextView tipTextView = (TextView) findViewById(R.id.analyze_full_screen_title);
        tipTextView.setText(analyzeTitle);
        findViewById(R.id.analyze_full_screen_back).setOnClickListener(this);

        ViewGroup contentView = (ViewGroup) findViewById(R.id.analyze_full_screen_content);
        new StatisticsTableView(contentView).showResult(statisticsHelper);
    }


    private void readAnalyzeTemplate() {
        Intent intent = getIntent();

        filterKey = intent.getStringExtra("ANALYZE_FILTER");

        // With no key in the intent, every template field stays null and GroupingInfo is built
        // from those nulls.
        if (!TextUtils.isEmpty(filterKey)) {
            AnalyzeTemplateStore analyzeTemplateStore = AnalyzeTemplateStore.getInstance();
            TemplateAnalyzeBean templateBean = analyzeTemplateStore.parseBean(filterKey);

            targetTable = templateBean.getTargetTable();
            analyzeConditions = templateBean.getAnalyzeConditions();
            analyzeFields = templateBean.getAnalyzeFields();
            isShowTotal = templateBean.getIsShowTotal();
            this.analyzeName = templateBean.getAnalyzeName();
        }

        statisticsHelper = new GroupingInfo(targetTable);
        statisticsHelper.setAnalyzeName(analyzeName);
        statisticsHelper.setFilterSql("");
        // The template's lists must be ArrayList instances or null; any other List type throws
        // ClassCastException here.
        statisticsHelper.setGroupingFields((ArrayList<String>) analyzeConditions);
        statisticsHelper.setStatisticsFields((ArrayList<String>) analyzeFields);

        if (!TextUtils.isEmpty(isShowTotal) && isShowTotal.equals("是")) {
            statisticsHelper.setShowTotal(true);
        } else {
            statisticsHelper.setShowTotal(false);
        }
    }


    @Override
    public void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        MapzoneApplication.getInstance().addToStack((Object) this);
        setContentView(R.layout.liebiao_analyze_content_full_screen_fg);

        // This fills statisticsHelper, which initView passes to the table view.
        readAnalyzeTemplate();

        initView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.analyze_full_screen_back) {
            finish();
        }
    }
}
