/*
 * Keeps a rich-text editor and the content_tag field in step. Before data binding, content_tag is
 * copied into the editor. Before a save or submit operation, the editor's text is written back to
 * content_tag, so the stored value is whatever the editor holds at that moment.
 */
package kd.pmc.pmpd.formplugin.project;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class ProjectMeetingEidtPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = getModel();
        //获取存入数据库的文本内容
        String content=(String)getModel().getValue("content_tag");
        // A null content_tag leaves the editor as it is.
        if(content!=null){
            //设置富文本编辑器内容
            RichTextEditor edit = (RichTextEditor)getView().getControl("richtexteditorap");
            edit.setText(content);
        }
        // Filling the editor on open is not a user edit, so the model is marked unchanged and
        // opening the bill alone does not count as unsaved work.
        dataModel.setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only save and submit copy the text back; other operations leave content_tag as it was.
        if("save".equals(operateKey)||"submit".equals(operateKey)){
            RichTextEditor edit = (RichTextEditor)getView().getControl("richtexteditorap");
            // Without the control, content_tag keeps its earlier value.
            if(edit!=null){
                //获取富文本编辑器内容，存入数据库
                getModel().setValue("content_tag",edit.getText());
            }
        }


    }
}
