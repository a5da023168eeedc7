// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.list;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * The list of a bill or base data entity. Opening it runs createNewData, then sets up the filter
 * container (filterContainerInit) and initTreeToolbar; binding reads the rows of its grid (billlistap,
 * a BillList) between beforeBindData and afterBindData. The entity's metadata may name its filter
 * columns ("filterColumns", else its combo and basedata header fields), its main organization
 * ("mainOrg", whose filter column starts at the current organization) and the keys of its operation
 * column ("listOperations"). List operations act on the selected rows. A list form that names another
 * form's "entity" lists that entity's records, with its fields and main organization.
 */
public class ListView extends FormView implements IListView {
    private boolean bound;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    protected String formNumberOf(FormShowParameter p) {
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
    public IListModel getListModel() {
        return new IListModel() {
            @Override
            public String getEntityId() {
                return formNumber;
            }

            @Override
            public MainEntityType getDataEntityType() {
                return Metadata.entityType(entityNumber);
            }
        };
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        return "filtercontainerap".equals(key) ? new FilterContainer() : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    private FilterContainer filterContainer() {
        return getControl("filtercontainerap");
    }

    /** Runs a handler of every list plugin, in order. */
    public void fireListPlugins(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void loadData() {
        hearToolbar();
        super.loadData();
        initFilterContainer();
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).initTreeToolbar(new EventObject(this));
            }
        });
    }

    /** The list plugins hear the list's toolbar ("toolbarap", when declared) whether or not they registered. */
    private void hearToolbar() {
        Control bar = getControl("toolbarap");
        if (bar instanceof kd.bos.form.control.Toolbar) {
            fireListPlugins(p -> {
                if (!bar.listeners("item").contains(p)) {
                    ((kd.bos.form.control.Toolbar) bar).addItemClickListener(p);
                }
            });
        }
    }

    @Override
    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        getBillList().refresh();
        Object[] preselected = ((ListShowParameter) parameter).getSelectedRows();
        if (!bound && preselected != null && preselected.length > 0) {
            select(preselected);
        }
        bound = true;
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    // ---- filter container

    private void initFilterContainer() {
        List<FilterColumn> columns = new ArrayList<>();
        List<String> names = Metadata.list(formNumber, "filterColumns");
        if (names.isEmpty()) {
            names = new ArrayList<>();
            for (IDataEntityProperty p : Metadata.entityType(entityNumber).getProperties()) {
                if (p instanceof ComboProp) {
                    names.add(p.getName());
                } else if (p instanceof BasedataProp) {
                    names.add(p.getName() + ".name");
                }
            }
        }
        for (String name : names) {
            columns.add(filterColumn(name));
        }
        FilterContainer container = filterContainer();
        // the entry entity the list shows by default is the filter's until a filter field of another entry is set
        JSONObject form = Metadata.form(formNumber);
        container.getCachedFilterValues().setEntryEntity(form == null ? null : form.getString("listEntry"));
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(container, columns));
        fireListPlugins(p -> p.filterContainerInit(args));
        container.setCommonFilterColumns(columns);
        for (FilterColumn c : columns) {
            if (!c.getDefaultValues().isEmpty()) {
                setValues(c.getFieldName(), c.getDefaultValues());
            }
        }
    }

    /** The basedata field a filter field ("org.name", "entry.material.number") goes through, or null. */
    private BasedataProp basedata(String fieldName) {
        String[] parts = fieldName.split("\\.");
        String path = "";
        for (String part : parts) {
            path = path.isEmpty() ? part : path + "." + part;
            IDataEntityProperty p = Metadata.entityType(entityNumber).getProperty(path);
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    private String basedataPath(String fieldName) {
        String path = "";
        for (String part : fieldName.split("\\.")) {
            path = path.isEmpty() ? part : path + "." + part;
            if (Metadata.entityType(entityNumber).getProperty(path) instanceof BasedataProp) {
                return path;
            }
        }
        return fieldName;
    }

    private FilterColumn filterColumn(String fieldName) {
        IDataEntityProperty p = Metadata.entityType(entityNumber).getProperty(fieldName);
        BasedataProp base = basedata(fieldName);
        CommonFilterColumn column = base != null ? new CommonBaseDataFilterColumn() : new CommonFilterColumn();
        column.setKey(fieldName);
        column.setFieldName(fieldName);
        IDataEntityProperty named = base != null ? base : p;
        column.setCaption(named != null && named.getDisplayName() != null ? named.getDisplayName() : new LocaleString(fieldName));
        if (p instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
                column.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
            }
        } else if (base != null) {
            SetFilterEvent e = new SetFilterEvent(column, new ArrayList<>());
            fireListPlugins(pl -> pl.filterColumnSetFilter(e));
            List<QFilter> filters = new ArrayList<>(e.getQFilters());
            filters.addAll(e.getCustomQFilters());
            for (DynamicObject record : Store.get().find(base.getBaseEntityId(), filters.toArray(new QFilter[0]))) {
                String caption = record.containsProperty("name") ? record.getString("name")
                        : record.containsProperty("number") ? record.getString("number") : String.valueOf(record.getPkValue());
                column.getComboItems().add(new ComboItem(new LocaleString(caption), String.valueOf(record.getPkValue())));
            }
            String mainOrg = mainOrg();
            String current = String.valueOf(RequestContext.get().getOrgId());
            if (mainOrg != null && basedataPath(fieldName).equals(mainOrg)
                    && column.getComboItems().stream().anyMatch(i -> current.equals(i.getValue()))) {
                column.setDefaultValue(current);
            }
        }
        return column;
    }

    private String mainOrg() {
        JSONObject form = Metadata.form(entityNumber);
        return form == null ? null : form.getString("mainOrg");
    }

    private void setValues(String fieldName, List<Object> values) {
        Map<String, List<Object>> all = filterContainer().getCachedFilterValues().getValues();
        if (values == null || values.isEmpty()) {
            all.remove(fieldName);
        } else {
            all.put(fieldName, new ArrayList<>(values));
        }
        int dot = fieldName.indexOf('.');
        if (dot > 0 && Metadata.entityType(entityNumber).getProperty(fieldName.substring(0, dot)) instanceof EntryProp) {
            filterContainer().getCachedFilterValues().setEntryEntity(fieldName.substring(0, dot));
        }
    }

    /** The user sets the values of a filter field (none clears it); the rows are read again. */
    public void setFilterValue(String fieldName, Object... values) {
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v);
        }
        setValues(fieldName, list);
        refresh();
    }

    public String getFilterEntryEntity() {
        return filterContainer().getCachedFilterValues().getEntryEntity();
    }

    /** The filters of the list: those it was opened with and the filter container's values. */
    public List<QFilter> listFilters() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter p = ((ListShowParameter) parameter).getListFilterParameter();
        filters.addAll(p.getQFilters());
        filters.add(p.getFilter());
        for (Map.Entry<String, List<Object>> e : filterContainer().getCachedFilterValues().getValues().entrySet()) {
            filters.add(valueFilter(e.getKey(), e.getValue()));
        }
        return filters;
    }

    public String listOrderBy() {
        return ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
    }

    /** A basedata filter field filters by the pks chosen ("org.id in"), any other by its values. */
    private QFilter valueFilter(String fieldName, List<Object> values) {
        String property = fieldName;
        List<Object> normalized = new ArrayList<>();
        if (basedata(fieldName) != null) {
            property = basedataPath(fieldName) + ".id";
            for (Object v : values) {
                normalized.add(Store.normalizePk(v));
            }
        } else {
            normalized.addAll(values);
        }
        return normalized.size() == 1 ? new QFilter(property, "=", normalized.get(0)) : new QFilter(property, "in", normalized);
    }

    /** The main organizations chosen in the filter container. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        String mainOrg = mainOrg();
        for (Map.Entry<String, List<Object>> e : filterContainer().getCachedFilterValues().getValues().entrySet()) {
            if (mainOrg != null && basedata(e.getKey()) != null && basedataPath(e.getKey()).equals(mainOrg)) {
                for (Object v : e.getValue()) {
                    ids.add(Long.valueOf(String.valueOf(v)));
                }
            }
        }
        return ids;
    }

    /** The filter of the main organizations chosen, or null when none is chosen. */
    public QFilter getMainOrgQFilter() {
        List<Long> ids = getSelectedMainOrgIds();
        return ids.isEmpty() ? null : new QFilter(mainOrg() + ".id", "in", ids);
    }

    /**
     * Opens the lookup of a filter field: filterContainerBeforeF7Select may change its entity and add
     * filters; the records they select are returned.
     */
    public List<DynamicObject> filterF7(String fieldName) {
        return lookup(fieldName).getValue();
    }

    /** Chooses a record (by pk, number or bill number) that the lookup of a filter field offers; the field filters by it. */
    public boolean filterF7Select(String fieldName, Object pkOrNumber) {
        Map.Entry<BeforeFilterF7SelectEvent, List<DynamicObject>> found = lookup(fieldName);
        for (DynamicObject d : found.getValue()) {
            if (String.valueOf(d.getPkValue()).equals(String.valueOf(pkOrNumber))
                    || (d.containsProperty("number") && String.valueOf(pkOrNumber).equals(d.getString("number")))
                    || (d.containsProperty("billno") && String.valueOf(pkOrNumber).equals(d.getString("billno")))) {
                setFilterValue(fieldName, d.get(found.getKey().getRefPropKey()));
                return true;
            }
        }
        showErrorNotification(pkOrNumber + " is not among the records the lookup of " + fieldName + " offers");
        return false;
    }

    private Map.Entry<BeforeFilterF7SelectEvent, List<DynamicObject>> lookup(String fieldName) {
        BasedataProp base = basedata(fieldName);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(filterContainer(), fieldName,
                base == null ? null : base.getBaseEntityId());
        fireListPlugins(p -> p.filterContainerBeforeF7Select(e));
        // a list plugin that is a filter lookup listener hears it too
        fireListPlugins(p -> {
            if (p instanceof kd.bos.form.field.events.BeforeFilterF7SelectListener) {
                ((kd.bos.form.field.events.BeforeFilterF7SelectListener) p).beforeF7Select(e);
            }
        });
        List<DynamicObject> found = new ArrayList<>();
        if (e.getRefEntityId() != null) {
            List<QFilter> filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
            found = Store.get().find(e.getRefEntityId(), filters.toArray(new QFilter[0]));
        }
        return new AbstractMap.SimpleEntry<>(e, found);
    }

    // ---- rows, selection, operation column

    /** The rows the list shows (flat, one per entry row). */
    public List<DynamicObject> getRows() {
        return getBillList().getRows();
    }

    /** Selects the rows whose pk, bill number or number is given (none clears the selection). */
    public void select(Object... keys) {
        List<Integer> indexes = new ArrayList<>();
        List<DynamicObject> rows = getRows();
        for (Object key : keys) {
            String k = String.valueOf(key);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (k.equals(String.valueOf(row.get("id"))) || (row.containsProperty("billno") && k.equals(row.getString("billno")))
                        || (row.containsProperty("number") && k.equals(row.getString("number")))) {
                    indexes.add(i);
                }
            }
        }
        if (indexes.isEmpty()) {
            getBillList().clearSelection();
        } else {
            getBillList().selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** A lookup list gives its selected rows back to the form that opened it, and closes; with none chosen it stays open. */
    public void returnSelectedRows() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows.isEmpty()) {
            showErrorNotification("choose a row to return");
            return;
        }
        if (!((ListShowParameter) parameter).isMultiSelect() && rows.size() > 1) {
            showErrorNotification("only one row may be chosen in this lookup");
            return;
        }
        returnDataToParent(rows);
        close();
    }

    /** Adds the operation column when the entity's metadata names its operations. */
    public void addOperationColumn(List<ColumnDesc> columns) {
        List<String> keys = Metadata.list(formNumber, "listOperations");
        if (!keys.isEmpty()) {
            columns.add(new ListOperationColumnDesc("operatecolumn", keys));
        }
    }

    /** A click on an operation of the operation column of a row: the row is selected and the operation runs. */
    public OperationResult operationColumnClick(String operationKey, int row) {
        Object cell = getBillList().getShownRows().get(row).get("operatecolumn");
        boolean shown = cell instanceof List && ((List<?>) cell).stream().anyMatch(item ->
                ((OperationColItem) item).getOperationKey().equals(operationKey) && ((OperationColItem) item).isVisible());
        if (!shown) {
            throw new IllegalArgumentException("row " + row + " of " + formNumber + " shows no operation " + operationKey);
        }
        getBillList().selectRows(row);
        return invokeOperation(operationKey);
    }

    /** The value a cell starts with before packageData. */
    public Object cellValue(ColumnDesc column, DynamicObject row) {
        if (column instanceof ListOperationColumnDesc) {
            List<OperationColItem> items = new ArrayList<>();
            for (String key : ((ListOperationColumnDesc) column).getOperationKeys()) {
                items.add(new OperationColItem(key));
            }
            return items;
        }
        return row.get(column.getListFieldKey());
    }

    /**
     * An operation on rows, run with no row selected, is refused before the plug-ins hear it; new, refresh, close
     * and importdata act on no rows, modify and view on the focused row, and an operation whose metadata says
     * "rows": false on none.
     */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        com.alibaba.fastjson.JSONObject op = metadata.getJSONObject("operations") == null ? null : metadata.getJSONObject("operations").getJSONObject(key);
        boolean onRows = !java.util.Arrays.asList("new", "refresh", "close", "importdata", "modify", "view").contains(key)
                && (op == null || !Boolean.FALSE.equals(op.getBoolean("rows")));
        if (onRows && getSelectedRows().isEmpty()) {
            showTipNotification("请选择要执行的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        OperationResult result = super.invokeOperation(key, option);
        if (!isClosed()) {
            refresh();
        }
        return result;
    }

    /** Opens the bill of a row for editing. */
    public void openBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(formNumber);
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        showForm(bill);
    }

    /** "new" opens a new bill, "modify" and "view" the focused row's; the standard operations act on the selected records. */
    @Override
    protected OperationResult runOperation(String key, OperateOption option) {
        if ("new".equals(key)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formNumber);
            bill.setStatus(OperationStatus.ADDNEW);
            if (getSelectedMainOrgIds().size() == 1) {
                bill.setCustomParam("SELECT_ORG_ID", String.valueOf(getSelectedMainOrgIds().get(0)));
            }
            showForm(bill);
            return new OperationResult();
        }
        if ("modify".equals(key) || "view".equals(key)) {
            ListSelectedRow row = getBillList().getCurrentSelectedRowInfo();
            if (row == null) {
                OperationResult none = new OperationResult();
                none.setSuccess(false);
                showTipNotification("no row is selected");
                return none;
            }
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formNumber);
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setStatus("view".equals(key) ? OperationStatus.VIEW : OperationStatus.EDIT);
            showForm(bill);
            return new OperationResult();
        }
        if ("refresh".equals(key)) {
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject obj = Store.get().loadSingle(formNumber, pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return Operations.run(key, formNumber, objects.toArray(new DynamicObject[0]), option);
    }

    /** A bill of this list closed: billClosedCallBack hears it. */
    protected void childClosed(FormView child) {
        if (child.getFormShowParameter() instanceof BillShowParameter && formNumber.equals(child.getEntityId())) {
            BillClosedCallBackEvent e = new BillClosedCallBackEvent(this);
            fireListPlugins(p -> p.billClosedCallBack(e));
        }
    }
}
