package kd.pmc.pmpd.common.enums;

/**
 * 低用量配置（预测）表单的控件与字段标识，按名称使用
 */
public enum LowDosageConfigEnums {

    /**
     * 条件分录
     */
    entryentity,

    /**
     * 分录行的实体
     */
    entity,

    /**
     * 过滤条件的显示文本
     */
    filtertext,

    /**
     * 过滤条件的JSON
     */
    filter_tag
}
