/*
 * Hides the btnnew, btnedit and btndel toolbar buttons so that this list cannot create, edit or
 * delete records. It sets all three hidden when listeners are registered and again before data is
 * bound.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 线索管理员列表
 */
public class ClueManagerListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"btnnew"});
        this.getView().setVisible(false, new String[]{"btnedit"});
        this.getView().setVisible(false, new String[]{"btndel"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getView().setVisible(false, new String[]{"btnnew"});
        this.getView().setVisible(false, new String[]{"btnedit"});
        this.getView().setVisible(false, new String[]{"btndel"});
    }
}
