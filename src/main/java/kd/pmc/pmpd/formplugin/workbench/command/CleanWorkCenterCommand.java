/*
 * Implements "put back into to-do" for a maintenance resource plan entry in a two-step flow.
 * execute resolves the clicked Gantt task to its plan header, checks permission and opens an
 * OK/Cancel confirm. The entry and header ids travel as a JSON map in the confirm's custom value.
 * confirmCallBack then reads those ids back and clears the work-center fields of that one entry
 * row. It saves the plan and writes an operation log. Finally it rebuilds and pushes fresh Gantt
 * data for every data model type registered on the page, clearing cached entity-version objects
 * first.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandConfirmCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModeToDoViewDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelResouceViewDataBuild;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkBenchUtil;

public class CleanWorkCenterCommand extends AbstractGanttCommand implements IGanttCommandConfirmCallBack {
    /**
     * Result-map key that tells the front end which Gantt area the data is aimed at.
     */
    private static String TARGETGANTTTYPE = "targetGanttType";

    public CleanWorkCenterCommand() {
    }

    /**
     * Makes no changes itself; all writes happen in confirmCallBack once the dialog closes.
     */
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());
        long objId = Long.parseLong(taskModel.getTaskEntryId());
        String entryTag = (String) GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(), "entryTag");
        ListView view = (ListView)ctx.getView();
        String metaKey = view.getListModel().getEntityId();
        // Map carried to the callback; e.g. entry 1001 of plan 55 yields
        // {"entryId":"1001","id":"55"}.
        Map<String, String> idMap = new HashMap(2);
        idMap.put("entryId", Long.toString(objId));
        String number = null;
        // The header id is added only on this path; confirmCallBack parses "id" unconditionally,
        // so with a blank entryTag the later parseLong receives null and throws.
        if (StringUtils.isNotBlank(entryTag)) {
            QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id,billno", qFilter.toArray());
            // A missing header shows a tip and returns without setting errorMsg or a log model.
            if (!Objects.nonNull(dynamicObject)) {
                String msg = String.format(ResManager.loadKDString("该分录数据不存在。", "CleanWorkCenterCommand_3", "mmc-pmpd-formplugin", new Object[0]), this.getCommondName());
                ctx.getView().showTipNotification(msg);
                return;
            }

            idMap.put("id", Long.toString(dynamicObject.getLong("id")));
            number = dynamicObject.getString("billno");
        }

        // The permission key is passed through as an opaque string to WorkBenchUtil.
        boolean hasPermiss = WorkBenchUtil.checkPermission(ctx.getView(), "2O+7V5MANJS8");
        if (!hasPermiss) {
            String msg = String.format(ResManager.loadKDString("无“%s”权限，请联系管理员。", "CleanWorkCenterCommand_2", "mmc-pmpd-formplugin", new Object[0]), this.getCommondName());
            ctx.getView().showTipNotification(msg);
            // Only the permission failure records a log model and errorMsg on the inherited
            // fields, with the bill number found above, or null.
            GanttLogModel ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), number, (Object)null, (String)null);
            this.ganttLogModel = ganttLogModel;
            this.errorMsg = msg;
            return;
        }

        // The callback id "cleanWorkCenter" matches getCommondNumber, and the listener is bound to
        // the plugin, which is expected to route the close event back to confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cleanWorkCenter", ctx.getPlugin());
        ctx.getView().showConfirm(ResManager.loadKDString("放入待排会将已排检修工作中心清空，确认是否操作?", "CleanWorkCenterCommand_1", "mmc-pmpd-formplugin", new Object[0]), (String)null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, (String)null, SerializationUtils.toJsonString(idMap));
    }

    public String getCommondName() {
        return ResManager.loadKDString("放入待排", "CleanWorkCenterCommand_0", "mmc-pmpd-formplugin", new Object[0]);
    }

    public String getCommondNumber() {
        return "cleanWorkCenter";
    }

    /**
     * The event source must be a ListView opened with ListShowParameter, or the casts fail;
     * billFormId from that parameter is recorded on the log.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) throws KDBizException {
        ListView view = (ListView)event.getSource();
        ListShowParameter formShowParameter = (ListShowParameter)view.getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        String idMapStr = (String)event.getCustomVaule();
        Map<String, String> idMap = (Map)SerializationUtils.fromJsonString(idMapStr, Map.class);
        String id = idMap.get("id");
        // Both ids come back as strings because the map was serialized from Map<String, String>.
        long entryId = Long.parseLong(idMap.get("entryId"));
        // Loads the full plan, not a query projection, so the modified object can be saved back
        // with SaveServiceHelper.
        DynamicObject resourcePlan = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id)), "pmpd_resourceplan");
        DynamicObjectCollection collection = resourcePlan.getDynamicObjectCollection("entry_repair");
        Iterator entryIterator = collection.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)entryIterator.next();
            // Only the row whose id equals the confirmed entry id is changed; with no match the
            // plan is still saved unchanged and a log is still written.
            if (dynamicObject.getLong("id") == entryId) {
                boolean mainWorkCenter = dynamicObject.getBoolean("mianworkcenter");
                // The header work center is cleared only when this row carries the
                // main-work-center flag, so clearing a secondary row leaves the header's value
                // alone.
                if (mainWorkCenter) {
                    resourcePlan.set("workcenter", 0L);
                }

                // Zeroing the reference and the flag is what takes the row off its scheduled work
                // center.
                dynamicObject.set("sectionresource", 0L);
                dynamicObject.set("profitworkcenter", false);
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{resourcePlan});
        // The log uses the fixed plan entity and the saved bill number, with the same number and
        // name this command reports.
        GanttLogModel ganttLogModel = new GanttLogModel("pmpd_resourceplan", resourcePlan.getString("billno"), (Object)null, (String)null);
        ganttLogModel.setBillFormId(billFormId);
        ganttLogModel.setNumber("cleanWorkCenter");
        ganttLogModel.setName(ResManager.loadKDString("放入待排", "CleanWorkCenterCommand_0", "mmc-pmpd-formplugin", new Object[0]));
        GanttLogUtils.saveLog(ganttLogModel);
        IPageCache pageCache = view.getPageCache();
        String pageId = pageCache.getPageId();
        // The page id keys both the list of data model types and the map from each type to its
        // Gantt control.
        List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(pageId);
        Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(pageId);
        Iterator modelTypeIterator = dataModelTypeList.iterator();

        while(modelTypeIterator.hasNext()) {
            String dataModelType = (String)modelTypeIterator.next();
            Map<String, String> entityVersionMap = (Map)GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "entityVersionMap");
            if (Objects.nonNull(entityVersionMap)) {
                Iterator versionIterator = entityVersionMap.entrySet().iterator();

                while(versionIterator.hasNext()) {
                    Entry<String, String> entry = (Entry)versionIterator.next();
                    // Puts null under each entity-version key in the page's big-object cache
                    // before the view data is rebuilt below.
                    GanttBigObjectCache.put(pageId, entry.getKey(), (Object)null);
                }
            }

            String entryTag = (String)GanttCacheUtils.getCacheWithDataModel(pageCache, dataModelType, "entryTag");
            // A build context must already be cached for every listed type; it is read without a
            // null check.
            GanttBuildContext context = (GanttBuildContext)GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "ganttBuildContext");
            GanttCommandUtils.resolutionGanttSourceToRule(context, context.getmGanttSourceObj());
            boolean toDoShow = context.getPreModel().getToDoShow();
            String eventName = "exchangeGanttData";
            if (!toDoShow) {
                eventName = "gtRefreshGanttData";
            }

            Map<String, Object> resultMap = GanttUtils.getReResult(eventName);
            resultMap.put("success", Boolean.TRUE);
            resultMap.put(TARGETGANTTTYPE, "pageData");
            resultMap.put("ganttType", "pageData");
            if (toDoShow) {
                resultMap.put(TARGETGANTTTYPE, "todo");
            }

            GanttModelResouceViewDataBuild resouceViewDataBuild = new GanttModelResouceViewDataBuild();
            Map<String, Object> groupData = resouceViewDataBuild.getResourceData(context, entryTag);
            Map<String, Object> pageData = new HashMap(3);
            pageData.putAll(groupData);
            resultMap.put("pageData", pageData);
            if (toDoShow) {
                GanttModeToDoViewDataBuild toDoViewDataBuild = new GanttModeToDoViewDataBuild();
                Map<String, Object> toDoGroupData = toDoViewDataBuild.getToDoData(context, entryTag);
                Map<String, Object> toDoPageData = new HashMap(3);
                toDoPageData.putAll(toDoGroupData);
                resultMap.put("todo", toDoPageData);
            }

            // Each type's payload goes to its own control, so a page with several Gantt types gets
            // one message per type.
            String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
            GanttUtils.sendGanttMessage(view, ganttCtl, resultMap);
        }

    }
}
