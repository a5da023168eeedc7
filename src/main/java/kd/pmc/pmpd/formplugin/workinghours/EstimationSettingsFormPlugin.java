/*
 * Confirms an estimation settings dialog. When btnok is clicked it reads the method choice and the
 * estimate and standard flags from the form model, and it will not continue unless at least one
 * flag is set. It then hands the three values back to the opening form as a map and closes the
 * dialog.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EstimationSettingsFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            boolean estimate = (boolean) this.getModel().getValue("estimate");
            boolean standard = (boolean) this.getModel().getValue("standard");
            // With both flags false no estimation range was picked, so the tip is shown and the
            // dialog stays open with nothing returned.
            if (!estimate && !standard) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一种估算范围。", "EstimationSettingsFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }
            String method = (String) this.getModel().getValue("method");
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(3);
            returnDataMap.put("method", method);
            returnDataMap.put("estimate", estimate);
            returnDataMap.put("standard", standard);
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }
}
