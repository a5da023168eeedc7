// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    /** The operation's entry in the form's "operations" metadata, or null. */
    private com.alibaba.fastjson.JSONObject meta() {
        com.alibaba.fastjson.JSONObject form = getView() == null ? null : kd.bos.stub.Metadata.form(getView().getEntityId());
        com.alibaba.fastjson.JSONObject ops = form == null ? null : form.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(getOperateKey());
    }

    /** The permission item the operation needs: "permission" of its metadata, else its key. */
    public String getPermissionItemId() {
        com.alibaba.fastjson.JSONObject meta = meta();
        return meta == null || meta.getString("permission") == null ? getOperateKey() : meta.getString("permission");
    }

    /** The operation's caption: "name" of its metadata, else its key. */
    public String getOperateName() {
        com.alibaba.fastjson.JSONObject meta = meta();
        return meta == null || meta.getString("name") == null ? getOperateKey() : meta.getString("name");
    }
}
