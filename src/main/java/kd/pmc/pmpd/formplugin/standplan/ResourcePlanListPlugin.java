/*
 * Drives the resource plan list for two entry points told apart by the "pulishstatus" custom
 * parameter, which sets the caption, hides one of two sets of toolbar buttons and restricts the
 * rows shown. Cancel, entrance and departure run in two passes. The first call lacks an option
 * variable, so it opens a modal dialog and cancels itself. closedCallBack then re-invokes the same
 * operation with the dialog's values stored as option variables, and that second pass goes
 * through. The three validation operations demand exactly one selected row and, on success,
 * afterDoOperation chains into the matching real operation.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmpd.common.enums.ResourcePublicStatusEnum;
import kd.pmc.pmps.business.standplan.ResourcePlanHelper;

public class ResourcePlanListPlugin  extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Only the PRE status changes the caption; any other value, a missing parameter included,
		// keeps the form's default caption.
		super.preOpenForm(e);
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String publishStatus = (String) showParameter.getCustomParam("pulishstatus");
		if(StringUtils.equals(publishStatus, ResourcePublicStatusEnum.PRE.getValue())) {
			showParameter.setCaption(ResManager.loadKDString("检修主资源计划—预排", "ResourcePlanListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// 列表数据绑定后,根据不同的操作入口，隐藏对应的按钮栏
		String pulishStatus = (String) this.getView().getFormShowParameter().getCustomParam("pulishstatus");
		// Any status other than EXECUTE, null included, takes the else branch and hides the push
		// and update buttons instead.
		if(StringUtils.equals(pulishStatus, ResourcePublicStatusEnum.EXECUTE.getValue())) {
			// 资源计划(执行)操作入口
			this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew","tbldel","tblsubmit","tblcheck","executeoperation","bartrackup"});
		} else {
			// 检修主资源计划(预排)操作入口
			this.getView().setVisible(Boolean.FALSE, new String[]{"barpush","updatebtn"});
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		// Opens the configuration form modally and lets the operation continue; no close callback
		// is attached, so nothing here reacts when it closes.
		if(StringUtils.equals("enternumset", key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pmpd_resourceplanconf");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
		}else if(StringUtils.equals("enternumupdate", key)) {
			// Runs the helper's update and then refreshes the list so the new totals show; the
			// operation itself is not cancelled.
			ResourcePlanHelper.updateEnterTotalNumber();
			((ListView) this.getView()).refresh();
		}else if("cancel".equals(key)) {
			// 取消操作，需要填写取消原因
			RefObject<String> afterConfirm = new RefObject<>();
			// The option carries hasCancelReason only when closedCallBack re-invokes cancel, so
			// its presence marks the second pass.
			boolean hasCancelReason = operate.getOption().tryGetVariableValue("hasCancelReason", afterConfirm);
			if(!hasCancelReason) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("pmpd_resourceplan_cancel");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.EDIT);
				showParameter.setCloseCallBack(new CloseCallBack(this,"cancelCallBack"));
				this.getView().showForm(showParameter);
				// Cancelling ends this first pass; the real cancel runs again from cancelCallBack
				// once a reason comes back.
				args.setCancel(true);
			}
		}else if("cancelvalidation".equals(key) || "entrancevalidation".equals(key) || "departurevalidation".equals(key)) {
			ListView view = (ListView) this.getView();
			// Zero or several selected rows both fail, e.g. two selected rows give size 2 and the
			// operation is cancelled with a tip naming the intended action.
			int size = view.getSelectedRows().getPrimaryKeyValues().length;
			if(size != 1) {
				if("cancelvalidation".equals(key)) {
					getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行取消操作。", "ResourcePlanListPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
				} else if("entrancevalidation".equals(key)) {
					getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行入场操作。", "ResourcePlanListPlugin_3", "mmc-pmpd-formplugin", new Object[0]));
				} else if("departurevalidation".equals(key)) {
					getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行离场操作。", "ResourcePlanListPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
				}
				args.setCancel(true);
			}
		}else if("entrance".equals(key) || "departure".equals(key)) {
			// 入场、离场操作，需要选择开始时间
			RefObject<String> afterConfirm = new RefObject<>();
			// startDate is set only by timeCallBack, so its absence means no time has been picked
			// yet.
			boolean hasTime = operate.getOption().tryGetVariableValue("startDate", afterConfirm);
			if(!hasTime) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("pmpd_resourceplan_time");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.EDIT);
				// The key goes to the dialog as optionType so the callback can re-run the same
				// operation, and id takes the first selected row, which needs at least one
				// selection; after the validation step exactly one is selected.
				showParameter.setCustomParam("optionType", key);
				showParameter.setCustomParam("id", args.getListSelectedData().get(0).getPrimaryKeyValue());
				showParameter.setCloseCallBack(new CloseCallBack(this,"timeCallBack"));
				this.getView().showForm(showParameter);
				args.setCancel(true);
			}
		}
	}

	@Override
    public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
        // A blank or missing status adds no status filter, so every publish status is listed.
        String pulishStatus = (String) this.getView().getFormShowParameter().getCustomParam("pulishstatus");
        if(StringUtils.isNotBlank(pulishStatus)) {
        	e.getQFilters().add(new QFilter("pulishstatus", "=", pulishStatus));
        }
        // When the parent is a pmpd_monthhourbill list, rows are further limited to pulishstatus
        // "0", on top of any filter added above.
        if(getView().getParentView()  instanceof ListView) {
        	ListView view = (ListView) getView().getParentView();
            if(StringUtils.equals(view.getBillFormId(), "pmpd_monthhourbill")){
            	 e.getQFilters().add(new QFilter("pulishstatus", "=","0"));
            }
        }
    }	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		OperationResult result = args.getOperationResult();
		// 填写原因（取消原因、入场时间、离场时间）
		if(Objects.nonNull(result) && result.isSuccess()) {
			if(StringUtils.equals("cancelvalidation", operateKey)) {
				// Invoking cancel here enters beforeDoOperation without hasCancelReason, which
				// opens the reason dialog.
				this.getView().invokeOperation("cancel");
			}
			if(StringUtils.equals("entrancevalidation", operateKey)) {
				this.getView().invokeOperation("entrance");
			}
			if(StringUtils.equals("departurevalidation", operateKey)) {
				this.getView().invokeOperation("departure");
			}
			// Only entrance and departure refresh here; a completed cancel leaves the list as it
			// is.
			if(StringUtils.equals("departure", operateKey) || StringUtils.equals("entrance", operateKey)) {
				((ListView) this.getView()).refresh();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if(StringUtils.equals("cancelCallBack", actionId)) {
			// 取消操作回调方法
			Object returnData = event.getReturnData();
			// With no returned data nothing is re-invoked, so the cancelled first pass is the end
			// of it.
			if(Objects.nonNull(returnData)) {
				OperateOption cancelOption = OperateOption.create();
				cancelOption.setVariableValue("cancelReason", (String)((Map) returnData).get("cancelReason"));
				// Setting hasCancelReason makes beforeDoOperation let this second cancel through
				// instead of reopening the dialog.
				cancelOption.setVariableValue("hasCancelReason", "true");
				this.getView().invokeOperation("cancel", cancelOption);
			}
		} else if(StringUtils.equals("timeCallBack", actionId)) {
			//  入场、离场操作，选择开始时间回调方法
			Object returnData = event.getReturnData();
			if(Objects.nonNull(returnData)) {
				OperateOption cancelOption = OperateOption.create();
				Map<String,String> returnMap = (Map<String,String>) returnData;
				cancelOption.setVariableValue("startDate", returnMap.get("startDate"));
				String endDate = returnMap.get("endDate");
				// endDate is copied only when not blank, so an empty end date leaves that variable
				// unset.
				if (StringUtils.isNotBlank(endDate)) {
					cancelOption.setVariableValue("endDate", returnMap.get("endDate"));
				}
				// optionType is the key beforeDoOperation handed to the dialog, so this re-runs
				// entrance or departure, now with startDate set.
				this.getView().invokeOperation(returnMap.get("optionType"), cancelOption);
			}
		}
	}

}
