/*
 * Drives the quick-edit dialog for resource plan bills opened from a list. On binding, it finds
 * the Gantt data-source mapping for the parent list's bill form and uses its field rows to hide
 * columns and set required fields. It also locks the bill number when the coding rule forbids
 * edits. A new record gets a generated number with an optional version suffix, a default bill type
 * and the caller's version. After a save it writes a Gantt log entry, may reassign the bill type,
 * and closes only on success.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 项目里快速编辑人员信息 弹框
 */
public class ResourcePlanQuickEditPlugin extends AbstractFormPlugin
{

    /**
     * 资源计划单据标识
     */
    private static final String resourceplan_formid = "pmpd_resourceplan";
    /**
     * 资源计划快速定义表单标识
     */
    private static final String resourceplan_fastd_formid = "pmpd_resourceplan_fd";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // 获取模型
        BillEntityType billEntityType = (BillEntityType)this.getModel().getDataEntityType();
        // Only entity types that name a main org field get the filtering F7 listener; otherwise no
        // listener is added.
        String mainOrg = billEntityType.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrg))
        {
            BasedataEdit mainOrgField = (BasedataEdit)this.getControl(mainOrg);
            mainOrgField.addBeforeF7SelectListener(beforeF7SelectEvent ->
            {
                // 设置只显示当前用户有人员维护权限的组织
                long currUserId = RequestContext.get().getCurrUserId();
                // Asks the permission service which organizations the current user holds the given
                // permission item on for the resource plan form.
                HasPermOrgResult permOrgResult =
                    PermissionServiceHelper.getAllPermOrgs(currUserId, "25UOO50T1AI2", resourceplan_formid, "47156aff000000ac");
                if (!permOrgResult.hasAllOrgPerm())
                {
                    List<Long> permOrgResultHasPermOrgs = permOrgResult.getHasPermOrgs();
                    // With no permitted organization the lookup is cancelled outright rather than
                    // opened with an empty filter.
                    if (permOrgResultHasPermOrgs == null || permOrgResultHasPermOrgs.isEmpty())
                    {
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    // Limits the org F7 list to the permitted ids; a user with permission on all
                    // orgs sees the unfiltered list.
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", permOrgResultHasPermOrgs));
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e)
    {
        // The dialog casts its parent to a list view; the list's bill form id is the key for the
        // Gantt mapping lookup.
        IListView listView = (IListView)getView().getParentView();
        QFilter filter = new QFilter("modelentity.number", "=", listView.getBillFormId());
        DynamicObject gemapping = BusinessDataServiceHelper.loadSingle("msplan_gemapping", "datasource", new QFilter[] {filter});
        if (gemapping == null)
        {
            // Throwing here stops binding, since the visibility and required flags below come from
            // the mapped data source.
            throw new KDBizException(ResManager.loadKDString("实体无匹配数据源。", "ResourcePlanQuickEditPlugin_0", "mmc-pmpd-formplugin"));
        }

        DynamicObject topTemplate = BusinessDataServiceHelper.newDynamicObject(resourceplan_formid);
        // The bill number field stays editable only when the coding rule for a blank resource plan
        // under the current org allows changes.
        boolean isedit = CodeRuleServiceHelper.isModifiable(resourceplan_formid, topTemplate, String.valueOf(RequestContext.get().getOrgId()));
        getView().setEnable(isedit, "billno");

        DynamicObject datasource =
            BusinessDataServiceHelper.loadSingleFromCache(gemapping.getDynamicObject("datasource").getPkValue(), "msplan_gantt_source");
        // Each entry row configures one field, named by its fieldflag value.
        DynamicObjectCollection dynamicObjectCollection = datasource.getDynamicObjectCollection("qfiledentryentity");
        for (DynamicObject object : dynamicObjectCollection)
        {
            boolean hidecol = object.getBoolean("hidecol");
            String filedname = object.getString("fieldflag");
            if (hidecol)
            {
                // Only hidden columns are touched; a row with hidecol false leaves that field's
                // current visibility as it is.
                getView().setVisible(!hidecol, filedname);
            }
            boolean requireditem = object.getBoolean("requireditem");
            FieldEdit fieldEdit = (FieldEdit)this.getControl(filedname);
            if (fieldEdit != null)
            {
                // The required flag is set on the control and, for basedata or plain field
                // properties, on the property as well. Field keys with no edit control are
                // skipped.
                fieldEdit.setMustInput(requireditem);
                IDataEntityProperty property = fieldEdit.getProperty();
                if (property instanceof BasedataProp)
                {
                    ((BasedataProp)property).setMustInput(requireditem);
                }
                else if (property instanceof FieldProp)
                {
                    ((FieldProp)property).setMustInput(requireditem);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // 自动生成单据编号
        // 查询编码规则信息
        DynamicObject topTemplate = BusinessDataServiceHelper.newDynamicObject(resourceplan_formid);
        // The number comes from the resource plan coding rule applied to an empty template, not
        // from the dialog's own data.
        String number = CodeRuleServiceHelper.getNumber(resourceplan_formid, topTemplate, null);

        String versionNumber = (String)getView().getFormShowParameter().getCustomParam("versionNumber");
        // For example, a generated RP0001 with versionNumber (V2) becomes RP0001(V2). A blank
        // number or a missing version leaves the number as generated.
        if (StringUtils.isNotBlank(number) && StringUtils.isNotBlank(versionNumber))
        {
            number = number.concat(versionNumber);
        }
        // 设置编码值
        getModel().setValue("billno", number);

        // 单据类型默认值
        QFilter qFilter = new QFilter("billformid", "=", resourceplan_fastd_formid);
        DynamicObject billType =
            QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[] {qFilter});
        // Defaults the bill type to the one registered for the quick-definition form.
        getModel().setItemValueByID("billtype", billType.get("id"));

        String versionId = (String)getView().getFormShowParameter().getCustomParam("versionId");
        getModel().setValue("version", versionId);

        // A bill created for a specific version gets publish status 2; without a version the
        // status keeps its default.
        if (StringUtils.isNotBlank(versionId)) {
            getModel().setValue("pulishstatus", "2");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey()))
        {
            // Every save, successful or not, is logged against the resource plan form with this
            // bill number and the caller's bill form tag.
            ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
            String billno = (String)getModel().getValue("billno");
            GanttLogModel ganttLogModel = new GanttLogModel(resourceplan_formid, billno, null, null);

            String billFormId = (String)getView().getFormShowParameter().getCustomParam("billFormTag");

            ganttLogModel.setBillFormId(billFormId);
            ganttLogModel.setNumber("fastdefined");
            ganttLogModel.setName(ResManager.loadKDString("快速定义", "ResourcePlanQuickEditPlugin_1", "mmc-pmpd-formplugin"));
            if (!validateResult.isSuccess())
            {
                // Result 0 marks a failed save. Every error message from every validation result
                // is joined, one per line, as the failure cause.
                ganttLogModel.setResult("0");
                StringBuilder stringBuilder = new StringBuilder();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors)
                {
                    List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo)
                    {
                        stringBuilder.append(operateErrorInfo.getMessage());
                        stringBuilder.append("\r\n");
                    }
                }
                ganttLogModel.setFailCause(stringBuilder.toString());
            }
            GanttLogUtils.saveLog(ganttLogModel);
            String publishStatus = (String)getModel().getValue("pulishstatus");
            // When the publish status is 1, each resource plan with this bill number is switched
            // to one fixed bill type and written back.
            if(StringUtils.equals(publishStatus, "1")){
                DynamicObject[] load = BusinessDataServiceHelper.load(resourceplan_formid, "billtype", new QFilter[] {new QFilter("billno", "=", billno)});
                if (load!= null && load.length > 0) {
                    DynamicObject billTypeDyn = BusinessDataServiceHelper.loadSingle(1383409494045763584L, "bos_billtype");
                    for (DynamicObject dynamicObject : load)
                    {
                        dynamicObject.set("billtype", billTypeDyn);
                    }
                    SaveServiceHelper.update(load);
                }
            }
            if (validateResult.isSuccess())
            {
                // The dialog stays open after a failed save so the user can correct the data.
                getView().close();
            }
        }
    }
}
