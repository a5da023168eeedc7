/*
 * After work package rows are matched to job cards, writes those job cards onto the matching rows
 * of the work pack version report. Only the reports that changed are saved, in one save call.
 */
package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * 工作包版本（pmpd_workpack_versionrpt）数据工具
 */
public final class WorkPackVersionUtils {

    private static final String VERSION_REPORT = "pmpd_workpack_versionrpt";

    private WorkPackVersionUtils() {
    }

    /**
     * 工作包行匹配了工卡后，更新版本数据中这些工作包行的工卡
     *
     * @param paramsList 每项为 {工卡id, 工作包行id}
     */
    public static void update4WorkCard(List<Object[]> paramsList) {
        // Null or empty input returns before any query.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        Map<Long, Long> entryId2WorkCardId = new HashMap<>(paramsList.size());
        for (Object[] params : paramsList) {
            // params[0] is the job card and params[1] the work package row; if a row appears
            // twice, the later pair wins.
            entryId2WorkCardId.put(ObjectConverterWrapper.getLong(params[1]), ObjectConverterWrapper.getLong(params[0]));
        }
        QFilter[] filters = {new QFilter("entryentity.workpackentryid", QCP.in, entryId2WorkCardId.keySet())};
        // Loads only the two fields used, limited to reports that hold any of these rows.
        DynamicObject[] reports = BusinessDataServiceHelper.load(VERSION_REPORT, "entryentity.workpackentryid, entryentity.jobcard", filters);
        List<DynamicObject> changed = new ArrayList<>(reports.length);
        for (DynamicObject report : reports) {
            boolean isChanged = false;
            for (DynamicObject row : report.getDynamicObjectCollection("entryentity")) {
                Long workCardId = entryId2WorkCardId.get(row.getLong("workpackentryid"));
                // Rows not in the map keep their loaded job card.
                if (workCardId != null) {
                    row.set("jobcard", workCardId);
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(report);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
