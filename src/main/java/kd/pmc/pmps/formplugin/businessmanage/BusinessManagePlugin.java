/*
 * Base for sub-forms opened from the list. Before binding, it stores the passed bill id in fid,
 * adds entry rows to match the passed array, and hides editing for anyone other than the
 * opportunity person.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public abstract class BusinessManagePlugin extends AbstractFormPlugin {
    /**
     * Entry entity whose rows are created; a subclass must set it through setEntityName before
     * binding runs.
     */
    private String entityName;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 加载数据之前事件
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormView view = (FormView) e.getSource();
        //传递过来的商机单据id
        Long pkid = (Long) view.getFormShowParameter().getCustomParam("pkId");
        this.getModel().setValue("fid",pkid);
        //赋值过程
        JSONArray array = (JSONArray) view.getFormShowParameter().getCustomParam("obj");
        //新建一个局部变量Model，等于插件中的整个数据模型
        IDataModel model = this.getModel();
        // Adds one row fewer than the array size, for example 2 rows for 3 items, and none for 0
        // or 1 item. The obj parameter must be present, or size() fails.
        if(array.size() > 1){
            model.batchCreateNewEntryRow(entityName, array.size()-1);
        }

        Object businessmid = view.getFormShowParameter().getCustomParam("businessmid");//商机人员（业务商机）
        // With no businessmid passed, or one whose text differs from the current user id, both
        // toolbars are hidden and boteam is disabled.
        if(businessmid == null) {
            this.getView().setVisible(Boolean.FALSE, "operatepanel","advcontoolbarap");//隐藏2行按钮
            this.getView().setEnable(Boolean.FALSE, "boteam");
        } else {
            if(!StringUtils.equals(businessmid.toString(), RequestContext.get().getUserId())) {
                this.getView().setVisible(Boolean.FALSE, "operatepanel","advcontoolbarap");//隐藏2行按钮
                this.getView().setEnable(Boolean.FALSE, "boteam");
            }
        }

    }
}
