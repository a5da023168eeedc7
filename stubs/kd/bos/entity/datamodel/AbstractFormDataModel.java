// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/**
 * The data of one form: its main object, with entries and sub-entries whose current rows are tracked.
 * setValue converts the value to the field's type and, outside beginInit/endInit, tells the listener.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    /** What the view hears from the model. */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        boolean beforeDeleteRow(BeforeDeleteRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private final String entityNumber;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;
    private Listener listener;

    protected AbstractFormDataModel(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Metadata.entityType(entityNumber);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored here and the same object is always returned. On the
     * platform, passing true makes sure the entry rows are loaded into the returned object. This
     * stub keeps all rows in the object at all times, so there is nothing more to load.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().getAllEntities().values().stream()
                .map(t -> t.getProperties().get(key)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The platform's model fills field defaults from the form's metadata and raises its new-data
     * events. This stub only builds an empty object of the entity type and hands it to
     * createNewData(DynamicObject).
     */
    @Override
    public void createNewData() {
        createNewData(new DynamicObject(getDataEntityType()));
    }

    @Override
    public void createNewData(DynamicObject entity) {
        dataEntity = entity;
        if (entity.getPkValue() == null) {
            entity.set("id", 0L);
        }
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject obj = Store.get().loadSingle(entityNumber, pk);
        if (obj == null) {
            throw new kd.bos.exception.KDBizException("No record " + pk + " of " + entityNumber);
        }
        dataEntity = obj;
        currentRows.clear();
        dataChanged = false;
    }

    /** Reads the fields given (entries included) of the current record again from the store. */
    public void syncDataFromDB(java.util.Set<String> fieldKeys) {
        DynamicObject stored = dataEntity == null ? null : Store.get().loadSingle(entityNumber, dataEntity.getPkValue());
        if (stored == null) {
            return;
        }
        for (String key : fieldKeys) {
            int dot = key.lastIndexOf('.');
            String name = dot > 0 ? key.substring(dot + 1) : key;
            String owner = dot > 0 ? entryPath(key.substring(0, dot)) : ownerPath(key);
            if (dot < 0 && key.endsWith("_id") && getDataEntityType().getAllEntities().values().stream()
                    .noneMatch(t -> t.getProperties().get(key) != null)) {
                name = key.substring(0, key.length() - 3);
            }
            if (dataEntity.getDynamicObjectType().getProperties().get(key) instanceof EntryProp) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
                rows.clear();
                rows.addAll(stored.getDynamicObjectCollection(key));
            } else if (owner == null || owner.isEmpty()) {
                dataEntity.set(name, stored.get(name));
            } else {
                syncRows(dataEntity, stored, owner.split("\\."), 0, name);
            }
        }
    }

    /** Copies a field of entry rows (by the path of entries) from the stored record's rows with the same ids. */
    private static void syncRows(DynamicObject current, DynamicObject stored, String[] path, int index, String field) {
        for (DynamicObject row : current.getDynamicObjectCollection(path[index])) {
            for (DynamicObject storedRow : stored.getDynamicObjectCollection(path[index])) {
                if (String.valueOf(storedRow.getPkValue()).equals(String.valueOf(row.getPkValue()))) {
                    if (index == path.length - 1) {
                        row.set(field, storedRow.get(field));
                    } else {
                        syncRows(row, storedRow, path, index + 1, field);
                    }
                }
            }
        }
    }

    /** The model keeps no copy of its data apart from the data entity, so there is no cache to bring up to date. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    // ---- where a field lives

    /** The entry path of a field's owner: "" for the main object, else "entry" or "entry.subentry". */
    private String ownerPath(String key) {
        String path = ownerPath(getDataEntityType(), key, "");
        return path == null && key.endsWith("_id") ? ownerPath(getDataEntityType(), key.substring(0, key.length() - 3), "") : path;
    }

    private static String ownerPath(DynamicObjectType type, String key, String path) {
        if (type.getProperties().get(key) != null) {
            return path;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                String sub = ownerPath(((EntryProp) p).getItemType(), key, path.isEmpty() ? p.getName() : path + "." + p.getName());
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private String entryPath(String entryKey) {
        if (getDataEntityType().getProperties().get(entryKey) instanceof EntryProp) {
            return entryKey;
        }
        String owner = ownerPath(entryKey);
        return owner == null || owner.isEmpty() ? entryKey : owner + "." + entryKey;
    }

    private DynamicObjectCollection rows(String path) {
        return rows(path, -1);
    }

    /** The rows of an entry path; a sub-entry's rows are those of the parent row given (the current one when -1). */
    private DynamicObjectCollection rows(String path, int parentRow) {
        DynamicObject owner = dataEntity;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            DynamicObjectCollection parentRows = owner.getDynamicObjectCollection(parts[i]);
            int current = parentRow >= 0 && i == parts.length - 2 ? parentRow : getEntryCurrentRowIndex(parts[i]);
            if (current < 0 || current >= parentRows.size()) {
                return new DynamicObjectCollection(getDataEntityType().getAllEntities().get(parts[parts.length - 1]), null);
            }
            owner = parentRows.get(current);
        }
        return owner.getDynamicObjectCollection(parts[parts.length - 1]);
    }

    /** With a row index, a field that the main object and exactly one entry both hold (such as id) is the entry's. */
    private String ownerPath(String key, int row) {
        String owner = ownerPath(key);
        if (row >= 0 && "".equals(owner)) {
            List<String> entries = new ArrayList<>();
            for (IDataEntityProperty p : getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().get(key) != null) {
                    entries.add(p.getName());
                }
            }
            return entries.size() == 1 ? entries.get(0) : owner;
        }
        return owner;
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String owner = ownerPath(key, row);
        if (owner == null || owner.isEmpty()) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(owner, parentRow);
        String entry = owner.substring(owner.lastIndexOf('.') + 1);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    // ---- values

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    /** The value of a field of a sub-entry row under the parent row given. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        int dot = key.indexOf('.');
        if (dot > 0 && getProperty(key.substring(0, dot)) instanceof EntryProp) {
            String entry = key.substring(0, dot);
            DynamicObject entryRow = getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
            return entryRow == null ? null : entryRow.get(key.substring(dot + 1));
        }
        DynamicObject obj = target(key, row, parentRow);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    /** Sets a field of a sub-entry row under the parent row given. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String owner = ownerPath(key, row);
        DynamicObject obj = target(key, row, parentRow);
        if (obj == null) {
            if (owner == null) {
                dataEntity.set(key, value);
            }
            return;
        }
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(key);
        Object old = obj.get(key);
        obj.set(key, convert(prop, value));
        Object now = obj.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0 && listener != null && prop != null) {
            int index = owner == null || owner.isEmpty() ? 0 : (row < 0 ? getEntryCurrentRowIndex(owner.substring(owner.lastIndexOf('.') + 1)) : row);
            int parent = owner != null && owner.contains(".")
                    ? (parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(owner.substring(0, owner.indexOf('.')))) : -1;
            listener.propertyChanged(new PropertyChangedArgs(this, prop,
                    new ChangeData[] {new ChangeData(index, parent, obj, old, now)}));
        }
        formulas(obj, key, row, parentRow);
    }

    /** A field of the same row that a formula of the form's metadata ("formulas": {FIELD: "A+B"}) sums follows its terms. */
    private void formulas(DynamicObject obj, String key, int row, int parentRow) {
        com.alibaba.fastjson.JSONObject form = Metadata.form(entityNumber);
        com.alibaba.fastjson.JSONObject formulas = form == null ? null : form.getJSONObject("formulas");
        for (String field : formulas == null ? new java.util.HashSet<String>() : formulas.keySet()) {
            List<String> terms = java.util.Arrays.asList(formulas.getString(field).split("\\+"));
            if (terms.contains(key) && obj.getDynamicObjectType().getProperty(field) != null) {
                setValue(field, terms.stream().map(obj::getBigDecimal).reduce(BigDecimal.ZERO, BigDecimal::add), row, parentRow);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Converts a value to the field's type: numbers and dates from text, a basedata from its pk; a cleared decimal is 0. */
    public static Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof kd.bos.entity.property.MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            return mulBasedataRows((EntryProp) prop, value);
        }
        if (value == null && prop != null && prop.getPropertyType() == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (value == null && prop != null && prop.getPropertyType() == Integer.class) {
            return 0;
        }
        if (prop == null || value == null || prop instanceof BasedataProp || prop instanceof EntryProp) {
            return value;
        }
        Class<?> type = prop.getPropertyType();
        if (value instanceof Boolean && Number.class.isAssignableFrom(type)) {
            // a flag given to a number field is 1 or 0
            value = (Boolean) value ? 1 : 0;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString().trim();
        if (type == BigDecimal.class && !(value instanceof BigDecimal)) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (type == Integer.class && !(value instanceof Integer)) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (type == Long.class && !(value instanceof Long)) {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (type == Boolean.class && !(value instanceof Boolean)) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == Date.class && value instanceof String) {
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        if (type == String.class && !(value instanceof String) && !(value instanceof kd.bos.dataentity.entity.LocaleString)) {
            return text;
        }
        return value;
    }

    /** The rows of a multi-select reference chosen by pks (an array, a collection or "pk,pk" text). */
    private static DynamicObjectCollection mulBasedataRows(EntryProp prop, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), null);
        Object[] pks = value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : value.toString().split(",");
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(prop.getItemType());
            row.set("fbasedataid", pk instanceof String ? ((String) pk).trim() : pk);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The platform loads the basedata record for this pk and stores that object in the field. Here
     * the call goes to setValue, and convert passes a BasedataProp value through unchanged, so the
     * field holds the bare pk rather than the referenced record.
     */
    @Override
    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    // ---- entries

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) getProperty(entryKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryPath(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return dataEntity == null || getEntryRowCountSafe(entryKey) == 0 ? -1 : 0;
        }
        return row;
    }

    private int getEntryRowCountSafe(String entryKey) {
        try {
            return getEntryEntity(entryKey).size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, getEntryRowCount(entryKey), count);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = at + i;
        }
        resequence(rows);
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
            afterAdd(entryKey, indexes);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = rows.size();
        int[] indexes = new int[values.getCount()];
        beginInit();
        try {
            for (int i = 0; i < indexes.length; i++) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                rows.add(row);
                indexes[i] = start + i;
                for (String field : values.getFields()) {
                    IDataEntityProperty prop = row.getDynamicObjectType().getProperty(field);
                    row.set(field, convert(prop, values.getValue(field, i)));
                }
            }
        } finally {
            endInit();
        }
        resequence(rows);
        if (indexes.length > 0) {
            afterAdd(entryKey, indexes);
        }
        return indexes;
    }

    /** Rows added: the listener hears it, except while the caller holds the model in init (beginInit). */
    private void afterAdd(String entryKey, int[] indexes) {
        dataChanged = true;
        if (listener != null && initLevel == 0) {
            RowDataEntity[] data = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                data[i] = new RowDataEntity(indexes[i]);
            }
            listener.afterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), data));
        }
    }

    private static void resequence(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (listener != null && !listener.beforeDeleteRow(new BeforeDeleteRowEventArgs(this, entryProp(entryKey), rowIndexes))) {
            return;
        }
        List<RowDataEntity> removed = new ArrayList<>();
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                removed.add(0, new RowDataEntity(sorted[i]));
            }
        }
        resequence(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
        if (listener != null && !removed.isEmpty()) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(this, entryProp(entryKey), removed.toArray(new RowDataEntity[0])));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    /** Removes entry rows in which no field holds a value. */
    @Override
    public void clearNoDataRow() {
        for (Map.Entry<String, kd.bos.entity.EntityType> e : getDataEntityType().getAllEntities().entrySet()) {
            if (e.getValue() == getDataEntityType() || e.getKey().contains(".")) {
                continue;
            }
            DynamicObjectCollection rows;
            try {
                rows = getEntryEntity(e.getKey());
            } catch (RuntimeException ex) {
                continue;
            }
            rows.removeIf(AbstractFormDataModel::isEmptyRow);
            resequence(rows);
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || p instanceof EntryProp) {
                continue;
            }
            Object v = row.get(name);
            if (v != null && !"".equals(v) && !(v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                    && !(v instanceof Number && ((Number) v).longValue() == 0) && !Boolean.FALSE.equals(v)) {
                return false;
            }
        }
        return true;
    }

    public void moveEntryRow(String entryKey, int row, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int other = up ? row - 1 : row + 1;
        if (row < 0 || other < 0 || row >= rows.size() || other >= rows.size()) {
            return;
        }
        DynamicObject moved = rows.remove(row);
        rows.add(other, moved);
        resequence(rows);
        setEntryCurrentRowIndex(entryKey, other);
    }

    // ---- state

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
