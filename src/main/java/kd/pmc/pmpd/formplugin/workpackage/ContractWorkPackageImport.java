package kd.pmc.pmpd.formplugin.workpackage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

/**
 * 合同工作包导入插件
 */
public class ContractWorkPackageImport extends BatchImportPlugin {
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        //获取ExecuteWorkPackageManage id
        long executeWorkPackageManageId  = WorkPackImportUtils.getExecuteWorkPackManageId(ctx.getListName());
        //获取同一个exec_package_manage里面的合同工作包的补充序号 supplement
        Map<String,Integer> name2MaxSupplementNo =
                WorkPackImportUtils.getName2MaxSupplementNo("pmpd_contract_workpack",executeWorkPackageManageId);

        for(ImportBillData rowData : rowdatas){
            JSONObject data = rowData.getData();

            // Every imported row is tied to the manage found from the list name and starts at
            // version 0.
            data.put("manageid",executeWorkPackageManageId);
            data.put("version","0");

            String name = data.getString("name");

            //合同工作包的补充序号 supplement 最大值只考虑当前模板导入数据库的情况
            Integer maxSupplementNo = name2MaxSupplementNo.get(name);
            // A name already in the manage gets max plus one, and the map is updated so later rows
            // with that name keep counting. For example, max 2 gives 3, then 4. A name not in the
            // map gets 0 and is recorded, so each repeat of it in this batch keeps counting from 0.
            if(maxSupplementNo==null){
                data.put("supplement","0");
                name2MaxSupplementNo.put(name,0);
            }else{
                maxSupplementNo = maxSupplementNo+1;
                data.put("supplement",String.valueOf(maxSupplementNo));
                name2MaxSupplementNo.put(name,maxSupplementNo);
            }
        }

        return super.save(rowdatas, logger);
    }


}
