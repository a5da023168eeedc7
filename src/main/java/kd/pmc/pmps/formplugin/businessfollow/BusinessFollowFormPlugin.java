/*
 * Drives the business follow-up bill form. On the businessno field, the F7 list is filtered by
 * CommonUtils.getBusinessNoData, and viewing a detail opens the linked pmps_bismanage bill in a
 * new main tab. The bar_template toolbar item opens a modal template list. When that list closes
 * with an id, the pmps_businessfollow template is loaded and its rows replace every row of
 * entryentity. The action id "bar_template" links the opening step in itemClick to the handling
 * step in closedCallBack.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.business.common.CommonUtils;

public class BusinessFollowFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Toolbar key whose item clicks are routed to itemClick.
	 */
	private static final String KEY_MAINBAR = "tbmain";

	@Override
    public void registerListener(EventObject e) {
		this.addItemClickListeners(KEY_MAINBAR);
		
		BasedataEdit businessno = (BasedataEdit)this.getView().getControl("businessno");
		businessno.addBeforeF7SelectListener(this);
		businessno.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
			@Override
			public void accept(BeforeF7ViewDetailEvent e) {
				 // Cancelling suppresses the default detail view, so only the form opened by
				 // showDetailForm appears.
				 e.setCancel(true);
				 showDetailForm(e.getPkId());
				
			}
		});
		
		
		BasedataEdit accordingperson = (BasedataEdit)this.getView().getControl("accordingperson");
		// accordingperson also raises beforeF7Select, but no case there matches its name, so its
		// list keeps its default filter.
		accordingperson.addBeforeF7SelectListener(this);
	}

	/**
	 * Opens the pmps_bismanage bill with the given primary key as a new main tab inside the tabap
	 * container.
	 */
	public void showDetailForm(Object id) {
		BillShowParameter param = new BillShowParameter();
		param.setPkId(id);
		param.setFormId("pmps_bismanage");
		param.getOpenStyle().setTargetKey("tabap");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}
    
    /**
	 * 菜单按钮单击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		if (evt.getItemKey().equals("bar_template")) {
			FormShowParameter listShowParameter = new FormShowParameter();
			listShowParameter.setFormId("pmps_bisfollow_f7_list");
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			listShowParameter.setStatus(OperationStatus.VIEW);

			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("880");
			styleCss.setHeight("480");
			listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
			// This action id must match the one checked in closedCallBack, or the returned
			// template id is ignored.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_template"));
			this.getView().showForm(listShowParameter);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 业务跟进模板
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "bar_template")) {
			// With no return data the existing entry rows are left as they are.
			if (null != closedCallBackEvent.getReturnData()) {
				// The template list returns the template's id.
				Object id = closedCallBackEvent.getReturnData();			
				// The template's own entryentity rows are the source that is copied into this
				// form.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,"pmps_businessfollow");
				this.updateEntryRow(obj.getDynamicObjectCollection("entryentity"));
			}
		}
	}

	private void updateEntryRow(DynamicObjectCollection srcobjs) {
		if (srcobjs != null) {
			// The collection is fetched before deleteEntryData, and the new rows are added to it
			// afterwards. The template therefore replaces the rows rather than appending: 3
			// existing rows plus a 2-row template leave 2 rows.
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			this.getModel().deleteEntryData("entryentity");
			for (int i = 0; i < srcobjs.size(); i++) {
				DynamicObject addNew = dynamicObjectCollection.addNew();
				DynamicObject obj = srcobjs.get(i);
				// Fields are mapped by name: bizopportunityphase is copied as is, followupcontent
				// goes to accordingcontent, and followuser goes to accordingperson.
				addNew.set("bizopportunityphase", obj.get("bizopportunityphase"));// 商机阶段
				addNew.set("accordingcontent", obj.get("followupcontent"));
				addNew.set("accordingperson", obj.getDynamicObject("followuser"));

			}
			// Rows were added directly on the data entity, so the cache and the grid are refreshed
			// for them to show.
			this.getModel().updateCache();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		 QFilter qfilter = null;
	        // The property name picks the filter. Only businessno gets one; any other field leaves
	        // qfilter null and its list unchanged.
	        String sourceID = evt.getProperty().getName();	      
	        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
	        switch (sourceID) {
	            case "businessno":
	           	 qfilter = CommonUtils.getBusinessNoData();
	                break;
	            }
	            if (qfilter != null) {
	                showParameter.getListFilterParameter().setFilter(qfilter);
		}

	}
}
