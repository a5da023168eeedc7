/*
 * Lets the user define a filter condition on each entry row for the entity chosen on that row.
 * Clicking the filtertext control reads the row's entity and saved condition, builds that entity's
 * field tree and opens the botp_condition form modally. When it closes, closedCallBack passes the
 * returned JSON to receiveCondition, which stores it in filter_tag and its readable description in
 * filtertext on the current row.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmpd.common.enums.LowDosageConfigEnums;

/**
 *
 * 低管用量配置（按物料）
 * 过滤器初始化
 */
public class LowDosageConfigEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LowDosageConfigEnums.filtertext.name());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String oid = source.getKey();
        //点击过滤器控件
        if (StringUtils.equals(oid, LowDosageConfigEnums.filtertext.name())) {
            doClickFilterText();
        }
    }

    /**
     * An entity must be chosen on the current entry row; without one, only a tip is shown and no
     * form opens.
     */
    private void doClickFilterText() {
        BillEntityType mainType = this.getEntityMainType(this.getModel());
        if (mainType == null) {
            getView().showTipNotification(ResManager.loadKDString("请先确定实体对象。", "LowDosageConfigEdit_0", "mmc-pmpd-formplugin", new Object[0]));
        } else {
            int row = this.getModel().getEntryCurrentRowIndex(LowDosageConfigEnums.entryentity.name());
            //获取条件公式
            String conditionJson = (String) this.getModel().getValue(LowDosageConfigEnums.filter_tag.name(), row);
            QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainType);
            // Builds the field tree of the chosen entity and serializes it to JSON, since custom
            // parameters carry it to the condition form as a string.
            TreeNode billTreeNode = QueryEntityParseHelper.buildBillTreeNodes(parameter, false, null);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            showConditionForm(conditionJson, mainType.getName(), fldNodes, LowDosageConfigEnums.filtertext.name());
        }
    }

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback action id is the filtertext key, which closedCallBack compares to route the
        // result back.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * Reads the entity base data on the current row and looks up its metadata, using the primary
     * key as the entity number; the cast requires that entity to be a bill entity type.
     */
    private BillEntityType getEntityMainType(IDataModel model) {
        int row = model.getEntryCurrentRowIndex(LowDosageConfigEnums.entryentity.name());
        DynamicObject entityObj = (DynamicObject) model.getValue(LowDosageConfigEnums.entity.name(), row);
        if (entityObj == null) {
            return null;
        } else {
            String entityNumber = (String) entityObj.getPkValue();
            BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
            return tgtMainType;
        }
    }

    //公式关闭
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getActionId().equalsIgnoreCase(LowDosageConfigEnums.filtertext.name())) {
            this.receiveCondition((String) e.getReturnData(), LowDosageConfigEnums.entryentity.name(),
                    LowDosageConfigEnums.filter_tag.name(), LowDosageConfigEnums.filtertext.name());
        }
    }

    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // Blank return data leaves both fields unchanged; otherwise the CRCondition is parsed only
        // to get its readable description, while the raw JSON is stored as it is.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            // Here entryEntityKey is always entryentity, so values go to the current row; a blank
            // key would write header fields instead.
            if (StringUtils.isBlank(entryEntityKey)) {
                this.getModel().setValue(conditionFldKey, conditionJson);
                this.getModel().setValue(descFldKey, exprTran);
            } else {
                int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                this.getModel().setValue(conditionFldKey, conditionJson, row);
                this.getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }


}
