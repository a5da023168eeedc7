/*
 * Shows the milestones of the project chosen in entry_project inside the project_milestone
 * container. The milestone page is opened once, and its page id is kept in the page cache under
 * "projectmilestone". Later row clicks reuse that page by updating its projectid parameter and
 * refreshing it.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class ResourcePlanProjectMileStonePlugin extends AbstractBillPlugIn implements RowClickEventListener {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid projectEntry = this.getControl("entry_project");
		if (projectEntry != null) {
			projectEntry.addRowClickListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 默认显示第一行项目的里程碑
		int rowCount = this.getModel().getEntryRowCount("entry_project");
		// With no project rows the milestone page still opens, with projectId 0.
		long projectId = 0;
		if (rowCount > 0) {
			// The cast expects projcet_id to hold a Long.
			projectId = (long) this.getModel().getValue("projcet_id", 0);
		}
		showMileStone(projectId);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		// A negative row index is ignored.
		if (row >= 0) {
			long projectId = (long) this.getModel().getValue("projcet_id", row);
			showMileStone(projectId);
		}
	}

	private void showMileStone(long projectId) {
		// 首次在容器中打开里程碑页面，之后刷新已打开的页面
		String pageId = this.getPageCache().get("projectmilestone");
		if (StringUtils.isBlank(pageId)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("fmm_project_milestone");
			formShowParameter.setCustomParam("projectid", projectId);
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey("project_milestone");			
			this.getView().showForm(formShowParameter);
			pageId = formShowParameter.getPageId();
			this.getPageCache().put("projectmilestone", pageId);
		} else {
			// The cached page id locates the page opened earlier, so the first showForm must have
			// run before this branch.
			IFormView view = this.getView().getView(pageId);
			view.getFormShowParameter().setCustomParam("projectid", projectId);
			view.invokeOperation("refresh");
			this.getView().sendFormAction(view);
		}
	}
}
