/*
 * Drives a detail board that compares previous and current work-hour values. After data binding,
 * the reason field picks one of two layouts. For estimate_workhour, whole estimate rows whose
 * hours changed are highlighted. Otherwise the hour columns are hidden, the panel is retitled and
 * sub-entry percentage changes are highlighted, starting with the first estimate row and repeated
 * for any estimate row the user clicks. Hyperlink clicks open the linked resource plan or estimate
 * bill read-only in a modal window.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工时变更明细看板
 */
public class WorkHourTemplateReportEdit extends AbstractFormPlugin implements HyperLinkClickListener,RowClickEventListener {
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only the resource plan grid gets the hyperlink listener and only the estimate grid gets
        // the row-click listener, so hyperLinkClick and entryRowClick each serve one grid.
        EntryGrid resourcePlanEntryGrid = this.getControl("resourceplan_entryentity");
        resourcePlanEntryGrid.addHyperClickListener(this);
        EntryGrid estimatedEntryGrid = this.getControl("estimate_entryentity");
        estimatedEntryGrid.addRowClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("resourceplan".equals(fieldName)) {
            // Each link field has a companion field with an "id" suffix that holds the bill's
            // primary key; e.g. a click on resourceplan in row 2 reads resourceplanid of row 2 and
            // opens pmpd_resourceplan with it.
            showBillForm("pmpd_resourceplan", this.getModel().getValue(fieldName + "id", hyperLinkClickEvent.getRowIndex()));
        } else if ("pre_estimatedbill".equals(fieldName) || "cur_estimatedbill".equals(fieldName)) {
            // Both the previous and current estimate links open pmpd_hour_estimate; any other
            // hyperlink field is ignored.
            showBillForm("pmpd_hour_estimate", this.getModel().getValue(fieldName + "id", hyperLinkClickEvent.getRowIndex()));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // A row index of -1 means no actual row was clicked, so nothing is highlighted.
        if (row != -1) {
            showDifferentBySubEntry(row);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String reason = (String) getModel().getValue("reason");
        // 工时估算变更高亮分录差异，否则按阶段展示并高亮首行子分录差异
        if("estimate_workhour".equals(reason)){
            showDifferentByEntry();
        } else {
            showStageView();
            showDifferentBySubEntry(0);
        }
    }

    private void showStageView(){
        // The stage view compares sub-entry percentages rather than hours, so the four
        // previous/current hour columns are hidden.
        getView().setVisible(Boolean.FALSE,"pre_routineworkhour","cur_routineworkhour","pre_nonroutineworkhour","cur_nonroutineworkhour");
        Map<String, Object> paramMap = new HashMap<String, Object>(2);
        paramMap.put("text", new LocaleString(ResManager.loadKDString("阶段行业数据", "WorkHourTemplateReportEdit_0", "mmc-pmpd-formplugin", new Object[0])));
        // Changes the advconap1 container's caption at run time by passing the localized stage
        // label under the "text" key.
        getView().updateControlMetadata("advconap1", paramMap);
    }

    /**
     * Highlights the sub-entry rows of the given estimate row whose previous and current
     * percentages differ, returning silently when the row, its sub-entries or any difference is
     * missing. The positions collected within this row's sub-entry collection are applied as row
     * indexes of the subentryentity grid.
     */
    private void showDifferentBySubEntry(int parentRowIndex){
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("estimate_entryentity", parentRowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObjectCollection subEntryEntity = entryRowEntity.getDynamicObjectCollection("subentryentity");
        if (subEntryEntity.isEmpty()) {
            return;
        }
        List<Integer> differentIndexs = new ArrayList<Integer>(10);
        int subEntryEntitySize = subEntryEntity.size();
        for (int i = 0; i < subEntryEntitySize; i++) {
            DynamicObject subEntry = subEntryEntity.get(i);
            // compareTo ignores scale, so 10.0 and 10.00 count as equal; only a numeric change,
            // e.g. 10 to 12.5, marks the row.
            boolean isDifferent = subEntry.getBigDecimal("pre_percentage").compareTo(subEntry.getBigDecimal("cur_percentage")) != 0;
            if (isDifferent) {
                differentIndexs.add(i);
            }
        }
        if (differentIndexs.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = this.getControl("subentryentity");
        // setRowBackcolor takes an int array, so the boxed index list is unboxed here.
        entryGrid.setRowBackcolor("#FFF1DC", differentIndexs.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Marks whole estimate rows: a row counts as changed when either hour pair differs, e.g.
     * routine 8 vs 8 but non-routine 2 vs 3 is highlighted.
     */
    private void showDifferentByEntry(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("estimate_entryentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        List<Integer> differentIndexs = new ArrayList<Integer>(10);
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entryEntity.get(i);
            boolean isDifferent = entry.getBigDecimal("pre_routineworkhour").compareTo(entry.getBigDecimal("cur_routineworkhour")) != 0 ||
                    entry.getBigDecimal("pre_nonroutineworkhour").compareTo(entry.getBigDecimal("cur_nonroutineworkhour")) != 0;
            if (isDifferent) {
                differentIndexs.add(i);
            }
        }
        if (differentIndexs.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = this.getControl("estimate_entryentity");
        entryGrid.setRowBackcolor("#FFF1DC", differentIndexs.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Opens the bill with the given primary key in view status as a modal dialog, so it can be
     * inspected but not edited from here.
     */
    private void showBillForm(String formId, Object pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(pkId);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
    }
}
