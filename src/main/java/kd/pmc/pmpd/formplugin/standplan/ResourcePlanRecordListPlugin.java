/*
 * Lists resource plan records, filling the adjustresult and remark columns of each page from the
 * records' adjustresult_tag and remark_tag fields with one query per page. The alterremark
 * operation opens a modal remark editor for the focused row, and any closed dialog refreshes the
 * list.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResourcePlanRecordListPlugin extends AbstractListPlugin {
	
	public void beforePackageData(BeforePackageDataEvent e) {
		DynamicObjectCollection pageData = e.getPageData();
		Set<Long> ids = pageData.stream().map(data->data.getLong("id")).collect(Collectors.toSet());
		// The ids come from distinct primary keys, so each id is put once into the maps below, whose
		// values may be null.
		DynamicObjectCollection coll = QueryServiceHelper.query("pmpd_resourceplan_record", "id,adjustresult_tag,remark_tag", new QFilter("id", "in", ids).toArray());
		// Collecting through HashMap::put keeps null tag values, which Collectors.toMap would
		// reject with an exception.
		Map<Long,String> rsmap = coll.stream().collect(HashMap<Long,String>::new, (m,co)->m.put(co.getLong("id"), co.getString("adjustresult_tag")), HashMap::putAll);
		// A second pass over the same query result builds the remark map.
		Map<Long,String> rmmap = coll.stream().collect(HashMap<Long,String>::new, (m,co)->m.put(co.getLong("id"), co.getString("remark_tag")), HashMap::putAll);
		for(DynamicObject data : pageData) {
			// A row whose id matched no queried record gets null in both columns.
			data.set("adjustresult", rsmap.get(data.getLong("id")));
			data.set("remark", rmmap.get(data.getLong("id")));
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if(StringUtils.equals(args.getOperateKey(), "alterremark")) {
			BillList billList = this.getControl("billlistap");
			// The focused row, not the selection, decides which record is edited; the full record
			// is loaded to read its current remark.
			Object focusRowPkId = billList.getFocusRowPkId();
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId, "pmpd_resourceplan_record");
			showAlterRemarkForm(dynamicObject);
		}
	}
	
	private void showAlterRemarkForm(DynamicObject dynamicObject) {
		//显示编辑单据
		String remark = dynamicObject.getString("remark_tag");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pmpd_alterremarkui");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback's action id is not checked in closedCallBack, so any closing of this dialog
		// triggers the refresh.
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"alterremark"));
		// The dialog receives the current remark and the record id as custom parameters.
		formShowParameter.getCustomParams().put("remark", remark);
		formShowParameter.getCustomParams().put("id", dynamicObject.get("id"));
		this.getView().showForm(formShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);
		// Refreshes after every closed dialog, whatever its action id, even when nothing was
		// returned.
		BillList billList = this.getControl("billlistap");
		billList.refreshData();
	}
}
