package kd.pmc.pmpd.formplugin.base.predict;

import java.util.EventObject;

import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * <p><b>项目预测规则树形列表</b></p>
 */
public class PredictTreeList extends StandardTreeListPlugin {

    /**
     * 初始化树工具栏
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        // 隐藏树工具栏的新增、修改、删除按钮
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }
}
