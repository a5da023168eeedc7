/*
 * Static helpers for work-package forms. They open contract, difference-report, pagination and
 * version-report lists with filters and close callbacks, keep a JSON set of data-change types in
 * the page cache, and query execution work packages. The main flow is handleSelectedWorkCard:
 * getSelectedWorkCardMap and loadWorkCardBySelection map selected difference reports to route
 * cards, and buildWorkPackEntryMap maps them to work-package rows. addWorkCardByReportSelection
 * copies the cards into those rows, and one executeWithTX call writes the package, the version
 * data and the reports. No state is kept between calls; data comes only from parameters and
 * queries.
 */
package kd.pmc.pmpd.formplugin.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * @Description WorkPackUtils 工包简单处理工具
 */
public final class WorkPackUtils {

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private WorkPackUtils() {
    }

    /**
     * 打开合同选择列表，合同已存在时给出提示
     *
     * @param formPlugin 表单插件
     */
    public static void getContractInfo(AbstractFormPlugin formPlugin, long customerId, long contractId) {
        IFormView formView = formPlugin.getView();
        // A nonzero contractId shows a tip and returns, so no selection list opens.
        if (contractId != 0L) {
            formView.showTipNotification(ResManager.loadKDString("合同信息已存在。",
                    "WorkPackUtils_0",
                    "mmc-pmpd-formplugin",
                    new Object[0]));
            return;
        }

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("conm_salcontractf7",
                false);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // Only contracts whose billstatus is "C" and validstatus is "B" are offered in the list.
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        filters.add(new QFilter("validstatus", QCP.equals, "B"));
        // A zero customerId skips this filter, so contracts of every customer are listed.
        if (customerId != 0L) {
            filters.add(new QFilter("customer", QCP.equals, customerId));
        }
        // The close callback key "contractno" is how the calling plugin's closedCallBack
        // recognises the returned contract selection.
        listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "contractno"));
        formView.showForm(listShowParameter);
    }

    /**
     * 获取要获取数据库的合同信息字段
     *
     * @return 字段列表
     */
    public static Set<String> getContractInfoFields() {
        // Returns a new mutable set of the seven contract-related field names on each call, so
        // callers can add to it safely.
        return Sets.newHashSet(
                "contractid",
                "contractno",
                "jabcard_contractid",
                "jabcard_contractno",
                "iscontractworkpack",
                "entry_modifier_id",
                "entry_modifytime"
        );
    }

    /**
     * 添加数据变化类型
     *
     * @param pageCache 页面缓存
     * @param type      变化类型
     */
    public static void addDataChangeType(IPageCache pageCache, String type) {
        // Reads, adds and writes back the whole set. Because it is a set, adding the same type
        // twice stores it once; for example, cache ["a"] plus "b" becomes ["a","b"].
        Set<String> dataChangeTypes = getDataChangeType(pageCache);
        dataChangeTypes.add(type);
        pageCache.put("dataChangeType", SerializationUtils.toJsonString(dataChangeTypes));
    }

    /**
     * 获取数据变化类型
     *
     * @param pageCache 页面缓存
     * @return 变化类型列表
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getDataChangeType(IPageCache pageCache) {
        // The set is stored as a JSON string under the page-cache key "dataChangeType". An empty
        // or missing value yields a new empty set, and anything else is deserialized as a HashSet.
        String dataChangeTypeJson = pageCache.get("dataChangeType");
        return StringUtils.isEmpty(dataChangeTypeJson) ?
                Sets.newHashSetWithExpectedSize(3) :
                SerializationUtils.fromJsonString(dataChangeTypeJson, HashSet.class);
    }

    /**
     * 保存选择的合同行
     *
     * @param dynamicObject       选中的dynamicObject
     * @param selectedContractRow 选择的合同行
     */
    public static void saveContractInfo(DynamicObject dynamicObject,
                                        ListSelectedRow selectedContractRow) {
        // A null selection, for example a list closed without a choice, leaves the object
        // unchanged and unsaved.
        if (selectedContractRow == null) {
            return;
        }
        // The cast requires the selected row's primary key to be a Long.
        Long contractId = (Long) selectedContractRow.getPrimaryKeyValue();
        String contractNo = selectedContractRow.getNumber();

        dynamicObject.set("contractid", contractId);
        dynamicObject.set("contractno", contractNo);

        DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // Entry properties are looked up once from the entry type, and setValueFast writes through
        // them for each row inside the loop.
        DataEntityPropertyCollection properties = entryCollection.getDynamicObjectType().getProperties();

        IDataEntityProperty contractIdProp = properties.get("jabcard_contractid");
        IDataEntityProperty contractNoProp = properties.get("jabcard_contractno");
        IDataEntityProperty isContractWorkPackageProp = properties.get("iscontractworkpack");

        // Every entry row receives the same contract ID and number and is flagged with
        // iscontractworkpack = true; an empty entry collection just skips the loop.
        for (DynamicObject entry : entryCollection) {
            contractIdProp.setValueFast(entry, contractId);
            contractNoProp.setValueFast(entry, contractNo);
            isContractWorkPackageProp.setValueFast(entry, true);
        }

        // Saves the header and all updated entry rows in a single save call.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 打开差异报告
     *
     * @param formPlugin  表单插件
     * @param workPackId  工包ID
     * @param billListKey 返回后的标识
     * @param params      要传递的参数
     */
    public static void viewDifferenceReport(AbstractFormPlugin formPlugin,
                                            long workPackId,
                                            String billListKey,
                                            Map<String, Object> params) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpd_difference_report",
                false);
        listShowParameter.setCaption(ResManager.loadKDString("差异报告", "WorkPackUtils_1", "mmc-pmpd-formplugin"));

        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("workpackageid", QCP.equals, workPackId));
        // Only difference-report rows with ishistory '0' are listed.
        // updateDifferenceReportBySelection later sets selected reports to '1', so they drop out
        // of this list.
        filters.add(new QFilter("ishistory", QCP.equals, '0'));

        // A blank billListKey falls back to the callback key "report"; the caller's closedCallBack
        // must match whichever key is used.
        listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin,
                StringUtils.isBlank(billListKey) ? "report" : billListKey));
        listShowParameter.setCustomParams(params);
        // Uses the list parameter's own OpenStyle, so setting the inline CSS on it sizes the
        // dialog to 70% width and height.
        OpenStyle openStyle = listShowParameter.getOpenStyle();

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("70%");
        styleCss.setHeight("70%");

        openStyle.setInlineStyleCss(styleCss);

        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 用选中的工卡填充工包行，生成参数
     *
     * @param dataEntity        工包实体
     * @param workPackEntryIdMap 工包行ID与工卡对象的Map
     * @return 返回生成的参数
     */
    private static List<Object[]> addWorkCardByReportSelection(DynamicObject dataEntity,
                                                               Map<Long, DynamicObject> workPackEntryIdMap) {
        // Returns one {workCardId, workPackEntryId} pair per filled row, in entry order. The row
        // is filled in place, so the caller must save dataEntity afterwards.
        List<Object[]> paramsList = new ArrayList<>(10);
        // The entity type name decides whether fillJobCardInfo treats the rows as
        // contract-work-package rows.
        boolean isContractWorkPackage = dataEntity.getDynamicObjectType().getName().equals("pmpd_contract_workpack");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject workPackgeEntry : collection) {
            Long entryId = (Long) workPackgeEntry.getPkValue();
            DynamicObject workCard = workPackEntryIdMap.get(entryId);
            // Rows not in the map, or mapped to a null card because buildWorkPackEntryMap found no
            // card for their report, are left unchanged.
            if (workCard == null) {
                continue;
            }
            paramsList.add(new Object[]{workCard.getPkValue(), workPackgeEntry.getPkValue()});
            WorkPackageUtils.fillJobCardInfo(workPackgeEntry, workCard, isContractWorkPackage);
        }
        return paramsList;
    }

    /**
     * 处理已选的工卡行
     *
     * @param selectedWorkCardMap 已选择工卡Map
     * @param workPack            工包动态对象
     * @return 是否更新了数据
     */
    public static boolean handleSelectedWorkCard(Map<String, Long> selectedWorkCardMap, DynamicObject workPack) {
        // The map is keyed by difference-report ID as a decimal string, with the report entry row
        // ID as the value. An empty map does nothing and returns false; any non-empty map returns
        // true.
        if (selectedWorkCardMap.isEmpty()) {
            return false;
        }

        // Long.parseLong requires every key to be a decimal long string; otherwise
        // NumberFormatException is thrown before anything is written.
        Map<Long, Long> selectedReportMap = selectedWorkCardMap.entrySet().stream().collect(
                Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, DynamicObject> workCardCache = loadWorkCardBySelection(selectedReportMap);
        Map<Long, DynamicObject> workPackEntryMap = buildWorkPackEntryMap(selectedReportMap, workCardCache);

        // The rows are filled before the transaction because the save below has to persist those
        // changes.
        List<Object[]> paramsList = addWorkCardByReportSelection(workPack, workPackEntryMap);
        // The package save, the version update and the report update are passed to executeWithTX
        // together as one lambda.
        TXServiceHelper.executeWithTX(() -> {
            // 保存工包
            SaveServiceHelper.save(new DynamicObject[]{workPack});

            // 按工卡更新工包版本数据
            WorkPackVersionUtils.update4WorkCard(paramsList);

            // 修改差异报告，标记为历史并将选中行设为已选
            updateDifferenceReportBySelection(selectedReportMap);
        });
        return true;
    }

    /**
     * 修改差异报告，标记为历史并将选中行设为已选
     *
     * @param selectedReportMap 已经选中的行
     */
    private static void updateDifferenceReportBySelection(Map<Long, Long> selectedReportMap) {
        // Builds partial objects holding only a primary key and one changed field, so no report
        // has to be loaded before the update.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_difference_report");
        EntryProp entryProp = dataEntityType.getProperty("entryentity");
        DynamicObjectType entryEntityType = entryProp.getDynamicCollectionItemPropertyType();

        List<DynamicObject> updateDataEntites = Lists.newArrayListWithExpectedSize(selectedReportMap.size());
        List<DynamicObject> updateEntryEntites = Lists.newArrayListWithExpectedSize(selectedReportMap.size());
        for (Map.Entry<Long, Long> entry : selectedReportMap.entrySet()) {
            // The map key is the report header ID: its ishistory is set to '1'.
            DynamicObject dataEntity = new DynamicObject(dataEntityType, entry.getKey());
            dataEntity.set("ishistory", '1');
            updateDataEntites.add(dataEntity);

            // The map value is the report entry row ID: its isselect is set to true.
            DynamicObject entryEntity = new DynamicObject(entryEntityType, entry.getValue());
            entryEntity.set("isselect", true);
            updateEntryEntites.add(entryEntity);
        }

        // Headers and entry rows are updated in two separate update calls, one per entity type.
        SaveServiceHelper.update(updateDataEntites.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(updateEntryEntites.toArray(new DynamicObject[0]));
    }

    /**
     * 获取要读取的工卡字段
     *
     * @return 字段列表
     */
    public static Set<String> getWorkCardInfoFields(boolean isContractWorkPack) {
        // The field set holds 11 common fields, plus 2 hour fields for contract work packages (13
        // in all) or 3 other fields otherwise (14 in all).
        Set<String> fieldKeys = new HashSet<>(16);
        fieldKeys.add("customer_jobcardno");
        fieldKeys.add("customer_jobcardversion");
        fieldKeys.add("jobcard_id");
        fieldKeys.add("jobcard");
        fieldKeys.add("jobcardtitle");
        fieldKeys.add("workcategory_id");
        fieldKeys.add("programno");
        fieldKeys.add("auxiliarycode");
        fieldKeys.add("pagination");
        fieldKeys.add("ismultipage");
        fieldKeys.add("fieldsource");
        if (isContractWorkPack) {
            fieldKeys.add("programhours");
            fieldKeys.add("workcardhours");
        } else {
            fieldKeys.add("riskjobcard");
            fieldKeys.add("isfirstexecute");
            fieldKeys.add("outsource");
        }
        return fieldKeys;
    }

    /**
     * 显示加载多页处理列表
     *
     * @param formPlugin               表单插件
     * @param executeWorkPackageIdList 参数
     */
    public static void showMultiPageProcessingList(AbstractFormPlugin formPlugin,
                                                   List<Object> executeWorkPackageIdList) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpd_pagination_selector",
                false);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // Work-package IDs are converted into pagination IDs first, and the same list serves both
        // as the id filter and as the custom parameter currentIdList.
        List<Object> executeWorkPackagePaginationIdList = WorkPackageUtils.listExecuteWorkPackagePaginationId(
                executeWorkPackageIdList);
        filters.add(new QFilter("id", "in", executeWorkPackagePaginationIdList));
        filters.add(new QFilter("ishistory", QCP.equals, '0'));
        listShowParameter.setCustomParam("currentIdList", executeWorkPackagePaginationIdList);
        // The callback key "multiPage" is the one the caller's closedCallBack must handle.
        listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "multiPage"));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 根据传入的Map，获取工卡动态对象
     *
     * @param reportMap 差异报告ID与差异报告行ID的Map
     * @return 差异报告ID与工卡对象Map
     */
    private static Map<Long, DynamicObject> loadWorkCardBySelection(Map<Long, Long> reportMap) {
        // First resolves each report ID to its job-card ID; if no report entry matches, an empty
        // map is returned without loading any cards.
        Map<Long, Long> selectedWorkCardMap = getSelectedWorkCardMap(reportMap);
        if (selectedWorkCardMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<String> selectFields = Sets.newHashSet(
                "cardname",
                "group_id",
                "refwordcard.number",
                "cardnumid",
                "refwordcard.totalhours",
                "riskcard",
                "pageentity.pageseq",
                "pageentity.pagesumhours",
                "firstexe",
                "isom"
        );
        // Loads only the listed fields of mpdm_mrocardroute by card ID in one batch.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
                selectedWorkCardMap.values().toArray(),
                EntityMetadataCache.getSubDataEntityType("mpdm_mrocardroute", selectFields));

        Map<Long, DynamicObject> report2WorkCard = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : selectedWorkCardMap.entrySet()) {
            // A card ID with no loaded object stores null for that report, and
            // addWorkCardByReportSelection later skips such rows.
            report2WorkCard.put(entry.getKey(), cache.get(entry.getValue()));
        }
        return report2WorkCard;
    }

    /**
     * 创建工包行ID与工卡对象Map
     *
     * @param reportMap 差异报告ID与差异报告行ID
     * @return 工包行ID与工卡对象Map
     */
    private static Map<Long, DynamicObject> buildWorkPackEntryMap(Map<Long, Long> reportMap,
                                                                  Map<Long, DynamicObject> workCardCache) {
        // Reads each report's linked work-package row ID from its entry_workpack entries.
        String selectFields = "id, entry_workpack.workpackentryid";
        QFilter[] filters = {new QFilter("id", "in", reportMap.keySet())};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("listWorkPackEntryId",
                "pmpd_difference_report",
                selectFields,
                filters,
                null)) {
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<Long, DynamicObject> result = new HashMap<>(16);
            for (Row row : dataSet) {
                Long workPackEntryId = ObjectConverterWrapper.getLong(row.get(1));
                // Rows whose work-package row ID converts to 0 are skipped, so they never reach
                // the fill step.
                if (workPackEntryId == 0L) {
                    continue;
                }
                // Column 0 is the report ID, used to find the card. If several reports point to
                // the same work-package row, the last one read wins.
                result.put(workPackEntryId, workCardCache.get(ObjectConverterWrapper.getLong(row.get(0))));
            }
            return result;
        }
    }

    /**
     * 获取选中差异报告ID与工卡ID的Map
     *
     * @param returnMap 返回数据
     * @return 选中差异报告ID与工卡ID的Map
     */
    private static Map<Long, Long> getSelectedWorkCardMap(Map<Long, Long> returnMap) {
        // The filter matches on the report entry row IDs from the map values, and the result maps
        // each report ID to its entry's jobcard.
        String selectFields = "id, entryentity.jobcard";
        QFilter[] filters = {new QFilter("entryentity", "in", returnMap.values())};
        try (DataSet dataSet = ORM.create()
                .queryDataSet("getSelectedWorkCardIdSet", "pmpd_difference_report", selectFields, filters)) {
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }

            Map<Long, Long> result = new HashMap<>(16);
            for (Row row : dataSet) {
                // If one report has several matching entry rows, each put overwrites the previous
                // one, so only the last jobcard read is kept.
                result.put(
                        ObjectConverterWrapper.getLong(row.get(0)),
                        ObjectConverterWrapper.getLong(row.get(1)));
            }
            return result;
        }
    }

    /**
     * 展示版本差异报告
     *
     * @param formView 表单视图
     * @param filter   过滤条件
     */
    public static void showVersionReport(IFormView formView, QFilter filter) {
        // The caller supplies the single filter; the list opens with no close callback.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpd_workpack_versionrpt", false);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(filter);
        formView.showForm(listShowParameter);
    }

    /**
     * 判断MID是否绑定了项目，绑定了返回true
     *
     * @param manageId MID
     * @return 绑定了项目，返回true
     */
    public static boolean boundProject(long manageId) {
        // Every execution work package with this manageId is scanned, not just one.
        QFilter[] filters = {new QFilter("manageid", QCP.equals, manageId)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("boundProject",
                "pmpd_exec_workpack",
                "project",
                filters,
                null)) {
            for (Row row : dataSet) {
                Long projectId = ObjectConverterWrapper.getLong(row.get(0));
                // Returns true at the first row whose project converts to a nonzero ID; no rows,
                // or only zero project IDs, give false.
                if (projectId != 0L) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 判断工包下是否已有工单，跳过客户工卡状态校验通过的行
     *
     * @param workPackageId 工包ID
     * @return true-有工单，false-无工单
     */
    public static boolean hasWorkOrder(long workPackageId) {
        // Reads every entry row of the one work package as a separate dataset row.
        QFilter[] filters = {new QFilter("id", QCP.equals, workPackageId)};
        String selectFields = "entryentity.jobno, entryentity.customer_jobcardstatus";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("hasWorkOrder",
                "pmpd_exec_workpack",
                selectFields,
                filters,
                null)) {
            for (Row row : dataSet) {
                String customerWorkCardStatus = ObjectConverterWrapper.getString(row.get(1));
                // Rows whose customer job-card status passes checkCustomerWorkCardStatus are
                // ignored even if they carry a job number.
                if (WorkPackageUtils.checkCustomerWorkCardStatus(customerWorkCardStatus)) {
                    continue;
                }
                String jobNo = ObjectConverterWrapper.getString(row.get(0));
                // Returns true at the first remaining row with a non-blank jobno; an empty package
                // gives false.
                if (StringUtils.isNotBlank(jobNo)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 获取工包名称与ID列表的Map
     *
     * @param manageId MID
     * @param names    名字列表
     * @return 工包名称与ID列表的Map
     */
    public static Map<String, List<Long>> getWorkPackageIdByName(Object manageId, Set<String> names) {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("manageid", QCP.equals, manageId);
        filters[1] = new QFilter("name", QCP.in, names);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getWorkPackageIdByName",
                "pmpd_exec_workpack",
                "id, name",
                filters,
                null)) {
            // Groups IDs by name, so two packages named "A" with IDs 1 and 2 give {"A": [1, 2]}.
            // Names with no matching package have no key at all.
            Map<String, List<Long>> resultMap = new HashMap<>(16);
            for (Row row : dataSet) {
                List<Long> ids = resultMap.computeIfAbsent(row.getString(1), k -> new ArrayList<>(10));
                ids.add(row.getLong(0));
            }
            return resultMap;
        }
    }

    /**
     * 将差异报告中的项目ID补上
     *
     * @param name2ProjectId    项目名称2项目iD Map
     * @param workPackageIdMap 工包名称2工包ID Map
     */
    public static DynamicObject[] updateVersionDifferenceReport(Map<String, Long> name2ProjectId,
                                                                Map<String, List<Long>> workPackageIdMap) {
        // 收集所有要查找的工包ID
        List<Long> allWorkPackageId = new ArrayList<>(10);
        // Flattens every name's ID list into one list, so all reports can be fetched with a single
        // load.
        for (Map.Entry<String, List<Long>> entry : workPackageIdMap.entrySet()) {
            allWorkPackageId.addAll(entry.getValue());
        }

        // 根据工包ID一次性查询所有的差异报告
        String selectFields = "project_id, workpack_id";
        QFilter[] filters = {new QFilter("workpack_id", QCP.in, allWorkPackageId)};
        DynamicObject[] differenceReportArray = BusinessDataServiceHelper.load("pmpd_workpack_versionrpt",
                selectFields,
                filters);
        // Indexes reports by workpack_id. With duplicates, the merge function keeps the first
        // loaded report, so only that one gets a project ID.
        Map<Long, DynamicObject> differenceReportMap = Arrays.stream(differenceReportArray)
                .collect(Collectors.toMap(
                        dynamicObject -> dynamicObject.getLong("workpack_id"),
                        Function.identity(),
                        (k1, k2) -> k1));

        // 填充项目ID
        for (Map.Entry<String, List<Long>> entry : workPackageIdMap.entrySet()) {
            Long projectId = name2ProjectId.get(entry.getKey());
            // Names without a project ID in name2ProjectId leave their reports untouched.
            if (projectId == null) {
                continue;
            }

            List<Long> workPackageIds = entry.getValue();
            for (Long workPackageId : workPackageIds) {
                DynamicObject differenceReport = differenceReportMap.get(workPackageId);
                if (differenceReport == null) {
                    continue;
                }

                // The project ID is only set in memory; this method saves nothing.
                differenceReport.set("project_id", projectId);
            }
        }

        // Returns every loaded report, updated or not, so the caller can save the whole array.
        return differenceReportArray;
    }
}
