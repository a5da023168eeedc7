/*
 * Opens the platform's push (conversion) dialog so a Gantt bar's maintenance resource plan can be
 * pushed into a pmpd_project bill. execute resolves the clicked task to a plan header through the
 * cached entryTag and stops with a tip unless that plan exists and has status "C". It then builds
 * a push parameter holding one selected row. Before the parameter is serialized into the modal
 * form, the available target bills are narrowed to those with at least one enabled, visible
 * conversion rule. The inherited ganttLogModel and errorMsg fields are set on the way so the
 * caller can log or report the outcome.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class BarToProjectCommand extends AbstractGanttCommand {
    public BarToProjectCommand() {
    }

    /**
     * Any failure path returns early after showing a tip and setting errorMsg, so the push form is
     * shown only when every check passes.
     */
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());
        // taskEntryId must be numeric text, or parseLong throws NumberFormatException before
        // anything is shown.
        long objId = Long.parseLong(taskModel.getTaskEntryId());
        String entryTag = (String) GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(), "entryTag");
        ListView view = (ListView)ctx.getView();
        String metaKey = view.getListModel().getEntityId();
        String number = null;
        // The log model starts with a null bill number; it is filled in once the header row has
        // been queried.
        ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), number, (Object)null, (String)null);
        // With a blank entryTag no query runs, and objId stays the raw task entry id, used
        // directly as the plan's primary key.
        if (StringUtils.isNotBlank(entryTag)) {
            // Matches the header whose entry collection (named by entryTag) contains a row with
            // this entry id, e.g. entryTag "entry_repair" gives the filter "entry_repair.id =
            // objId".
            QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id,billstatus, billno", qFilter.toArray());
            if (!Objects.nonNull(dynamicObject)) {
                String messge = ResManager.loadKDString("检修资源计划不存在。", "BarToProjectCommand_1", "mmc-pmpd-formplugin", new Object[0]);
                ctx.getView().showTipNotification(messge);
                errorMsg = messge;
                return;
            }

            // From here objId holds the header id rather than the entry id, because the push works
            // on whole bills.
            objId = dynamicObject.getLong("id");
            String status = dynamicObject.getString("billstatus");
            number = dynamicObject.getString("billno");
            ganttLogModel.setBillNo(number);
            // Only status "C" passes; any other value, including null, stops here with its bill
            // number already on the log model.
            if (!StringUtils.equals(status, "C")) {
                String messge = ResManager.loadKDString("审核后的检修资源计划才能关联生成。", "BarToProjectCommand_0", "mmc-pmpd-formplugin", new Object[0]);
                ctx.getView().showTipNotification(messge);
                errorMsg = messge;
                return;
            }
        }

        // When entryTag was blank, this leaves the bill number null.
        ganttLogModel.setBillNo(number);
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(objId);
        selectedRows.add(row);
        // Source and target entity keys are fixed, so this command always pushes resource plans
        // into projects, whatever list the view shows.
        ConvertOpParameter parameter = this.buildParameter("pmpd_resourceplan", "pmpd_project");
        parameter.setSelectedRows(selectedRows);
        this.showPushForm(ctx, parameter);
    }

    private void showPushForm(GanttCommandContext ctx, ConvertOpParameter opParameter) {
        // The whole parameter travels to the botp_convertop form as JSON under the "opparam"
        // custom parameter, in a modal window.
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertop");
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "BarToProjectCommand_2", "mmc-pmpd-formplugin", new Object[0]));
        ctx.getView().showForm(showParameter);
    }

    /**
     * Describes a push from sourceEntity whose bill list holds only targets that have usable
     * rules, with sourceEntity and targetEntity as the default source and target bills.
     */
    protected ConvertOpParameter buildParameter(String sourceEntity, String targetEntity) {
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        opParameter.setEntityNumber(sourceEntity);
        ConvertBill targetBill = new ConvertBill();
        opParameter.getBills().addAll(this.loadTargetBills(sourceEntity, targetEntity));
        targetBill.setEntityName(ResManager.loadKDString("检修资源计划","BarToProjectCommand_3", "mmc-pmpd-formplugin", new Object[0]));
        opParameter.setAppId("pmpd");
        opParameter.setDefSourceBill(sourceEntity);
        opParameter.setDefTargetBill(targetEntity);
        // hasRight and mustSelectRule are both set to false.
        opParameter.setHasRight(false);
        opParameter.setMustSelectRule(false);
        return opParameter;
    }

    /**
     * Starts from every bill the source can push to and keeps a bill only if filterRules returns
     * at least one rule, which is appended to that bill's own rule list; with no such bill the
     * list is empty.
     */
    private List<ConvertBill> loadTargetBills(String sourceEntity, String targetEntity) {
        List<ConvertBill> list = new ArrayList(4);
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntity, ConvertOpType.Push);
        Iterator billIterator = bills.iterator();

        while(billIterator.hasNext()) {
            ConvertBill bill = (ConvertBill)billIterator.next();
            List<ConvertOpRule> rules = this.filterRules(bill);
            if (!rules.isEmpty()) {
                bill.getRules().addAll(rules);
                list.add(bill);
            }
        }

        return list;
    }

    /**
     * Rules are always loaded from pmpd_resourceplan to the given bill's entity, regardless of the
     * source passed to loadTargetBills; the only caller passes that same entity.
     */
    private List<ConvertOpRule> filterRules(ConvertBill bill) {
        List<ConvertOpRule> opRules = new ArrayList(4);
        List<ConvertRuleElement> rules = this.loadRules("pmpd_resourceplan", bill.getEntityNumber());
        if (rules.isEmpty()) {
            return opRules;
        } else {
            Iterator ruleIterator = rules.iterator();

            while(ruleIterator.hasNext()) {
                ConvertRuleElement rule = (ConvertRuleElement)ruleIterator.next();
                // loadRules already dropped disabled rules, so the effective filter here is
                // visibility, and each kept rule keeps its id and display name.
                if (rule.isEnabled() && rule.isVisibled()) {
                    ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
                    opRule.setVisibled(rule.isVisibled());
                    opRules.add(opRule);
                }
            }

            return opRules;
        }
    }

    /**
     * Copies only the enabled rules from the cached rule set into a new list, so an empty result
     * means no enabled rule links the two entities.
     */
    private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList();
        Iterator ruleIterator = rules.iterator();

        while(ruleIterator.hasNext()) {
            ConvertRuleElement rule = (ConvertRuleElement)ruleIterator.next();
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }

        return enableRules;
    }

    public String getCommondName() {
        return ResManager.loadKDString("关联生成", "BarToProjectCommand_4", "mmc-pmpd-formplugin", new Object[0]);
    }

    /**
     * Fixed key identifying this command.
     */
    public String getCommondNumber() {
        return "toProject";
    }
}
