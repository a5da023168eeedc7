/*
 * Form plugin for a single clue that switches the customer entry between a base-data field and a
 * free-text name, based on custtype. It applies this switch both when data is bound and whenever
 * custtype changes. Before the cluemanager picker opens, the current user must have a
 * pmps_cluemanagerorg entry whose group number is administrator. Before the businessmanager picker
 * opens, speciallogo must be false, and the picker is limited to users from ClueManagerOrgUtils.
 * After an F7 selection, the clue status pair is recomputed on this record and on any pmps_clueget
 * record with the same bill number, and both are saved at once.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.util.ClueManagerOrgUtils;

/**
 * 线索管理表单插件
 */
public class ClueManageFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
        // Runs the same visibility switch as a custtype change, so a loaded record opens with the
        // right customer field shown.
        this.propertyCusttypeValue((String) getModel().getValue("custtype"));
	}

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit control = this.getControl("cluemanager");
		control.addBeforeF7SelectListener(this);

		// The businessmanager and saleorg controls are null-checked, so a layout without them
		// still registers. Choosing either one triggers afterF7Select, which recomputes the
		// status.
		BasedataEdit businessmanager = this.getControl("businessmanager");
		if (null != businessmanager) {
			businessmanager.addBeforeF7SelectListener(this);
			businessmanager.addAfterF7SelectListener(this);
		}
		
		BasedataEdit saleOrg = this.getControl("saleorg");
		if(null != saleOrg) {
			saleOrg.addAfterF7SelectListener(this);
		}

		super.registerListener(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataEntityProperty property = beforeF7SelectEvent.getProperty();
		String name = property.getName();
		if (StringUtils.equals("cluemanager", name)) {
			// 获取当前用户id
			RequestContext requestContext = RequestContext.get();
			long userId = requestContext.getCurrUserId();
			// 过滤条件
			QFilter managernumber = new QFilter("managernumber", "=", userId);
			// 查询线索管理组织
			DynamicObject manager = BusinessDataServiceHelper.loadSingle("pmps_cluemanagerorg", "group", new QFilter[]{managernumber});
			// 判断是否为空
			if (null == manager) {
				// A user with no clue-manager-org entry is refused with the same message as a
				// non-administrator.
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只有超级管理员才能分配“线索管理”权限。", "ClueManageFormPlugin_0", "mmc-pmpd-formplugin"));
				return;
			}
			// 判断线索管理组织是否是超级管理员
			DynamicObject group = (DynamicObject) manager.get("group");
			String groupNumber = group.getString("number");
			if (!StringUtils.equals("administrator", groupNumber)) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只有超级管理员才能分配“线索管理”权限。", "ClueManageFormPlugin_0", "mmc-pmpd-formplugin"));
				return;
			}
		} else if (StringUtils.equals("businessmanager", name)) {
			Object speciallogo = this.getModel().getValue("speciallogo");
			// A missing speciallogo value blocks the picker just as true does; only a value that
			// parses as false lets it open.
			if (null == speciallogo || Boolean.parseBoolean(speciallogo.toString())) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("该线索为登记人专有，无法分配。", "ClueManageFormPlugin_2", "mmc-pmpd-formplugin"));
				return;
			}
			// Adds an id-in filter to the list the F7 will show. The cast assumes the F7 opens a
			// list form.
			QFilter filter = new QFilter("id", "in", ClueManagerOrgUtils.getClueManagerOrgUser());
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(filter);
			FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setCaption(ResManager.loadKDString("商机管理员", "ClueManageFormPlugin_1", "mmc-pmpd-formplugin"));
			beforeF7SelectEvent.setFormShowParameter(formShowParameter);
		}
	}
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("custtype".equals(propName)) {
            // Only the first change is read, which is enough for a single-value header field.
            ChangeData data = e.getChangeSet()[0];
            String selectValue = (String)data.getNewValue();
            this.propertyCusttypeValue(selectValue);
        }
    }
	
	/**
	 * "A" shows custname and makes it required, hiding custbigname. Any other value, including
	 * null on a blank form, does the reverse, so exactly one of the two fields is required.
	 */
	private void propertyCusttypeValue(String propValue) {

		BasedataEdit custname = (BasedataEdit)getView().getControl("custname");
		TextEdit custbigname = (TextEdit)getView().getControl("custbigname");
		if("A".equals(propValue)) {
			getView().setVisible(Boolean.TRUE, new String[]{"custname"});
			getView().setVisible(Boolean.FALSE, new String[]{"custbigname"});
			
			custname.setMustInput(true);
			custbigname.setMustInput(false);
		}
		else {
			getView().setVisible(Boolean.FALSE, new String[]{"custname"});
			getView().setVisible(Boolean.TRUE, new String[]{"custbigname"});
			
			custname.setMustInput(false);
			custbigname.setMustInput(true);
		}


    }

	@Override
	public void afterF7Select(AfterF7SelectEvent paramAfterF7SelectEvent) {
		// 线索管理实体对象
		DynamicObject clueManageObj = this.getModel().getDataEntity();
		// The matching clue-get record is found by bill number. If it does not exist yet, only
		// this record is updated.
		Object billNo = clueManageObj.get("billno");
		// 过滤条件
		QFilter billNoQFilter = new QFilter("billno", "=", billNo);
		// Looks up the claimed copy by bill number; the result is null when the clue has not been
		// claimed.
		DynamicObject clueGetObj = BusinessDataServiceHelper.loadSingle("pmps_clueget",
				"speciallogo, precluestatus, cluestatus", new QFilter[]{billNoQFilter});

		// 获取商机经理字段值、销售组织字段值
		Object businessManagerObj = clueManageObj.get("businessmanager");
		Object saleOrgObj = clueManageObj.get("saleorg");

		// Both fields set gives precluestatus 2 and cluestatus 3. If either is empty, the values
		// are 3 and 2. For example, picking a business manager while saleorg is still empty gives
		// cluestatus 2.
		if (businessManagerObj != null && saleOrgObj != null) {
			// 如果商机经理和销售组织都有值，线索状态为已分配
			if (clueGetObj != null) {
				clueGetObj.set("precluestatus", "2");
				clueGetObj.set("cluestatus", "3");
			}
			clueManageObj.set("precluestatus","2");
			clueManageObj.set("cluestatus","3");
		} else {
			// 如果商机经理或销售组织为空，线索状态为待分配
			if (clueGetObj != null) {
				clueGetObj.set("precluestatus", "3");
				clueGetObj.set("cluestatus", "2");
			}
			clueManageObj.set("precluestatus","3");
			clueManageObj.set("cluestatus","2");
		}
		
		// 同步客户大名称
		BasedataEdit obj = (BasedataEdit) paramAfterF7SelectEvent.getSource();
		String fieldkey = obj.getFieldKey();
		// Only a selection made on custname copies the customer's name into custbigname.
		if("custname".equals(fieldkey)) {
			DynamicObject custvalue = (DynamicObject)this.getModel().getValue("custname");
			this.getModel().setValue("custbigname", (Object) custvalue.getString("name"));
		}

		// Both records are written straight to storage here, not through the form's save.
		// updateView then redraws the form with the new status values.
		if (clueGetObj != null) {
			SaveServiceHelper.update(clueGetObj);
		}
		SaveServiceHelper.update(clueManageObj);
		this.getView().updateView();
	}
}
