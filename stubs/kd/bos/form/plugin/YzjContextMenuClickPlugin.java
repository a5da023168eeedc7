// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.mvc.form.FormView;

/** Opens a mobile chat: the stand-in has no chat service, so the view records the request it would send. */
public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String action, Map<String, Object> data) {
        ((FormView) getView()).show("chat", action + " " + data);
    }
}
