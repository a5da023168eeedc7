// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

/** Names the plugin (an instance or its class name) whose closedCallBack hears the child form close. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin instanceof String ? (String) plugin : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
