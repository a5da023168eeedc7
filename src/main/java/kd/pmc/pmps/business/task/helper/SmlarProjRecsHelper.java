/*
 * Looks up the similar-project list that a calculation run made for one reference bill, matching
 * both the calculation log id and the bill id, and exposes the entity key that the scheduled task
 * uses to reload and fill that list.
 */
package kd.pmc.pmps.business.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * 相似项目清单（pmpd_smlarprojrecs）：每次计算按参考单据生成一张
 */
public final class SmlarProjRecsHelper {

    public static final String SMLARPROJRECS = "pmpd_smlarprojrecs";

    private SmlarProjRecsHelper() {
    }

    /**
     * 计算任务对应的相似项目清单（id、单据编号），未生成时为null
     */
    public static DynamicObject getDetailid(TaskRunTimeInfo runTimeInfo) {
        // Both conditions must match; only id and billno come back, so a caller that needs the
        // entry rows has to load the full record by id.
        QFilter[] filters = new QFilter[]{
                new QFilter("calclog", "=", runTimeInfo.getCalcLogId()),
                new QFilter("entityid", "=", runTimeInfo.getEntityId())
        };
        return QueryServiceHelper.queryOne(SMLARPROJRECS, "id,billno", filters);
    }
}
