/*
 * Backs a dialog for picking business follow-up templates. After data binding it lists the id,
 * number and name of the pmps_businessfollow records whose status is C. Entering search text
 * re-queries with the same status, matching by number or name prefix. Clicking a number opens that
 * record read-only in a modal, and btnok returns the first selected row's id to the parent form
 * before closing.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务跟进模板apf7弹窗插件
 */
public class BusinessFollowTemplateF7Plugin extends AbstractFormPlugin
		implements SearchEnterListener, HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
		entry.addHyperClickListener(this);
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	/**
	 * Appends rows without clearing existing ones, so any caller that refills the grid must delete
	 * the entry data first, as search does.
	 */
	private void updateEntryRow(DynamicObjectCollection srcobjs) {
		if (srcobjs != null) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < srcobjs.size(); i++) {
				DynamicObject addNew = dynamicObjectCollection.addNew();
				addNew.set("id", srcobjs.get(i).get("id"));
				addNew.set("number", srcobjs.get(i).get("number"));
				addNew.set("name", srcobjs.get(i).get("name"));
			}
			this.getModel().updateCache();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		if (StringUtils.equals("number", evt.getFieldName())) {
			BillShowParameter showParameter = new BillShowParameter();
			// Takes the clicked row.
			showParameter.setPkId(this.getModel().getValue("id", evt.getRowIndex()));
			showParameter.setFormId("pmps_businessfollow");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.VIEW);
			// Passes flag = "1" as a custom parameter to the opened form.
			showParameter.setCustomParam("flag", "1");
			this.getView().showForm(showParameter);

		}

	}

	@Override
	public void click(EventObject evt) {
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		int[] rows = entry.getSelectRows();
		// With nothing selected the click is ignored and the dialog stays open.
		if (rows.length == 0) {
			return;
		}
		// Only the first selected row counts: with rows [2, 5] selected, the id of row 2 is
		// returned.
		this.getView().returnDataToParent(this.getModel().getValue("id", rows[0]));
		this.getView().close();
	}

	@Override
	public void afterBindData(EventObject e) {
		QFilter filter = new QFilter("status", "=", "C");
		DynamicObjectCollection srcobjs = QueryServiceHelper.query("pmps_businessfollow", "id, number, name",
				filter.toArray());
		this.updateEntryRow(srcobjs);
	}

	@Override
	public void search(SearchEnterEvent paramSearchEnterEvent) {
		String searchText = paramSearchEnterEvent.getText();
		// Blank or whitespace-only text returns early and keeps the current rows, so the full list
		// is not reloaded.
		if (searchText == null || searchText.trim().length() == 0) {
			return;
		}
		searchText = searchText.trim();
		// The trailing % makes this a prefix match: "BF" matches numbers or names starting with
		// BF.
		QFilter searchQFilter = new QFilter("number", "like", searchText + "%").or("name", "like", searchText + "%");
		// Clearing is required here because updateEntryRow only appends.
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection srcobjs = QueryServiceHelper.query("pmps_businessfollow", "id, number, name",
				new QFilter[] { searchQFilter, new QFilter("status", "=", "C") });
		this.updateEntryRow(srcobjs);

	}
}
