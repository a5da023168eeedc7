/*
 * Drives the work hour template list. Opened with a number parameter, it shows the versions of
 * that source template, newest first; otherwise it lists only source templates, those with
 * sourcebillid 0. For audit, beforeDoOperation records the selected rows in bill status D in the
 * operation options. afterDoOperation then keeps those the audit succeeded on and passes them,
 * with the source form id and the focused row's organization, to
 * WorkHourTemplateHelper.afterAudit. A closed change dialog has its big task result shown.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.bigtask.BigTaskHelper;

public class WorkHourTemplateListPlugin extends AbstractListPlugin {

    private static final String OP_AUDIT = "audit";
    /**
     * Action id of the change dialog callback; only callbacks with this id and map return data are
     * handled.
     */
    private static final String CALLBACKID_CHANGE = "change";

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object number = customParams.get("number");
        QFilter filter;
        if (number != null) {
            // Versions are matched by a like filter on the given number plus "_"; number "T01"
            // gives the pattern "T01_%". "_" there matches any one character, so the versions are
            // also held to those of the source template that has exactly this number.
            String numberPrefix = number + "_";
            filter = new QFilter("number", "like", numberPrefix + "%");
            filter.and(new QFilter("sourcebillid", "in", QueryServiceHelper.queryPrimaryKeys(((IListView) this.getView()).getBillFormId(),
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("sourcebillid", "=", 0L)}, null, -1)));
            // 按版本号降序
            e.setOrderBy("version desc");
        } else {
            // 未指定模板编码时只显示源模板
            filter = new QFilter("sourcebillid", "=", 0);
        }
        e.addCustomQFilter(filter);
    }

    /**
     * With a number parameter the list is a version view, so a link click is cancelled and the
     * view operation runs instead.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("number")) {
            args.setCancel(true);
            // 进入查询页面
            this.getView().invokeOperation("view");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_AUDIT.equals(formOperate.getOperateKey())) {
            // 只保留未生效状态ID
            ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
            // Only rows in bill status D are kept; their primary keys reach afterDoOperation
            // through the option variable enableIds as a JSON array.
            List<Object> enableIds = listSelectedData.stream()
                    .filter(listSelectedRow -> "D".equals(listSelectedRow.getBillStatus()))
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

            // With no D rows the variable stays unset, and afterDoOperation then returns at its
            // empty check.
            if (!enableIds.isEmpty()) {
                formOperate.getOption().setVariableValue("enableIds", SerializationUtils.toJsonString(enableIds));
            }
        }
    }

    // 批量审核单据
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (OP_AUDIT.equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            FormOperate formOperate = (FormOperate) args.getSource();
            OperateOption option = formOperate.getOption();
            // 过滤出启用时，变成未生效的单据ID
            String enableIdsStr = option.getVariableValue("enableIds", "");
            if (StringUtils.isEmpty(enableIdsStr)) {
                return;
            }
            Set<Object> successPkIdSet = Sets.newHashSet(successPkIds);
            // The recorded ids are intersected with the successful ones; for example, recorded ids
            // 1, 2 and 3 with success on 1 and 3 leave 1 and 3 to pass on.
            List<Long> enableIds = SerializationUtils.fromJsonString(enableIdsStr, List.class);
            enableIds.removeIf(enableId -> !successPkIdSet.contains(enableId));

            if (enableIds.isEmpty()) {
                return;
            }

            String sourceEntityId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            // The creating organization comes from the list's focused row alone and is used for
            // every id passed on.
            long createOrgId = formOperate.getListFocusRow().getMainOrgId();
            WorkHourTemplateHelper.afterAudit(this, sourceEntityId, enableIds, createOrgId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Change results arrive as a map and are shown through BigTaskHelper, passing a callback
        // that shows a success notification.
        if (CALLBACKID_CHANGE.equals(actionId) && returnData instanceof Map) {
            BigTaskHelper.showBigTaskResult(this.getView(), (Map<String, Object>) returnData,
                    data -> this.getView().showSuccessNotification(ResManager.loadKDString("模板变更成功。", "WorkHourTemplateListPlugin_0", "mmc-pmpd-formplugin")));
        }
    }
}
