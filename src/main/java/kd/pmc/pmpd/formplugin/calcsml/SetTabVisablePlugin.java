/*
 * After data binding, hides the titleapanel control and sends conentpanel a metadata update that
 * sets a zero-width white border value under four keys.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.container.Container;

/**
 * @Description SetTabVisablePlugin 动态隐藏某标签页
 */
public class SetTabVisablePlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"titleapanel"});
        Container panel = this.getView().getControl("conentpanel");
        // The payload is nested as {s: {b: {r, b, t, l}}}. Only the outer map reaches
        // updateControlMetadata, so the nesting must stay exactly as built here.
        Map<String, Object> ctrl = new HashMap(4);
        ctrl.put("r", "0px solid #ffffff");
        ctrl.put("b", "0px solid #ffffff");
        ctrl.put("t", "0px solid #ffffff");
        ctrl.put("l", "0px solid #ffffff");
        Map<String, Object> data = new HashMap(1);
        data.put("b", ctrl);
        Map<String, Object> dataa = new HashMap(1);
        dataa.put("s", data);
        this.getView().updateControlMetadata("conentpanel", dataa);

    }
}
