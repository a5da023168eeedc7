/*
 * Restricts the pickers on a business task form to data that belongs to the task's chosen business
 * opportunity. The parent task, stage and responsible person lookups each read the business field
 * first. When it is empty they cancel the picker with a tip; otherwise they narrow the list with a
 * QFilter. registerListener makes this plugin the before-select listener of those three fields and
 * sends the business field's view-detail action to showDetailForm, which opens the record in a new
 * main tab. Picking a responsible person also copies the department from that user's first entry
 * row into responsdepartment.
 */
package kd.pmc.pmps.formplugin.businesstask;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Acts as both the form plugin and the shared BeforeF7SelectListener, and beforeF7Select
 * dispatches by the name of the field whose picker is opening.
 */
public class BusinessTaskEditPlugin extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {

    /**
     * Field key of the parent task lookup, which is also the switch label that routes its picker
     * to beforePmpsBusinesstaskF7.
     */
    private static final String KEY_UPTASKID = "uptaskid";
    private static final String KEY_PMPS_BUSINESSTASK_F7 = "pmps_businesstask_f7";

    /**
     * Field key of the business opportunity that every picker filter here depends on.
     */
    private static final String KEY_BUSINESS = "business";
    private static final String KEY_PMPS_BUSINESSSTAGE = "pmps_businessstage";
    private static final String KEY_PMPS_BUSINESSMANAGE = "pmps_businessmanage";
    private static final String KEY_BOS_USER = "bos_user";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit upTaskName = (BasedataEdit) this.getView().getControl(KEY_UPTASKID);
        BasedataEdit busistage = (BasedataEdit) this.getView().getControl("bizopportunityphase");
        BasedataEdit bosUser = (BasedataEdit) this.getView().getControl("responsperson");
        // All three controls register this same instance, so each of their keys needs a case in
        // beforeF7Select or its picker opens unfiltered.
        upTaskName.addBeforeF7SelectListener(this);
        busistage.addBeforeF7SelectListener(this);
        bosUser.addBeforeF7SelectListener(this);

        BasedataEdit bisno = (BasedataEdit) getControl(KEY_BUSINESS);
        bisno.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
            @Override
            public void accept(BeforeF7ViewDetailEvent e) {
                // Cancelling suppresses the default detail view, so only the form opened by
                // showDetailForm appears, keyed by the selected record's primary key.
                e.setCancel(true);
                showDetailForm(e.getPkId());
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Switches on the property name rather than the list's form id, and any key not listed
        // falls to default, so its picker opens unchanged.
        switch (name){
            case KEY_UPTASKID:
                beforePmpsBusinesstaskF7(e);
                break;
            case "bizopportunityphase":
                beforePmpsBusinessStageF7(e);
                break;
                case "responsperson":
                beforeBosUserF7(e);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the given business record by primary key as a pmps_bismanage bill, with target key
     * tabap and show type MainNewTabPage both set on the same open style before showForm.
     */
    public void showDetailForm(Object id) {

        BillShowParameter param = new BillShowParameter();
        param.setPkId(id);

        param.setFormId("pmps_bismanage");

        param.getOpenStyle().setTargetKey("tabap");

        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        getView().showForm(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("responsperson",fieldKey)) {
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("responsperson");
            // Clearing the responsible person returns here and leaves responsdepartment as it was.
            if (dynamicObject == null) {
                return;
            }
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Only the first row of the user's entryentity is used, and a user with no rows leaves
            // the department unchanged. Example: rows with dpt A then B set responsdepartment to
            // A's primary key.
            if (entryentity != null && entryentity.size()>0) {
                DynamicObject org = entryentity.get(0).getDynamicObject("dpt");
                this.getModel().setValue("responsdepartment",org.getPkValue() );
            }
        }
    }

    /**
     * Limits the person picker to the team members recorded on the chosen business, so a business
     * with an empty team gives an empty id list.
     */
    private void beforeBosUserF7 (BeforeF7SelectEvent e) {
        DynamicObject task = this.getModel().getDataEntity();
        DynamicObject business = task.getDynamicObject("business");
        // With no business chosen, a tip is shown and the picker is cancelled, so no person can be
        // picked.
        if (business == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择责任人。",		// 【负责人】根据所属商机限制弹出选择
                    "BusinessTaskEditPlugin_0", "mmc-pmpd-formplugin", new Object[] {}));				// 【负责人】根据所属商机限制弹出选择
            e.setCancel(true);
            return;
        }
        DynamicObjectCollection boteam = business.getDynamicObjectCollection("boteam");
        List<Object> members = new ArrayList<>();
        // Collects the memberid primary key of each boteam row and keeps duplicates. Example:
        // members 11, 12, 11 give the filter id in (11, 12, 11), which matches the same two users.
        for (DynamicObject bo : boteam) {
            DynamicObject member = bo.getDynamicObject("memberid");
            members.add(member.getPkValue());
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in" ,members);
        showParameter.getListFilterParameter().setFilter(qfilter);
    }

    /**
     * beforePmpsBusinesstaskF7
     * 上级任务过滤条件
     * @param e
     */
    private void beforePmpsBusinesstaskF7(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择上级任务。",		// 根据所属商机限制弹出筛选【上级任务】
                    "BusinessTaskEditPlugin_1", "mmc-pmpd-formplugin", new Object[] {}));			  // 根据所属商机限制弹出筛选【上级任务】
            e.setCancel(true);
        } else {
            // Lists only tasks whose own business equals this form's business, and setQFilters
            // installs this one-item list as the picker's filters.
            QFilter qFilter = new QFilter("business", "=", value.getPkValue());

            List<QFilter> filters = new ArrayList<>();
            filters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(filters);

        }

    }

    /**
     * beforePmpsBusinessStageF7
     * 筛选出商机阶段
     * @param e
     */
    private void beforePmpsBusinessStageF7(BeforeF7SelectEvent e) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

            DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
            // As with the parent task, an empty business cancels the picker with a tip.
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择商机阶段。",		// 根据所属商机限制弹出筛选【所属阶段】
                        "BusinessTaskEditPlugin_2", "mmc-pmpd-formplugin", new Object[] {}));				  // 根据所属商机限制弹出筛选【所属阶段】
                e.setCancel(true);
            }
        else {
            // Loads the full business record from pmps_businessmanage, because the strategy and
            // its stage rows are read from it and not from the form's reference.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(value.getPkValue(), KEY_PMPS_BUSINESSMANAGE);
            DynamicObject businessStrategy = loadSingle.getDynamicObject("businessstrategyid");
            // Without a strategy no filter is set, and the stage list opens unfiltered.
            if (businessStrategy != null) {
                DynamicObjectCollection busistageList = businessStrategy.getDynamicObjectCollection("businessstageentryentity");
                ArrayList<Long> list = new ArrayList<>();
                // Gathers the distinct stage ids from the strategy's stage rows in first-seen
                // order and skips rows with no stage. Example: stages 5, 7, 5 give [5, 7].
                for (DynamicObject object : busistageList) {
                    DynamicObject bizopportunityphase = object.getDynamicObject("bizopportunityphase");
                    if (bizopportunityphase != null){
                        //          商机阶段ID
                        Long stage = (Long) bizopportunityphase.getPkValue();
                        if (!list.contains(stage)) {
                            list.add(stage);
                        }
                    }
                }
                QFilter qFilter = new QFilter("id", "in", list);

                List<QFilter> filters = new ArrayList<>();
                filters.add(qFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        }
    }

}
