/*
 * Stamps each imported row with the executing work package manage ID, looked up once from the
 * import context's list name, and with the source marker "import", then hands the rows to the
 * standard batch save.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

public class PanelComparsionTableImportPlugin extends BatchImportPlugin {
	
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		//清单Id不由导入获取,在此处赋值
		long executeWorkPackManageId = WorkPackImportUtils.getExecuteWorkPackManageId(ctx.getListName());
		for (ImportBillData rowdata : rowdatas) {
			JSONObject data = rowdata.getData();
			//清单Id
			data.put("manageid", executeWorkPackManageId);
			//数据来源
			data.put("source", "import");
		}
		return super.save(rowdatas, logger);
	}
	
}
