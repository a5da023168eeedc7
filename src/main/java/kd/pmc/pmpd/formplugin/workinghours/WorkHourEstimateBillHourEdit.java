/*
 * Fills the report work hour entries of a work hour estimate bill and keeps its daily average
 * hours current. Report lines for the bill's resource plan come from WorkHourHelper as a DataSet.
 * They become a per-date summary entry, one row per industry, and a daily subentry under each
 * industry row. Loading runs on bind for a new bill or a changed plan, tracked in the page cache
 * under resplanno, and after the rptwkhour operation. Editing either forecast total recomputes the
 * average.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmpd.business.workhour.WorkHourHelper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;

public class WorkHourEstimateBillHourEdit extends AbstractFormPlugin {
    private static String[] DAILY_FIELD = new String[]{"r_daily_industry", "r_daily_date", "r_daily_workhour"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("totalroutworkhour".equals(name) || "totalnoroutworkhour".equals(name)) {
            this.forecastWorkHourChanged();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String resPlanNo = this.getPageCache().get("resplanno");
        String resourcePlanNo = (String) this.getModel().getValue("resourceplan");
        boolean addnew = this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        // Loads for a new bill with no cached plan, or when a plan was cached and the model's plan
        // now differs; an existing bill opened with no cache entry is left as it is.
        if (StringUtils.isEmpty(resPlanNo) && addnew || resPlanNo != null && !StringUtils.equals(resPlanNo, resourcePlanNo)) {
            this.getReportWorkHour(resourcePlanNo, false);
        }
        this.getPageCache().put("resplanno", resourcePlanNo);

    }

    /**
     * With tip false an empty plan number is still queried and no message shows; with tip true it
     * stops early with a prompt.
     */
    private void getReportWorkHour(String resourcePlanNo, boolean tip) {
        if (StringUtils.isEmpty(resourcePlanNo) && tip) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择”检修主资源计划“。", "WorkHourEstimateBillHourEdit_0", "mmc-pmpd-formplugin"));
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old entries are cleared before the query, so an empty result leaves both entries empty
        // instead of showing the previous plan's hours.
        model.deleteEntryData("r_entryentity_summary");
        model.deleteEntryData("r_entryentity");
        this.getView().updateView("r_subentryentity_daily");
        DataSet dataSet = WorkHourHelper.queryReportWorkHour(resourcePlanNo);


        if (dataSet == null || dataSet.isEmpty()) {
            if (dataSet != null) {
                dataSet.close();
            }
            if(tip) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("汇报工时获取完成，”检修主资源计划“：%s 无汇报工时。", "WorkHourEstimateBillHourEdit_1", "mmc-pmpd-formplugin"), resourcePlanNo));
            }
            return;
        }

        // Works on a copy so dataSet can be read again below. Hours are summed per report date,
        // dates are parsed as yyyy-MM-dd, and rows are sorted by date; reports of 3 and 5 hours on
        // one date give one row of 8.
        DataSet ds = dataSet.copy().select("reportdate", "activehours").groupBy("reportdate").sum("activehours").finish().select("TO_DATE(reportdate,'yyyy-MM-dd') reportdate,activehours").orderBy("reportdate");
        try {
            TableValueSetter rptDailyTotal = new TableValueSetter(new String[]{"r_summary_date", "r_summary_workhour"});
            for (Row row : ds) {
                rptDailyTotal.addRow(new Object[]{row.get(0), row.get(1)});
            }
            EntryGridHelper.batchCreateNewEntryRow(this.getView(), "r_entryentity_summary", rptDailyTotal);
            TableValueSetter rptEntryentity = new TableValueSetter(new String[]{"r_industry"});

            Set<Object> industrySet = new HashSet<>();

            List<TableValueSetter> dailys = new ArrayList<>(4);
            TableValueSetter currentRpt = null;
            dataSet = dataSet.select("industry,TO_DATE(reportdate,'yyyy-MM-dd'),activehours");
            for (Row row : dataSet) {
                Object industry = row.get(0);
                // Lines with no industry or industry 0 still count in the summary above but get no
                // industry row.
                if (industry == null || ((long) industry) == 0) {
                    continue;
                }
                // A daily list starts only when an industry is first seen, and each line joins the
                // latest list, so list i pairs with industry row i.
                if (industrySet.add(industry)) {
                    rptEntryentity.addRow(new Object[]{industry});
                    currentRpt = new TableValueSetter(DAILY_FIELD);
                    dailys.add(currentRpt);
                }
                if (currentRpt != null) {
                    currentRpt.addRow(new Object[]{industry, row.get(1), row.get(2)});
                }
            }
            EntryGridHelper.batchCreateNewEntryRow(this.getView(), "r_entryentity", rptEntryentity);
            model.beginInit();
            for (int i = 0; i < dailys.size(); i++) {
                // Daily subentry rows are created under the current r_entryentity row, so row i is
                // made current before list i replaces its rows.
                model.setEntryCurrentRowIndex("r_entryentity", i);
                model.deleteEntryData("r_subentryentity_daily");
                model.batchCreateNewEntryRow("r_subentryentity_daily", dailys.get(i));
            }
            model.endInit();
            EntryGrid entryGrid = (EntryGrid) this.getControl("r_entryentity");
            entryGrid.selectRows(0);
            this.getView().updateView("r_subentryentity_daily");
            if(tip) {
                this.getView().showTipNotification(ResManager.loadKDString("汇报工时获取完成。", "WorkHourEstimateBillHourEdit_2", "mmc-pmpd-formplugin"));
            }
        } finally {
            ds.close();
            dataSet.close();
        }


    }

    /**
     * Daily average = (routine + non-routine totals) / repair cycle, rounded half up to 2
     * decimals; for example, 100 + 20 over a cycle of 8 gives 15.00. Nothing is set when any value
     * is missing or the cycle is zero or negative.
     */
    public void forecastWorkHourChanged() {
        BigDecimal totalRoutinewWorkHour = (BigDecimal) this.getModel().getValue("totalroutworkhour");
        BigDecimal totalNonRoutinewWorkHour = (BigDecimal) this.getModel().getValue("totalnoroutworkhour");
        BigDecimal workrepaircycle = (BigDecimal) this.getModel().getValue("workrepaircycle");
        if (totalRoutinewWorkHour != null && totalNonRoutinewWorkHour != null && workrepaircycle != null && workrepaircycle.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal dayavghours = totalRoutinewWorkHour.add(totalNonRoutinewWorkHour).divide(workrepaircycle, 2, 4);
            this.getModel().setValue("dayavghours", dayavghours);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Reloads with tips on, so the user is prompted for a missing plan and told when loading
        // finishes or finds no hours.
        if ("rptwkhour".equals(key)) {
            this.getReportWorkHour((String) this.getModel().getValue("resourceplan"), true);
        }

    }


}
