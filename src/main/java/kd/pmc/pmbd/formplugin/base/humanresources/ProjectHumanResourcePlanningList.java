/*
 * Handles the distribution toolbar action on the project-level human resource planning list. A
 * click with key distribution is checked first: exactly one bill must be selected, and the current
 * user must be its creator, one of its administrators or a role administrator. When both checks
 * pass, the bill opens in edit mode in a new main tab with a distribution flag, and closing that
 * tab refreshes the list. When either check fails, a tip is shown and the click is cancelled.
 */
package kd.pmc.pmbd.formplugin.base.humanresources;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmbd.common.util.EnterpriseHumanResourcePoolUtils;
import kd.pmc.pmbd.common.util.ProjectHumanResourcePlanningUtil;

/**
 * 类描述：项目级人力资源规划 - 列表插件
 */
public class ProjectHumanResourcePlanningList extends AbstractListPlugin {
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operateKey = evt.getOperationKey();
        //列表
        BillList control = (BillList)this.getControl("billlistap");
        //选中的数据
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // Other operation keys pass through untouched; the selection is read on every click but
        // used only for distribution.
        if("distribution".equals(operateKey)){
        	distribution(selectedRows, evt);
        }
	}
	
	/**
	 * 触发“分配”请求
	 * @param selectedRows 选中的数据
	 * @param evt 请求事件信息
	 */
	private void distribution(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {
		//判空
        if (selectedRows.isEmpty()) {
        	getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
        			"ProjectHumanResourcePlanningList_0", "mmc-pmpd-formplugin"), 3000);
        	// Cancelling the event stops the platform from running the toolbar operation after the
        	// tip is shown.
        	evt.setCancel(true);
            return;
        }
        //收集选中单据的主键
        Set<Long> keys = new HashSet<>(1);
        // Keys are parsed to Long and collected in a set, so selected rows that share a primary
        // key count as one bill. Choosing two different bills gives a size of 2, which is rejected
        // below.
        for (Object key :selectedRows.getPrimaryKeyValues()) {
            keys.add(Long.parseLong(key.toString()));
        }
        //每次只能选择一张单据
        if(keys.size() != 1){
        	getView().showTipNotification(ResManager.loadKDString("请重新选择数据，每次只能选择一张单据进行分配。",
        			"ProjectHumanResourcePlanningList_1", "mmc-pmpd-formplugin"), 3000);
        	evt.setCancel(true);
            return;
        }
        Long id =keys.iterator().next();
        //判断当前用户是否具备权限
        String selectFields = EnterpriseHumanResourcePoolUtils.getSelects(new String[]{
        		"administrators", "creator", "roleadministrators"});
        QFilter idsFilter = new QFilter("id", "=", id);
        // Loads only the creator, administrator and role administrator fields of the chosen bill,
        // which isAuthority then compares with the current user.
        DynamicObject dyncObj = BusinessDataServiceHelper.loadSingle("pmbd_project_hm_res_pl1", 
        		selectFields, new QFilter[]{idsFilter});
        DynamicObject creator = dyncObj.getDynamicObject("creator");
        DynamicObjectCollection administrators = dyncObj.getDynamicObjectCollection("administrators");
        DynamicObjectCollection roleEntityColl = dyncObj.getDynamicObjectCollection("entryentity");
        String error = isAuthority(roleEntityColl, creator, administrators);
        // A non-null message means none of the three role checks matched the current user.
        if(error != null) {
        	getView().showTipNotification(error, 3000);
        	evt.setCancel(true);
        	return;
        }
        //打开单据进行分配
        showLogForm(id);
	}
	
	/**
	 * 以编辑状态打开单据进行分配
	 * @param  id 主键ID
	 */
	private void showLogForm(long id) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("pmbd_project_hm_res_pl1");
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(id);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The opened form receives the custom parameter distribution with the value distribution,
		// alongside the edit status and bill id.
		formShowParameter.setCustomParam("distribution", "distribution");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "pmbd_project_hm_res_pl1"));
		this.getView().showForm(formShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The only close callback this class registers comes from showLogForm, so each close
		// reloads the list to show what changed during distribution.
		this.getView().invokeOperation("refresh");
	}
	
	/**
	 * 判断当前用户是否具备权限
	 * @param roleEntityColl 角色明细数据
	 * @param creator 创建人
	 * @param administrators 负责人
	 * @return 不具备权限信息，返回空则有权限
	 */
	private String isAuthority(DynamicObjectCollection roleEntityColl,
			DynamicObject creator, DynamicObjectCollection administrators) {
		//当前用户ID
		String userId = RequestContext.get().getUserId();
		//判断是否是创建人
		if(!ProjectHumanResourcePlanningUtil.isAuthority(userId, creator) 
				//判断是否是项目负责人
				&& !ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators)
				//判断是否是角色负责人
				&& ProjectHumanResourcePlanningUtil.getIsRoleAdministrators(
						roleEntityColl, userId).isEmpty()) {
			// Reached only when the user is not the creator, not an administrator and not a role
			// administrator; the message carries the current user's name.
			StringBuilder errorMsg = new StringBuilder();
			//用户【%s】不是负责人,不允许分配。
            errorMsg.append(String.format(ResManager.loadKDString("用户【%s】不是负责人,不允许分配。",
            		"ProjectHumanResourcePlanningList_2", "mmc-pmpd-formplugin"), RequestContext.get().getUserName()));
			return errorMsg.toString();
		}
		// Null signals permission, which is how distribution reads the result.
		return null;
	}

}
