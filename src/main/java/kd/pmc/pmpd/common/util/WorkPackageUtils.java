/*
 * Static helpers that find an equipment ledger's maintenance model and its parent model levels,
 * the customer's overhaul scheme and the equipment's projects. Other helpers copy job card and
 * project data onto work package rows and recompute the header of an execution work package
 * maintenance bill. Data comes from BusinessDataServiceHelper and QueryServiceHelper plus one
 * dispatched business service. getMaintenanceModel(long, String) chains getMaintenanceModel(Long)
 * with findMaintenanceModel. The equipment entity id is read from the maintenance bill's equipment
 * field metadata on each lookup. No state is kept: every method is static and works only on its
 * arguments or on queried data.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.WorkPackageProjectInfo;

/**
 * 工作包工具：设备的维护机型、修程方案、项目，工卡信息填充，执行工作包维护表头汇总
 */
public final class WorkPackageUtils {

    /**
     * 执行工作包维护
     */
    private static final String EXEC_WORKPACK_MANAGE = "pmpd_exec_workpack_manage";

    /**
     * 执行工作包
     */
    private static final String EXEC_WORKPACK = "pmpd_exec_workpack";

    /**
     * Project entity, queried by its devices field for the main-project and project-list lookups
     * and loaded for project info.
     */
    private static final String PROJECT = "pmpd_project";

    /**
     * 调整序号弹窗
     */
    private static final String SEQUENCE_CONFIG_FORM = "pmpd_sequence_config";

    /**
     * 客户工卡状态：已取消，此行的工单号不再算作已生成工单
     */
    private static final String CUSTOMER_JOBCARD_CANCELED = "cancel";

    /**
     * 工卡信息的来源：工卡
     */
    private static final String FIELD_SOURCE_JOBCARD = "jobcard";

    /**
     * Holds only static helpers, so instances are never created.
     */
    private WorkPackageUtils() {
    }

    /**
     * 获取设备台账的维护机型（保养设备型号）
     *
     * @param equipmentId 设备台账id
     * @return 维护机型id，无则为0
     */
    public static long getMaintenanceModel(Long equipmentId) {
        // A null id and a zero id both mean no equipment. They return 0 without a query, the same
        // value returned when the ledger is not found.
        if (equipmentId == null || equipmentId == 0L) {
            return 0L;
        }
        // The entity id comes from getEquipmentEntity, so the ledger loaded is whatever base data
        // the maintenance bill's equipment field points to.
        DynamicObject equipment = BusinessDataServiceHelper.loadSingleFromCache(equipmentId, getEquipmentEntity());
        if (equipment == null) {
            return 0L;
        }
        return ObjectConverterWrapper.getLong(equipment.get("maintenequipmodel"));
    }

    /**
     * 获取设备台账的维护机型对应的指定级别机型，没有该级别时取维护机型本身
     *
     * @param equipmentId 设备台账id
     * @param modelLevel  机型级别，如 modelone、modelmpdone
     * @return 机型id
     */
    public static long getMaintenanceModel(long equipmentId, String modelLevel) {
        long maintenanceModel = getMaintenanceModel(equipmentId);
        if (maintenanceModel == 0L) {
            return 0L;
        }
        // Falls back to the maintenance model when the service gives no id for the level. For
        // example, if only modelone = 5 comes back and modelmpdone is asked for, the maintenance
        // model's own id is returned.
        return findMaintenanceModel(maintenanceModel).getOrDefault(modelLevel, maintenanceModel);
    }

    /**
     * 查询机型的各级上级机型（由维护机型配置服务提供）
     *
     * @param maintenanceModel 维护机型id
     * @return 级别与机型id，如 modelone、modelmpdone
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> findMaintenanceModel(long maintenanceModel) {
        if (maintenanceModel == 0L) {
            return Collections.emptyMap();
        }
        // Remote call to getParentTypeById. Any result that is not a Map, including null, leads to
        // an empty map.
        Object result = DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService",
                "getParentTypeById", new Object[]{maintenanceModel});
        if (!(result instanceof Map)) {
            return Collections.emptyMap();
        }
        // Zero ids are dropped so that getOrDefault in the caller falls back to the maintenance
        // model instead of returning 0.
        Map<String, Long> models = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) result).entrySet()) {
            Long modelId = ObjectConverterWrapper.getLong(entry.getValue());
            if (modelId != 0L) {
                models.put(entry.getKey(), modelId);
            }
        }
        return models;
    }

    /**
     * 获取客户、机型对应的修程方案（含循环项分录）
     *
     * @param customerId 客户id
     * @param modelId    维护机型id
     * @return 修程方案，无则为null
     */
    public static DynamicObject getMaintenanceScheme(Long customerId, long modelId) {
        // A null customer is queried as 0 rather than being left out of the filter.
        QFilter[] filters = {
                new QFilter("customer", QCP.equals, customerId == null ? 0L : customerId),
                new QFilter("maintenequipmodel", QCP.equals, modelId)
        };
        // Sorting by id descending with a limit of 1 picks the scheme with the highest id.
        // loadSingle then loads it in full, entries included.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fmm_overhaulscheme", filters, "id desc", 1);
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(ids.get(0), "fmm_overhaulscheme");
    }

    /**
     * 获取设备的主项目：设备最新的项目
     *
     * @param equipmentId 设备台账id
     * @return 项目id，无则为0
     */
    public static long getMainProjectId(Long equipmentId) {
        if (equipmentId == null || equipmentId == 0L) {
            return 0L;
        }
        // The main project is the matching project with the highest id; 0 means none.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(PROJECT,
                new QFilter[]{new QFilter("devices", QCP.equals, equipmentId)}, "id desc", 1);
        return ids.isEmpty() ? 0L : ObjectConverterWrapper.getLong(ids.get(0));
    }

    /**
     * 获取设备下的全部项目
     *
     * @param equipmentId 设备台账id
     * @return 项目id
     */
    public static List<Object> listProjectIdByEquipmentId(Long equipmentId) {
        if (equipmentId == null || equipmentId == 0L) {
            return new ArrayList<>(0);
        }
        // A limit of -1 returns every match in ascending id order, copied into a mutable list.
        return new ArrayList<>(QueryServiceHelper.queryPrimaryKeys(PROJECT,
                new QFilter[]{new QFilter("devices", QCP.equals, equipmentId)}, "id", -1));
    }

    /**
     * 获取项目带到执行工作包的信息
     *
     * @param projectId 项目id
     * @return 项目信息，项目不存在时为null
     */
    public static WorkPackageProjectInfo getWorkPackageProjectInfo(Long projectId) {
        if (projectId == null || projectId == 0L) {
            return null;
        }
        // The batch result is keyed by the passed id, so a project that cannot be loaded gives
        // null here.
        return getWorkPackageProjectInfo(new Object[]{projectId}).get(projectId);
    }

    /**
     * 批量获取项目带到执行工作包的信息：第一个合同的id和编号、检查类别、工作范围
     *
     * @param projectIds 项目id
     * @return 项目id与项目信息
     */
    public static Map<Object, WorkPackageProjectInfo> getWorkPackageProjectInfo(Object[] projectIds) {
        // Projects that cannot be loaded have no entry, so the result map can be smaller than
        // projectIds.
        Map<Object, DynamicObject> projects = BusinessDataServiceHelper.loadFromCache(projectIds, PROJECT);
        Map<Object, WorkPackageProjectInfo> result = new HashMap<>(projects.size());
        for (Map.Entry<Object, DynamicObject> entry : projects.entrySet()) {
            DynamicObject project = entry.getValue();
            WorkPackageProjectInfo info = new WorkPackageProjectInfo();
            // Only the first row that has a contract is used; rows without one are skipped. If no
            // row has a contract, the contract fields are never set.
            for (DynamicObject contractRow : project.getDynamicObjectCollection("entryentity")) {
                DynamicObject contract = contractRow.getDynamicObject("saleconstract");
                if (contract != null) {
                    info.setContractId(ObjectConverterWrapper.getLong(contract.getPkValue()));
                    info.setContractNo(contract.getString("billno"));
                    break;
                }
            }
            info.setCheckTypeId(ObjectConverterWrapper.getLong(project.get("fixlevel")));
            info.setWorkScopeId(ObjectConverterWrapper.getLong(project.get("workscope")));
            result.put(entry.getKey(), info);
        }
        return result;
    }

    /**
     * 客户工卡状态是否为已取消，已取消行的工单号不算作已生成工单
     *
     * @param customerWorkCardStatus 客户工卡状态
     * @return true-已取消
     */
    public static boolean checkCustomerWorkCardStatus(String customerWorkCardStatus) {
        // Calling equals on the constant makes a null status return false.
        return CUSTOMER_JOBCARD_CANCELED.equals(customerWorkCardStatus);
    }

    /**
     * 内部工卡是否适用于客户和机型：工卡未指定客户或为该客户，且未指定机型或为该机型
     *
     * @param workCard   工卡
     * @param customerId 客户id
     * @param modelId    维护机型id（modelmpdone）
     * @return true-适用
     */
    public static boolean checkInternalWorkCard(DynamicObject workCard, long customerId, long modelId) {
        // containsProperty lets callers pass cards loaded with fewer fields. A missing property or
        // a 0 value means the card is not restricted.
        long cardCustomerId = workCard.containsProperty("customer") ? ObjectConverterWrapper.getLong(workCard.get("customer")) : 0L;
        // For example, a card with customer 0 fits any customer, while a card for customer 7 is
        // rejected when customerId is 9.
        if (cardCustomerId != 0L && cardCustomerId != customerId) {
            return false;
        }
        long cardModelId = workCard.containsProperty("maintenequipmodel")
                ? ObjectConverterWrapper.getLong(workCard.get("maintenequipmodel")) : 0L;
        return cardModelId == 0L || cardModelId == modelId;
    }

    /**
     * 添加内部工卡行：工卡、所属项目、页码（多页时以逗号分隔）
     *
     * @param projectId  项目id
     * @param jobCardId  工卡id
     * @param workCard   工卡（含页码分录）
     * @param collection 内部工卡分录
     */
    public static void addInternalWorkCard(long projectId, Long jobCardId, DynamicObject workCard,
                                           DynamicObjectCollection collection) {
        DynamicObject row = collection.addNew();
        row.set("internal_jobcard", jobCardId);
        // A 0 project is stored as null so the reference stays empty.
        row.set("internal_project", projectId == 0L ? null : projectId);
        // Every page number is joined here, e.g. "1,2,3", even for multi-page cards, unlike
        // fillJobCardInfo.
        row.set("internal_pagination", joinPageSeq(workCard));
    }

    /**
     * 用工卡信息填充工作包行
     *
     * @param workPackEntry         工作包行
     * @param workCard              工卡
     * @param isContractWorkPackage 是否合同工作包
     */
    public static void fillJobCardInfo(DynamicObject workPackEntry, DynamicObject workCard,
                                       boolean isContractWorkPackage) {
        workPackEntry.set("jobcard", workCard);
        workPackEntry.set("jobcardtitle", workCard.getString("cardname"));
        workPackEntry.set("workcategory", workCard.getDynamicObject("group"));
        // The referenced card supplies the program number here and the program hours for contract
        // packages; when it is absent both fall back to null and zero.
        DynamicObject refWorkCard = workCard.getDynamicObject("refwordcard");
        workPackEntry.set("programno", refWorkCard == null ? null : refWorkCard.getString("number"));
        workPackEntry.set("auxiliarycode", workCard.getString("cardnumid"));
        DynamicObjectCollection pages = workCard.getDynamicObjectCollection("pageentity");
        // One page gives ismultipage false and pagination set to that page's number. Three pages
        // give ismultipage true and pagination null. No pages gives false and an empty string.
        boolean isMultiPage = pages.size() > 1;
        workPackEntry.set("ismultipage", isMultiPage);
        // 多页工卡的页码在多页处理中选择
        workPackEntry.set("pagination", isMultiPage ? null : joinPageSeq(workCard));
        workPackEntry.set("fieldsource", FIELD_SOURCE_JOBCARD);
        // Contract packages get hour totals, and the other packages get the risk, first-execution
        // and outsource flags. Each branch leaves the other branch's fields untouched.
        if (isContractWorkPackage) {
            workPackEntry.set("programhours", refWorkCard == null ? BigDecimal.ZERO : refWorkCard.getBigDecimal("totalhours"));
            BigDecimal workCardHours = BigDecimal.ZERO;
            for (DynamicObject page : pages) {
                // workcardhours is the sum of every page's pagesumhours; pages 2 and 1.5 give 3.5.
                workCardHours = workCardHours.add(ObjectConverterWrapper.getBigDecimal(page.get("pagesumhours")));
            }
            workPackEntry.set("workcardhours", workCardHours);
        } else {
            workPackEntry.set("riskjobcard", workCard.getBoolean("riskcard"));
            workPackEntry.set("isfirstexecute", workCard.getBoolean("firstexe"));
            workPackEntry.set("outsource", workCard.getBoolean("isom"));
        }
        // Every fill stamps the current user and time as the row modifier.
        workPackEntry.set("entry_modifier", RequestContext.get().getCurrUserId());
        workPackEntry.set("entry_modifytime", new Date());
    }

    /**
     * 工卡是否没有页面工时：没有页码行，或全部页码行工时为0
     *
     * @param workCard 工卡（含页码分录）
     * @return true-无页面工时
     */
    public static boolean verifyWorkHourInfo(DynamicObject workCard) {
        for (DynamicObject page : workCard.getDynamicObjectCollection("pageentity")) {
            // Only a positive value counts as hours, so a page with negative or zero hours still
            // leaves the result true; a card with no pages also returns true.
            if (ObjectConverterWrapper.getBigDecimal(page.get("pagesumhours")).compareTo(BigDecimal.ZERO) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取执行工作包维护下的执行工作包
     *
     * @param manageId 执行工作包维护id
     * @return 执行工作包id
     */
    public static List<Object> listExecuteWorkPackageId(Object manageId) {
        // Packages are linked to their maintenance bill through manageid and returned in ascending
        // id order.
        return new ArrayList<>(QueryServiceHelper.queryPrimaryKeys(EXEC_WORKPACK,
                new QFilter[]{new QFilter("manageid", QCP.equals, manageId)}, "id", -1));
    }

    /**
     * 获取执行工作包的行对应的页码选择单
     *
     * @param executeWorkPackageIds 执行工作包id
     * @return 页码选择单id
     */
    public static List<Object> listExecuteWorkPackagePaginationId(List<Object> executeWorkPackageIds) {
        List<Object> entryIds = new ArrayList<>(16);
        QFilter[] filters = {new QFilter("id", QCP.in, executeWorkPackageIds)};
        // The query yields one row per entry. Rows whose entry id is 0 are skipped.
        for (DynamicObject row : QueryServiceHelper.query(EXEC_WORKPACK, "entryentity.id", filters)) {
            long entryId = row.getLong("entryentity.id");
            if (entryId != 0L) {
                entryIds.add(entryId);
            }
        }
        // With no entry ids the selector query is skipped and an empty list returned.
        if (entryIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Selectors are linked to work package rows through workpackentryid.
        return new ArrayList<>(QueryServiceHelper.queryPrimaryKeys("pmpd_pagination_selector",
                new QFilter[]{new QFilter("workpackentryid", QCP.in, entryIds)}, "id", -1));
    }

    /**
     * 弹出调整序号窗口，序号范围为1到分录行数；未选择行时提示
     *
     * @param view          表单视图
     * @param entryKey      分录标识
     * @param closeCallBack 回调，返回选择的序号（从1开始）
     */
    public static void showSequenceConfigurationForm(IFormView view, String entryKey, CloseCallBack closeCallBack) {
        EntryGrid entryGrid = view.getControl(entryKey);
        // A missing grid is handled as an empty selection, so only the tip is shown.
        int[] selectRows = entryGrid == null ? new int[0] : entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要调整序号的行。", "WorkPackageUtils_0", "mmc-pmpd-common"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SEQUENCE_CONFIG_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("minValue", 1);
        // The upper bound is the full row count of the entry, not the number of selected rows.
        parameter.setCustomParam("maxValue", view.getModel().getEntryRowCount(entryKey));
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 按执行工作包重新汇总执行工作包维护表头：检查类别、工作范围取第一个有项目的执行工作包，
     * 预计进场时间取各项目最早的预计开始日期
     *
     * @param manageId 执行工作包维护id
     */
    public static void updateExecuteWorkPackManageHeader(Long manageId) {
        // A missing maintenance bill is left alone and nothing is saved.
        DynamicObject manage = BusinessDataServiceHelper.loadSingle(manageId, EXEC_WORKPACK_MANAGE);
        if (manage == null) {
            return;
        }
        Long checkTypeId = null;
        Long workScopeId = null;
        Date entryTime = null;
        QFilter[] filters = {new QFilter("manageid", QCP.equals, manageId)};
        // Sorting by id makes "first" mean the package with the smallest id.
        DynamicObjectCollection packs = QueryServiceHelper.query(EXEC_WORKPACK,
                "id, project, project.expstartdate, checktype, workscope", filters, "id");
        for (DynamicObject pack : packs) {
            // Packages without a project are ignored for both the type and the date.
            if (pack.getLong("project") == 0L) {
                continue;
            }
            // Check type and work scope both come from the same first package, even when its
            // values are 0. For example, package 11 (check type 0, work scope 4) ahead of package
            // 12 (check type 3) gives a null check type and work scope 4.
            if (checkTypeId == null) {
                checkTypeId = pack.getLong("checktype");
                workScopeId = pack.getLong("workscope");
            }
            Date startDate = pack.getDate("project.expstartdate");
            // Keeps the earliest non-null expected start date; null dates never replace a found
            // date.
            if (startDate != null && (entryTime == null || startDate.before(entryTime))) {
                entryTime = startDate;
            }
        }
        // 0 or no value clears the field. With no package that has a project, all three header
        // fields are cleared and the bill is still saved.
        manage.set("checktype", checkTypeId == null || checkTypeId == 0L ? null : checkTypeId);
        manage.set("workscope", workScopeId == null || workScopeId == 0L ? null : workScopeId);
        manage.set("estimatedentrytime", entryTime);
        SaveServiceHelper.save(new DynamicObject[]{manage});
    }

    /**
     * 工卡的页码，以逗号分隔
     */
    private static String joinPageSeq(DynamicObject workCard) {
        StringJoiner joiner = new StringJoiner(",");
        for (DynamicObject page : workCard.getDynamicObjectCollection("pageentity")) {
            String pageSeq = page.getString("pageseq");
            // Blank page numbers are skipped so no empty items appear; a card with no pages gives
            // "".
            if (StringUtils.isNotBlank(pageSeq)) {
                joiner.add(pageSeq);
            }
        }
        return joiner.toString();
    }

    /**
     * 设备台账实体：执行工作包维护的机组字段引用的基础资料
     */
    private static String getEquipmentEntity() {
        // Assumes the equipment field is a base data property.
        BasedataProp prop = EntityMetadataCache.getDataEntityType(EXEC_WORKPACK_MANAGE).getProperty("equipment");
        return prop.getBaseEntityId();
    }
}
