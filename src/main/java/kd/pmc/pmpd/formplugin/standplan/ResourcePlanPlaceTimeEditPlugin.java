/*
 * Backs the entry and departure time form as a variant of ResourcePlanEditPlugin. After binding it
 * prepares the inherited default date and date range. It fills read-only labels with the estimated
 * approach and departure times and the rounded repair cycle, then sets the time scale. After an
 * update it returns "ok" to the parent view and writes one Gantt log entry for the split,
 * recording the validation messages when validation failed.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;

/**
 * 入场、退场插件
 */
public class ResourcePlanPlaceTimeEditPlugin extends ResourcePlanEditPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Only this F7 hook is registered and super is not called, so listeners the parent would
		// register are not added on this form; an absent control is skipped.
		BasedataEdit workscopedetail = this.getControl("workscopedetail");
		if (workscopedetail != null) {
			workscopedetail.addBeforeF7SelectListener(this::workScopeDetailBeforeF7Select);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.initDefaultSelectedDate();
		super.initEntryDateRange();
		initLableText();
		this.disableSort();
		this.updateTimeLengthScale((Integer) this.getModel().getValue("unitlength"));
	}

	private void initLableText() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A null time leaves its label untouched.
		if (this.getModel().getValue("estiapproachtime") != null) {
			((Label) this.getControl("estiapproachtimeval"))
					.setText(sdf.format(this.getModel().getValue("estiapproachtime")));
		}
		if (this.getModel().getValue("estideparttime") != null) {
			((Label) this.getControl("estideparttimeval"))
					.setText(sdf.format(this.getModel().getValue("estideparttime")));
		}
		BigDecimal repaircycle = (BigDecimal) this.getModel().getValue("repaircycle");
		Integer unitlength = (Integer) this.getModel().getValue("unitlength");
		// Rounds half-up to unitlength decimals, e.g. 12.345 with unitlength 2 shows 12.35 and
		// with unitlength 0 shows 12.
		repaircycle = repaircycle.setScale(unitlength.intValue(), BigDecimal.ROUND_HALF_UP);
		((Label) this.getControl("repaircycleval")).setText(String.valueOf(repaircycle));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("update".equals(key)) {
			// The parent receives "ok" before the log is written and whether or not validation
			// passed.
			this.getView().returnDataToParent("ok");
			OperationResult result = args.getOperationResult();
			ValidateResultCollection validateResult = result.getValidateResult();
			String billno = (String) this.getModel().getValue("billno");
			GanttLogModel ganttLogModel = new GanttLogModel("pmpd_resourceplan",billno,null,null);
			String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormTag");
			ganttLogModel.setBillFormId(billFormId);
			ganttLogModel.setNumber("breakup");
			ganttLogModel.setName(ResManager.loadKDString("拆分", "ResourcePlanPlaceTimeEditPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
			if(!validateResult.isSuccess()) {
				ganttLogModel.setResult("0");
				// Every message of every validation error is appended followed by CRLF, e.g.
				// errors A and B give "A\r\nB\r\n".
				StringBuilder stringBuilder = new StringBuilder();
				List<ValidateResult> validateErrors = validateResult.getValidateErrors();
				for(ValidateResult validateError : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
					for(OperateErrorInfo operateErrorInfo : allErrorInfo) {
						stringBuilder.append(operateErrorInfo.getMessage());
						stringBuilder.append("\r\n");
					}
				}
				ganttLogModel.setFailCause(stringBuilder.toString());
			} 
			GanttLogUtils.saveLog(ganttLogModel);
		}
	}
}
