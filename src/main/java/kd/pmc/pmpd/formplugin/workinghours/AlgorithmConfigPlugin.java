/*
 * Handles the modal algorithm picker: on btnok it returns the selected method key to the opener's
 * close callback and then closes.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 算法配置客户端插件
 */
public class AlgorithmConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String method = (String) this.getModel().getValue("method");
            this.getView().returnDataToParent(method);
            this.getView().close();
        }
    }
}
