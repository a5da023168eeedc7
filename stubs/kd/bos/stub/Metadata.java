// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Reads the app's form metadata: the files named in metadata/index.txt on the class path, each
 * {"app": number, "forms": {formNumber: {type, name, table, plugins, listPlugins, fields, controls, ...}}}
 * and top-level arrays such as "convertRules" (see all(key)) and "records": records with a fixed pk that the
 * host saves when it starts ({"@entity": number, "id": pk, field: value, entry: [rows]}).
 * A field is "text", "decimal", "integer", "long", "date", "boolean", "combo:A=Caption,B=Caption",
 * "basedata:entity", "mulbasedata:entity", "multilang" (text in every language), optionally followed by "|column",
 * then ";default=VALUE" for a combo's default, then ";required" for a field that must be filled in; an object is
 * an entry ("@table" its table, "@newRows" the number of empty rows a new record starts with).
 */
public final class Metadata {
    private static Map<String, JSONObject> forms;
    private static final List<JSONObject> FILES = new ArrayList<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    private static synchronized Map<String, JSONObject> forms() {
        if (forms == null) {
            forms = new HashMap<>();
            for (String file : read("metadata/index.txt").split("\\s+")) {
                if (file.isEmpty()) {
                    continue;
                }
                // fields keep their declared order (an entry grid's columns)
                JSONObject app = JSON.parseObject(read("metadata/" + file), com.alibaba.fastjson.parser.Feature.OrderedField);
                FILES.add(app);
                JSONObject appForms = app.getJSONObject("forms");
                for (String number : appForms == null ? new java.util.HashSet<String>() : appForms.keySet()) {
                    JSONObject form = appForms.getJSONObject(number);
                    form.putIfAbsent("app", app.getString("app"));
                    if (forms.put(number, form) != null) {
                        throw new IllegalStateException("form " + number + " is declared twice (again in " + file + ")");
                    }
                }
            }
        }
        return forms;
    }

    private static String read(String path) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("metadata not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects of a top-level array (such as "convertRules") of every metadata file, in file order. */
    public static List<JSONObject> all(String key) {
        forms();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject file : FILES) {
            JSONArray arr = file.getJSONArray(key);
            for (int i = 0; arr != null && i < arr.size(); i++) {
                list.add(arr.getJSONObject(i));
            }
        }
        return list;
    }

    /** The form's metadata, or null when no app declares it. */
    public static JSONObject form(String number) {
        return number == null ? null : forms().get(number);
    }

    public static JSONObject require(String number) {
        JSONObject form = form(number);
        if (form == null) {
            throw new IllegalArgumentException("no metadata for form " + number);
        }
        return form;
    }

    public static String type(String number) {
        return require(number).getString("type");
    }

    public static boolean hasApp(String app) {
        return forms().values().stream().anyMatch(f -> app.equals(f.getString("app")));
    }

    public static List<String> list(String number, String key) {
        JSONObject form = form(number);
        JSONArray arr = form == null ? null : form.getJSONArray(key);
        return arr == null ? Collections.emptyList() : arr.toJavaList(String.class);
    }

    /** The entity whose records a form number reads and writes: its "entity" when it names one, else itself. */
    public static String dataEntity(String number) {
        JSONObject form = form(number);
        return form == null || form.getString("entity") == null ? number : form.getString("entity");
    }

    public static List<String> formNumbers() {
        return new ArrayList<>(forms().keySet());
    }

    /** The entity type of a form, built once from its fields and the standard fields of its kind. */
    public static synchronized MainEntityType entityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject form = require(number);
            String kind = form.getString("type");
            type = "bill".equals(kind) || "base".equals(kind) ? new BillEntityType(number) : new MainEntityType(number);
            type.setDisplayName(new LocaleString(form.getString("name") == null ? number : form.getString("name")));
            type.setAppId(form.getString("app"));
            type.setAlias(form.getString("table"));
            if (type instanceof BillEntityType) {
                ((BillEntityType) type).setMainOrg(form.getString("mainOrg"));
            }
            type.registerProperty(new FieldProp("id", Long.class, 0L));
            if ("bill".equals(kind)) {
                addStandard(type, "billno:text", "billstatus:combo:A=Saved,B=Submitted,C=Audited;default=A", "creator:basedata:bos_user",
                        "createtime:date", "modifier:basedata:bos_user", "modifytime:date", "auditor:basedata:bos_user", "auditdate:date");
            } else if ("base".equals(kind)) {
                addStandard(type, "number:text", "name:text", "status:combo:A=Saved,B=Submitted,C=Audited;default=A", "enable:combo:1=Enabled,0=Disabled;default=1",
                        "creator:basedata:bos_user", "createtime:date", "modifier:basedata:bos_user", "modifytime:date");
            }
            addFields(type, form.getJSONObject("fields"));
            TYPES.put(number, type);
        }
        return type;
    }

    private static void addStandard(EntityType type, String... specs) {
        for (String spec : specs) {
            int colon = spec.indexOf(':');
            type.registerProperty(property(spec.substring(0, colon), spec.substring(colon + 1)));
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            if (spec instanceof JSONObject) {
                EntityType rowType = new EntityType(name);
                rowType.setParent(type);
                rowType.registerProperty(new FieldProp("id", Long.class, 0L));
                rowType.registerProperty(new FieldProp("seq", Integer.class, 0));
                addFields(rowType, (JSONObject) spec);
                type.registerProperty(new EntryProp(name, rowType));
            } else if ("@table".equals(name)) {
                type.setAlias(spec.toString());
            } else if (!name.startsWith("@")) {
                type.registerProperty(property(name, spec.toString()));
            }
        }
    }

    private static DynamicProperty property(String name, String spec) {
        boolean required = spec.endsWith(";required");
        spec = required ? spec.substring(0, spec.length() - 9) : spec;
        String defValue = null;
        int def = spec.indexOf(";default=");
        if (def >= 0) {
            defValue = spec.substring(def + 9);
            spec = spec.substring(0, def);
        }
        String column = null;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            column = spec.substring(bar + 1);
            spec = spec.substring(0, bar);
        }
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
        DynamicProperty p;
        switch (kind) {
            case "decimal":
                p = new FieldProp(name, BigDecimal.class, BigDecimal.ZERO);
                break;
            case "integer":
                p = new FieldProp(name, Integer.class, 0);
                break;
            case "long":
                p = new FieldProp(name, Long.class, 0L);
                break;
            case "date":
                p = new FieldProp(name, Date.class, null);
                break;
            case "boolean":
                p = new FieldProp(name, Boolean.class, Boolean.FALSE);
                break;
            case "multilang":
                p = new FieldProp(name, LocaleString.class, null);
                break;
            case "basedata":
                p = new BasedataProp(name, arg);
                break;
            case "mulbasedata":
                EntityType rowType = new EntityType(name);
                rowType.registerProperty(new FieldProp("id", Long.class, 0L));
                BasedataProp ref = new BasedataProp("fbasedataid", arg);
                rowType.registerProperty(ref);
                // the row lists the referenced pk beside the record, third, as the code reads it by position
                rowType.registerProperty(ref.getRefIdProp());
                p = new MulBasedataProp(name, rowType, arg);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name, defValue == null ? "" : defValue);
                for (String item : arg.split(",")) {
                    String[] kv = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(kv[0], new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
                }
                p = combo;
                break;
            default:
                p = new TextProp(name);
        }
        p.setAlias(column == null ? "f" + name : column);
        if (required && p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(true);
        }
        return p;
    }
}
