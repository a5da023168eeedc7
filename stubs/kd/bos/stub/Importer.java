// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * Imports a plain data file into a form. The file (UTF-8, tab-separated; blank lines and lines starting with #
 * are skipped) has a header line of field names: "field" for a field of the bill, "entry.field" for a field of
 * an entry row, "field.key" (and "entry.field.key") for a key of a reference, e.g. "customer.number". A line
 * with a bill field starts a new bill; a line with only entry fields adds entry rows to the bill above. A cell
 * starting with { or [ is JSON. Each bill and entry row gets "rowNum", its line number in the file.
 * The plug-ins are the classes in the form's "importPlugins" metadata: form plug-ins get beforeImportData for
 * each bill (a cancel drops the bill), and the BatchImportPlugin among them (the plain one when none) gets
 * the batch. What the ImportLogger got is the result; each import leaves a record of bos_importlog.
 */
public final class Importer {
    private Importer() {
    }

    /** Usage: Importer FORM FILE [LISTNAME] [IMPORTTYPE]; prints what the logger got. */
    public static ImportLogger run(String formNumber, List<String> lines, String listName, String importType) {
        MainEntityType type = Metadata.entityType(formNumber);
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin batch = null;
        List<AbstractFormPlugin> formPlugins = new ArrayList<>();
        for (String name : Metadata.list(formNumber, "importPlugins")) {
            Object plugin = create(name);
            if (plugin instanceof BatchImportPlugin && batch == null) {
                batch = (BatchImportPlugin) plugin;
            } else {
                formPlugins.add((AbstractFormPlugin) plugin);
            }
        }
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject bill : read(type, lines)) {
            BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(bill);
            for (AbstractFormPlugin plugin : formPlugins) {
                plugin.beforeImportData(args);
            }
            if (args.isCancel()) {
                for (String msg : args.getCancelMessages()) {
                    logger.log(bill.getInteger("rowNum"), msg).fail();
                }
            } else {
                bills.add(new ImportBillData(bill));
            }
        }
        batch = batch == null ? new BatchImportPlugin() : batch;
        batch.setContext(new ImportContext(listName, importType), type);
        batch.importData(bills, logger);
        // the import's log record: named by the import (the list name it was started with), for the entity imported
        kd.bos.dataentity.entity.DynamicObject log = new kd.bos.dataentity.entity.DynamicObject(Metadata.entityType("bos_importlog"));
        log.set("name", listName != null ? listName : type.getDisplayName().toString());
        log.set("sourceobj", formNumber);
        Store.get().save(log);
        return logger;
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + name, e);
        }
    }

    /** The bills of the file, as described above. */
    static List<JSONObject> read(MainEntityType type, List<String> lines) {
        List<JSONObject> bills = new ArrayList<>();
        String[][] columns = null;
        JSONObject bill = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = new String[cells.length][];
                for (int i = 0; i < cells.length; i++) {
                    columns[i] = cells[i].trim().split("\\.");
                }
                continue;
            }
            boolean billCells = false;
            for (int i = 0; i < cells.length && i < columns.length; i++) {
                billCells |= !isEntry(type, columns[i][0]) && !cells[i].trim().isEmpty();
            }
            if (billCells || bill == null) {
                bill = new JSONObject();
                bill.put("rowNum", n + 1);
                bills.add(bill);
            }
            JSONObject rows = new JSONObject();
            for (int i = 0; i < cells.length && i < columns.length; i++) {
                String cell = cells[i].trim();
                if (cell.isEmpty()) {
                    continue;
                }
                if (!isEntry(type, columns[i][0])) {
                    put(bill, columns[i], 0, cell);
                    continue;
                }
                JSONObject row = rows.getJSONObject(columns[i][0]);
                if (row == null) {
                    row = new JSONObject();
                    row.put("rowNum", n + 1);
                    rows.put(columns[i][0], row);
                    JSONArray entry = bill.getJSONArray(columns[i][0]);
                    if (entry == null) {
                        entry = new JSONArray();
                        bill.put(columns[i][0], entry);
                    }
                    entry.add(row);
                }
                put(row, columns[i], 1, cell);
            }
        }
        return bills;
    }

    private static boolean isEntry(MainEntityType type, String name) {
        Object p = type.getProperty(name);
        return p instanceof EntryProp && !(p instanceof MulBasedataProp);
    }

    private static void put(JSONObject target, String[] path, int from, String cell) {
        if (from == path.length - 1) {
            target.put(path[from], cell.startsWith("{") || cell.startsWith("[") ? JSON.parse(cell) : cell);
            return;
        }
        JSONObject sub = target.getJSONObject(path[from]);
        if (sub == null) {
            sub = new JSONObject();
            target.put(path[from], sub);
        }
        put(sub, path, from + 1, cell);
    }
}
