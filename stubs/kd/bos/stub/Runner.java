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
 * the form opened last in a window of its own and prints what the views show after each action:
 * open FORM [list|new|PK|NUMBER], set FIELD VALUE [ROW], addrow ENTRY [COUNT], delrow ENTRY ROW,
 * click KEY, item TOOLBAR ITEM [OPERATION], op KEY, f7 FIELD [ROW], select PK|NUMBER..., confirm Yes|No|OK|Cancel,
 * close, print [FIELD...], rowclick ENTRY ROW, move ENTRY ROW up|down, link [ENTRY|LIST] FIELD ROW, state KEY...,
 * search (a report), menu MENU TASK (a gantt bar's menu), drag TASK pageData|todo ROW [yyyy-MM-dd] (a gantt bar
 * dragged onto a row or into the to-do list, to start that day), import FORM FILE [LIST] [TYPE] (LIST: by default the
 * open import form's list name), warn ENTITY [CONDITION],
 * return [map] [DATA] (a lookup list's selected rows, or a dialog's data), search KEY TEXT (a search box), detail FIELD [ROW],
 * tab TAB PAGE. set and print take a rich-text editor too, set a multi-value field's numbers joined by commas; f7 on a list
 * opens a filter field's lookup, which select then chooses in; link works on a report's rows and a list in a form too.
 * open FORM HOW KEY=VALUE... (custom parameters), condition GRID [or] FIELD COMPARE VALUE..., poll BAR [COUNT],
 * listselect LIST PK|NUMBER..., hold, run, background (the progress form's background button), show KEY...,
 * in CONTAINER ACTION... (a page shown in a container).
 * Jobs dispatched by an action run after it (held ones at "run"). Lines starting with # are comments. Basedata values may be given by pk or number.
 */
public final class Runner {
    private final PrintStream out;
    private int logged;
    /** While true, dispatched jobs wait for the action "run". */
    private boolean holding;
    /** The page shown in a container of the current form that the action "in" acts on, else null. */
    private FormView inside;
    /** The filter field whose lookup is open (f7 on a list) and its list, else null. */
    private String filterLookup;
    private FormView filterLookupView;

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
                // a dialog's data is the rest of the line, as it is (JSON keeps its quotes)
                act(line.startsWith("return map ") ? Arrays.asList("return", "map", line.substring(11).trim())
                        : line.startsWith("return ") ? Arrays.asList("return", line.substring(7).trim()) : split(line));
                if (!holding) {
                    kd.bos.schedule.executor.JobClient.runPending();
                }
            } catch (kd.bos.exception.KDBizException e) {
                // a business refusal thrown by a plug-in ends the action and reaches the user as an error message
                if (Host.current() != null) {
                    Host.current().showErrorNotification(e.getMessage());
                } else {
                    out.println("  error: " + e.getMessage());
                }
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
        FormView view = inside != null ? inside : Host.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    public void act(List<String> w) {
        String cmd = w.get(0);
        switch (cmd) {
            case "open":
                open(w.get(1), w.size() > 2 ? w.get(2) : "new", w.subList(Math.min(3, w.size()), w.size()));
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
                filterLookup = view() instanceof ListView ? w.get(1) : null;
                filterLookupView = view();
                List<DynamicObject> candidates = filterLookup != null ? ((ListView) view()).filterF7(filterLookup) : view().f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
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
                } else if (view() instanceof kd.bos.mvc.report.ReportView && w.size() == 3) {
                    view().<kd.bos.report.ReportList>getControl(kd.bos.mvc.report.ReportView.GRID).hyperLinkClick(w.get(1), Integer.parseInt(w.get(2)));
                } else if (view().getControl(w.get(1)) instanceof kd.bos.list.BillList) {
                    view().<kd.bos.list.BillList>getControl(w.get(1)).hyperLinkClick(w.get(2), Integer.parseInt(w.get(3)));
                } else {
                    view().<EntryGrid>getControl(w.get(1)).hyperLinkClick(w.get(2), Integer.parseInt(w.get(3)));
                }
                break;
            case "search":
                if (w.size() > 2) {
                    view().<kd.bos.form.control.Search>getControl(w.get(1)).search(String.join(" ", w.subList(2, w.size())));
                } else {
                    ((kd.bos.mvc.report.ReportView) view()).search();
                }
                break;
            case "return":
                if (w.size() == 1 && view() instanceof ListView) {
                    ((ListView) view()).returnSelectedRows();
                } else {
                    FormView dialog = view();
                    if (dialog.getParentView() == null) {
                        throw new IllegalStateException("no dialog is open");
                    }
                    dialog.returnDataToParent(w.size() > 2 ? com.alibaba.fastjson.JSON.parseObject(w.get(2)) : w.size() > 1 ? w.get(1) : null);
                    dialog.close();
                }
                break;
            case "detail":
                view().f7ViewDetail(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "tab":
                view().<kd.bos.form.container.Tab>getControl(w.get(1)).activeTab(w.get(2));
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
                        w.size() > 3 ? w.get(3) : inside == null && Host.current() == null ? null
                                : (String) view().getFormShowParameter().getCustomParam("listName"),
                        w.size() > 4 ? w.get(4) : "new");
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
            case "rowclick":
                view().<EntryGrid>getControl(w.get(1)).entryRowClick(Integer.parseInt(w.get(2)));
                break;
            case "schedule":
                Schedules.runNow(w.get(1));
                break;
            case "condition":
                condition(view().getControl(w.get(1)), w.subList(2, w.size()));
                break;
            case "poll":
                for (int i = w.size() > 2 ? Integer.parseInt(w.get(2)) : 1; i > 0; i--) {
                    out.println("  progress: " + view().<kd.bos.form.control.ProgressBar>getControl(w.get(1)).poll());
                }
                break;
            case "listselect":
                listSelect(view().getControl(w.get(1)), w.subList(2, w.size()));
                break;
            case "hold":
                holding = true;
                break;
            case "run":
                holding = false;
                break;
            case "background":
                kd.bos.schedule.form.JobForm.background(view());
                break;
            case "in":
                inside = Host.shownIn(view(), w.get(1));
                try {
                    if (inside == null) {
                        throw new IllegalStateException("no page is shown in " + w.get(1));
                    }
                    act(w.subList(2, w.size()));
                } finally {
                    inside = null;
                }
                break;
            case "show":
                w.subList(1, w.size()).forEach(this::show);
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

    private void open(String form, String how, List<String> params) {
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
        for (String param : params) {
            p.setCustomParam(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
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

    /** Adds a row FIELD COMPARE VALUE... to the grid's condition ("or" first: joined to the row before by or); nothing: clears it. */
    private static void condition(kd.bos.form.control.FilterGrid grid, List<String> words) {
        List<kd.bos.entity.filter.SimpleFilterRow> rows = grid.getFilterGridState().getFilterCondition().getFilterRow();
        if (words.isEmpty()) {
            rows.clear();
            return;
        }
        boolean or = "or".equals(words.get(0));
        List<String> row = or ? words.subList(1, words.size()) : words;
        if (or && !rows.isEmpty()) {
            rows.get(rows.size() - 1).setLogic("1");
        }
        kd.bos.entity.filter.SimpleFilterRow added = new kd.bos.entity.filter.SimpleFilterRow();
        added.setFieldName(row.get(0));
        added.setCompareType(row.get(1));
        for (String value : row.subList(2, row.size())) {
            added.getValue().add(new kd.bos.entity.filter.FilterValue(value));
        }
        rows.add(added);
    }

    /** Selects the rows of a list embedded in the form whose pk, bill number or number is given (none clears). */
    private void listSelect(kd.bos.list.BillList list, List<String> keys) {
        List<Integer> indexes = new ArrayList<>();
        DynamicObjectCollection rows = list.getRows();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : new String[] {"id", "billno", "number"}) {
                if (row.containsProperty(field) && keys.contains(String.valueOf(row.get(field))) && !indexes.contains(i)) {
                    indexes.add(i);
                }
            }
        }
        if (indexes.isEmpty()) {
            list.clearSelection();
        } else {
            list.selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        }
        out.println("  selected: " + list.getSelectedRows().size());
    }

    /** Prints what a control holds: a list's rows (* selected), filter columns, a filter grid's condition, a combo's items. */
    private void show(String key) {
        Control control = view().getControl(key);
        if (control instanceof kd.bos.list.BillList) {
            kd.bos.list.BillList list = (kd.bos.list.BillList) control;
            List<Integer> selected = new ArrayList<>();
            list.getSelectedRows().forEach(r -> selected.add(r.getRowKey()));
            DynamicObjectCollection rows = list.getRows();
            for (int i = 0; i < rows.size(); i++) {
                out.println("  " + key + "[" + i + "]" + (selected.contains(i) ? "* " : ": ") + describe(rows.get(i)));
            }
        } else if (control instanceof kd.bos.filter.FilterContainer) {
            kd.bos.filter.FilterContainer container = (kd.bos.filter.FilterContainer) control;
            for (kd.bos.filter.FilterColumn c : container.getCommonFilterColumns()) {
                StringBuilder sb = new StringBuilder("  " + key + " " + c.getFieldName());
                if (c instanceof kd.bos.filter.CommonFilterColumn) {
                    kd.bos.filter.CommonFilterColumn column = (kd.bos.filter.CommonFilterColumn) c;
                    sb.append(column.isMulti() ? " multi" : " single").append(column.isMustInput() ? ", must input" : "");
                    sb.append(", items ").append(items(column.getComboItems()));
                }
                sb.append(", defaults ").append(c.getDefaultValues());
                sb.append(", values ").append(container.getCachedFilterValues().getValues().get(c.getFieldName()));
                out.println(sb);
            }
        } else if (control instanceof kd.bos.form.control.FilterGrid) {
            String join = "";
            for (kd.bos.entity.filter.SimpleFilterRow row
                    : ((kd.bos.form.control.FilterGrid) control).getFilterGridState().getFilterCondition().getFilterRow()) {
                List<Object> values = new ArrayList<>();
                row.getValue().forEach(v -> values.add(v.getValue()));
                out.println("  " + key + " " + join + row.getLeftBracket() + row.getFieldName() + " " + row.getCompareType() + " " + values
                        + row.getRightBracket());
                join = "1".equals(row.getLogic()) ? "or " : "and ";
            }
        } else if (control instanceof kd.bos.form.field.ComboEdit) {
            out.println("  " + key + " items " + items(((kd.bos.form.field.ComboEdit) control).getComboItems()));
        } else {
            throw new IllegalArgumentException(key + " is a " + control.getClass().getSimpleName() + ", which show does not read");
        }
    }

    private static String items(List<kd.bos.form.field.ComboItem> items) {
        List<String> texts = new ArrayList<>();
        for (kd.bos.form.field.ComboItem item : items) {
            texts.add(item.getValue() + "=" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue())
                    + (item.isItemVisible() ? "" : " (hidden)"));
        }
        return texts.toString();
    }

    private void set(String field, String text, int row) {
        Object value = "null".equals(text) ? null : text;
        IDataEntityProperty p = view().getModel().getProperty(field);
        if (p == null && view().getControl(field) instanceof kd.bos.form.control.RichTextEditor) {
            view().<kd.bos.form.control.RichTextEditor>getControl(field).setText(text);
            return;
        }
        if (p instanceof BasedataProp && value != null) {
            value = pk(((BasedataProp) p).getBaseEntityId(), text);
        } else if (p instanceof kd.bos.entity.property.MulBasedataProp && value != null) {
            value = Arrays.stream(text.split(",")).map(t -> pk(((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId(), t.trim())).toArray();
        }
        view().postBack(field, value, row);
    }

    private void select(List<String> keys) {
        FormView view = view();
        if (view instanceof ListView && filterLookup != null && filterLookupView == view) {
            ((ListView) view).filterF7Select(filterLookup, keys.get(0));
            filterLookup = null;
        } else if (view instanceof ListView && !view.hasOpenLookup()) {
            ((ListView) view).select(keys.toArray());
            out.println("  selected: " + ((ListView) view).getSelectedRows().size());
        } else {
            view.f7Select(keys.toArray());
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
            if (p == null && view.getControl(name) instanceof kd.bos.form.control.RichTextEditor) {
                out.println("  " + name + " = " + view.<kd.bos.form.control.RichTextEditor>getControl(name).getText());
            } else if (p instanceof EntryProp) {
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
