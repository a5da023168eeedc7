/*
 * Runs the version toolbar of the resource plan workbench list. versionItemClick opens either a
 * modal new-version bill or a single-select version list, and it registers close callbacks on the
 * given plugin. That plugin must pass its closed callback to verionClosedCallBack, which
 * dispatches on the action id. Saving copies the current filtered plans and stamps the new version
 * on the copies. Viewing opens the simulation list filtered to that version. Deleting removes the
 * version's plans and the version record inside one transaction.
 */
package kd.pmc.pmpd.resourceplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.DynamicObjectCopyHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;

/**
 * 检修主资源工作台的版本：保存版本（当前资源计划存为版本快照）、查看版本、删除版本
 */
public final class ResourcePlanVersionHelper {

    /**
     * 保存版本
     */
    public static final String SAVEVERSION = "tblsaveversion";

    /**
     * 查看版本
     */
    public static final String VIEWVERSION = "tblviewversion";

    /**
     * 删除版本
     */
    public static final String DELETEVERSION = "tbldelversion";

    /**
     * 保存版本界面关闭回调
     */
    public static final String CLOSE_SAVEVERSION = "closesaveversion";

    /**
     * 选择版本界面关闭回调（查看、删除）
     */
    public static final String CLOSE_SELECTVERSION = "closeselectversion";

    private static final String VERSION = "mpdm_gantt_version";

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private static final String SIMU_LIST = "pmpd_resourceplan_simu";

    /**
     * 页面缓存：选择版本后要做的操作（查看或删除）
     */
    private static final String CACHEKEY_VERSION_ACTION = "versionaction";

    private ResourcePlanVersionHelper() {
    }

    /**
     * 版本按钮：保存版本打开版本新增界面，查看、删除版本打开版本选择列表
     *
     * @param view    工作台视图
     * @param plugin  接收关闭回调的插件
     * @param itemKey 按钮
     */
    public static void versionItemClick(IFormView view, AbstractFormPlugin plugin, String itemKey) {
        if (SAVEVERSION.equals(itemKey)) {
            FormShowParameter parameter = new BillShowParameter();
            parameter.setFormId(VERSION);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SAVEVERSION));
            view.showForm(parameter);
        } else if (VIEWVERSION.equals(itemKey) || DELETEVERSION.equals(itemKey)) {
            // View and delete share the close callback CLOSE_SELECTVERSION, so the clicked button
            // is kept in the page cache until the selection comes back.
            view.getPageCache().put(CACHEKEY_VERSION_ACTION, itemKey);
            ListShowParameter parameter = ShowFormHelper.createShowListForm(VERSION, true);
            // Only single selection is allowed, so the callback can read getPrimaryKeyValues()[0]
            // as the chosen version.
            parameter.setMultiSelect(false);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SELECTVERSION));
            view.showForm(parameter);
        }
    }

    /**
     * 版本界面关闭回调
     *
     * @param view  工作台视图
     * @param event 关闭事件
     */
    public static void verionClosedCallBack(IFormView view, ClosedCallBackEvent event) {
        if (CLOSE_SAVEVERSION.equals(event.getActionId())) {
            // 版本新增界面关闭：版本已保存时才生成快照
            if (!(event.getSource() instanceof IFormView)) {
                return;
            }
            // The closed bill's model gives the id of the version it worked on.
            Object versionId = ((IFormView) event.getSource()).getModel().getValue("id");
            // Closing the add-new bill without saving leaves no stored record, and in that case no
            // snapshot is taken.
            if (versionId == null || !QueryServiceHelper.exists(VERSION, versionId)) {
                return;
            }
            // The full version is loaded because saveVersion needs its number for the bill
            // numbers.
            int count = saveVersion(view, BusinessDataServiceHelper.loadSingle(versionId, VERSION));
            view.showSuccessNotification(String.format(ResManager.loadKDString("版本保存成功，共%d条资源计划。",
                    "ResourcePlanVersionHelper_0", "mmc-pmpd-business"), count));
        } else if (CLOSE_SELECTVERSION.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
                return;
            }
            Object versionId = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0];
            String action = view.getPageCache().get(CACHEKEY_VERSION_ACTION);
            // The cached action is removed right after it is read, so a later selection cannot
            // reuse it; if it is missing, nothing happens.
            view.getPageCache().remove(CACHEKEY_VERSION_ACTION);
            if (VIEWVERSION.equals(action)) {
                showVersion(view, versionId);
            } else if (DELETEVERSION.equals(action)) {
                deleteVersion(view, versionId);
            }
        }
    }

    /**
     * 工作台列表的当前资源计划（版本0、未发布，加列表的过滤条件）复制为版本数据：版本号记到资源计划，单据编号后加上“(版本编码)”
     */
    private static int saveVersion(IFormView view, DynamicObject version) {
        // The copies follow the list's own quick filters and scheme filter, so the snapshot
        // matches what the workbench shows. The cast requires the view to have been opened with a
        // ListShowParameter.
        QFilter filter = new QFilter("version", "=", 0L).and(new QFilter("pulishstatus", "=", "0"));
        ListFilterParameter listFilter = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
        listFilter.getQFilters().forEach(filter::and);
        if (listFilter.getFilter() != null) {
            filter.and(listFilter.getFilter());
        }
        // Only ids are read here; each plan is then loaded in full, one by one, before it is
        // copied.
        DynamicObject[] plans = BusinessDataServiceHelper.load(RESOURCE_PLAN, "id", filter.toArray());
        String versionNumber = "(" + version.getString("number") + ")";
        List<DynamicObject> copies = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            // Version and billno are set on the object returned by the copy helper, not on the
            // plan that was loaded.
            DynamicObject copy = DynamicObjectCopyHelper.copy(BusinessDataServiceHelper.loadSingle(plan.getPkValue(), RESOURCE_PLAN));
            copy.set("version", version.getPkValue());
            // For example, bill number RP001 with version number V2 becomes RP001(V2).
            copy.set("billno", copy.getString("billno") + versionNumber);
            copies.add(copy);
        }
        // When nothing matches, no save runs and the success message reports 0 plans.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
        return copies.size();
    }

    /**
     * 打开版本的模拟排程工作台
     */
    private static void showVersion(IFormView view, Object versionId) {
        DynamicObject version = QueryServiceHelper.queryOne(VERSION, "id, number, name", new QFilter("id", "=", versionId).toArray());
        // A null result means the version was deleted after it was listed.
        if (version == null) {
            view.showErrorNotification(ResManager.loadKDString("版本已删除。", "ResourcePlanVersionHelper_1", "mmc-pmpd-business"));
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(SIMU_LIST, false);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The version id is passed as a custom parameter and is also added as a list filter, so
        // the new tab lists only the plans stamped with that version.
        parameter.setCustomParam("versionId", String.valueOf(versionId));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("version", "=", versionId));
        parameter.setCaption(String.format(ResManager.loadKDString("检修主资源工作台—版本%s", "ResourcePlanVersionHelper_2",
                "mmc-pmpd-business"), version.getString("number")));
        view.showForm(parameter);
    }

    /**
     * 删除版本及其资源计划数据
     */
    private static void deleteVersion(IFormView view, Object versionId) {
        // Both deletes run in one transaction, so the plans and their version record go together.
        // The plans are deleted first.
        TXServiceHelper.executeWithTX(() -> {
            DeleteServiceHelper.delete(RESOURCE_PLAN, new QFilter("version", "=", versionId).toArray());
            DeleteServiceHelper.delete(VERSION, new QFilter("id", "=", versionId).toArray());
        });
        view.showSuccessNotification(ResManager.loadKDString("版本删除成功。", "ResourcePlanVersionHelper_3", "mmc-pmpd-business"));
    }
}
