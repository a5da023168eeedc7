package kd.pmc.pmbd.common.util;

/**
 * 企业人力资源池工具
 */
public final class EnterpriseHumanResourcePoolUtils {

    private EnterpriseHumanResourcePoolUtils() {
    }

    /**
     * 拼接查询字段
     *
     * @param fields 字段标识
     * @return 以逗号分隔的查询字段
     */
    public static String getSelects(String[] fields) {
        return CommonUtils.getSelects(fields);
    }
}
