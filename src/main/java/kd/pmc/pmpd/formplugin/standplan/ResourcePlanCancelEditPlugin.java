/*
 * Collects a cancellation reason in a dialog: when OK is clicked it reads the cancelreason field,
 * hands it back to the parent form as a one-entry map and closes the dialog.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ResourcePlanCancelEditPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (KEY_BTNOK.equals(key)) {
            // The parent receives the key cancelReason, and an empty field is sent as a null value
            // instead of calling toString on null.
            Map<String, String> returnMap = new HashMap<>(1);
            Object cancelreason = getModel().getValue("cancelreason");

            returnMap.put("cancelReason", Objects.isNull(cancelreason)?null:cancelreason.toString());
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }
}
