/*
 * Loads the industry mapping into a Guava Table with the first-level industry as row, the area as
 * column and the second-level industry as value. Each call runs a fresh query over all rows.
 */
package kd.pmc.pmpd.common.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行业映射（pmpd_industrymapping）：一级行业（专业）+ 区域 对应 二级行业
 */
public final class IndustryMappingHelper {

    private static final String INDUSTRY_MAPPING = "pmpd_industrymapping";

    private IndustryMappingHelper() {
    }

    /**
     * 读取行业映射
     *
     * @return 行：一级行业id，列：区域id，值：二级行业id
     */
    public static Table<Long, Long, Long> getMappingFromCache() {
        Table<Long, Long, Long> mapping = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query(INDUSTRY_MAPPING, "industryone, area, industry", null)) {
            long industryOneId = row.getLong("industryone");
            long industryId = row.getLong("industry");
            // Rows whose first-level or second-level industry id is 0 are dropped, but an area id
            // of 0 is kept as an ordinary column key. A later row with the same industry and area
            // pair overwrites the earlier one.
            if (industryOneId == 0L || industryId == 0L) {
                continue;
            }
            mapping.put(industryOneId, row.getLong("area"), industryId);
        }
        return mapping;
    }
}
