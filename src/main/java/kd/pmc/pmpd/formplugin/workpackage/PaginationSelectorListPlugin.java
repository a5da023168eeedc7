/*
 * Lists pagination selector bills with one list row per entry, and keeps the user's choice of one
 * entry per bill in the page cache as JSON under "selectedEntryIdMap", mapping the bill pk string
 * to the entry id. The select and cancel row operations change that map, and the bill form opened
 * from a hyperlink writes into the same key of this view's cache; closing that form rebinds the
 * list. During binding, beforePackageData marks the chosen rows, packageData hides the operation
 * that does not apply, and afterBindData colours the rows. The OK button sends the chosen entries
 * to the batch MRO order service, writes the page numbers back in one transaction, removes the
 * finished bills from the "currentIdList" filter and flags a data change that is returned to the
 * parent on close.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 页码选择页面
 *
 */
public class PaginationSelectorListPlugin extends AbstractListPlugin {

    /**
     * Field keys coloured on each chosen row; setCellBackColor makes one cell style per key per
     * row, so 2 rows give 8 styles.
     */
    private static final List<String> ENTRY_FIELDS = Collections.unmodifiableList(
            Lists.newArrayList("pagination", "hours", "remarks", "isselect"));
    /**
     * Assigned on every beforePackageData call before its early return, so packageData can read
     * the selected flag even when nothing is chosen.
     */
    private DynamicProperty isSelecteProp;

    /**
     * Zero-based list row indexes of the chosen rows, filled while packaging and emptied by
     * setCellBackColor once their styles are applied.
     */
    private final List<Integer> rowIndexs = new ArrayList<>(10);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCustomParam("ismergerows", false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectType dt = e.getPageData().getDynamicObjectType();
        DynamicProperty idProp = dt.getProperty("id");
        DynamicProperty seqProp = dt.getProperty("fseq");
        // Property of the entry id within each list row.
        DynamicProperty entryIdProp = dt.getProperty("entryentity.id");
        isSelecteProp = dt.getProperty("entryentity.isselect");
        Map<String, Long> selectedEntryIdMapCache = this.getSelectedEntryIdFromCache();
        if (selectedEntryIdMapCache.isEmpty()) {
            return;
        }
        DynamicObjectCollection pageData = e.getPageData();
        Long entryId, selectedEntryId;
        String id;
        for (DynamicObject rowData : pageData) {
            // 行data包含数据行id
            entryId = ObjectConverterWrapper.getLong(entryIdProp.getValueFast(rowData));
            if (entryId == 0) {
                // 没有单据体数据的行跳过
                continue;
            }
            // 单据id
            id = ObjectConverterWrapper.getString(idProp.getValueFast(rowData));
            // 选中的数据行id
            selectedEntryId = selectedEntryIdMapCache.get(id);
            // 数据行id与选中的数据行id相等，标记选中数据行，缓存行索引，用于下一步填充背景色
            if(entryId.equals(selectedEntryId)){
                isSelecteProp.setValueFast(rowData, true);
                // fseq is 1-based, so fseq 3 records row index 2 for colouring.
                rowIndexs.add(ObjectConverterWrapper.getInt(seqProp.getValueFast(rowData)) - 1);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc source = (ColumnDesc) e.getSource();
        // Only the operation column is changed; other columns keep their formatted values.
        if(source instanceof ListOperationColumnDesc){
            DynamicObject rowData = e.getRowData();
            boolean isSelect = ObjectConverterWrapper.getBoolean(isSelecteProp.getValueFast(rowData));
            List<OperationColItem> operationColItemList = (List<OperationColItem>) e.getFormatValue();
            // Each row shows only one of the two operations: a chosen row hides "select" and an
            // unchosen row hides "cancel".
            for (OperationColItem operationColItem : operationColItemList) {
                if(isSelect){
                    if("select".equals(operationColItem.getOperationKey())) {
                        operationColItem.setVisible(false);
                    }
                }else{
                    if("cancel".equals(operationColItem.getOperationKey())) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the indexes collected by beforePackageData during this bind.
        this.setCellBackColor(this.rowIndexs);
    }

    private void setCellBackColor(List<Integer> rowIndexs) {
        if (CollectionUtils.isNotEmpty(rowIndexs)) {
            // The capacity fits one style per field per row.
            List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(rowIndexs.size() * ENTRY_FIELDS.size());
            for (String entryField : ENTRY_FIELDS) {
                for (Integer rowIndex : rowIndexs) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey(entryField);
                    cellStyle.setBackColor("#87CEFA");
                    cellStyle.setRow(rowIndex);
                    cellStyleList.add(cellStyle);
                }
            }
            BillList billList = (BillList) this.getControl("billlistap");
            billList.setCellStyle(cellStyleList);
            // The argument is the rowIndexs field itself, so this empties the field and a later
            // bind with no chosen rows colours nothing.
            rowIndexs.clear();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // select and cancel are handled after their operation runs; both update the cache and
        // rebind.
        if ("select".equals(operateKey)) {
            this.select(true);
        } else if ("cancel".equals(operateKey)) {
            this.select(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Long> selectedEntryIdMap = this.getSelectedEntryIdFromCache();
            // No bill has a chosen entry, so no service call is made.
            if (selectedEntryIdMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择页码后执行。", "PaginationSelectorListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }
            // 获取全部单据id列表
            List<Object> allIdList = this.getAllIdList();
            // 执行成功的单据id列表
            List<Object> successedIdList = this.writeBackData(selectedEntryIdMap.values());
            if (successedIdList.isEmpty()) {
                // 没有处理成功的数据退出
                return;
            }
            BillList billList = (BillList) this.getControl("billlistap");
            // The list's own filter parameters are edited in place before rebinding.
            List<QFilter> filters = billList.getFilterParameter().getQFilters();
            // 移除id过滤条件
            filters.removeIf(filter -> "id".equals(filter.getProperty()));
            // For example, ids [1,2,3] with bill 2 succeeded leave the filter as id in [1,3], so
            // finished bills drop out of the list.
            allIdList.removeAll(successedIdList);
            // 追加排除执行成功数据的filter
            filters.add(new QFilter("id", "in", allIdList));
            // Rebinding after the filter change reloads the list with the reduced id set.
            billList.bindData(null);
            // 刷新id列表
            this.setAllIdList(allIdList);
            // 删除本次执行成功缓存的页码选择
            this.clearSuccessedEntryIdCache(selectedEntryIdMap, successedIdList);
            // 多页执行后需要刷新父页面全部数据
            WorkPackUtils.addDataChangeType(this.getPageCache(), "other");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns the recorded change type, such as "other" after a confirm, so the parent knows
        // what to refresh.
        this.getView().returnDataToParent(WorkPackUtils.getDataChangeType(this.getPageCache()));
    }

    /**
     * 写回页码到执行工作包中
     *
     * @param entryIdSet 页码选择单据体id集合
     * @return 执行成功的页码选择单据id集合
     */
    private List<Object> writeBackData(Collection<Long> entryIdSet) {
        // Column order matters: buildParams reads each row by position 0 to 4 in this order.
        String selectFields = "id, workpackentryid, jobid, entryentity.id, entryentity.pagination";
        // Selects the bills whose entries are among the chosen entry ids.
        QFilter[] filters = new QFilter[]{new QFilter("entryentity", "in", entryIdSet)};
        // try-with-resources closes the data set on every return, including the early empty one.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_pagination_selector", selectFields, filters, null)) {
            // 选择页码单据id，选择页码单据体id，执行工作包单据体id
            List<ThreeTuple<Object, Object, Object>> threeTuples = new ArrayList<>(10);
            // map<工作包执行单据体id, 页码>
            Map<Object, String> paginationMap = new HashMap<>(16);
            // map<选择页码单据id, 工单id>
            Map<Object, Object> workOrderMap = new HashMap<>(16);
            // MRO创建工单服务参数
            JSONArray params = new JSONArray();
            // 批量创建MRO工单参数
            this.buildParams(dataSet, params, threeTuples, paginationMap, workOrderMap);
            // 批量创建MRO工单
            JSONArray resultArray = (JSONArray) DispatchServiceHelper.invokeBizService("mmc", "pom", "BatchCreateMROOrder", "batchCreateManftechFromPageSeq", new Object[]{params});
            // status 处理结果 true、false
            // msg 提示信息
            // sucessPkIds 工单ID
            JSONObject result = resultArray.getJSONObject(0);
            // Stays empty when the service reports full success, so later messages then carry no
            // reason text. The service reply is read only at its first element.
            String errorMsg = "";
            if (!result.getBooleanValue("status")) {
                errorMsg = String.format(ResManager.loadKDString("执行工单服务失败，原因：%s", "PaginationSelectorListPlugin_2", "mmc-pmpd-formplugin", new Object[0]), result.getString("msg"));
                JSONArray sucessPkIds = result.getJSONArray("sucessPkIds");
                // On partial failure, keeps only the tuples whose bill's work order id appears in
                // sucessPkIds; workOrderMap supplies each bill's order id.
                threeTuples.removeIf(threeTuple -> !sucessPkIds.contains(workOrderMap.get(threeTuple.item1)));
            }
            if (threeTuples.isEmpty()) {
                // Shown when nothing succeeded; the message is empty if the service reported
                // success but the query matched no rows.
                this.getView().showTipNotification(errorMsg);
                return Collections.emptyList();
            }
            // 实体类型（pmpd_pagination_selector）
            List<DynamicObject> paginationDataEntities = new ArrayList<>(10);
            // 实体类型（pmpd_pagination_selector）单据体
            List<DynamicObject> paginationEntryEntities = new ArrayList<>(10);
            // 实体类型（pmpd_exec_workpack）单据体
            List<DynamicObject> executeWorkPackEntryEntities = new ArrayList<>(10);
            // 填充dataEntity
            List<Object> successIds = this.fillDataEntity(threeTuples, paginationDataEntities, paginationEntryEntities, executeWorkPackEntryEntities, paginationMap);
            // 修改页码选择单据为已执行，写回工作包执行单据页码
            TXServiceHelper.executeWithTX(() -> {
                // 选择页码单据
                SaveServiceHelper.update(paginationDataEntities.toArray(new DynamicObject[0]));
                // Entry rows are updated separately from their bill headers, but inside the same
                // transaction as the header and work package updates.
                SaveServiceHelper.update(paginationEntryEntities.toArray(new DynamicObject[0]));
                // 工作包执行单据
                SaveServiceHelper.update(executeWorkPackEntryEntities.toArray(new DynamicObject[0]));
            });
            // The total is the number of chosen entries, one per bill.
            int totalCount = entryIdSet.size();
            int successCount = successIds.size();
            // For example, 5 chosen and 3 succeeded shows "5 total, 3 succeeded, 2 failed" with
            // errorMsg as the detail.
            if (successCount == totalCount) {
                this.getView().showSuccessNotification(ResManager.loadKDString("多页处理成功。", "PaginationSelectorListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("共%1$d条数据，处理成功%2$d条，失败%3$d条", "PaginationSelectorListPlugin_3", "mmc-pmpd-formplugin", new Object[0]), totalCount, successCount, totalCount - successCount),
                        errorMsg,
                        MessageTypes.Default);
            }
            // Returns bill ids, which click uses to shrink the id filter and the cache.
            return successIds;
        }
    }

    /**
     * 填充dataEntity
     *
     * @param threeTuples                   选择页码单据id、选择页码单据体id、执行工作包单据体id
     * @param paginationDataEntities        选择页码dataEntity
     * @param paginationEntryEntities       选择页码单据体entryEntity
     * @param executeWorkPackEntryEntities  工作包执行单据体
     * @param paginationMap                 map<工作包执行单据体id, 页码>
     * @return 选择页码单据id
     */
    private List<Object> fillDataEntity(List<ThreeTuple<Object, Object, Object>> threeTuples, List<DynamicObject> paginationDataEntities,
                                        List<DynamicObject> paginationEntryEntities, List<DynamicObject> executeWorkPackEntryEntities,
                                        Map<Object, String> paginationMap) {
        // Entry item types are taken from the metadata so that entry objects can be built directly
        // from their pk.
        MainEntityType paginationEntityType = MetadataServiceHelper.getDataEntityType("pmpd_pagination_selector");
        EntryProp entryProp = (EntryProp) paginationEntityType.getProperty("entryentity");
        DynamicObjectType paginationEntryType = entryProp.getDynamicCollectionItemPropertyType();
        MainEntityType workPackEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
        entryProp = (EntryProp) workPackEntityType.getProperty("entryentity");
        DynamicObjectType workPackEntryType = entryProp.getDynamicCollectionItemPropertyType();
        List<Object> successIds = Lists.newArrayListWithExpectedSize(threeTuples.size());
        DynamicObject paginationEntity;
        DynamicObject paginationEntry;
        DynamicObject workPackEntry;
        for (ThreeTuple<Object, Object, Object> threeTuple : threeTuples) {
            // Each object is built from its pk with only one field set before the update.
            paginationEntity = new DynamicObject(paginationEntityType, threeTuple.item1);
            // 标记为历史
            paginationEntity.set("ishistory", '1');
            paginationDataEntities.add(paginationEntity);
            paginationEntry = new DynamicObject(paginationEntryType, threeTuple.item2);
            // 选中
            paginationEntry.set("isselect", '1');
            paginationEntryEntities.add(paginationEntry);
            // 工作包执行单据
            workPackEntry = new DynamicObject(workPackEntryType, threeTuple.item3);
            // 页码
            workPackEntry.set("pagination", paginationMap.get(threeTuple.item3));
            executeWorkPackEntryEntities.add(workPackEntry);
            // The returned list holds one bill id per tuple, in tuple order.
            successIds.add(threeTuple.item1);
        }
        return successIds;
    }

    /**
     * 批量创建MRO工单参数
     *
     * @param dataSet      数据集合
     * @param params       批量创建MRO工单参数
     * @param threeTuples  选择页码单据id、选择页码单据体id、执行工作包单据体id
     * @param paginationMap map<工作包执行单据体id, 页码>
     * @param workOrderMap map<选择页码单据id, 工单id>
     */
    private void buildParams(DataSet dataSet, JSONArray params, List<ThreeTuple<Object, Object, Object>> threeTuples, Map<Object, String> paginationMap, Map<Object, Object> workOrderMap) {
        // All rows go into one entryentity array inside a single param object, so the service is
        // called once per confirm.
        JSONArray entryEntity = new JSONArray();
        // row(选择页码单据id, 工作包执行单据体id, 工单id, 选择页码单据体id, 页码)
        for (Row row : dataSet) {
            // Positions follow selectFields: 0 bill id, 1 workpackentryid, 2 jobid, 3 entry id, 4
            // pagination.
            Object paginationId = row.get(0);
            Object workPackEntryId = row.get(1);
            // jobid is sent as orderid and kept in workOrderMap so it can be matched against
            // sucessPkIds.
            Object workOrderId = row.get(2);
            Object paginationEntryId = row.get(3);
            String pagination = row.getString(4);
            // 设置data
            JSONObject entryData = new JSONObject();
            entryData.put("orderid", workOrderId);
            entryData.put("pageseq", pagination);
            // 添加到data集合
            entryEntity.add(entryData);
            // 缓存选择页码单据id、单据体id、执行工作包单据体id
            threeTuples.add(new ThreeTuple(paginationId, paginationEntryId, workPackEntryId));
            // 缓存执行工作包页码
            paginationMap.put(workPackEntryId, pagination);
            // 缓存单据id与工单id
            workOrderMap.put(paginationId, workOrderId);
        }
        // 设置param
        JSONObject param = new JSONObject();
        param.put("entryentity", entryEntity);
        // 添加到params
        params.add(param);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling and opens the bill itself instead.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("pmpd_pagination_selector");
        // The row's primary key is the bill pk that the form loads.
        billShowParameter.setPkId(currentRow.getPrimaryKeyValue());
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "refreshList" callback rebinds the list when the modal form closes, showing choices
        // the form saved into this page's cache.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshList"));
        getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("refreshList".equals(closedCallBackEvent.getActionId())) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.bindData(null);
        }
    }

    private void select(boolean isSelect) {
        BillList billList = (BillList) this.getControl("billlistap");
        // The row whose operation was clicked supplies both the bill pk and its entry pk.
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // 选中行id
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        Map<String, Long> selectedEntryIdMap = this.getSelectedEntryIdFromCache();
        if (isSelect) {
            // 选中行数据id
            selectedEntryIdMap.put(String.valueOf(primaryKeyValue), (Long) currentSelectedRowInfo.getEntryPrimaryKeyValue());
        } else {
            // cancel drops the bill's choice whichever of its entries is current.
            selectedEntryIdMap.remove(String.valueOf(primaryKeyValue));
        }
        this.getPageCache().put("selectedEntryIdMap", SerializationUtils.toJsonString(selectedEntryIdMap));
        // Rebinding reruns beforePackageData and packageData, so the colours and operations follow
        // the new map.
        billList.bindData(null);
    }

    private Map<String, Long> getSelectedEntryIdFromCache() {
        String selectedEntryIdMapJson = this.getPageCache().get("selectedEntryIdMap");
        // An absent key gives an empty map; this is the same JSON shape the bill form stores in
        // this view's cache.
        return selectedEntryIdMapJson == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(selectedEntryIdMapJson, HashMap.class);
    }

    /**
     * 清除执行成功，页码选择缓存
     *
     * @param selectedEntryIdMap 选择页码缓存数据
     * @param successedIdList    执行成功单据id集合
     */
    private void clearSuccessedEntryIdCache(Map<String, Long> selectedEntryIdMap, List<Object> successedIdList) {
        // Keys are bill pks stored as strings, parsed back to Long to compare with the succeeded
        // bill ids.
        selectedEntryIdMap.entrySet().removeIf(entry -> successedIdList.contains(Long.parseLong(entry.getKey())));
        this.getPageCache().put("selectedEntryIdMap", SerializationUtils.toJsonString(selectedEntryIdMap));
    }

    /**
     * 获取全部单据id列表
     *
     * @return 单据id列表
     */
    private List<Object> getAllIdList() {
        // Reads the id list passed in when this list was opened; the bill form reads the same
        // parameter for its page counter.
        return (List<Object>) this.getView().getFormShowParameter().getCustomParam("currentIdList");
    }

    /**
     * 设置全部单据id
     *
     * @param allIdList 单据id列表
     */
    private void setAllIdList(List<Object> allIdList) {
        this.getView().getFormShowParameter().setCustomParam("currentIdList", allIdList);
        // Caching the show parameter keeps the shortened list for later confirms and for the bill
        // form's counter.
        this.getView().cacheFormShowParameter();
    }
}
