package kd.pmc.pmbd.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 项目基础资料公共工具：查询字段拼接、打开单据
 */
public final class CommonUtils {

    /**
     * 查询字段的分隔符
     */
    private static final String SELECT_SEPARATOR = ",";

    private CommonUtils() {
    }

    /**
     * 拼接查询字段，如 {"name", "phone"} 得到 "name,phone"
     *
     * @param fields 字段标识
     * @return 以逗号分隔的查询字段
     */
    public static String getSelects(String... fields) {
        return String.join(SELECT_SEPARATOR, fields);
    }

    /**
     * 在新的主页签中打开单据
     *
     * @param formId       单据标识
     * @param status       打开状态
     * @param pkId         单据主键，为0时不加载已有单据
     * @param customParams 传给单据的自定义参数
     * @param view         当前视图
     */
    public static void showLogForm(String formId, OperationStatus status, long pkId, Map<String, Object> customParams,
            IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        view.showForm(parameter);
    }
}
