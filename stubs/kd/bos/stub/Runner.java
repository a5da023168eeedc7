// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The example runner: it plays the user. It reads actions, one a line, from a file or standard input, acts on
 * the form opened last and prints what the views show after each action:
 * open FORM [list|new|PK|NUMBER], set FIELD VALUE [ROW], addrow ENTRY [COUNT], delrow ENTRY ROW,
 * click KEY, item TOOLBAR ITEM [OPERATION], op KEY, f7 FIELD [ROW], select PK|NUMBER..., confirm Yes|No|OK|Cancel,
 * close, print [FIELD...], rowclick ENTRY ROW, move ENTRY ROW up|down, link [ENTRY] FIELD ROW, state KEY...,
 * search (a report), menu MENU TASK (a gantt bar's menu), drag TASK pageData|todo ROW [yyyy-MM-dd] (a gantt bar
 * dragged onto a row or into the to-do list, to start that day), import FORM FILE [LIST] [TYPE], warn ENTITY [CONDITION].
 * Jobs dispatched by an action run after it. Lines starting with # are comments. Basedata values may be given by pk or number.
 */
public final class Runner {
    private final PrintStream out;
    private int logged;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Reader reader = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new Runner(System.out).run(new BufferedReader(reader));
    }

    public void run(BufferedReader reader) throws IOException {
        Host.boot();
        logged = Host.log().size();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                act(split(line));
                kd.bos.schedule.executor.JobClient.runPending();
            } catch (RuntimeException e) {
                out.println("  failed: " + e);
            }
            List<String> log = Host.log();
            for (String shown : log.subList(logged, log.size())) {
                out.println("  " + shown);
            }
            logged = log.size();
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (sb.length() > 0) {
                    words.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            words.add(sb.toString());
        }
        return words;
    }

    private FormView view() {
        FormView view = Host.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    public void act(List<String> w) {
        String cmd = w.get(0);
        switch (cmd) {
            case "open":
                open(w.get(1), w.size() > 2 ? w.get(2) : "new");
                break;
            case "set":
                set(w.get(1), w.size() > 2 ? w.get(2) : null, w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "addrow":
                view().getModel().batchCreateNewEntryRow(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 1);
                break;
            case "delrow":
                view().getModel().deleteEntryRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "click":
                view().<Control>getControl(w.get(1)).click();
                break;
            case "item":
                if (view().<Toolbar>getControl(w.get(1)).itemClick(w.get(2), w.size() > 3 ? w.get(3) : w.get(2)) && w.size() > 3) {
                    view().invokeOperation(w.get(3));
                }
                break;
            case "op":
                view().invokeOperation(w.get(1));
                break;
            case "f7":
                List<DynamicObject> candidates = view().f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                for (DynamicObject c : candidates) {
                    out.println("  candidate: " + describe(c));
                }
                break;
            case "select":
                select(w.subList(1, w.size()));
                break;
            case "confirm":
                view().answerConfirm(MessageBoxResult.valueOf(w.get(1)));
                break;
            case "close":
                view().close();
                break;
            case "print":
                print(w.subList(1, w.size()));
                break;
            case "move":
                view().moveEntryRow(w.get(1), Integer.parseInt(w.get(2)), "up".equals(w.get(3)));
                break;
            case "link":
                if (view() instanceof ListView) {
                    ((ListView) view()).getBillList().hyperLinkClick(w.get(1), Integer.parseInt(w.get(2)));
                } else {
                    view().<EntryGrid>getControl(w.get(1)).hyperLinkClick(w.get(2), Integer.parseInt(w.get(3)));
                }
                break;
            case "search":
                ((kd.bos.mvc.report.ReportView) view()).search();
                break;
            case "menu":
                kd.bd.mpdm.common.gantt.util.GanttCommandUtils.sendMenuEvent(view(), w.get(1), w.get(2));
                break;
            case "drag":
                kd.bd.mpdm.common.gantt.util.GanttCommandUtils.sendDragEvent(view(), w.get(1), w.get(2), w.get(3),
                        w.size() > 4 ? java.sql.Timestamp.valueOf(java.time.LocalDate.parse(w.get(4)).atStartOfDay()) : null);
                break;
            case "import":
                kd.bos.entity.plugin.ImportLogger logger = Importer.run(w.get(1), readLines(w.get(2)),
                        w.size() > 3 ? w.get(3) : null, w.size() > 4 ? w.get(4) : "new");
                logger.getLines().forEach(l -> out.println("  import: " + l));
                out.println("  import failed: " + logger.getFailCount());
                break;
            case "warn":
                for (DynamicObject obj : EarlyWarning.run(w.get(1), w.size() > 2
                        ? kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(w.get(2), kd.bos.entity.filter.FilterCondition.class) : null)) {
                    out.println("  warn: " + describe(obj));
                }
                break;
            case "state":
                for (String key : w.subList(1, w.size())) {
                    out.println("  " + key + ": visible=" + view().isVisible(key) + ", enabled=" + view().isEnabled(key)
                            + ", metadata=" + view().getControlMetadata(key));
                }
                break;
            case "focus":
                out.println(Host.focus(w.get(1)) ? "  focus: " + w.get(1) : "  not open: " + w.get(1));
                break;
            case "rowclick":
                view().<EntryGrid>getControl(w.get(1)).entryRowClick(Integer.parseInt(w.get(2)));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + cmd);
        }
    }

    private static List<String> readLines(String file) {
        try {
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    private void open(String form, String how) {
        FormShowParameter p;
        if ("list".equals(how)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(form);
            p = list;
        } else {
            String type = Metadata.type(form);
            BillShowParameter bill = "base".equals(type) ? new BaseShowParameter() : new BillShowParameter();
            if (!"new".equals(how)) {
                bill.setPkId(pk(form, how));
                bill.setStatus(OperationStatus.EDIT);
            }
            p = bill;
        }
        p.setFormId(p instanceof ListShowParameter ? "bos_list" : form);
        FormView view = Host.open(p, null);
        out.println(view.isClosed() ? "  not opened: " + form : "  opened: " + form + (view instanceof ListView ? " (list)" : ""));
    }

    /** The pk of a record of the entity given by pk, number or bill number. */
    static Object pk(String entity, String text) {
        if (Store.get().contains(entity, text)) {
            return Store.normalizePk(text);
        }
        for (String field : new String[] {"number", "billno"}) {
            if (Metadata.entityType(entity).getProperty(field) != null) {
                List<DynamicObject> found = Store.get().find(entity, new QFilter(field, "=", text));
                if (!found.isEmpty()) {
                    return found.get(0).getPkValue();
                }
            }
        }
        return Store.normalizePk(text);
    }

    private void set(String field, String text, int row) {
        Object value = "null".equals(text) ? null : text;
        IDataEntityProperty p = view().getModel().getProperty(field);
        if (p instanceof BasedataProp && value != null) {
            value = pk(((BasedataProp) p).getBaseEntityId(), text);
        }
        view().postBack(field, value, row);
    }

    private void select(List<String> keys) {
        FormView view = view();
        if (view instanceof ListView && !view.hasOpenLookup()) {
            ((ListView) view).select(keys.toArray());
            out.println("  selected: " + ((ListView) view).getSelectedRows().size());
        } else {
            view.f7Select(keys.get(0));
        }
    }

    private void print(List<String> fields) {
        FormView view = view();
        if (view instanceof ListView) {
            for (DynamicObject row : ((ListView) view).getRows()) {
                out.println("  row: " + describe(row));
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        List<String> names = new ArrayList<>(fields);
        if (names.isEmpty()) {
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                names.add(p.getName());
            }
        }
        for (String name : names) {
            IDataEntityProperty p = view.getModel().getProperty(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = view.getModel().getEntryEntity(name);
                for (int i = 0; i < rows.size(); i++) {
                    out.println("  " + name + "[" + i + "]: " + describe(rows.get(i)));
                }
            } else {
                out.println("  " + name + " = " + text(view.getModel().getValue(name)));
            }
        }
    }

    static String describe(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v == null || "".equals(v)) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text(v));
        }
        return sb.toString();
    }

    static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String label = o.containsProperty("number") ? o.getString("number")
                    : o.containsProperty("billno") ? o.getString("billno") : null;
            return (label == null ? "" : label + " ") + "#" + o.getPkValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return String.valueOf(v);
    }
}
