/*
 * Dialog that edits the remark of a pmpd_resourceplan_record. The id and remark custom params are
 * read when data is created and when OK is clicked. OK saves the text to remark_tag, hands it back
 * to the parent view and closes the dialog.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修改备注：显示调整记录（pmpd_resourceplan_record）的备注（自定义参数remark），确定时把修改后的备注保存到
 * 该记录（自定义参数id）的remark_tag，然后关闭，由调整记录列表刷新显示
 */
public class AlterRemarkPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";

    private static final String KEY_REMARK = "remark";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is listened to; closing by any other means saves nothing.
        addClickListeners(KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Prefills the editor with the remark passed by the caller.
        getModel().setValue(KEY_REMARK, getView().getFormShowParameter().getCustomParam(KEY_REMARK));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
            Object id = getView().getFormShowParameter().getCustomParam("id");
            // Loads the record named by the id custom param.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "pmpd_resourceplan_record");
            String remark = (String) getModel().getValue(KEY_REMARK);
            record.set("remark_tag", remark);
            SaveServiceHelper.save(new DynamicObject[]{record});
            // The edited text is returned before closing so the parent can show it without
            // reloading.
            getView().returnDataToParent(remark);
            getView().close();
        }
    }
}
