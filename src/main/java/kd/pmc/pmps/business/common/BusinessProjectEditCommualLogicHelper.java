/*
 * Holds the shared logic for the presale lead, project and opportunity edit forms. A form plugin
 * delegates its registerListener, propertyChanged and beforeF7Select events to the matching static
 * methods. registerListener attaches the plugin itself to the org and saleorg F7 controls, and
 * beforeF7Select narrows those selections. propertyChanged switches the visible and required
 * customer field when custtype changes. It also copies the customer's name into custbigname when
 * custname changes under type A.
 */
package kd.pmc.pmps.business.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 售前线索、项目、商机编辑表单共用的控制逻辑：组织 F7 范围、客户类别与客户名称字段。
 * 各表单字段不尽相同，表单上没有的字段不做处理。
 */
public final class BusinessProjectEditCommualLogicHelper {

    /**
     * 组织：只可选可管理的组织
     */
    private static final String KEY_ORG = "org";

    /**
     * 销售组织：只可选销售职能的组织
     */
    private static final String KEY_SALEORG = "saleorg";

    private static final String KEY_CUSTTYPE = "custtype";

    private static final String KEY_CUSTNAME = "custname";

    private static final String KEY_CUSTBIGNAME = "custbigname";

    /**
     * 客户类别：已有客户（选择客户基础资料），其它类别录入客户大名称
     */
    private static final String CUSTTYPE_CUSTOMER = "A";

    private BusinessProjectEditCommualLogicHelper() {
    }

    /**
     * 组织、销售组织的 F7 由插件本身监听
     */
    public static void registerListener(AbstractFormPlugin plugin, EventObject e) {
        // The cast requires the plugin to implement BeforeF7SelectListener.
        BeforeF7SelectListener listener = (BeforeF7SelectListener) plugin;
        for (String key : new String[]{KEY_ORG, KEY_SALEORG}) {
            Control control = plugin.getView().getControl(key);
            // A form without the field gives no BasedataEdit, and the instanceof check also
            // rejects null, so that key is skipped.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 客户类别改变时切换客户字段的显示与必录；客户改变时同步客户大名称
     */
    public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (KEY_CUSTTYPE.equals(key)) {
            // The new value is read from the first entry of the change set and cast to String, so
            // custtype must hold a string value.
            setCustomerFields(plugin.getView(), (String) e.getChangeSet()[0].getNewValue());
        } else if (KEY_CUSTNAME.equals(key)) {
            IDataModel model = plugin.getModel();
            // The name is copied only under type A; under other types custbigname is entered by
            // hand and is left alone.
            if (CUSTTYPE_CUSTOMER.equals(model.getValue(KEY_CUSTTYPE))) {
                DynamicObject customer = (DynamicObject) model.getValue(KEY_CUSTNAME);
                // Clearing the customer sets custbigname to an empty string, not null.
                model.setValue(KEY_CUSTBIGNAME, customer == null ? "" : customer.getString("name"));
            }
        }
    }

    /**
     * 组织只可选可管理的组织，销售组织只可选销售职能的组织
     */
    public static void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (KEY_ORG.equals(key)) {
            e.addCustomQFilter(ProjectOrgManageTplHelper.getAllManageOrgFilter());
        } else if (KEY_SALEORG.equals(key)) {
            // The sale org selection is limited to orgs whose fissale flag is true.
            e.addCustomQFilter(new QFilter("fissale", "=", Boolean.TRUE));
        }
    }

    /**
     * 类别 A 显示并必录客户，其它类别（含空）显示并必录客户大名称
     */
    private static void setCustomerFields(IFormView view, String custType) {
        // A null or empty type is not A, so custbigname is shown and required.
        boolean isCustomer = CUSTTYPE_CUSTOMER.equals(custType);
        view.setVisible(isCustomer, KEY_CUSTNAME);
        view.setVisible(!isCustomer, KEY_CUSTBIGNAME);
        Control custName = view.getControl(KEY_CUSTNAME);
        // Each control's required flag is set only when the control is a FieldEdit, so forms that
        // lack one of these fields still work.
        if (custName instanceof FieldEdit) {
            ((FieldEdit) custName).setMustInput(isCustomer);
        }
        Control custBigName = view.getControl(KEY_CUSTBIGNAME);
        if (custBigName instanceof FieldEdit) {
            ((FieldEdit) custBigName).setMustInput(!isCustomer);
        }
    }
}
