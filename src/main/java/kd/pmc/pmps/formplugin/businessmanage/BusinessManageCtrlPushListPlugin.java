/*
 * Before the tblproject toolbar item runs on the business opportunity list, reads billno and
 * selfstatus for every selected row. If any row's status is not the active code "0", a tip lists
 * those bill numbers and the click is cancelled.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商机管理列表插件
 */
public class BusinessManageCtrlPushListPlugin extends AbstractListPlugin {
	public static final String STATUS_ACTIVE = "0"; // 活动状态编码
	public static final String SYSTEM_TYPE = "mmc-pmpd-formplugin"; // 系统代码
	/**
	 * The class name serves as the algo key for the DataSet query.
	 */
	private static final String algokey = BusinessManageCtrlPushListPlugin.class.getName();

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("tblproject".equals(itemKey)) {
			Boolean needCancle = Boolean.FALSE;
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			if (StringUtils.isNotBlank(selectedRows)) {
				Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
				DataSet ds = QueryServiceHelper.queryDataSet(algokey, "pmps_bismanage", "id,billno,selfstatus",
						new QFilter[] { new QFilter("id", "in", primaryKeyValues) }, null);
				if (!ds.isEmpty()) {
					StringBuilder tipsBuilder = new StringBuilder();
					for (Row row : ds) {
						// Example: A001 with status 0, A002 with status 1 and A003 with status 2
						// give the tip "A002，A003" and cancel the click.
						if (!STATUS_ACTIVE.equals(row.getString("selfstatus"))) {
							if (tipsBuilder.length() > 0)
								tipsBuilder.append("，");
							tipsBuilder.append(row.getString("billno"));
							needCancle = Boolean.TRUE;
						}
					}
					if (needCancle) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"单据：%s 商机非活动状态，无法立项。\n", "BusinessManageCtrlPushListPlugin_0", SYSTEM_TYPE, new Object[0]),
								tipsBuilder.toString()));
						evt.setCancel(Boolean.TRUE);
					}
				}
				// The DataSet is closed after iteration, including when it was empty.
				ds.close();
			}
		}

	}
}
