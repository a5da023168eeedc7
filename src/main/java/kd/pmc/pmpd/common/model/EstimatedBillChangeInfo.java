package kd.pmc.pmpd.common.model;

/**
 * 引用变更模板的工时估算单重新生成所需的数据，由工时模板帮助类按模板、估算单组织
 */
public class EstimatedBillChangeInfo {
}
