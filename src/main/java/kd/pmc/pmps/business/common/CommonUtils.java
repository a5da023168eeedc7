/*
 * Builds QFilter conditions for F7 lookups on pre-sales bills. One limits business opportunities
 * to audited, active records. The other limits quotation plans to those under a chosen
 * opportunity. Each call returns a new filter.
 */
package kd.pmc.pmps.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 售前单据共用的 F7 过滤条件：商机号（pmps_bismanage）、报价方案（pmps_businessofferplan）
 */
public final class CommonUtils {

    /**
     * 单据状态：已审核
     */
    private static final String BILLSTATUS_AUDIT = "C";

    /**
     * 商机状态：活动
     */
    private static final String SELFSTATUS_ACTIVE = "0";

    private CommonUtils() {
    }

    /**
     * 商机号可选范围：已审核且处于活动状态的商机
     */
    public static QFilter getBusinessNoData() {
        QFilter filter = new QFilter("billstatus", "=", BILLSTATUS_AUDIT);
        filter.and(new QFilter("selfstatus", "=", SELFSTATUS_ACTIVE));
        return filter;
    }

    /**
     * 报价方案可选范围：所选商机下的报价方案；未选商机时不可选任何方案
     *
     * @param businessno 已选商机，可为空
     */
    public static QFilter getOffPlan(DynamicObject businessno) {
        if (businessno == null) {
            // The condition compares the constant 1 with itself and can never hold, so the lookup
            // returns no rows instead of every plan.
            return new QFilter("1", "!=", 1);
        }
        return new QFilter("businessno", "=", businessno.getPkValue());
    }
}
