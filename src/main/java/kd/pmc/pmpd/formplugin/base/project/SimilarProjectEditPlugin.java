/*
 * Drives the edit form for similar-project settings, using modal dialogs to fill header fields and
 * the current row of the "mainelement" and "holdelement" entries. The click handler opens either a
 * value-expression picker or a condition editor and passes the clicked control's key as the
 * close-callback action id. closedCallBack uses that id to choose between receiveCondition and
 * receiveEntityprop. Those methods write the result back after a duplicate check. propertyChanged
 * clears fields that depend on a changed value, and it rejects a hold object whose entity has no
 * basedata field pointing at the project entity, searching nested entries too. The projectorg
 * lookup only offers organizations returned by the org service for "ProjectManageSchemeDefault".
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * 相似项目
 */
public class SimilarProjectEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Project entity number; a basedata property whose base entity equals it counts as a project
     * field in the metadata scans below.
     */
    private static final  String PMPD_PROJECT  = "pmpd_project";
    /**
     * Map key under which the value-expression dialog returns the serialized ExpressionProperty.
     */
    private static final  String prop   = "prop";
    private static final  String NUMBER = "number";




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are also the action ids that closedCallBack switches on, because click
        // passes each key to the dialog's CloseCallBack.
        addClickListeners(new String[]{"filteralias","entityfield","projectfield","holdfilteralias"});
        // Both lookups report to beforeF7Select on this plugin.
        BasedataEdit projectCotl=(BasedataEdit)this.getView().getControl("projectorg");
        projectCotl.addBeforeF7SelectListener(this);
        BasedataEdit holdObjectCotl=(BasedataEdit)this.getView().getControl("holdobject");
        holdObjectCotl.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source= (Control) evt.getSource();
        IDataModel idataModel=this.getModel();
        if (StringUtils.equals(source.getKey(),"filteralias")){
            // The saved condition JSON is handed to the editor so it opens with the existing
            // header match condition.
            String conditionJson = (String) idataModel.getValue("filterjson_tag");
            doClickFilterText("pmpd_project",conditionJson,"filteralias");
        }  else if (StringUtils.equals(source.getKey(),"entityfield")){
            // The field picker needs an entity to browse, so an empty entity object stops here
            // with a tip.
            DynamicObject entityObject= (DynamicObject) idataModel.getValue("entityobject");
            if (entityObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写实体对象。", "SimilarProjectEditPlugin_5", "mmc-pmpd-formplugin", new Object[0]));
            }else {
                String entityNumber= (String) entityObject.getPkValue();
                // Only the focused mainelement row is read; its stored expression JSON is parsed
                // so the picker opens on the earlier choice, and a blank value passes null
                // instead.
                int row = idataModel.getEntryCurrentRowIndex("mainelement");
                String entityfieldprop=(String) idataModel.getValue("entityfieldprop",row);
                String expression = null;
                if (StringUtils.isNotBlank(entityfieldprop)){
                    ExpressionProperty prop=SerializationUtils.fromJsonString(entityfieldprop,ExpressionProperty.class);
                    expression = prop.getExpression();
                }
                showValueExpression(entityNumber,"entityfield",expression);
            }
        }else if (StringUtils.equals(source.getKey(),"projectfield")){
            int row = idataModel.getEntryCurrentRowIndex("mainelement");
            String entityfieldprop=(String) idataModel.getValue("projectfieldprop",row);
            String expression = null;
            if (StringUtils.isNotBlank(entityfieldprop)){
                ExpressionProperty prop=SerializationUtils.fromJsonString(entityfieldprop,ExpressionProperty.class);
                expression = prop.getExpression();
            }
            // Project fields are always picked from the project entity, whatever entity object is
            // set.
            showValueExpression("pmpd_project","projectfield",expression);
        } else if (StringUtils.equals(source.getKey(),"holdfilteralias")){
            // Threshold filters belong to the focused holdelement row and are edited against that
            // row's own hold object.
            int row = idataModel.getEntryCurrentRowIndex("holdelement");
            DynamicObject entityObj= (DynamicObject)  idataModel.getValue("holdobject",row);
            if (entityObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写阈值对象。", "SimilarProjectEditPlugin_6", "mmc-pmpd-formplugin", new Object[0]));
            }else {
                String entityNumber=(String) entityObj.getPkValue();
                String conditionJson = (String) idataModel.getValue("holdfilterjson_tag",row);
                doClickFilterText(entityNumber,conditionJson,"holdfilteralias");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        // Changes that carry no property name are ignored.
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        // Only the first entry of the change set is examined, for both the new and the old value.
        Object newObj = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(propertyName,"holdobject")){
            int row=this.getModel().getEntryCurrentRowIndex("holdelement");
            // The writes below run in init mode, so each changed cell is pushed to the view by the
            // updateView calls made after endInit.
            this.getModel().beginInit();
            // A different hold object invalidates the row's filter, so the filter JSON and its
            // description are cleared even if the new object is then rejected.
            this.getModel().setValue("holdfilterjson_tag",null,row);
            this.getModel().setValue("holdfilteralias",null,row);
            Object oldObj = e.getChangeSet()[0].getOldValue();
            // Clearing the hold object needs no project-field check; the cleared filter cells are
            // refreshed and processing ends.
            if (newObj==null){
                this.getModel().endInit();
                this.getView().updateView("holdfilterjson_tag",row);
                this.getView().updateView("holdfilteralias",row);
                return;
            }
            DynamicObject holdObject= (DynamicObject) newObj;
            String entityNumber=holdObject.getString("number");
            // For example, an entity whose only project reference sits in an entry nested inside
            // another entry still passes, because checkEntryProp recurses.
            boolean existsProjectField=isExistsProjectField(entityNumber);
            if (!existsProjectField){
                this.getView().showTipNotification(ResManager.loadKDString("所选阈值对象不包含项目字段，请检查。", "SimilarProjectEditPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
                // A rejected choice puts the old value back in the same row; the filter stays
                // cleared.
                this.getModel().setValue("holdobject",oldObj,row);
            }
            this.getModel().endInit();
            this.getView().updateView("holdfilterjson_tag",row);
            this.getView().updateView("holdfilteralias",row);
            this.getView().updateView("holdobject",row);
        }else   if (StringUtils.equals(propertyName,"entityobject")){
            // Changing the entity object removes every mainelement row, since their entity-field
            // expressions were picked against the previous entity.
            this.getModel().deleteEntryData("mainelement");
        }
        else if (StringUtils.equals(propertyName,"entityfield")){
            // Clearing the displayed field also clears its stored expression JSON, so later
            // duplicate checks and the picker no longer see the old choice.
            if (newObj == null|| StringUtils.isBlank(newObj)){
                int row = this.getModel().getEntryCurrentRowIndex("mainelement");
                this.getModel().setValue("entityfieldprop",null,row);
                return;
            }
        }
        else if (StringUtils.equals(propertyName,"projectfield")){
            // Same as for the entity field: an empty project field clears the row's
            // projectfieldprop.
            if (newObj == null|| StringUtils.isBlank(newObj)){
                int row = this.getModel().getEntryCurrentRowIndex("mainelement");
                this.getModel().setValue("projectfieldprop",null,row);
                return;
            }
        }
    }

    /**
     * 判断实体对象是否包含项目字段
     */
    private boolean isExistsProjectField(String entityNumber){
        // A blank number counts as "no project field". Entry properties are searched, and the
        // scan continues past them when they hold no project field.
        if (StringUtils.isEmpty(entityNumber)){
            return Boolean.FALSE;
        }
        MainEntityType mEntity = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection dataProperties = mEntity.getProperties();
        for (IDataEntityProperty dataProperty : dataProperties) {
            // Basedata properties are matched on their base entity id; entry properties are handed
            // to checkEntryProp, which searches their row type.
            if (dataProperty instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp)dataProperty).getBaseEntityId();
                if (StringUtils.equals(baseEntityId,PMPD_PROJECT)) {
                    return Boolean.TRUE;
                }
            }
            if (dataProperty instanceof EntryProp && checkEntryProp(dataProperty)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断分录是否包含项目字段
     */
    private boolean checkEntryProp( IDataEntityProperty dataProperty){
        EntryProp entryFields=(EntryProp) dataProperty;
        // Each entry level scans its item type's properties the same way and recurses into nested
        // entries; a null item type yields false.
        IDataEntityType itemType = (IDataEntityType)entryFields.getItemType();
        if (itemType!=null){
            DataEntityPropertyCollection properties = itemType.getProperties();
            for (IDataEntityProperty property :properties){
                if (property instanceof  BasedataProp){
                    String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                    if (StringUtils.equals(baseEntityId,PMPD_PROJECT)) {
                        return Boolean.TRUE;
                    }
                }if (property instanceof EntryProp && checkEntryProp(property)){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }





    /**
     * 界面跳转
     */
    private void showValueExpression(String entityNumber,String sourceKey,String expression) {
        // Opens the value-expression dialog modally; sourceKey becomes the action id that routes
        // the result in closedCallBack.
        FormShowParameter ShowParameter = new FormShowParameter();
        ShowParameter.setFormId("mpdm_valueexpression");
        ShowParameter.setCustomParam("entityNumber", entityNumber);
        ShowParameter.setCustomParam("expression", expression);
        ShowParameter.setCloseCallBack(new CloseCallBack(this, sourceKey));
        ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(ShowParameter);
    }

    private void doClickFilterText(String entityNumber,String conditionJson,String sourceCtrlKey){
        // The entity's metadata is read as a bill entity type; when none is found, a tip naming
        // the requested number is shown and no dialog opens.
        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("系统中不存在标识为[%s]的实体对象，请检查。", "SimilarProjectEditPlugin_3", "bd-mpdm-formplugin", new Object[] { entityNumber }));
            return;
        }
        // The entity's field tree is built and serialized to JSON for the condition editor's
        // "treenodes" parameter.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainType);
        TreeNode billTreeNode = QueryEntityParseHelper.buildBillTreeNodes(parameter, false,null);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        // The entity name from the metadata, not the requested number, is passed on as
        // "entitynumber".
        showConditionForm(conditionJson,mainType.getName(),fldNodes,sourceCtrlKey);
    }

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // The condition editor returns its result as a JSON string, which closedCallBack casts to
        // String.
        showParameter.setFormId("botp_condition");
        showParameter.setCustomParam("formula", conditionJson);
        showParameter.setCustomParam("entitynumber", entityNumber);
        showParameter.setCustomParam("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "filteralias")) {
            //匹配条件
            String returndata=(String)e.getReturnData();
            // A null entry key makes receiveCondition write the header fields instead of an entry
            // row.
            receiveCondition(returndata,null,"filterjson_tag","filteralias");
        }else if (StringUtils.equals(actionId, "holdfilteralias")) {
            //阈值条件
            String returndata=(String)e.getReturnData();
            receiveCondition(returndata,"holdelement","holdfilterjson_tag","holdfilteralias");
        }else if  (StringUtils.equals(actionId,"entityfield")){
            //实体字段
            receiveEntityprop(e,"entityfield","entityfieldprop");
        } else if  (StringUtils.equals(actionId,"projectfield")){
            //项目字段
            receiveEntityprop(e,"projectfield","projectfieldprop");
        }

    }


    private void receiveEntityprop(ClosedCallBackEvent e,String entityField,String propField){
       // Missing arguments make this a no-op.
       if(e==null||StringUtils.isEmpty(entityField)||StringUtils.isEmpty(propField)){
            return;
       }
        // A null map or one without the "prop" key leaves the row unchanged; here prop still names
        // the string constant, because the local variable of that name is declared further down.
        Map<String, String> returndata =(Map<String, String>) e.getReturnData();
        if (returndata==null||!returndata.containsKey(prop)){
            return;
        }
        IDataModel model=this.getModel();
        // The result always goes to the focused mainelement row, the same row click read from.
        int  rowindex=model.getEntryCurrentRowIndex("mainelement");
        String propStr=returndata.get(prop);
        ExpressionProperty prop=SerializationUtils.fromJsonString(propStr,ExpressionProperty.class);
        // Each choice is checked against the other column of the same row: a new entity field is
        // paired with the row's project field, and a new project field with its entity field.
        boolean isRepeat=Boolean.FALSE;
        if (StringUtils.equals(entityField,"entityfield")){
            isRepeat= checkRepeat(model,rowindex,prop,"projectfieldprop");
        }else   if (StringUtils.equals(entityField,"projectfield")){
            isRepeat= checkRepeat(model,rowindex,prop,"entityfieldprop");
        }
        if (!isRepeat){
            // The display field gets the property's full name, and the prop field keeps the raw
            // JSON that click parses later to preselect the picker.
            model.setValue(entityField,prop.getFullName(),rowindex);
            model.setValue(propField,propStr,rowindex);
        }
    }


    /**
     * 判断实体字段，项目字段是否重复
     */
    private boolean checkRepeat(IDataModel model,int rowindex,ExpressionProperty prop,String keyField){
        Object otherfieldprop =model.getValue(keyField,rowindex);
        // When the other column of this row is still empty, no complete pair exists yet, so
        // nothing can duplicate.
        if (otherfieldprop==null||StringUtils.isBlank(otherfieldprop)){
            return Boolean.FALSE;
        }
        ExpressionProperty otherProp=SerializationUtils.fromJsonString(otherfieldprop.toString(),ExpressionProperty.class);
        String  entityfieldkey=null;
        String  projectFieldKey=null;
        // The new and stored expressions are placed in the entity and project slots according to
        // the side being edited, so the comparison below is always entity-to-entity and
        // project-to-project.
        if (StringUtils.equals(keyField,"projectfieldprop")){
            entityfieldkey=prop.getExpression();
            projectFieldKey=otherProp.getExpression();
        }else {
            entityfieldkey=otherProp.getExpression();
            projectFieldKey=prop.getExpression();
        }
        // For example, row 0 holds entity A with project P and row 1 already has project P;
        // picking entity A for row 1 matches row 0, so a tip is shown and true is returned. Rows
        // missing either side are skipped.
        int mainRowCount = model.getEntryRowCount("mainelement");
        for  (int i=0;i<mainRowCount;i++){
            if (i!=rowindex){
                String itemEntityPropStr=model.getValue("entityfieldprop",i)==null?null:model.getValue("entityfieldprop",i).toString();
                if (StringUtils.isEmpty(itemEntityPropStr)){
                    continue;
                }
                ExpressionProperty itemEntityProp=SerializationUtils.fromJsonString(itemEntityPropStr,ExpressionProperty.class);
                String itemEntityfieldkey=itemEntityProp.getExpression();
                String itemProjectPropStr=model.getValue("projectfieldprop",i)==null?null:model.getValue("projectfieldprop",i).toString();
                if (StringUtils.isEmpty(itemProjectPropStr)){
                    continue;
                }
                ExpressionProperty itemProjectProp=SerializationUtils.fromJsonString(itemProjectPropStr,ExpressionProperty.class);
                String itemProjectfieldkey=itemProjectProp.getExpression();
                if (StringUtils.equals(entityfieldkey,itemEntityfieldkey)&&StringUtils.equals(projectFieldKey,itemProjectfieldkey)){
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相同实体字段和项目字段的主要素，请重新填写。", "SimilarProjectEditPlugin_4", "bd-mpdm-formplugin", new Object[0]));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    private void receiveCondition(String  conditionJson,String entryEntityKey,String conditionFldKey,String descFldKey){
        IDataModel model=this.getModel();
        // Both branches end init mode before leaving; a blank result, such as a dialog closed
        // without a condition, writes nothing.
        model.beginInit();
        if (StringUtils.isNotBlank(conditionJson)){
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The condition's readable description is stored in the alias field, and the raw JSON
            // goes in the tag field.
            String exprTran = condition.getExprDesc();
            if (StringUtils.isBlank(entryEntityKey)){
                model.setValue(conditionFldKey,conditionJson);
                model.setValue(descFldKey,exprTran);
                model.endInit();
                this.getView().updateView(conditionFldKey);
                this.getView().updateView(descFldKey);
            }else {
                int   row=model.getEntryCurrentRowIndex(entryEntityKey);
                // Threshold rows are compared by description text, not JSON; on a duplicate,
                // nothing is written.
                if (checkHoldRepeat(model,exprTran,row)){
                    model.endInit();
                    return;
                }
                model.setValue(conditionFldKey,conditionJson,row);
                model.setValue(descFldKey,exprTran,row);
                model.endInit();
                this.getView().updateView(conditionFldKey,row);
                this.getView().updateView(descFldKey,row);
            }
        } else {
            model.endInit();
        }
    }

    /**
     * 检测重复
     */
    private boolean checkHoldRepeat(IDataModel model,String exprTran,int row){
        // Without a hold object in the current row there is nothing to compare, so the condition
        // is accepted.
        DynamicObject holdObj=model.getValue("holdobject",row)==null?null:(DynamicObject)model.getValue("holdobject",row);
        if (holdObj==null){
            return  false;
        }
        int mainRowCount = model.getEntryRowCount("holdelement");
        // Every holdelement row is scanned, and a match needs both the same hold-object number and
        // the same description text.
        for  (int i=0;i<mainRowCount;i++) {
            // A row with no description is compared as the string "XX".
            String looperExprTran = model.getValue("holdfilteralias",i)==null?"XX": model.getValue("holdfilteralias",i).toString();
            DynamicObject rowHoldObj=model.getValue("holdobject",i)==null?null:(DynamicObject)model.getValue("holdobject",i);
            // Rows without a hold object are skipped, and the rows after them are still checked.
            if (rowHoldObj==null){
                continue;
            }

            if (StringUtils.equals(holdObj.getString("number"),rowHoldObj.getString("number"))&& StringUtils.equals(exprTran, looperExprTran)){
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同阈值对象相同过滤条件的阈值要素，请重新填写。", "SimilarProjectEditPlugin_7", "mmc-pmpd-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control source= (Control) e.getSource();
        String sourceKey = source.getKey();
        // Only projectorg is filtered: the list includes subordinate organizations and is limited
        // to the ids returned by getAllOrg.
        if (StringUtils.equals("projectorg",sourceKey)){
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.setCustomParam("isIncludeAllSub",Boolean.TRUE);
            IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllOrg("ProjectManageSchemeDefault");
            QFilter qfilter=new QFilter("id","in",orgIds);
            param.getListFilterParameter().getQFilters().add(qfilter);
        }
    }


}
