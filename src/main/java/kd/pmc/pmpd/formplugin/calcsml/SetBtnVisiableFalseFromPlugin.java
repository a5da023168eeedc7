/*
 * Hides the bar_new, bar_del, bar_modify and bar_submit toolbar items each time the form's data is
 * bound.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description SetBtnVisiableFalseFromPlugin 设置按钮不可见
 */
public class SetBtnVisiableFalseFromPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This runs after super.afterBindData, so it hides the items again on every rebind.
        this.getView().setVisible(false, new String[] { "bar_new", "bar_del", "bar_modify", "bar_submit" });
    }

}
