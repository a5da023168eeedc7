/*
 * Sets up and launches a similar-project calculation on a bill form. When the form is opened with
 * projectorg, entitynumber and sourceid, it loads the newest audited, enabled scheme for that
 * entity and organization. It copies the scheme's main-element and hold-element entries into the
 * form and rebuilds the mappings entry from the source bills, whose ids are kept as JSON in the
 * page cache under SELECTOBJS. Ticking isuseable changes scoreline and rebuilds mappings, and the
 * bill-list and condition dialogs return through closedCallBack. The startcaculate operation
 * validates the form, saves a calculation log with one record per referenced bill, and dispatches
 * one realtime job per bill. It then embeds the log view so returnData can read its selected
 * result rows and send them to the parent.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.fmm.business.helper.OrgHelper;
import kd.pmc.pmpd.common.helper.SimilarMainElement;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmpd.common.helper.SpFiledHelper;
import kd.pmc.pmps.business.task.job.SimilarProjectSchedule;

/**
 * 相似项目计算插件.
 */
public class SimilarProjectCalcPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Page-cache key for a JSON list of selected source bill ids. afterCreateNewData and
     * addMappings write it, and updateMappings reads it. When it is empty, both change handlers
     * skip the mappings rebuild.
     */
    private static String SELECTOBJS = "selectObjs";

    /**
     * Page-cache key for the page id of the log view embedded by showTSLogForm. returnData depends
     * on it, and it stays empty until a calculation has run.
     */
    private static String CHILDPAGEID = "childpageid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the filter text, the billno field and the return button are all routed to
        // click(). The similarproject and projectorg pickers get list filters in beforeF7Select,
        // and billno cells in the mappings grid open their bill through hyperLinkClick.
        this.addClickListeners("filteralias", "billno", "btnreturndata");
        BasedataEdit projectCotl = (BasedataEdit) this.getView().getControl("projectorg");
        projectCotl.addBeforeF7SelectListener(this);
        BasedataEdit similarProjectCotl = (BasedataEdit) this.getView().getControl("similarproject");
        similarProjectCotl.addBeforeF7SelectListener(this);

        EntryGrid mapEntryControl = (EntryGrid) this.getView().getControl("mappings");
        mapEntryControl.addHyperClickListener(this);
    }

    /**
     * 新建的时候，需要根据传入的实体对象，查询默认相似项目方案，加载出来.
     * 如果没有匹配出默认相似项目方案，提示未找到默认相似项目方案.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom parameter is parsed through toString, so numeric and string values both work.
        // A missing value becomes 0, which makes the method stop before loading a scheme, and a
        // non-numeric value throws NumberFormatException.
        long projectid = parameter.getCustomParam("projectorg") == null ? 0L : Long.parseLong(parameter.getCustomParam("projectorg").toString());
        //设置为当前登录的组织
        Long id = RequestContext.get().getOrgId();
        // The login organization is preselected only when it appears in the set returned by
        // OrgHelper.getOrgStructureProject. Otherwise projectorg keeps its default value.
        Set<Object> orgs = OrgHelper.getOrgStructureProject();
        if (orgs.contains(id)) {
            this.getModel().setValue("projectorg", id);
        }

        String entitynumber = (String) parameter.getCustomParam("entitynumber");
        long selectId = parameter.getCustomParam("sourceid") == null ? 0L : Long.parseLong(parameter.getCustomParam("sourceid").toString());
        // All three parameters are needed to pick a default scheme and a source bill. Without them
        // the form stays free for manual entry, and the return button is hidden because there is
        // no caller expecting data.
        if (projectid == 0L || StringUtils.isBlank(entitynumber) || selectId == 0L) {
            this.getView().setVisible(false, "btnreturndata");
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        QFilter entityFilter = new QFilter("entityobject", "=", entitynumber);
        QFilter orgFilter = new QFilter("createorg", "=", projectid);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The query asks for one row ordered by createtime descending. If several schemes match
        // the entity, organization, status C and enable 1, the most recently created one becomes
        // the default.
        DynamicObjectCollection similarProjects = QueryServiceHelper.query(this.getClass().getName(), "pmpd_similarproject", "id,name,number,scoreline,projects,filteralias",
                new QFilter[]{entityFilter, orgFilter, statusFilter, enableFilter}, "createtime desc", 1);
        if (similarProjects == null || similarProjects.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到默认相似项目方案，请检查配置。", "SimilarProjectCalcPlugin_12", "mmc-pmpd-formplugin"));
            // The form stays open, but the organization and the reference entry are locked, so the
            // user cannot pick another organization to retry.
            this.getView().setEnable(false, "projectorg", "mappings");
            return;
        }
        DynamicObject similarProject = similarProjects.get(0);
        // The values are set inside beginInit/endInit, so change4SimilarProject is not expected to
        // run for similarproject here. It is called explicitly below instead.
        dataModel.beginInit();
        dataModel.setValue("projectorg", projectid);
        dataModel.setValue("similarproject", similarProject.get("id"));
        dataModel.setValue("entityobject", entitynumber);
        dataModel.setValue("scoreline", similarProject.get("scoreline"));
        dataModel.setValue("projects", similarProject.get("projects"));
        dataModel.setValue("filteralias", similarProject.get("filteralias"));
        dataModel.endInit();
        DynamicObjectType dynamicObjectType = ORM.create().newDynamicObject("pmpd_similarproject").getDynamicObjectType();
        // Only the primary key of this object is needed, because change4SimilarProject reloads the
        // full scheme with its entries by that key.
        similarProject = new DynamicObject(dynamicObjectType, similarProject.get("id"));
        // SELECTOBJS is written only after this call. Unless the cache already holds a selection,
        // the call therefore leaves just one blank mappings row, and the real rebuild follows
        // further down.
        this.change4SimilarProject(similarProject, dataModel);
        List selectIds = new ArrayList(2);
        selectIds.add(selectId);
        // The selection is stored in the same JSON list format that addMappings writes, so
        // updateMappings reads either source the same way.
        this.getPageCache().put(SELECTOBJS, SerializationUtils.toJsonString(selectIds));
        // The cache key "similarproject" holds the entity number, not a scheme id. beforeF7Select
        // uses it to limit the scheme picker to schemes for this entity.
        this.getPageCache().put("similarproject", entitynumber);
        //参考清单
        dataModel.beginInit();
        // entityobject was set from entitynumber above, so its primary key is the entity number
        // that updateMappings queries. Passing isFromChange false leaves every isuseable flag as
        // loaded.
        this.updateMappings(false, false, dataModel, (DynamicObject) dataModel.getValue("entityobject"));
        dataModel.endInit();
        this.getView().updateView("mappings");
        // The organization and the reference entry passed in by the caller are locked once they
        // are loaded. Only the scheme settings stay editable.
        this.getView().setEnable(false, "projectorg", "mappings");
    }

    /**
     * 属性值改变事件：
     * 1. 根据 相似项目方案 字段，变化底部相关分录字段的值，'主要要素','过滤配置','相似项目预览'；
     * 2. 编辑（主要要素）'是否使用'字段直接影响'分数线'字段。需要计算分数线。
     * 3. 清空参考分录单据编号时，清空该行要素及要素值。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        e.getChangeSet()[0].getOldValue();
        // Only the first change-set entry is used. For the entry field isuseable, the row is taken
        // from the model's current row index, not from the change set.
        Object newObj = e.getChangeSet()[0].getNewValue();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        if (StringUtils.equals(propertyName, "similarproject")) {
            this.change4SimilarProject(newObj, dataModel);
        } else if (StringUtils.equals(propertyName, "isuseable")) {
            this.change4Isusable((boolean) newObj, dataModel);
        } else if (StringUtils.equals(propertyName, "billno") && (newObj == null || StringUtils.isBlank(newObj))) {
            int currentRow = dataModel.getEntryCurrentRowIndex("mappings");
            dataModel.setValue("element", (Object) null, currentRow);
            dataModel.setValue("entityfieldvalue", (Object) null, currentRow);
        }
    }

    /**
     * 根据'是否使用'加减当前行分数到分数线，并刷新参考分录。
     */
    private void change4Isusable(boolean newObj, AbstractFormDataModel dataModel) {
        // The whole update runs inside beginInit/endInit. The views are refreshed explicitly at
        // the end, because the scoreline and entry changes are made during initialization.
        dataModel.beginInit();
        boolean isuseable = newObj;
        int currentRow = dataModel.getEntryCurrentRowIndex("mainelement");
        int scoreLine = dataModel.getValue("scoreline") == null ? 0 : (int) dataModel.getValue("scoreline");
        // The score comes from the main-element row the user is editing. A missing scoreline or
        // score counts as 0.
        int score = dataModel.getValue("score", currentRow) == null ? 0 : (int) dataModel.getValue("score", currentRow);
        if (isuseable) {
            dataModel.setValue("scoreline", scoreLine + score);
        } else {
            // The scoreline never drops below zero. For example, scoreline 60 with row score 20
            // gives 80 when the row is ticked and 40 when it is unticked, while scoreline 10 with
            // score 20 gives 0 when unticked.
            dataModel.setValue("scoreline", (scoreLine - score >= 0) ? (scoreLine - score) : 0);
        }
        DynamicObject entityObj = dataModel.getValue("entityobject") == null ? null : (DynamicObject) dataModel.getValue("entityobject");
        String selectStr = this.getPageCache().get(SELECTOBJS);
        if (entityObj != null && StringUtils.isNotEmpty(selectStr)) {
            // The new flag is passed on so updateMappings writes it onto the current main-element
            // row before collecting elements. The rebuilt mappings then include or drop that
            // element's values.
            this.updateMappings(true, isuseable, dataModel, entityObj);
        }
        dataModel.endInit();
        this.getView().updateView("mappings");
        this.getView().updateView("scoreline");
    }

    /**
     * 根据 相似项目方案 字段，清除历史'主要要素','过滤配置','参考信息'数据，
     * 重新加载方案中的过滤条件、'主要要素'和'过滤配置'分录，并刷新参考分录。
     */
    private void change4SimilarProject(Object similarProjectObj, AbstractFormDataModel dataModel) {
        dataModel.beginInit();
        // All three entries and the filter JSON are cleared first. Choosing an empty scheme
        // therefore leaves a blank form rather than the previous scheme's data.
        dataModel.deleteEntryData("mainelement");
        dataModel.deleteEntryData("holdelement");
        dataModel.deleteEntryData("mappings");
        dataModel.setValue("filterjson_tag", null);
        if (similarProjectObj != null) {
            DynamicObject similarProject = (DynamicObject) similarProjectObj;
            // The scheme is reloaded by primary key with the field list from
            // getSimilarProjSelecters, so every entry field copied below is present however the
            // caller built its object.
            similarProject = BusinessDataServiceHelper.loadSingleFromCache("pmpd_similarproject", this.getSimilarProjSelecters(), new QFilter[]{new QFilter("id", "=", similarProject.getPkValue())});
            dataModel.setValue("filterjson_tag", similarProject.get("filterjson_tag"));
            this.addMainElementEntrys(dataModel, similarProject);
            this.addHoldElementEntrys(dataModel, similarProject);
            // One blank mappings row is created so the entry is never empty. updateMappings
            // deletes it when it has a selection to rebuild from.
            dataModel.createNewEntryRow("mappings");
            DynamicObject entityObj = dataModel.getValue("entityobject") == null ? null : (DynamicObject) dataModel.getValue("entityobject");
            String selectStr = this.getPageCache().get(SELECTOBJS);
            if (entityObj != null && StringUtils.isNotEmpty(selectStr)) {
                // Passing isFromChange and isUseable as true marks the main-element row whose seq
                // equals the current row index plus one as usable before the mappings are built.
                this.updateMappings(true, true, dataModel, entityObj);
            }
        }
        dataModel.endInit();
        this.getView().updateView("filterjson_tag");
        this.getView().updateView("mainelement");
        this.getView().updateView("holdelement");
        this.getView().updateView("mappings");
    }

    private void addHoldElementEntrys(AbstractFormDataModel dataModel, DynamicObject similarProject) {
        // The scheme's hold-element rows are copied into the form entry in one batch. Each row
        // keeps the scheme entry id, the full multi-language holdname and the holdobject primary
        // key, and a missing holdobject becomes null.
        DynamicObjectCollection holdElements = similarProject.getDynamicObjectCollection("holdelement");
        dataModel.deleteEntryData("holdelement");
        // Fields are added in the same order as the values in each addRow array below. The two
        // lists must stay aligned.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("holdname", new Object[0]);
        vs.addField("holdobject", new Object[0]);
        vs.addField("holdfilteralias", new Object[0]);
        vs.addField("holdfilterjson_tag", new Object[0]);
        vs.addField("holdscore", new Object[0]);
        for (DynamicObject holdElement : holdElements) {
            vs.addRow(new Object[]{
                    holdElement.getPkValue()
                    , holdElement.getLocaleString("holdname")
                    , (holdElement.getDynamicObject("holdobject") == null ? null : holdElement.getDynamicObject("holdobject").getPkValue())
                    , holdElement.getString("holdfilteralias")
                    , holdElement.getString("holdfilterjson_tag")
                    , holdElement.get("holdscore")
            });
        }
        dataModel.batchCreateNewEntryRow("holdelement", vs);
    }

    private void addMainElementEntrys(AbstractFormDataModel dataModel, DynamicObject similarProject) {
        // The scheme's main-element rows are copied in one batch, keeping each row's id, usable
        // flag, filter flag, entity and project field paths and score. Any rows already in the
        // form entry are replaced.
        DynamicObjectCollection mainElements = similarProject.getDynamicObjectCollection("mainelement");
        dataModel.deleteEntryData("mainelement");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("isuseable", new Object[0]);
        vs.addField("elementname", new Object[0]);
        vs.addField("entityfield", new Object[0]);
        vs.addField("entityfieldprop", new Object[0]);
        vs.addField("isasfilter", new Object[0]);
        vs.addField("projectfield", new Object[0]);
        vs.addField("projectfieldprop", new Object[0]);
        vs.addField("score", new Object[0]);
        for (DynamicObject mainElement : mainElements) {
            vs.addRow(new Object[]{
                    mainElement.getPkValue()
                    , mainElement.get("isuseable")
                    , mainElement.getLocaleString("elementname")
                    , mainElement.getString("entityfield")
                    , mainElement.getString("entityfieldprop")
                    , mainElement.get("isasfilter")
                    , mainElement.getString("projectfield")
                    , mainElement.getString("projectfieldprop")
                    , mainElement.getInt("score")
            });
        }
        dataModel.batchCreateNewEntryRow("mainelement", vs);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String sourceKey = source.getKey();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        if (StringUtils.equals("projectorg", sourceKey)) {
            // The organization picker includes all subordinate organizations. It is then limited
            // to the ids that IOrgService.getAllOrg returns for the key
            // ProjectManageSchemeDefault.
            param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllOrg("ProjectManageSchemeDefault");
            QFilter qfilter = new QFilter("id", "in", orgIds);
            param.getListFilterParameter().getQFilters().add(qfilter);
        } else if (StringUtils.equals("similarproject", sourceKey)) {
            Object projectObj = this.getModel().getValue("projectorg");
            // The scheme picker is filtered by the creating organization, so it refuses to open
            // until projectorg is filled.
            if (projectObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写创建组织。", "SimilarProjectCalcPlugin_9", "mmc-pmpd-formplugin"));
                e.setCancel(true);
                return;
            }
            String entitynumber = this.getPageCache().get("similarproject");
            // The entity filter is applied only when the form was opened with an entity number.
            // Otherwise schemes for every entity of the organization are listed.
            if (StringUtils.isNotBlank(entitynumber)) {
                QFilter qfilter = new QFilter("entityobject", "=", entitynumber);
                param.getListFilterParameter().getQFilters().add(qfilter);
            }
            DynamicObject project = (DynamicObject) projectObj;
            // The organization's primary key is parsed through toString. A missing key is used as
            // 0 in the createorg.id filter.
            Long projectPk = project.getPkValue() == null ? 0L : Long.parseLong(project.getPkValue().toString());
            QFilter qfilter = new QFilter("createorg.id", "=", projectPk);
            param.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        if (StringUtils.equals(source.getKey(), "filteralias")) {
            String conditionJson = (String) dataModel.getValue("filterjson_tag");
            // The condition editor works over the fields of pmpd_project and starts from the
            // current filter JSON. Its result returns to closedCallBack under the action id
            // filteralias.
            this.doClickFilterText("pmpd_project", conditionJson, "filteralias");

        } else if (StringUtils.equals(source.getKey(), "billno")) {
            DynamicObject entityObject = (DynamicObject) dataModel.getValue("entityobject");
            if (entityObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写实体对象。", "SimilarProjectCalcPlugin_10", "mmc-pmpd-formplugin"));
            } else {
                // The entity object's primary key is its form number. That number is used as the
                // list form id for picking source bills.
                String entityNumber = (String) entityObject.getPkValue();
                this.showBillList(entityNumber, "billno");
            }
        } else if (StringUtils.equals("btnreturndata", source.getKey())) {
            this.returnData();
        }
    }

    /**
     * 返回实体对象编号 以及 对应的项目（id）.
     */
    private void returnData() {
        // The child page id exists only after a calculation has shown its log view. Without it the
        // user is told to calculate first.
        String childPageId = this.getPageCache().get(CHILDPAGEID);
        IFormView childView = null;
        if (StringUtils.isNotBlank(childPageId)) {
            childView = this.getView().getView(childPageId);
            AbstractFormDataModel childModel = (AbstractFormDataModel) childView.getModel();
            EntryGrid resultGrid = (EntryGrid) childView.getControl("resultentry");
            // The selected rows are read from the resultentry grid of the embedded log view, not
            // from this form.
            int[] selectRows = resultGrid.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要返回的计算结果。", "SimilarProjectCalcPlugin_13", "mmc-pmpd-formplugin"));
            } else {
                Map<String, String> data = new HashMap<>(8);
                Map<String, Set<String>> result = new HashMap<>(8);
                for (int selectRow : selectRows) {
                    // A blank entity number is grouped under the empty-string key.
                    String entryNo = StringUtils.isBlank(childModel.getValue("entityno", selectRow)) ? "" : childModel.getValue("entityno", selectRow).toString();
                    DynamicObject project = (DynamicObject) childModel.getValue("project", selectRow);
                    // A single selected row without a project stops the whole return, and nothing
                    // is sent to the parent.
                    if (project == null || project.getPkValue() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择结果中项目号为空，请检查。", "SimilarProjectCalcPlugin_14", "mmc-pmpd-formplugin"));
                        return;
                    }
                    // Project ids are grouped by entity number in sets, so duplicates collapse.
                    // For example, rows (B1,P1), (B1,P2) and (B2,P1) give
                    // {"B1":["P1","P2"],"B2":["P1"]}.
                    result.computeIfAbsent(entryNo, k -> {
                        Set newSet = new HashSet<>(8);
                        return newSet;
                    }).add(project.getPkValue().toString());
                }
                data.put("similarProject", SerializationUtils.toJsonString(result));
                DynamicObject similarParam = (DynamicObject) this.getModel().getValue("similarproject");
                // paramid carries the primary key of the selected scheme, or an empty string when
                // no scheme is set.
                data.put("paramid", similarParam == null ? "" : similarParam.getPkValue().toString());
                this.getView().returnDataToParent(data);
                // The data is handed to the parent before this form closes.
                this.getView().close();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前无计算结果，请先计算。", "SimilarProjectCalcPlugin_15", "mmc-pmpd-formplugin"));
        }

    }

    private void showBillList(String entityNumber, String sourceKey) {
        // The list opens in multi-select mode. Its callback uses sourceKey as the action id, which
        // closedCallBack routes to addMappings.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, true);
        CloseCallBack closeCallBack = new CloseCallBack(this, sourceKey);
        showParameter.setCloseCallBack(closeCallBack);
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection mappings = dataModel.getEntryEntity("mappings");
        Set<Long> selectIds = new HashSet(mappings.size());
        for (DynamicObject mapping : mappings) {
            // Mapping rows carry the source bill id as their primary key, so bills already
            // referenced are preselected. A row without a key adds 0, and rows sharing a bill
            // collapse in the set.
            Long selectId = mapping.getPkValue() == null ? 0L : Long.parseLong(mapping.getPkValue().toString());
            selectIds.add(selectId);
        }
        showParameter.setSelectedRows(selectIds.toArray());
        this.getView().showForm(showParameter);
    }

    private void doClickFilterText(String entityNumber, String conditionJson, String sourceCtrlKey) {
        // The entity's metadata is read as a bill entity type. The unknown-entity message reuses a
        // resource key from another module's resource bundle.
        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("系统中不存在标识为[%s]的实体对象，请检查。", "SimilarProjectCalcPlugin_2", "bd-mpdm-formplugin", new Object[]{entityNumber}));
        } else {
            QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainType);
            // A field tree of the entity is built and serialized to JSON. The condition form needs
            // it to let the user choose fields.
            TreeNode billTreeNode = QueryEntityParseHelper.buildBillTreeNodes(parameter, false, null);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            this.showConditionForm(conditionJson, mainType.getName(), fldNodes, sourceCtrlKey);
        }
    }

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        // The botp_condition form receives the existing formula, the entity name and the field
        // tree as custom parameters. It opens modally and calls back under sourceCtrlKey.
        showParameter.setCustomParam("formula", conditionJson);
        showParameter.setCustomParam("entitynumber", entityNumber);
        showParameter.setCustomParam("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 1. 过滤条件弹框返回后，回写过滤JSON字段值及其描述。
     * 2. 单据列表选择返回后，根据选中的单据重新生成参考分录。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Null return data means the dialog was closed without a result, so nothing changes.
        if (e.getReturnData() == null) {
            return;
        }
        if (StringUtils.equals(actionId, "filteralias")) {
            String returndata = (String) e.getReturnData();
            // The condition form returns the condition as a JSON string. It is written to
            // filterjson_tag, and its readable description goes to filteralias.
            this.receiveCondition(returndata, (String) null, "filterjson_tag", "filteralias");

        } else if (StringUtils.equals(actionId, "billno")) {
            dataModel.beginInit();
            // A reference entry cannot be built without the entity object, because its primary key
            // names the entity to query.
            DynamicObject entityObj = dataModel.getValue("entityobject") == null ? null : (DynamicObject) dataModel.getValue("entityobject");
            if (entityObj == null) {
                return;
            }
            String entityNumber = entityObj.getPkValue() == null ? null : entityObj.getPkValue().toString();
            if (StringUtils.isBlank(entityNumber)) {
                return;
            }
            this.addMappings(e, dataModel, entityObj);
            dataModel.endInit();
            this.getView().updateView("mappings");
        }
    }

    private void addMappings(ClosedCallBackEvent e, AbstractFormDataModel dataModel, DynamicObject entityObj) {
        // The list returns its selected rows. An empty selection keeps the current selection and
        // mappings.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Object[] keys = rows.getPrimaryKeyValues();
        // The new selection replaces the cached one instead of adding to it, and the mappings are
        // rebuilt from it.
        this.getPageCache().put(SELECTOBJS, SerializationUtils.toJsonString(Arrays.asList(keys)));
        this.updateMappings(false, false, dataModel, entityObj);
    }

    /**
     * 根据参考对象重新生成参考分录：
     * 参考分录--编号
     * 主要要素--名称
     * 参考分录--要素值
     */
    private void updateMappings(boolean isFromChange, boolean isUseable, AbstractFormDataModel dataModel, DynamicObject entityObj) {
        // One is added to the 0-based current row index so it can be compared with the 1-based seq
        // of main-element rows. For example, current row index 2 matches seq 3.
        int currentRow = dataModel.getEntryCurrentRowIndex("mainelement") + 1;
        // The model type decides the number field below. Bill models read billno, and all other
        // models read number.
        String modelType = entityObj.getString("modeltype");
        String entityNumber = entityObj.getPkValue() == null ? null : entityObj.getPkValue().toString();
        DynamicObjectCollection mainElements = dataModel.getEntryEntity("mainelement");
        //主要要素，同步当前行的'是否使用'
        SpFiledHelper similarHelper = new SpFiledHelper(entityObj);
        for (DynamicObject mainElement : mainElements) {
            int seq = mainElement.getInt("seq");
            if (isFromChange && currentRow == seq) {
                mainElement.set("isuseable", isUseable);
            }
            SimilarMainElement mainElementEntity = new SimilarMainElement(entityObj, mainElement);
            similarHelper.addElement(mainElementEntity);
        }

        //参考对象
        String selectStr = this.getPageCache().get(SELECTOBJS);
        if (StringUtils.isEmpty(selectStr)) {
            // With no selection, the main-element flag has still been updated, but the mappings
            // entry is left as it was.
            return;
        }
        List selectObjs = (List) SerializationUtils.fromJsonString(selectStr, ArrayList.class);
        // Only the selected bills are queried, using the fields the registered elements need.
        DynamicObjectCollection selectObjects = QueryServiceHelper.query(entityNumber, similarHelper.getEntitySelectors(), new QFilter[]{new QFilter("id", "in", selectObjs)});
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("element", new Object[0]);
        vs.addField("entityfieldvalue", new Object[0]);
        dataModel.deleteEntryData("mappings");
        // The map is keyed by "id,number", then by element name, and holds a set of values.
        // Repeated values for one bill and element therefore become one row.
        Map<String, Map<String, Set>> valueMap = new HashMap<>(8);
        for (DynamicObject selectObject : selectObjects) {
            String number;
            if (StringUtils.equals(modelType, "BillFormModel")) {
                number = selectObject.getString("billno");
            } else {
                number = selectObject.getString("number");
            }
            Long id = selectObject.getLong("id");
            Map<Long, SimilarMainElement> elements = similarHelper.getElements();
            elements.forEach((entryid, mainElement) -> {
                // Only usable elements add values, so unticking an element removes its rows from
                // the rebuilt entry.
                if (mainElement.isUseable()) {
                    Object objValue = selectObject.get(mainElement.getEntityProp());
                    Map<String, Set> elementmap = valueMap.computeIfAbsent(id + "," + number, (key) -> {
                        return new HashMap<>(8);
                    });
                    Set valueSet = elementmap.computeIfAbsent(mainElement.getName(), (k) -> {
                        return new HashSet<>(8);
                    });
                    valueSet.add(objValue);
                }
            });
        }

        valueMap.forEach((number, element) -> {
            // Each key is split back into the source bill id and its number.
            String[] keys = number.split(",");
            element.forEach((name, values) -> {
                values.forEach((v) -> {
                    // Every distinct value becomes one row whose id is the source bill id, so
                    // several rows share a key. For example, bill 1001 with Color {red} and Size
                    // {L, M} gives three rows, and map iteration order sets the row order.
                    vs.addRow(new Object[]{Long.parseLong(keys[0]), keys[1], name, v});
                });
            });
        });
        if (vs.getCount() <= 0) {
            // When nothing was collected, a single row with no id and a blank bill number and
            // element keeps the entry from being empty. beforeCalculate reports such a row.
            vs.addRow(new Object[]{null, "", ""});
        }
        dataModel.batchCreateNewEntryRow("mappings", vs);
    }

    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        IDataModel model = this.getModel();
        if (StringUtils.isNotBlank(conditionJson)) {
            model.beginInit();
            // The JSON is parsed as a CRCondition to get its readable description, and the JSON
            // and description are written together.
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            // Only header fields are handled, so an entry key leaves the model unchanged. The
            // single caller passes null.
            if (StringUtils.isBlank(entryEntityKey)) {
                model.setValue(conditionFldKey, conditionJson);
                model.setValue(descFldKey, exprTran);
                model.endInit();
                this.getView().updateView(conditionFldKey);
                this.getView().updateView(descFldKey);
            }

        }
    }

    private String getSimilarProjSelecters() {
        StringBuilder selectors = new StringBuilder(300);
        // This list must name every scheme field that addMainElementEntrys and
        // addHoldElementEntrys read, including the entry fields, or those values are not loaded.
        selectors.append("id,name,number,filterjson_tag,mainelement.isuseable,mainelement.elementname,mainelement.isasfilter,mainelement.entityfield,mainelement.entityfieldprop,");
        selectors.append("mainelement.projectfield,mainelement.projectfieldprop,mainelement.score,");
        selectors.append("holdelement.holdname,holdelement.holdobject,holdelement.holdobject.id,holdelement.holdfilteralias,holdelement.holdfilterjson_tag,holdelement.holdscore");
        return selectors.toString();
    }

    /**
     * 点击参考分录的单据编号，以查看状态打开对应单据。
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        if (StringUtils.equals(fieldName, "billno")) {
            DynamicObject entityObj = dataModel.getValue("entityobject") == null ? null : (DynamicObject) dataModel.getValue("entityobject");
            if (entityObj == null) {
                return;
            }
            // The entity object's primary key is the form id of the referenced bills. A missing
            // key leaves an empty string, which showBillFrom ignores.
            String formId = entityObj.getPkValue() == null ? "" : entityObj.getPkValue().toString();
            DynamicObject currentmapping = (DynamicObject) dataModel.getEntryCurrentRow("mappings");
            // The current mapping row's primary key is the source bill id written by
            // updateMappings, so the click opens that bill.
            Object pkId = currentmapping.getPkValue();
            this.showBillFrom(formId, pkId);
        }
    }

    private void showBillFrom(String formId, Object pkId) {
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(pkId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();

        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        // The form configuration is loaded from the metadata cache when the parameter has none,
        // because its height and width are set below.
        if (showParameter.getFormConfig() == null) {
            showParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        // The bill opens modally in view status with the extra plugin
        // SetBtnVisiableFalseFromPlugin attached.
        showParameter.addCustPlugin(SetBtnVisiableFalseFromPlugin.class.getName());
        showParameter.setCustomParam("ServiceAppId", "pmpd");
        showParameter.getFormConfig().setHeight(new LocaleString("650"));
        showParameter.getFormConfig().setWidth(new LocaleString("1150"));
        this.getView().showForm(showParameter);
    }


    private void showTSLogForm(Object pkValue) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pmpd_calcsimilar_log");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(pkValue);
        formShowParameter.addCustPlugin(SetTabVisablePlugin.class.getName());
        // The log bill is embedded in the fs_result container of this form instead of opening as a
        // separate window.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("fs_result");
        formShowParameter.setSendToClient(true);
        this.getView().showForm(formShowParameter);
        // The page id is read after showForm and cached, so returnData can later find this
        // embedded view and its result grid.
        this.getPageCache().put(CHILDPAGEID, formShowParameter.getPageId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        if (StringUtils.equals("startcaculate", key)) {
            // The loading mask covers both the validation and the synchronous creation of records
            // and jobs. The finally block removes it even when one of them throws.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "SimilarProjectCalcPlugin_11", "mmc-pmpd-formplugin")));
            try {
                //校验是否通过
                boolean isPassCheck = this.beforeCalculate(e);
                // beforeCalculate has already cancelled the operation when a check failed, so
                // nothing is calculated or saved in that case.
                if (isPassCheck) {
                    this.calculate(e);
                }

            } finally {
                this.getView().hideLoading();
            }
        }
    }

    private void calculate(BeforeDoOperationEventArgs e) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        //计算参数
        SimilarPrjCalcParams calcParams = new SimilarPrjCalcParams(dataModel);
        DynamicObject caculateLog = this.execute(calcParams);
        this.showTSLogForm(caculateLog.getPkValue());
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        // The result tab is activated so the embedded log view just shown becomes visible.
        tab.activeTab("tab_result");
    }

    /**
     * 生成计算日志，按参考单据逐个生成相似项目清单并分发实时计算任务。
     */
    private DynamicObject execute(SimilarPrjCalcParams calcParams) {
        DynamicObject caculateLog = this.createNewLog(calcParams);
        // The log id is stored in the parameters before any record is made. Each record and each
        // job's parameters refer back to this log.
        calcParams.setCallogId(caculateLog.getPkValue() == null ? 0L : Long.parseLong(caculateLog.getPkValue().toString()));
        DynamicObjectCollection caculateLogEntrys = caculateLog.getDynamicObjectCollection("entry");
        caculateLogEntrys.clear();

        DynamicObjectCollection mappings = this.getModel().getEntryEntity("mappings");

        // Mapping rows that share a bill id collapse to one entry, keeping the first billno. For
        // example, three rows for bill 1001 produce one record and one job, and rows without a key
        // are grouped under 0.
        Map<Long, String> billIds = new HashMap(mappings.size());
        mappings.forEach((mapping) -> {
            long billid = mapping.getPkValue() == null ? 0L : Long.parseLong(mapping.getPkValue().toString());
            billIds.computeIfAbsent(billid, (a) -> {
                return mapping.getString("billno");
            });
        });

        billIds.forEach((billId, number) -> {
            // One similar-project record and one log entry are created per distinct bill, and a
            // realtime job is dispatched for that bill.
            DynamicObject projRecsList = this.createNewSmlPjList(calcParams, billId, number);
            DynamicObject logEntry = caculateLogEntrys.addNew();
            logEntry.set("entityid", billId);
            logEntry.set("billno", number);
            logEntry.set("calresult", projRecsList.getString("billno"));
            logEntry.set("calresultid", projRecsList.getLong("id"));

            JobInfo jobInfo = new JobInfo();
            jobInfo.setAppId("pmpd");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setName("Pmpd SimilarProject Schedule");
            //uuid
            String objId = UUID.randomUUID().toString();
            // A random UUID gives each dispatched job its own id.
            jobInfo.setId(objId);
            jobInfo.setTaskClassname(SimilarProjectSchedule.class.getName());
            jobInfo.setRunByLang(Lang.get());
            Map<String, Object> params = new HashMap(2);
            // The job receives the shared parameters and this bill's id, so each job works on a
            // single reference bill.
            params.put("params", calcParams);
            params.put("billId", billId);
            jobInfo.setParams(params);
            String taskId = JobClient.dispatch(jobInfo);
            // The task id returned by dispatch is stored on both the record and the log entry,
            // which links them to the running job.
            projRecsList.set("taskid", taskId);
            logEntry.set("taskid", taskId);
            // Each record is saved right after its job is dispatched. The log and its entries are
            // saved once, after every bill has been handled.
            SaveServiceHelper.save(new DynamicObject[]{projRecsList});
        });
        SaveServiceHelper.save(new DynamicObject[]{caculateLog});
        return caculateLog;
    }

    private DynamicObject createNewSmlPjList(SimilarPrjCalcParams calcParams, Long billId, String number) {
        ORM orm = ORM.create();
        DynamicObject projRecsList = orm.newDynamicObject("pmpd_smlarprojrecs");
        Long logId = orm.genLongId("pmpd_smlarprojrecs");
        // The record number comes from the code rule for pmpd_smlarprojrecs in the context of the
        // project organization.
        String projListNumber = CodeRuleServiceHelper.getNumber("pmpd_smlarprojrecs", projRecsList, String.valueOf(calcParams.getProjectOrgId()));
        projRecsList.set("id", logId);
        projRecsList.set("billno", projListNumber);
        projRecsList.set("billstatus", "A");
        projRecsList.set("entityobject", calcParams.getEntityObj());
        projRecsList.set("entityno", number);
        projRecsList.set("entityid", billId);
        projRecsList.set("sourcetype", "A");
        projRecsList.set("projectorg", calcParams.getProjectOrgId());
        projRecsList.set("org", calcParams.getProjectOrgId());
        projRecsList.set("creator", RequestContext.get().getCurrUserId());
        projRecsList.set("createtime", System.currentTimeMillis());
        // The record is linked to the log through the log id, which execute sets before calling
        // this method.
        projRecsList.set("calclog", calcParams.getCallogId());
        projRecsList.set("similarprojct", calcParams.getSimilarProject());
        return projRecsList;
    }

    private long genDBLongId(String type) {
        return DB.genLongId(type);
    }

    /**
     * 创建计算日志，编码规则取不到编号时使用生成的字符串id。
     */
    private DynamicObject createNewLog(SimilarPrjCalcParams calcParams) {
        ORM orm = ORM.create();
        long currentTimeMillis = System.currentTimeMillis();
        long currentUserid = RequestContext.get().getCurrUserId();
        DynamicObject caculateLog = orm.newDynamicObject("pmpd_calcsimilar_log");
        Long logId = orm.genLongId("pmpd_calcsimilar_log");
        String number = CodeRuleServiceHelper.getNumber("pmpd_calcsimilar_log", caculateLog, String.valueOf(calcParams.getProjectOrgId()));
        // When the code rule yields no number, a generated string id is used so the log always has
        // a number.
        if (StringUtils.isEmpty(number)) {
            number = ID.genStringId();
        }
        // The log number is also kept in the page cache under caculateLog_cache.
        this.getPageCache().put("caculateLog_cache", number);

        caculateLog.set("id", logId);
        caculateLog.set("number", number);
        caculateLog.set("createtime", currentTimeMillis);
        caculateLog.set("similarprojct", calcParams.getSimilarProject());
        caculateLog.set("entityobject", calcParams.getEntityObj());
        caculateLog.set("calstatus", "A");
        caculateLog.set("creator", currentUserid);
        caculateLog.set("projectorg", calcParams.getProjectOrgId());
        caculateLog.set("createorg", calcParams.getProjectOrgId());
        // The creation time and start time share the same timestamp, which is taken once at the
        // start.
        caculateLog.set("starttime", currentTimeMillis);
        caculateLog.set("status", "A");
        caculateLog.set("enable", "1");
        return caculateLog;
    }

    private boolean beforeCalculate(BeforeDoOperationEventArgs e) {
        // Every check runs even after one fails, so all problems are shown together. Each failing
        // check also cancels the operation.
        boolean isPassCheck = Boolean.TRUE;
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        int scoreLine = dataModel.getValue("scoreline") == null ? 0 : (int) dataModel.getValue("scoreline");
        int projects = dataModel.getValue("projects") == null ? 0 : (int) dataModel.getValue("projects");
        // The project count and the scoreline cannot both be 0, though either one alone may be 0.
        // Missing values count as 0.
        if (scoreLine == 0 && projects == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("项目数和分数线不能同时为0，请调整。", "SimilarProjectCalcPlugin_4", "mmc-pmpd-formplugin"));
            e.setCancel(true);
            isPassCheck = Boolean.FALSE;
        }
        int rowCount = dataModel.getEntryRowCount("mappings");
        if (rowCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("参考信息为空，请检查。", "SimilarProjectCalcPlugin_5", "mmc-pmpd-formplugin"));
            e.setCancel(true);
            isPassCheck = Boolean.FALSE;
        }
        DynamicObjectCollection mappings = dataModel.getEntryEntity("mappings");
        // Each mapping row needs a bill number and a value. The placeholder row left by
        // updateMappings when nothing was collected fails these checks, and the message gives its
        // seq.
        for (DynamicObject mapping : mappings) {
            int seq = mapping.getInt("seq");
            String billNo = mapping.getString("billno");
            String entityFieldValue = mapping.getString("entityfieldvalue");
            if (StringUtils.isEmpty(billNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("参考信息第%s行单据编号为空，请检查。", "SimilarProjectCalcPlugin_6", "mmc-pmpd-formplugin", new Object[]{seq}));
                e.setCancel(true);
                isPassCheck = Boolean.FALSE;
            }
            if (StringUtils.isEmpty(entityFieldValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("参考信息第%s行实体字段值为空，请检查。", "SimilarProjectCalcPlugin_8", "mmc-pmpd-formplugin", new Object[]{seq}));
                e.setCancel(true);
                isPassCheck = Boolean.FALSE;
            }
        }

        return isPassCheck;
    }
}
