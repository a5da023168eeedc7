/*
 * Adds working-hour estimation to a resource plan bill. It intercepts the estimate push, first
 * requiring the bill to be saved and flagged isestimate, then looks up existing pmpd_hour_estimate
 * bills for this plan. If a single one or an effective one exists it is opened for editing;
 * otherwise the plugin runs the conversion push itself and opens whatever that produces. The
 * cancelestimate and uncancelestimate operations are blocked on unsaved bills, and their buttons
 * are shown one at a time according to isestimate and the outcome of each operation.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

public class ResourcePlanEstimatePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only one of the two buttons is visible: cancelestimate when isestimate is true,
        // uncancelestimate when it is false or empty.
        if(Objects.equals(getModel().getValue("isestimate"), Boolean.TRUE)){
            this.getView().setVisible(false, "uncancelestimate");
            this.getView().setVisible(true, "cancelestimate");
        }else{
            this.getView().setVisible(true, "uncancelestimate");
            this.getView().setVisible(false, "cancelestimate");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (operate instanceof Push && "estimate".equals(operate.getOperateKey())) {
            if(isNotSave() || isCancelEstimate()){
                args.setCancel(true);
                return;
            }
            // The platform's own push is always cancelled here; push below either runs the
            // conversion or opens an existing bill instead.
            args.setCancel(true);
            Push push = (Push)operate;
            this.push(push);
        }else if(StringUtils.equals("cancelestimate", operate.getOperateKey())
                && isNotSave()){
                args.setCancel(true);
        } else if(StringUtils.equals("uncancelestimate", operate.getOperateKey())
                && isNotSave()){
            args.setCancel(true);
        }
    }

    private boolean isCancelEstimate() {
        Object estimate = getModel().getValue("isestimate");
        // A null flag counts the same as false, so the user is told no estimate is needed and the
        // push is stopped.
        boolean iscancel = Objects.isNull(estimate) || Objects.equals(Boolean.FALSE, estimate);
        if(iscancel){
            this.getView().showMessage(ResManager.loadKDString("该检修主资源计划无需进行工时估算。", "ResourcePlanEstimatePlugin_0", "mmc-pmpd-formplugin"));
        }

        return iscancel;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(StringUtils.equals("cancelestimate", args.getOperateKey())){
            // Buttons switch only when at least one record succeeded; the data-changed flag is
            // cleared in either case so the form is not treated as having unsaved edits.
            if(CollectionUtils.isNotEmpty(args.getOperationResult().getSuccessPkIds())){
                this.getView().setVisible(true, "uncancelestimate");
                this.getView().setVisible(false, "cancelestimate");
            }
            this.getModel().setDataChanged(false);
        }

        if(StringUtils.equals("uncancelestimate", args.getOperateKey())){
            if(CollectionUtils.isNotEmpty(args.getOperationResult().getSuccessPkIds())){
                this.getView().setVisible(false, "uncancelestimate");
                this.getView().setVisible(true, "cancelestimate");
            }
            this.getModel().setDataChanged(false);
        }
    }

    private boolean isNotSave() {
        Object id = getModel().getValue("id");
        // A bill with no id, or with id 0, has not been saved yet, so it cannot be used as a push
        // source.
        boolean isnotsave = Objects.isNull(id) || Objects.equals(id, 0L);
        if(isnotsave){
            this.getView().showMessage(ResManager.loadKDString("请先保存单据。", "ResourcePlanEstimatePlugin_1", "mmc-pmpd-formplugin"));
        }
        return isnotsave;
    }

    private void push(Push push) {
        Object billno = this.getModel().getValue("billno");
        Object id = this.getModel().getValue("id");

        QFilter[] filters = new QFilter[2];
        // Matches estimate bills whose resourceplan field equals this plan's bill number, not its
        // id.
        filters[0] = new QFilter("resourceplan", "=", billno);
        int count = 0;
        long singleEstimatedBillId = 0L;
        long multiEstimatedBillId = 0L;
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_hour_estimate", "id, effectivestatus", filters, (String)null);
        Throwable error = null;

        try {
            // Keeps the id of the first row and the id of the last row whose effectivestatus is
            // "1".
            for (Row row : dataSet) {
                Long estimatedBillId = row.getLong(0);
                if (count++ == 0) {
                    singleEstimatedBillId = estimatedBillId;
                }

                if ("1".equals(row.getString(1))) {
                    multiEstimatedBillId = estimatedBillId;
                }
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // Closes the data set on every exit; if the loop threw, a failure while closing is
            // attached to that error as suppressed instead of replacing it.
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        // A lone estimate is chosen whatever its status; with several, the effective one is
        // chosen, or 0 if none is effective. For example, rows 10 (status 0) and 11 (status 1)
        // give 11, while no rows give 0, which leads to a new push.
        final long targetEstimatedBillId = count == 1 ? singleEstimatedBillId : multiEstimatedBillId;
        if (targetEstimatedBillId == 0L) {
            this.doPush(push, id);
        } else {
            this.doEdit(targetEstimatedBillId);
        }
    }

    private void doEdit(Object id) {
        // Opens the chosen estimate as a modal at 90% of the height and width, in edit mode.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("pmpd_hour_estimate");
        billShowParameter.setPkId(id);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("90%");
        styleCss.setWidth("90%");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        billShowParameter.setHasRight(true);
        billShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(billShowParameter);
    }

    private void doPush(Push push,  Object id) {
        // Target bill, rule and right check come from the operation's parameters; the target
        // defaults to pmpd_hour_estimate and the only source row is the current bill.
        Map<String, Object> parameter = push.getParameter();
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(push.getEntityId());
        pushArgs.setTargetEntityNumber((String)parameter.getOrDefault("targetbill", "pmpd_hour_estimate"));
        pushArgs.setHasRight(ObjectConverterWrapper.getBoolean(parameter.get("ishasright")));
        pushArgs.setRuleId(ObjectConverterWrapper.getString(parameter.get("ruleid")));
        List<ListSelectedRow> selectedRows = Lists.newArrayList(new ListSelectedRow[]{new ListSelectedRow(id)});
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);

        // Counts both cached unsaved pages and saved target bills: exactly one is opened directly,
        // more than one opens the multi-bill view, and a failure or zero results shows the
        // conversion report.
        if (convertResult.isSuccess() && convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() != 0) {
            if(convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() == 1){
                this.showTargetBill(this.getView(), pushArgs, convertResult);
            }else{
                Push.showMultiTargetBills(this.getView(), pushArgs, convertResult, false);
            }
        } else {
            Push.showReport(this.getView(), pushArgs, convertResult);
        }
    }

    private void showTargetBill(IFormView view,  PushArgs pushArgs, ConvertOperationResult convertResult) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(convertResult.loadTargetLayoutFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("90%");
        styleCss.setWidth("90%");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // With no saved target id the converted bill exists only as a cached page, so it opens in
        // add-new mode from that page; otherwise the first saved bill opens in edit mode.
        if (convertResult.getTargetBillIds().isEmpty()) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCachePageId((String)convertResult.getCachePageIds().get(0));
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(convertResult.getTargetBillIds().iterator().next());
        }

        showParameter.setHasRight(true);
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.getCustomParams().put("botptag_of_datasource", String.valueOf(true));
        // Adds the platform's ConvertTrackerEdit plugin to the opened bill and passes showreport
        // as false.
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
        showParameter.getCustomParams().put("showreport", String.valueOf(false));
        if (StringUtils.isNotBlank(pushArgs.getAppId())) {
            showParameter.getCustomParams().put("checkRightAppId", pushArgs.getAppId());
        }

        // The whole conversion result is kept as JSON in this form's page cache under
        // ConvertOperationResult before the target opens.
        String resultJson = SerializationUtils.toJsonString(convertResult);
        this.getPageCache().put("ConvertOperationResult", resultJson);
        view.showForm(showParameter);
    }
}
