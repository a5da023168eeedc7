/*
 * Backs a configuration bill whose header checkboxes pick fields, and it keeps those ticks in step
 * with the selected row of "entryentity". Each row stores its picks as comma-joined keys in
 * "selectfields" and as display names in "fields". Clicking, adding or deleting a row clears the
 * checkboxes and reloads them from that row; ticking a box rewrites the current row's strings.
 * After a successful "distinct" operation, it reads the application named by the "appappId" custom
 * parameter. It fills "treeentryentity" with one parent row per entry line and child rows for the
 * records the helper reports as matching.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.standplan.ApproachApplicationHelper;

public class ApproachApplicationConfEidtPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Header checkbox keys; a ticked key is also the token written into "selectfields", so a row's
     * tokens always come out in this list's order.
     */
    private static final List<String> FIX_FIELD = Lists.newArrayList("fcustomerid", "fequipmentid", "ffixmodelid", "fworkcenterid",  "ffixlevelid", "fstarttime",
    "fendtime", "fduration", "fapplicantid", "fcreatorid", "fapplydate", "fcreatetime");


    /**
     * The aliases give header and entry properties the same f-prefixed names as FIX_FIELD, so each
     * result row is one entry line carrying its header values.
     */
    private static final String SELECT_PROPERTIES = "id,customer fcustomerid,billno,applicant fapplicantid,"
        + "creator fcreatorid,applydate fapplydate,createtime fcreatetime,"
        + "entryentity.id entryid,entryentity.seq seq,entryentity.equipment fequipmentid,"
        + "entryentity.fixmodel ffixmodelid,entryentity.workcenter fworkcenterid,entryentity.fixlevel ffixlevelid,"
        + "entryentity.starttime fstarttime,entryentity.endtime fendtime,entryentity.duration fduration,"
        + "entryentity.resourceplanno fresourceplanno";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化默认方案
        DynamicObject obj = ApproachApplicationHelper.getDistinctConf();
        if (obj != null) {
            obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "pmpd_appdistinctconf");
            obj.set("number", "");
            BillModel dataModel = (BillModel)this.getModel();
            dataModel.createNewData(obj);
        }

        // 每次进入，加载已配置的字段名称
        int i = this.getModel().getEntryRowCount ("entryentity");
        if(i>0){
            this.initSelectFields(0);
            setDisplanFieldName();
            this.getModel().setDataChanged(false);
        }

        // 开始日期默认为当天零点
        Calendar calendar = Calendar.getInstance ();
        // Fields 11 to 14 are Calendar's HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so
        // 14:35:12.500 becomes 00:00:00.000 on the same day.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        this.getModel().setValue("startdate",calendar.getTime());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        BasedataEdit mainOrgField = this.getControl("orgs");
        mainOrgField.addBeforeF7SelectListener(beforeF7SelectEvent->{
            List<QFilter> filters = Lists.newArrayList();
            filters.add(new QFilter("org.enable", "=", Boolean.TRUE));
            filters.add(new QFilter("isctrlunit", "=", Boolean.TRUE));
            filters.add(new QFilter("isfreeze", "=", Boolean.FALSE));
            filters.add(new QFilter("view.number", "=", "ProjectManageSchemeDefault"));
            Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper
                    .loadFromCache("bos_org_structure", "org", filters.toArray(new QFilter[]{}));
            // When no organisation matches the view filters, no custom filter is added and the F7
            // list is left unrestricted.
            if (!structureMap.isEmpty()) {
                Set<Object> ids = Sets.newHashSetWithExpectedSize(structureMap.size());
                for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
                    ids.add(entry.getValue().get("org_id"));
                }
                // 只能选择项目管理方案视图中的组织
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id","in", ids));
            }

        });
        // 明细行超链接点击
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String key = e.getEntryProp().getName();
        // Only a new row in "entryentity" clears the ticks, because that row has no "selectfields"
        // yet.
        if (StringUtils.equals("entryentity", key)) {
           this.clearSelectField();
        }
    }

    private void clearSelectField(){
        IDataModel dataModel = this.getModel();
        for(String s: FIX_FIELD){
            // In init mode, setValue fires no propertyChanged, so clearing does not rewrite the
            // current row through initSelectField; updateView then refreshes each control by hand.
            dataModel.beginInit();
            dataModel.setValue(s, Boolean.FALSE);
            dataModel.endInit();
            this.getView().updateView(s);
        }
    }

    private void initSelectField(){
        IDataModel dataModel = this.getModel();
        StringJoiner fields = new StringJoiner(",");
        StringJoiner fieldNames = new StringJoiner(" ");
        // The result goes to the current row: ticking fcustomerid and fstarttime gives
        // "fcustomerid,fstarttime" plus both display names joined by a space.
        int index = dataModel.getEntryCurrentRowIndex("entryentity");
        for(String s: FIX_FIELD){
            Boolean select =  (Boolean) dataModel.getValue(s);
            if (select){
                FieldEdit control = this.getControl(s);
                fieldNames.add(control.getProperty().getDisplayName().getLocaleValue());
                fields.add(s);
            }
        }
        dataModel.setValue("selectfields", fields.toString(), index);
        dataModel.setValue("fields", fieldNames.toString(), index);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(FIX_FIELD.contains(key)){
            int count = this.getModel().getEntryRowCount ("entryentity");
            // With no rows there is nowhere to store a pick, so the tick is silently undone in
            // init mode and the control refreshed.
            if(count <= 0){
                this.getModel().beginInit();;
                this.getModel().setValue(key, Boolean.FALSE);
                this.getModel().endInit();
                this.getView().updateView(key);
                return;
            }
            this.initSelectField();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clearing runs in init mode first; each later TRUE set is not in init mode and so fires
        // propertyChanged, which rebuilds the current row's strings from the checkbox state.
        this.clearSelectField();
       int index = evt.getRow();
       this.initSelectFields(index);

    }

    /**
     * 初始化查询设置行中的值
     * @param index 当前行
     */
    public void initSelectFields(int index){
        IDataModel dataModel = this.getModel();
        String selectfields = (String) dataModel.getValue("selectfields", index);
        // An empty row leaves the checkboxes as they stand, so callers clear them before calling.
        if(StringUtils.isEmpty(selectfields)){
            return;
        }
        String[] fields = selectfields.split(",");
        // Each token must be a FIX_FIELD key, since setting it fires propertyChanged for that key.
        for(String field: fields){
            dataModel.setValue(field, Boolean.TRUE);
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only the first deleted index is used: deleting row 3 with rows left reloads row 2, while
        // deleting row 0 reloads row 0; when no rows remain, the checkboxes are just cleared.
        int index = e.getRowIndexs()[0];
        int count = this.getModel().getEntryRowCount ("entryentity");
        int ind;
        if(count > 0 && index > 0){
            ind = index - 1;
        }else{
            ind = 0;
        }
        this.clearSelectField();
        if(count > 0){
            this.initSelectFields(ind);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Both the operation key and its success are checked, so a failed "distinct" leaves the
        // tree untouched.
        if(StringUtils.equals("distinct", key) && args.getOperationResult().isSuccess()){
            this.queryDistinct();
            this.hiddenFlex();
        }
    }

    private void hiddenFlex(){
        Container filterinfo = this.getView().getControl("filterinfo");
        // The filter and field panels are collapsed so the result tree gets the space.
        filterinfo.setCollapse(true);
        Container fieldinfo = this.getView().getControl("fieldinfo");
        fieldinfo.setCollapse(true);
    }

    protected void queryDistinct(){
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The tree is emptied before querying, so a query that returns nothing leaves it empty
        // instead of showing stale rows.
        Long pk = (Long) this.getView().getFormShowParameter().getCustomParam("appappId");
        QFilter qFilter = new QFilter("id","=",pk);
        dataModel.deleteEntryData("treeentryentity");
       DynamicObjectCollection data = QueryServiceHelper.query("pmpd_approachapplication",
        SELECT_PROPERTIES, qFilter.toArray(), "entryentity.seq");
       if(CollectionUtils.isEmpty(data)){
           return;
       }
       // The set of all this application's entry ids goes to the helper with every row.
       Set<Object> entryIds = data.stream().map(i-> i.get("entryid")).collect(Collectors.toSet());
       // Column order must match the argument order of every addRow call below; "id" and "pid"
       // make the tree, and a null pid marks a top-level row.
       TableValueSetter tableValueSetter = new TableValueSetter("id","pid","approve",  "billno", "customer",
        "sequ", "equipment", "fixmodel", "fixlevel", "starttime",
        "endtime", "workcenter", "duration", "applicant",
        "creater", "applydate", "createdate","resourceplanno");
       DynamicObject conf = this.getModel().getDataEntity();
        // 遍历相同数据，
       data.beginInit();
       for(DynamicObject item:data){
           Object entryId = item.get("entryid");
           // A parent row's id is its entry id, and "approve" holds the application id that the
           // hyperlink opens.
           tableValueSetter.addRow(entryId, null, item.get("id"),
               item.get("billno"), item.get("fcustomerid"), item.get("seq"),
               item.get("fequipmentid"), item.get("ffixmodelid"), item.get("ffixlevelid"),
               item.get("fstarttime"), item.get("fendtime"), item.get("fworkcenterid"),
               item.get("fduration"), item.get("fapplicantid"), item.get("fcreatorid"),
               item.get("fapplydate"), item.get("fcreatetime"), item.get("fresourceplanno"));
           // 查询相同信息。
           Set<Object> pks = ApproachApplicationHelper.getSameDataPks(conf, item, entryIds);
           // When there are no matches, the entry stays a parent row with no children.
           if(CollectionUtils.isEmpty(pks)){
               continue;
           }
           // try-with-resources closes each DataSet before the next entry is processed.
           try(DataSet dataSet = ApproachApplicationHelper.queryDistinctData(pks)){
               for(Row row:dataSet){
                   // 子行使用负的分录id，避免与父行id冲突
                   tableValueSetter.addRow(-row.getLong("entryid"), entryId, row.get("pk"),
                       row.get("billno"), row.get("customer"), row.get("seq"),
                       row.get("equipment"), row.get("fixmodel"), row.get("fixlevel"),
                       row.get("starttime"), row.get("endtime"), row.get("workcenter"),
                       row.get("duration"), row.get("applicant"), row.get("creator"),
                       row.get("applydate"), row.get("createtime"), row.get("resourceplanno"));
               }
           }
       }
        // All parents and children are inserted in one batch after the loop, in the order they
        // were added.
        dataModel.batchCreateNewEntryRow("treeentryentity", tableValueSetter);
        data.endInit();
        // The result rows are display data, so the bill is marked unchanged.
        dataModel.setDataChanged(false);
        this.getView().updateView("treeentryentity");
    }

    protected void hyperLinkClick(HyperLinkClickEvent event){
        int index = event.getRowIndex();
        // The clicked row's "approve" value is the application pk for both parent rows and child
        // rows ("pk"), and it opens read-only in a new main tab.
        Object pk = this.getModel().getValue("approve",index);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmpd_approachapplication");
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The dirty flag is cleared so closing never asks to save.
        this.getModel().setDataChanged(false);
    }

    public void setDisplanFieldName(){
        int count =this.getModel().getEntryRowCount ("entryentity");
        // The loop starts at index 1, so row 0's "fields" is never rebuilt here; each stored token
        // must name a field control on this form.
        for(int i = 1; i < count; i++){
            String field = (String) this.getModel().getValue("selectfields", i);
            if(StringUtils.isEmpty(field)){
                continue;
            }
            String[] fields = field.split(",");
            StringJoiner fieldNames = new StringJoiner(" ");
            for(String s: fields){
                FieldEdit control = this.getControl(s);
                fieldNames.add(control.getProperty().getDisplayName().getLocaleValue());
            }
            this.getModel().setValue("fields", fieldNames.toString(), i);
        }
    }
}
