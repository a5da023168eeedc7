// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operate.botp;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

/**
 * The push operation of a form. Its parameter is the operation's entry in the form's metadata:
 * "operations": {key: {"type": "push", "targetbill": ..., "ruleid": ..., "ishasright": ...}}.
 */
public class Push extends DefaultEntityOperate {
    public Push(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    /** Whether the form's metadata declares the key as a push. */
    public static boolean isPush(String formNumber, String operateKey) {
        JSONObject op = operation(formNumber, operateKey);
        return op != null && "push".equals(op.getString("type"));
    }

    private static JSONObject operation(String formNumber, String operateKey) {
        JSONObject form = Metadata.form(formNumber);
        JSONObject ops = form == null ? null : form.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(operateKey);
    }

    public String getEntityId() {
        return getView().getEntityId();
    }

    public Map<String, Object> getParameter() {
        JSONObject op = operation(getView().getFormShowParameter().getFormId(), getOperateKey());
        return op == null ? new HashMap<>() : new HashMap<>(op);
    }

    /** Opens the first target the push left in a cached page (as a new bill), else the first it saved; with none, shows the report. The callers pass option false; it changes nothing. */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean option) {
        if (result.getTargetBillIds().isEmpty() && result.getCachePageIds().isEmpty()) {
            showReport(view, args, result);
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(result.loadTargetLayoutFormId());
        if (!result.getCachePageIds().isEmpty()) {
            parameter.setCachePageId(result.getCachePageIds().get(0));
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            parameter.setPkId(result.getTargetBillIds().iterator().next());
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** Opens the target entity's list, filtered to the bills the push saved. */
    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result, boolean option) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(result.loadTargetLayoutFormId(), false);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getTargetBillIds()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** Shows what the push did: its message and a line for each source bill that gave no target. */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (String line : result.getBillReports()) {
            text.append('\n').append(line);
        }
        view.showMessage(text.toString());
    }
}
