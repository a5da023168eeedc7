// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form (metadata "type": "report"). Its "fields" are the filter fields; "plugins" are the form
 * plug-ins (custom plug-ins of the show parameter follow them); "queryPlugin" is the class name of the
 * AbstractReportListDataPlugin that reads the rows. The grid is the ReportList "reportlistap".
 * search() runs verifyQuery (false stops), beforeQuery, the query plug-in, processRowData and
 * setCellStyleRules, then keeps and shows the rows.
 */
public class ReportView extends FormView {
    public static final String GRID = "reportlistap";
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<CellStyleRule> cellStyleRules = new ArrayList<>();

    public ReportView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    protected Control createControl(String key) {
        return GRID.equals(key) ? new ReportList() : super.createControl(key);
    }

    /** Runs a search with the filter fields' current values; returns false when verifyQuery stopped it. */
    public boolean search() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo());
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(param)) {
                return false;
            }
        }
        reportPlugins().forEach(p -> p.beforeQuery(param));
        DataSet data = query(param);
        DynamicObjectCollection result = toRows(data);
        reportPlugins().forEach(p -> p.processRowData(GRID, result, param));
        cellStyleRules.clear();
        reportPlugins().forEach(p -> p.setCellStyleRules(cellStyleRules));
        rows = result;
        show("report", result.size() + " rows");
        for (DynamicObject row : result) {
            show("row", describe(row));
        }
        return true;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<CellStyleRule> getCellStyleRules() {
        return cellStyleRules;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) p);
            }
        }
        return list;
    }

    /** One item per filter field of the form: empty texts are no value; a multi-select gives its records. */
    private FilterInfo filterInfo() {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : new ArrayList<>(data.getDynamicObjectType().getProperties())) {
            String name = p.getName();
            if ("id".equals(name)) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject r : data.getDynamicObjectCollection(name)) {
                    if (r.getDynamicObject("fbasedataid") != null) {
                        chosen.add(r.getDynamicObject("fbasedataid"));
                    }
                }
                filter.addFilterItem(name, chosen);
            } else if (!(p instanceof EntryProp)) {
                Object value = data.get(name);
                filter.addFilterItem(name, "".equals(value) ? null : value);
            }
        }
        return filter;
    }

    private DataSet query(ReportQueryParam param) {
        String cls = metadata.getString("queryPlugin");
        if (cls == null) {
            throw new IllegalStateException("report " + formNumber + " names no queryPlugin in its metadata");
        }
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            plugin.setQueryParam(param);
            return plugin.query(param, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("query of report " + formNumber + " failed", e);
        }
    }

    /** The DataSet's rows as objects with one property per field, plus the grid's columns it lacks. */
    private DynamicObjectCollection toRows(DataSet data) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        DynamicObjectCollection list = new DynamicObjectCollection(type, null);
        String[] names = data == null ? new String[0] : data.getRowMeta().getFieldNames();
        for (int i = 0; i < names.length; i++) {
            type.registerProperty(new DynamicProperty(names[i], javaType(data.getRowMeta().getDataType(i)), null));
        }
        addColumns(type, this.<ReportList>getControl(GRID).getColumns());
        if (data == null) {
            return list;
        }
        for (Row r : data) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            list.add(row);
        }
        return list;
    }

    private static void addColumns(DynamicObjectType type, List<AbstractReportColumn> columns) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                addColumns(type, ((ReportColumnGroup) c).getChildren());
            } else if (c.getFieldKey() != null && type.getProperty(c.getFieldKey()) == null) {
                type.registerProperty(new DynamicProperty(c.getFieldKey(), Object.class, null));
            }
        }
    }

    private static Class<?> javaType(DataType t) {
        switch (t.toString()) {
            case "Long":
                return Long.class;
            case "Integer":
                return Integer.class;
            case "BigDecimal":
                return BigDecimal.class;
            case "Date":
            case "Timestamp":
                return Date.class;
            case "Boolean":
                return Boolean.class;
            default:
                return String.class;
        }
    }

    private static String describe(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object v = row.get(p.getName());
            if (v != null) {
                sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=')
                        .append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return sb.toString();
    }
}
