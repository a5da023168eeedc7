/*
 * Batch import plugin for execution work packages. beforeSave resolves the manage package id from
 * the list name and keeps it in the import context. save then stamps each row with that manageid
 * and source "import". If the id lookup returns 0, every row is dropped and a failure is logged.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

/**
 * 执行包数据的导入插件.
 */
public class ExecuteWorkPackageImport extends BatchImportPlugin {

    /**
     * Option key shared by beforeSave, which stores the id, and save, which reads it.
     */
    private static final String EXECUTE_WORKPACK_MANAGE_ID = "executeWorkPackManageId";

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        if (billDatas.isEmpty()) {
            return;
        }

        long executeWorkPackManageId = WorkPackImportUtils.getExecuteWorkPackManageId(this.ctx.getListName());
        // An id of 0 means the lookup failed; clearing billDatas leaves nothing to import.
        if (executeWorkPackManageId == 0) {
            // 获取管理包标识为0
            billDatas.clear();
            logger.log(0,
                    String.format(ResManager.loadKDString("获取“%s”的ID失败。", "ExecuteWorkPackageImport_2", "mmc-pmpd-formplugin"),
                            LocaleStringHelper.getEntityDisplayName("pmpd_exec_workpack_manage"))).fail();
            return;
        }

        // Kept in the context because save runs later and has no other access to this id.
        this.ctx.addOption(EXECUTE_WORKPACK_MANAGE_ID, executeWorkPackManageId);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        // The option value is converted with ObjectConverterWrapper, since the context stores it
        // as a plain Object.
        long executeWorkPackageManageId = ObjectConverterWrapper.getLong(option.get(EXECUTE_WORKPACK_MANAGE_ID));
        for (ImportBillData importBillData : rowDatas) {
            JSONObject data = importBillData.getData();
            data.put("manageid", executeWorkPackageManageId);
            data.put("source", "import");
        }
        return super.save(rowDatas, logger);
    }

}
