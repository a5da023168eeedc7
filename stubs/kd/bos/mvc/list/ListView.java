// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * The list of a bill or base data entity: its rows are the stored records that the list's filters and the
 * plugins' setFilter select; list operations act on the selected rows.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    protected String entityNumber(FormShowParameter p) {
        return ((ListShowParameter) p).getBillFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return Metadata.list(formNumber, "listPlugins");
    }

    @Override
    public String getEntityId() {
        return formNumber;
    }

    @Override
    public String getBillFormId() {
        return formNumber;
    }

    @Override
    protected void loadData() {
        model.createNewData();
        refresh();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    /** Reads the rows again with the list's filters and every plugin's setFilter. */
    @Override
    public void refresh() {
        ListShowParameter p = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows = Store.get().find(formNumber, all.toArray(new QFilter[0]));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Selects the rows with these pks (none clears the selection). */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))
                        || (row.containsProperty("billno") && String.valueOf(pk).equals(row.getString("billno")))
                        || (row.containsProperty("number") && String.valueOf(pk).equals(row.getString("number")))) {
                    ListSelectedRow r = new ListSelectedRow(row.getPkValue());
                    r.setBillNo(row.containsProperty("billno") ? row.getString("billno") : null);
                    r.setNumber(row.containsProperty("number") ? row.getString("number") : null);
                    r.setName(row.containsProperty("name") ? row.getString("name") : null);
                    r.setBillStatus(row.containsProperty("billstatus") ? row.getString("billstatus") : null);
                    r.setRowKey(rows.indexOf(row));
                    selected.add(r);
                }
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        OperationResult result = super.invokeOperation(key, option);
        refresh();
        return result;
    }

    /** "new" opens the bill; the standard operations act on the selected records. */
    @Override
    protected OperationResult runOperation(String key, OperateOption option) {
        if ("new".equals(key)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formNumber);
            showForm(bill);
            return new OperationResult();
        }
        if ("refresh".equals(key) || !Operations.isStandard(key)) {
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : selected.getPrimaryKeyValues()) {
            DynamicObject obj = Store.get().loadSingle(formNumber, pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return Operations.run(key, objects.toArray(new DynamicObject[0]));
    }
}
