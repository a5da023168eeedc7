// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Metadata;

/**
 * The grid of a list: the records of its entity that its filters select, one row per row of its entry
 * entity when it has one (flat rows: "id", header fields, "entry.field", and "fseq" from 1). In a list
 * form its entity is the list's (or the "entity" its metadata names); embedded in another form it is named in that form's metadata,
 * "billLists": {controlKey: entity}. The columns are the entity's "listColumns" in its metadata, else
 * its header fields (basedata as "field.name") and the fields of the entry entity; its "listEntry"
 * names an entry entity shown by default. Reading the rows runs setFilter (listeners and, in a list
 * form, the list plugins), beforeCreateListColumns, beforePackageData and packageData per cell.
 */
public class BillList extends Control {
    private String entityId;
    private FilterParameter filterParameter = new FilterParameter();
    private QFilter filter;
    private String entryEntity;
    private DynamicObjectCollection rows;
    private List<ColumnDesc> columns = new ArrayList<>();
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private List<Integer> selected = new ArrayList<>();
    private int focus = -1;
    private final List<CellStyle> cellStyles = new ArrayList<>();

    private ListView listView() {
        return view instanceof ListView ? (ListView) view : null;
    }

    public String getEntityId() {
        if (entityId == null) {
            if (listView() != null) {
                JSONObject form = Metadata.form(listView().getBillFormId());
                entityId = form != null && form.getString("entity") != null ? form.getString("entity") : listView().getBillFormId();
            } else {
                JSONObject lists = Metadata.require(view.getEntityId()).getJSONObject("billLists");
                entityId = lists == null ? null : lists.getString(key);
                if (entityId == null) {
                    throw new IllegalStateException("no entity for the bill list " + key + " in the metadata of " + view.getEntityId());
                }
            }
        }
        return entityId;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /** The entry entity whose rows are the list's rows: as set, else the one filtered on, else the metadata's. */
    public String getEntryEntity() {
        if (entryEntity != null) {
            return entryEntity;
        }
        if (listView() != null && listView().getFilterEntryEntity() != null) {
            return listView().getFilterEntryEntity();
        }
        JSONObject form = Metadata.form(getEntityId());
        return form == null ? null : form.getString("listEntry");
    }

    public QFilter getMainOrgQFilter() {
        return listView() == null ? null : listView().getMainOrgQFilter();
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listen("setFilter", listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        listen("selectRows", listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listen("rowClick", listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        listen("selectAll", listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        listen("clearSelection", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyperLink", listener);
    }

    // ---- reading the rows

    public void refresh() {
        load();
    }

    public void refreshData() {
        load();
    }

    public void bindData(Object ignored) {
        load();
    }

    /** Reads the rows again with every filter, keeps the selection of the rows still there and packages them. */
    public void load() {
        String entity = getEntityId();
        ListView list = listView();
        List<QFilter> given = new ArrayList<>(filterParameter.getQFilters());
        given.add(filterParameter.getFilter());
        given.add(filter);
        String orderBy = filterParameter.getOrderBy();
        if (list != null) {
            given.addAll(list.listFilters());
            orderBy = orderBy == null ? list.listOrderBy() : orderBy;
        }
        List<QFilter> qFilters = new ArrayList<>();
        for (QFilter f : given) {
            if (f != null) {
                qFilters.add(f);
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, qFilters);
        e.setOrderBy(orderBy);
        for (SetFilterListener l : this.<SetFilterListener>listeners("setFilter")) {
            l.setFilter(e);
        }
        if (list != null) {
            list.fireListPlugins(p -> p.setFilter(e));
        }
        String entry = getEntryEntity();
        columns = columns(entity, entry);
        if (list != null) {
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, new ArrayList<IListColumn>(columns));
            list.fireListPlugins(p -> p.beforeCreateListColumns(args));
        }
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : e.getQFilters()) {
            if (f != null) {
                all.add(f);
            }
        }
        all.addAll(e.getCustomQFilters());
        List<String> keep = new ArrayList<>();
        for (int i : selected) {
            keep.add(identity(i));
        }
        String focused = focus >= 0 ? identity(focus) : null;
        rows = QueryServiceHelper.query(entity, selectList(entity, entry), all.toArray(new QFilter[0]), e.getOrderBy());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("fseq", i + 1);
        }
        selected = new ArrayList<>();
        focus = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (keep.contains(identity(i))) {
                selected.add(i);
            }
            if (identity(i).equals(focused)) {
                focus = i;
            }
        }
        cellStyles.clear();
        packageData();
    }

    private void packageData() {
        ListView list = listView();
        if (list != null) {
            BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
            list.fireListPlugins(p -> p.beforePackageData(before));
        }
        shown.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (ColumnDesc column : columns) {
                Object value = list == null ? row.get(column.getListFieldKey()) : list.cellValue(column, row);
                if (list != null) {
                    PackageDataEvent cell = new PackageDataEvent(column, row, value);
                    list.fireListPlugins(p -> p.packageData(cell));
                    value = cell.getFormatValue();
                }
                cells.put(column.getListFieldKey(), value);
            }
            shown.add(cells);
        }
    }

    private List<ColumnDesc> columns(String entity, String entry) {
        List<ColumnDesc> list = new ArrayList<>();
        List<String> declared = Metadata.list(entity, "listColumns");
        if (!declared.isEmpty()) {
            for (String key : declared) {
                list.add(new ColumnDesc(key));
            }
        } else {
            MainEntityType type = Metadata.entityType(entity);
            addFieldColumns(list, type, "");
            EntityType entryType = entry == null ? null : type.getAllEntities().get(entry);
            if (entryType != null) {
                addFieldColumns(list, entryType, entry + ".");
            }
        }
        if (listView() != null) {
            listView().addOperationColumn(list);
        }
        return list;
    }

    private static void addFieldColumns(List<ColumnDesc> list, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            String key = prefix + p.getName();
            if (p instanceof BasedataProp) {
                JSONObject base = Metadata.form(((BasedataProp) p).getBaseEntityId());
                key = base == null ? key : key + ("bill".equals(base.getString("type")) ? ".billno" : ".name");
            }
            list.add(new ColumnDesc(key));
        }
    }

    /** "id", the identity fields, the columns that are fields, and the entry's id (entry paths aliased by the entry's name). */
    private String selectList(String entity, String entry) {
        MainEntityType type = Metadata.entityType(entity);
        List<String> items = new ArrayList<>();
        items.add("id");
        for (String f : new String[] {"billno", "billstatus", "number", "name"}) {
            if (type.getProperty(f) != null) {
                items.add(f);
            }
        }
        String entryPath = entry == null ? null : entryPath(type, entry, "");
        if (entryPath != null) {
            items.add(entryPath.equals(entry) ? entry + ".id" : entryPath + ".id " + entry + ".id");
        }
        for (ColumnDesc c : columns) {
            String key = c.getListFieldKey();
            if (items.contains(key) || c instanceof ListOperationColumnDesc) {
                continue;
            }
            if (entryPath != null && !entryPath.equals(entry) && key.startsWith(entry + ".")) {
                items.add(entryPath + key.substring(entry.length()) + " " + key);
            } else {
                items.add(key);
            }
        }
        return String.join(",", items);
    }

    private static String entryPath(EntityType type, String entry, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                String path = prefix + p.getName();
                if (p.getName().equals(entry)) {
                    return path;
                }
                String inner = entryPath(((EntryProp) p).getItemType(), entry, path + ".");
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private String identity(int index) {
        if (rows == null || index < 0 || index >= rows.size()) {
            return "";
        }
        ListSelectedRow row = row(index);
        return row.getPrimaryKeyValue() + "/" + row.getEntryPrimaryKeyValue();
    }

    private DynamicObjectCollection rows() {
        if (rows == null) {
            load();
        }
        return rows;
    }

    // ---- what the list holds

    /** The rows read last (flat, one per entry row). */
    public DynamicObjectCollection getRows() {
        return rows();
    }

    /** The cells shown per row after packageData, by column key. */
    public List<Map<String, Object>> getShownRows() {
        rows();
        return shown;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    private ListSelectedRow row(int index) {
        DynamicObject data = rows.get(index);
        ListSelectedRow row = new ListSelectedRow(data.get("id"));
        String entry = getEntryEntity();
        if (entry != null && data.containsProperty(entry + ".id")) {
            row.setEntryPrimaryKeyValue(data.get(entry + ".id"));
        }
        row.setBillNo(data.containsProperty("billno") ? data.getString("billno") : null);
        row.setBillStatus(data.containsProperty("billstatus") ? data.getString("billstatus") : null);
        row.setNumber(data.containsProperty("number") ? data.getString("number") : row.getBillNo());
        row.setName(data.containsProperty("name") ? data.getString("name") : null);
        row.setRowKey(index);
        kd.bos.entity.MainEntityType type = kd.bos.stub.Metadata.entityType(getEntityId());
        String mainOrg = type instanceof kd.bos.entity.BillEntityType ? ((kd.bos.entity.BillEntityType) type).getMainOrg() : null;
        DynamicObject record = mainOrg == null ? null : kd.bos.stub.Store.get().loadSingle(getEntityId(), data.get("id"));
        if (record != null) {
            row.setMainOrgId(record.getLong(mainOrg + "_id"));
        }
        if (type.getProperty("billstatus") == null && type.getProperty("status") instanceof kd.bos.entity.property.ComboProp) {
            // base data: its status is its bill status, its creating organization its main organization
            DynamicObject base = kd.bos.stub.Store.get().loadSingle(getEntityId(), data.get("id"));
            if (base != null) {
                row.setBillStatus(base.getString("status"));
                row.setMainOrgId(base.containsProperty("createorg") ? base.getLong("createorg_id") : 0L);
            }
        }
        return row;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows().size(); i++) {
            all.add(row(i));
        }
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        rows();
        ListSelectedRowCollection list = new ListSelectedRowCollection();
        for (int i : selected) {
            list.add(row(i));
        }
        return list;
    }

    /** The focused row (the one clicked or selected last), else the last selected one. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        rows();
        if (focus >= 0) {
            return row(focus);
        }
        return selected.isEmpty() ? null : row(selected.get(selected.size() - 1));
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    // ---- selection and clicks

    /**
     * Selects these rows (the selection becomes them): selectRowsChange hears a change, and the last
     * of them becomes the focused row, which the row click listeners hear.
     */
    public void selectRows(int... indexes) {
        rows();
        List<Integer> old = new ArrayList<>(selected);
        List<Integer> now = new ArrayList<>();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size() && !now.contains(i)) {
                now.add(i);
            }
        }
        selected = now;
        if (!now.isEmpty()) {
            focus = now.get(now.size() - 1);
        }
        selectionChanged(old);
        if (!now.isEmpty()) {
            ListRowClickEvent click = new ListRowClickEvent(this, row(now.get(now.size() - 1)));
            for (ListRowClickListener l : this.<ListRowClickListener>listeners("rowClick")) {
                l.listRowClick(click);
            }
        }
    }

    private void selectionChanged(List<Integer> old) {
        if (!old.equals(selected)) {
            SelectRowsEvent e = new SelectRowsEvent(this, old, new ArrayList<>(selected));
            for (SelectRowsEventListener l : this.<SelectRowsEventListener>listeners("selectRows")) {
                l.selectRowsChange(e);
            }
        }
    }

    public void selectAll() {
        List<Integer> old = new ArrayList<>(selected);
        selected = new ArrayList<>();
        for (int i = 0; i < rows().size(); i++) {
            selected.add(i);
        }
        selectionChanged(old);
        for (ListRowSelectAllListener l : this.<ListRowSelectAllListener>listeners("selectAll")) {
            l.listRowSelectAll(new ListRowSelectAllEvent(this));
        }
    }

    /** Clears the selection and the focus; when rows were selected, the clear selection listeners hear it. */
    public void clearSelection() {
        List<Integer> old = new ArrayList<>(selected);
        selected = new ArrayList<>();
        focus = -1;
        if (!old.isEmpty()) {
            selectionChanged(old);
            for (ClearSelectionListener l : this.<ClearSelectionListener>listeners("clearSelection")) {
                l.clearSelection(new EventObject(this));
            }
        }
    }

    /**
     * A click on the hyperlink of a cell: the row becomes the focused one; the hyperlink listeners hear
     * it, then (in a list form) billListHyperLinkClick of the list plugins; unless one cancelled it, a
     * list form opens the row's bill.
     */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        rows();
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IllegalArgumentException("the list " + key + " has no row " + rowIndex);
        }
        focus = rowIndex;
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, rowIndex, row(rowIndex));
        for (HyperLinkClickListener l : this.<HyperLinkClickListener>listeners("hyperLink")) {
            l.hyperLinkClick(e);
        }
        ListView list = listView();
        if (list != null) {
            HyperLinkClickArgs args = new HyperLinkClickArgs(e);
            list.fireListPlugins(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                list.openBill(e.getCurrentRow().getPrimaryKeyValue());
            }
        }
    }
}
