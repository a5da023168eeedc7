/*
 * Turns an OperationResult into either a notification or a message box, and wraps work in a
 * loading tip. With no errors, it shows a success notification only if the result asks for one.
 * Otherwise it collects the failed primary keys and looks up their bill numbers through the entity
 * metadata. Each error message is prefixed with its bill number where one is found, and the box
 * title carries the entity name, the operation key and the counts.
 */
package kd.pmc.pmpd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 操作帮助类：操作结果提示、带等待提示执行操作
 */
public final class OperationHelper {

    private OperationHelper() {
    }

    /**
     * 展示操作结果：全部成功时提示成功；有失败时按单据编号列出失败原因，并给出成功、失败数量
     *
     * @param view          表单视图
     * @param result        操作结果
     * @param entityNumber  操作的实体
     * @param operationKey  操作编码
     */
    public static void showOperationResult(IFormView view, OperationResult result, String entityNumber, String operationKey) {
        if (view == null || result == null) {
            return;
        }
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (errors.isEmpty()) {
            // A clean result that does not ask for a message shows nothing at all.
            if (!result.isShowMessage()) {
                return;
            }
            String message = result.getMessage();
            if (message == null || message.isEmpty()) {
                message = ResManager.loadKDString("操作成功。", "OperationHelper_0", "mmc-pmpd-business");
            }
            view.showSuccessNotification(message);
            return;
        }
        // 失败的单据按主键去重，成功的不计入失败
        Set<Object> failedPks = new LinkedHashSet<>();
        for (IOperateInfo error : errors) {
            if (error.getPkValue() != null && !result.getSuccessPkIds().contains(error.getPkValue())) {
                failedPks.add(error.getPkValue());
            }
        }
        // Only failed keys are looked up, so messages whose key also succeeded get no bill number
        // prefix.
        Map<Object, String> pk2BillNo = queryBillNos(entityNumber, failedPks);
        List<String> lines = new ArrayList<>(errors.size());
        for (IOperateInfo error : errors) {
            String billNo = error.getPkValue() == null ? null : pk2BillNo.get(error.getPkValue());
            lines.add(billNo == null ? error.getMessage() : billNo + "：" + error.getMessage());
        }
        int successCount = result.getSuccessPkIds().size();
        // If nothing succeeded and no error carries a failed key, the failure count is still 1.
        // For example, 0 successes and 0 failed keys give a total of 1, success 0 and failed 1,
        // while 2 successes and 0 failed keys give failed 0.
        int failedCount = Math.max(failedPks.size(), successCount == 0 ? 1 : 0);
        String title = String.format(ResManager.loadKDString("%1$s（%2$s）：共%3$d张单据，成功%4$d张，失败%5$d张。",
                "OperationHelper_1", "mmc-pmpd-business"), getEntityName(entityNumber), operationKey,
                successCount + failedCount, successCount, failedCount);
        // There is one line per error, in error order, so the same bill key can appear on several
        // lines.
        view.showMessage(title, String.join("\r\n", lines), MessageTypes.Default);
    }

    /**
     * 显示等待提示后执行操作，执行完（含异常）关闭等待提示
     *
     * @param view     表单视图
     * @param runnable 操作
     */
    public static void executeOperateWithBusyTip(IFormView view, Runnable runnable) {
        view.showLoading(new LocaleString(ResManager.loadKDString("正在处理，请稍候...", "OperationHelper_2", "mmc-pmpd-business")));
        try {
            runnable.run();
        } finally {
            view.hideLoading();
        }
    }

    private static String getEntityName(String entityNumber) {
        // Falls back to the entity number when the display name, or its value for the current
        // locale, is null.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        LocaleString displayName = type.getDisplayName();
        return displayName == null || displayName.getLocaleValue() == null ? entityNumber : displayName.getLocaleValue();
    }

    private static Map<Object, String> queryBillNos(String entityNumber, Set<Object> pks) {
        Map<Object, String> result = new HashMap<>(pks.size());
        if (pks.isEmpty()) {
            return result;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        // billno is preferred over number; an entity with neither field gets no prefixes at all.
        String noField = type.getProperty("billno") != null ? "billno" : "number";
        if (type.getProperty(noField) == null) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id," + noField,
                new QFilter[]{new QFilter("id", "in", pks)})) {
            // Keys are stored as the query returns them, so a lookup in showOperationResult only
            // hits when the error's key is an equal object of the same type, for example both
            // Long.
            result.put(row.get("id"), row.getString(noField));
        }
        return result;
    }
}
