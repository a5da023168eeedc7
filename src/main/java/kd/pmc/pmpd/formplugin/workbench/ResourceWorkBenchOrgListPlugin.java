/*
 * A list plugin that prepares the Gantt workbench page and limits its main organization filter.
 * When data is created, it caches a default Gantt display setup for the page. After that, it
 * registers drag, task bar, resource, summary and task-filter implementations in shared singletons
 * and stores a list of filter field names in the page cache. The main organization field comes
 * from the list's bill entity type. When that field exists, its filter column is made
 * single-select and mandatory, and both the column filter and its F7 picker are limited to ids
 * from getCtrlUnitOrgIds, which queries organization structures and keeps the result in the page
 * cache.
 */
package kd.pmc.pmpd.formplugin.workbench;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttSummarySingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.TaskFilterDecoratorSingleton;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 *     检修主资源工作台
 * </p>
 */
public class ResourceWorkBenchOrgListPlugin extends AbstractListPlugin {
    /**
     * Main organization filter fields are the main organization property plus one of these
     * suffixes, e.g. a property "org" gives "org.name" and "org.number".
     */
    private final static String  NAME_SUFFIX = ".name";
    private final static String  NUMBER_SUFFIX = ".number";
    /**
     * Page cache key for the JSON set of allowed organization ids written by getCtrlUnitOrgIds.
     */
    private static final String CACHEKEY_ORG = "bill_ctrlorgids";
    /**
     * Page cache key for the main organization column caption, stored only when that column has no
     * combo items.
     */
    private static final String CACHEKEY_ORG_CAPTION = "org_caption";

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String mainOrg = this.getMainOrg();
        // With no main organization on the bill entity there is nothing to restrict, so the filter
        // is left as it is.
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String fieldName = args.getFieldName();
        // Matching either the name or the number column adds the same id restriction, so filtering
        // by either one only reaches control-unit organizations.
        if ((mainOrg + NAME_SUFFIX).equals(fieldName)
                || (mainOrg + NUMBER_SUFFIX).equals(fieldName)) {
            args.addCustomQFilter(new QFilter("id", "in", getCtrlUnitOrgIds()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String mainOrg = this.getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String mainOrgName = mainOrg + NAME_SUFFIX;
        String mainOrgNumber = mainOrg + NUMBER_SUFFIX;
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the first column that matches is changed; if both the name and the number columns
        // are present, the other one keeps its defaults.
        commonFilterColumns.stream().filter(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            return mainOrgNumber.equals(fieldName) || mainOrgName.equals(fieldName);
        }).findFirst().ifPresent(filterColumn -> {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // The column is made single-select and must be filled in, so the workbench always runs
            // with exactly one main organization chosen.
            commonFilterColumn.setMulti(Boolean.FALSE);
            commonFilterColumn.setMustInput(true);
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            // The caption is cached only when the column has no combo items to pick from.
            if (comboItems.isEmpty()) {
                this.getPageCache().put(CACHEKEY_ORG_CAPTION, commonFilterColumn.getCaption().getLocaleValue());
            }
        });

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        //checkbox显示
        GanttPageShowModel pageShowModel=new GanttPageShowModel();
        pageShowModel.setIsTaskBorderShow(Boolean.TRUE);
        pageShowModel.setIsLineShow(Boolean.TRUE);
        pageShowModel.setIsRowCheckBoxShow(Boolean.TRUE);
        pageShowModel.setNormalBarsShow(Boolean.TRUE);
        pageShowModel.setWeekedBgShow(Boolean.FALSE);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(),"defaultPageShowSet",pageShowModel);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each registration below ties an implementation class name to an entity id, and the drag,
        // summary and task-filter ones also to this bill form id.
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();

        //注册拖动事件
        GanttTaskMoveSingleton.getSingleInstance().registerDragCommand("pmpd_resourceplan",billFormId,"kd.pmc.pmpd.formplugin.workbench.command.DragResourcePlanCommand");
        //自定义任务栏显示
        GanttDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan","kd.pmc.pmpd.formplugin.workbench.decorator.ResourceDragDecorator");
        //注册资源栏自定义显示
        GanttResourceDecoratorSingleton.getSingleInstance().registerDecoratorClass("mpdm_workcenter_info","kd.pmc.pmpd.formplugin.workbench.decorator.ResourcePlanFeatureNumDecorator");
        //注册汇总数据实现类
        GanttSummarySingleton.getSingleInstance().registerSummaryImplClass("pmpd_resourceplan",billFormId,"kd.pmc.pmps.business.gantt.ResourceSummaryDataServiceImpl");
        //注册任务过滤装饰器
        TaskFilterDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan",billFormId,"kd.pmc.pmpd.formplugin.workbench.decorator.ResourceTaskFilterDecorator");

        // The project organization and organization name fields are stored as a JSON array under
        // "needFilterFields" in the page cache.
        List<String> fieldList = Arrays.asList("projectorg.name", "org.name");
        this.getPageCache().put("needFilterFields", SerializationUtils.toJsonString(fieldList));

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String mainOrg = this.getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String fieldName = args.getFieldName();
        // This is the same check as in filterColumnSetFilter, so the F7 picker offers the same
        // organizations that the column filter accepts.
        if ((mainOrg + NAME_SUFFIX).equals(fieldName)
                || (mainOrg + NUMBER_SUFFIX).equals(fieldName)) {
            args.addCustomQFilter(new QFilter("id", "in", getCtrlUnitOrgIds()));
        }
    }

    /**
     * 获取主业务主体
     */
    private String getMainOrg() {
        // The casts assume a list view whose model has a BillEntityType; any other view or entity
        // type throws ClassCastException.
        IListView listView = (IListView) this.getView();
        BillEntityType dataEntityType = (BillEntityType) listView.getListModel().getDataEntityType();
        return dataEntityType.getMainOrg();
    }

    /**
     * 查询管控类型为管控单元，且使用状态为启用的业务主体
     */
    private Set<Object> getCtrlUnitOrgIds() {
        // A cached set is returned at once. An empty result is never cached, because that case
        // returns before the put, so each call queries again while no organization matches.
        String cacheJson = this.getPageCache().get(CACHEKEY_ORG);
        if (cacheJson != null) {
            return SerializationUtils.fromJsonString(cacheJson, Set.class);
        }
        // All four conditions must hold: organization enabled, control unit, not frozen, and
        // structure view number "ProjectManageSchemeDefault".
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("org.enable", "=", Boolean.TRUE);
        filters[1] = new QFilter("isctrlunit", "=", Boolean.TRUE);
        filters[2] = new QFilter("isfreeze", "=", Boolean.FALSE);
        filters[3] = new QFilter("view.number", "=","ProjectManageSchemeDefault");
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
            "org", filters);
        if (structureMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Object> ids = Sets.newHashSetWithExpectedSize(structureMap.size());
        for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
            // Each structure row adds its org_id, and the set drops duplicates, so two structure
            // rows for one organization give a single id.
            ids.add(entry.getValue().get("org_id"));
        }
        // Later filter and F7 events on this page then read the ids from the cache and skip the
        // query.
        this.getPageCache().put(CACHEKEY_ORG, SerializationUtils.toJsonString(ids));
        return ids;
    }
}
