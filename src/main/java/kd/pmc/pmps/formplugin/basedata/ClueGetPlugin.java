/*
 * Limits the claimed-clue list to rows whose creator is the signed-in user. It also reloads the
 * grid after a successful closeoff or openon operation, so the list shows the new state at once.
 */
package kd.pmc.pmps.formplugin.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 线索领取列表插件
 */
public class ClueGetPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取当前用户
        RequestContext requestContext = RequestContext.get();
        // The context returns the user id as a string, so it is parsed to a long to match the
        // creator reference.
        long userId = Long.parseLong(requestContext.getUserId());
        // 查询列表过滤条件-创建人
        QFilter managernumber = new QFilter("creator", "=", userId);
        e.getQFilters().add(managernumber);
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Failed operations, and operations with no result object, leave the grid as it is.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && (StringUtils.equals("closeoff", key) || StringUtils.equals("openon", key))) {
            BillList list = this.getView().getControl("billlistap");
            list.refresh();
        }
    }

}
