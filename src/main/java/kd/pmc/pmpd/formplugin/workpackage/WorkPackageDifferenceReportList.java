/*
 * Drives a list of difference report rows from which the user picks at most one entry row per
 * report, then returns the picks to the opening form. Picks live in the page cache as JSON under
 * "selectedEntryIdMap", mapping report id to entry id. beforePackageData marks the rows found in
 * that map. packageData then shows or hides each row's operation links by its differencetype and
 * selection. The select and cancel operations change the map only after the row's job card passes
 * a check. Create, check and maintain open the job card linked to the row, or push a new card from
 * the report when none is linked. Job card ids, check messages and the maintenance model id are
 * also kept in the page cache, so repeated clicks on a page skip the queries.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * <pre>
 *     服务报告差异选择列表插件
 * </pre>
 *
 */
@SuppressWarnings("unused")
public class WorkPackageDifferenceReportList extends AbstractListPlugin {
    /**
     * Prefix of the close-callback action id for job card forms opened for editing, such as
     * "workcard-123". closedCallBack uses it to tell which card's cached check result to drop.
     */
    private static final String WORKCARD_PREFIX = "workcard-";

    /**
     * Resolved in beforePackageData and read for every row in packageData, so packageData relies
     * on beforePackageData having run for the same page of data.
     */
    private DynamicProperty differenceTypeProp;

    /**
     * Entry-level selection flag. beforePackageData sets it for cached picks, and packageData
     * reads it to choose between the select and cancel links.
     */
    private DynamicProperty isSelecteProp;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Set before the list opens, so the flag is in the show parameter when the list first
        // loads.
        formShowParameter.setCustomParam("ismergerows", false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only control registered here; click handles it by returning the picks.
        addClickListeners("btnok");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectType dt = e.getPageData().getDynamicObjectType();
        DynamicProperty entryIdProp = dt.getProperty("entryentity.id");
        DynamicProperty idProp = dt.getProperty("id");
        isSelecteProp = dt.getProperty("entryentity.isselect");
        differenceTypeProp = dt.getProperty("differencetype");

        // The map is read from the page cache on every load, so picks made through select and
        // cancel survive rebinding and paging.
        Map<String, Long> selectedEntryIdMapCache = getSelectedEntryIdMap();
        if (selectedEntryIdMapCache.isEmpty()) {
            return;
        }
        for (DynamicObject rowData : e.getPageData()) {
            Long entryId = ObjectConverterWrapper.getLong(entryIdProp.getValueFast(rowData));
            // A row without an entry has entry id 0 and cannot have been picked, so it is left
            // unmarked.
            if (entryId == 0) {
                continue;
            }
            String id = ObjectConverterWrapper.getString(idProp.getValueFast(rowData));
            Long selectedEntryId = selectedEntryIdMapCache.get(id);
            // Only the cached entry of a report is marked. For example, with the cache {"100": 7},
            // the row with report 100 and entry 7 is flagged, but entry 8 of report 100 is not.
            // Reports missing from the cache give null, and equals then returns false.
            if (entryId.equals(selectedEntryId)) {
                isSelecteProp.setValueFast(rowData, true);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc source = (ColumnDesc) e.getSource();
        // Only the operation column is reformatted; every other column keeps its formatted value.
        if (source instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            String differenceType = ObjectConverterWrapper.getString(differenceTypeProp.getValueFast(rowData));
            boolean isMulti = StringUtils.contains(differenceType, "multi");
            boolean isSelect = ObjectConverterWrapper.getBoolean(isSelecteProp.getValueFast(rowData));
            List<OperationColItem> operationColItemList = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItemList) {
                String operationKey = operationColItem.getOperationKey();
                // Every link starts hidden and is shown only when its rule below matches, so an
                // unknown key stays hidden unless the row's type is multi.
                operationColItem.setVisible(false);
                if ("create".equals(operationKey)) {
                    // The rules match substrings of differencetype, so a type containing both
                    // "defect" and "nopagehours" shows both create and maintain.
                    if (StringUtils.contains(differenceType, "defect")) {
                        operationColItem.setVisible(true);
                    }
                } else if ("check".equals(operationKey)) {
                    if (StringUtils.contains(differenceType, "inconformity")) {
                        operationColItem.setVisible(true);
                    }
                } else if ("maintain".equals(operationKey)) {
                    if (StringUtils.contains(differenceType, "nopagehours")) {
                        operationColItem.setVisible(true);
                    }
                } else {
                    // For multi types, select shows only on an unpicked row and the other links
                    // only on a picked one. For example, a multi row with isselect true shows
                    // cancel and hides select.
                    if (isMulti) {
                        if ("select".equals(operationKey)) {
                            operationColItem.setVisible(!isSelect);
                        } else {
                            operationColItem.setVisible(isSelect);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("select".equals(operateKey)) {
            // select and cancel change the cached pick for the current row. The three card
            // operations open a job card for that row.
            select(true);
        } else if ("cancel".equals(operateKey)) {
            select(false);
        } else if ("create".equals(operateKey) || "check".equals(operateKey) || "maintain".equals(operateKey)) {
            showWorkCardBillForm();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Sends the report-id-to-entry-id map to the parent and closes the list; the map is
            // empty when nothing was picked.
            getView().returnDataToParent(getSelectedEntryIdMap());
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs only for job card forms opened by showEditWorkCardBill.
        if (StringUtils.startsWith(actionId, WORKCARD_PREFIX)) {
            String[] splitArray = StringUtils.split(actionId, WORKCARD_PREFIX);
            if (splitArray.length == 1) {
                String workCardId = splitArray[0];
                Map<Object, String> verifyResultCache = getVerifyResultCache();
                // Dropping the cached message makes the next select check that card again, so
                // edits made in the closed form are seen.
                verifyResultCache.remove(workCardId);
                getPageCache().put("verifyResult", SerializationUtils.toJsonString(verifyResultCache));
            }
        }
    }

    /**
     * 显示工卡单据
     */
    private void showWorkCardBillForm() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object entryPrimaryKeyValue = currentSelectedRowInfo.getEntryPrimaryKeyValue();
        String selectFields = "entryentity.jobcard";
        QFilter[] filters = {new QFilter("entryentity", QCP.equals, entryPrimaryKeyValue)};
        // Reads the job card field on the current row's entry, limited to one row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_difference_report", selectFields, filters, null, 1)) {
            // An empty result and a job card id of 0 both mean no card is linked yet, so a new one
            // is pushed from the report.
            if (dataSet.isEmpty()) {
                showNewWorkCardBill(currentSelectedRowInfo);
            } else {
                Row row = dataSet.next();
                Long workCardId = ObjectConverterWrapper.getLong(row.get(0));
                if (workCardId == 0) {
                    showNewWorkCardBill(currentSelectedRowInfo);
                } else {
                    showEditWorkCardBill(workCardId);
                }
            }
        }
    }

    /**
     * 显示编辑工卡单据
     *
     * @param jobCardId 工卡id
     */
    private void showEditWorkCardBill(Long jobCardId) {
        // 作业工卡页面
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("mpdm_mrocardroute");
        billShowParameter.setPkId(jobCardId);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 区分回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, WORKCARD_PREFIX + jobCardId));
        getView().showForm(billShowParameter);
    }

    /**
     * 显示新建工卡单据
     *
     * @param currentSelectedRowInfo 当前选择行
     */
    private void showNewWorkCardBill(ListSelectedRow currentSelectedRowInfo) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pmpd_difference_report");
        pushArgs.setTargetEntityNumber("mpdm_mrocardroute");
        // Converts the whole report that the current row belongs to, selected by its header
        // primary key, not by the entry id.
        List<ListSelectedRow> selectedRows = Lists.newArrayList(new ListSelectedRow(currentSelectedRowInfo.getPrimaryKeyValue()));
        pushArgs.setSelectedRows(selectedRows);
        // 自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 客户id
        pushArgs.addCustomParam("customerId", ObjectConverterWrapper.getString(customParams.get("customerId")));
        // 维保模型id
        long maintenanceModelId = getMaintenanceModelIdFromCache(customParams);
        pushArgs.addCustomParam("maintenanceModelId", String.valueOf(maintenanceModelId));
        ConvertOperationResult convertOperationResult = ConvertServiceHelper.push(pushArgs);
        // The target bill is opened directly only when the conversion succeeded and produced
        // exactly one cached target page. Otherwise the conversion report is shown.
        if (convertOperationResult.isSuccess() && convertOperationResult.getCachePageIds().size() == 1) {
            Push.showTargetBill(this.getView(), pushArgs, convertOperationResult, false);
        } else {
            Push.showReport(this.getView(), pushArgs, convertOperationResult);
        }
    }

    /**
     * 从缓存中获取维保模型
     *
     * @param customParams 自定义参数
     * @return 维保模型id
     */
    private long getMaintenanceModelIdFromCache(Map<String, Object> customParams) {
        String maintenanceModelIdStr = getPageCache().get("maintenanceModelId");
        long maintenanceModelId;
        // The first call looks the model up from the equipmentId custom parameter with
        // "modelmpdone" and stores it as a string. Later calls parse the stored value.
        if (maintenanceModelIdStr == null) {
            maintenanceModelId = WorkPackageUtils.getMaintenanceModel(ObjectConverterWrapper.getLong(customParams.get("equipmentId")).longValue(), "modelmpdone");
            getPageCache().put("maintenanceModelId", String.valueOf(maintenanceModelId));
        } else {
            maintenanceModelId = Long.parseLong(maintenanceModelIdStr);
        }
        return maintenanceModelId;
    }

    /**
     * 选择或取消选择
     *
     * @param select true-选择
     */
    private void select(boolean select) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Picking and unpicking both need the card check to pass. On failure,
        // verifySelectedJobCard has already shown the message and the cached picks stay as they
        // were.
        if (verifySelectedJobCard(currentSelectedRowInfo.getEntryPrimaryKeyValue())) {
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            Map<String, Long> selectedEntryIdMap = getSelectedEntryIdMap();
            if (select) {
                // The map is keyed by report id, so picking entry 8 of report 100 after entry 7
                // replaces {"100": 7} with {"100": 8}.
                selectedEntryIdMap.put(String.valueOf(primaryKeyValue), (Long) currentSelectedRowInfo.getEntryPrimaryKeyValue());
            } else {
                selectedEntryIdMap.remove(String.valueOf(primaryKeyValue));
            }
            // 缓存选中的差异表行id
            getPageCache().put("selectedEntryIdMap", SerializationUtils.toJsonString(selectedEntryIdMap));
            // Rebinding reruns beforePackageData and packageData with the new map, which refreshes
            // the flags and the select and cancel links.
            billList.bindData(null);
        }
    }

    /**
     * 校验作业工卡是否通过
     *
     * @param entryId 服务报告差异表行id
     * @return true-通过
     */
    private boolean verifySelectedJobCard(Object entryId) {
        long selectedJobCardId = getSelectedJobCardIdFromCache(entryId);
        String selectedJobCardIdStr = String.valueOf(selectedJobCardId);
        Map<Object, String> verifyResultMap = getVerifyResultCache();
        // Results are keyed by card id as a string. An empty message means passed and is cached
        // too, so a passing card is not checked again on this page.
        String verifyResultMsg = verifyResultMap.get(selectedJobCardIdStr);
        if (verifyResultMsg == null) {
            verifyResultMsg = verify(selectedJobCardId);
            verifyResultMap.put(selectedJobCardIdStr, verifyResultMsg);
            getPageCache().put("verifyResult", SerializationUtils.toJsonString(verifyResultMap));
        }
        // Any non-empty message counts as a failure and is shown as a tip.
        boolean verifyResult = StringUtils.isEmpty(verifyResultMsg);
        if (!verifyResult) {
            getView().showTipNotification(verifyResultMsg);
        }
        return verifyResult;
    }

    /**
     * 获取作业工卡校验缓存
     *
     * @return 作业工卡校验缓存
     */
    private Map<Object, String> getVerifyResultCache() {
        String verifyResultStr = getPageCache().get("verifyResult");
        // A fresh empty map is returned when nothing is cached. Changes persist only when the
        // caller writes the map back, as verifySelectedJobCard and closedCallBack do.
        return verifyResultStr == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(verifyResultStr, Map.class);
    }

    /**
     * 获取作业工卡id
     *
     * @param entryId 服务报告差异表行id
     * @return 作业工卡id
     */
    private long getSelectedJobCardIdFromCache(Object entryId) {
        String entryIdStr = String.valueOf(entryId);
        String jobCardIdCacheStr = getPageCache().get("entryId2JobCardId");
        // Both the entry ids and the card ids are kept as strings in the JSON.
        Map<String, String> entryId2JobCardId = jobCardIdCacheStr == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(jobCardIdCacheStr, Map.class);
        String cacheJobCardIdStr = entryId2JobCardId.get(entryIdStr);
        long selectedJobCardId;
        // Each entry id maps to its job card id for the life of the page, except that an id of 0
        // (no card yet) is looked up again. Both are stored as strings in JSON.
        if (cacheJobCardIdStr == null || "0".equals(cacheJobCardIdStr)) {
            // The id found is stored even when it is 0; the check above makes a 0 be queried again
            // on the next call.
            selectedJobCardId = getSelectedJobCardId(entryId);
            entryId2JobCardId.put(entryIdStr, String.valueOf(selectedJobCardId));
            getPageCache().put("entryId2JobCardId", SerializationUtils.toJsonString(entryId2JobCardId));
        } else {
            selectedJobCardId = Long.parseLong(cacheJobCardIdStr);
        }
        return selectedJobCardId;
    }

    /**
     * 作业工卡校验
     *
     * @param selectedJobCardId 作业工卡id
     * @return 错误信息
     */
    private String verify(long selectedJobCardId) {
        DynamicObject workCard = getJobCard(selectedJobCardId);
        // A card that cannot be loaded yields an empty message, so the check passes.
        if (workCard == null) {
            return "";
        }
        List<String> verifyResultMsgList = new ArrayList<>(10);
        // The no-page-hours message is added when verifyWorkHourInfo returns true for the loaded
        // card.
        if (WorkPackageUtils.verifyWorkHourInfo(workCard)) {
            verifyResultMsgList.add(ResManager.loadKDString("无页面工时", "WorkPackageDifferenceReportList_1", "mmc-pmpd-formplugin", new Object[0]));
        }
        // Messages are joined with commas and closed with a full stop. An empty list gives "",
        // meaning passed.
        return verifyResultMsgList.isEmpty() ? "" : String.join(",", verifyResultMsgList) + "。";
    }

    /**
     * 获取作业工卡id
     *
     * @param entryId 服务报告差异表行id
     * @return 作业工卡id
     */
    private long getSelectedJobCardId(Object entryId) {
        String selectFields = "entryentity.jobcard";
        QFilter[] filters = {new QFilter("entryentity", QCP.equals, entryId)};
        try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_difference_report", selectFields, filters, null, 1)) {
            // Returns the job card column of the first row as a long, from a query limited to one
            // row.
            return dataSet.next().getLong(0);
        }
    }

    /**
     * 加载作业工卡
     *
     * @param jobCardId 作业工卡id
     * @return 作业工卡
     */
    private DynamicObject getJobCard(long jobCardId) {
        // Only the page sequence and summed hours of the page entries are loaded, which is what
        // the hour check reads.
        Set<String> selectFields = Sets.newHashSet("pageentity.pageseq", "pageentity.pagesumhours");
        DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("mpdm_mrocardroute", selectFields);
        return BusinessDataServiceHelper.loadSingleFromCache(jobCardId, queryType);
    }

    /**
     * 获取选中的差异表行id
     *
     * @return 单据id与差异表行id的映射
     */
    private Map<String, Long> getSelectedEntryIdMap() {
        String selectedEntryIdMapJson = getPageCache().get("selectedEntryIdMap");
        // Read fresh from the page cache on each call, so changes count only after the map is put
        // back, as select does.
        return selectedEntryIdMapJson == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(selectedEntryIdMapJson, HashMap.class);
    }
}
