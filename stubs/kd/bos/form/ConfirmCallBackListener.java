// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

/** Names the callback id and the plugin whose confirmCallBack hears the answer. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
