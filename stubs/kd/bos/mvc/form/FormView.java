// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Metadata;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * An open form: its model, the plugins its metadata registers (in order), its controls, and what it shows
 * (notifications, messages, a pending confirm, visible and enable states, captions, control metadata).
 * There is no browser client: updateView, hideLoading, sendFormAction and cacheFormShowParameter have nothing
 * to send, since the model itself is what the view shows.
 */
public class FormView implements IBillView, kd.bos.form.IClientViewProxy, AbstractFormDataModel.Listener {
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject metadata;
    protected final String formNumber;
    /** The entity whose data the form edits: the metadata's "entity", else the form itself. */
    protected final String entityNumber;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingConfirmOptions;
    private String pendingConfirmCustomValue;
    private Object returnData;
    private boolean closed;
    private String refusal;
    private String title;
    private OperationStatus status;
    private String f7Field;
    private int f7Row;
    private List<DynamicObject> f7Candidates = new ArrayList<>();

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.formNumber = formNumberOf(parameter);
        this.metadata = Metadata.require(formNumber);
        this.entityNumber = metadata.getString("entity") == null ? formNumber : metadata.getString("entity");
        this.status = parameter.getStatus();
        String kind = Metadata.type(entityNumber);
        // base data is a kind of bill: its model is a BillModel too
        this.model = "bill".equals(kind) || "base".equals(kind) ? new BillModel(entityNumber) : new BaseModel(entityNumber);
        parameter.getFormConfig().setEntityTypeId(entityNumber);
        this.model.setListener(this);
        parameter.setFormId(parameter.getFormId() == null ? formNumber : parameter.getFormId());
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
    }

    protected String formNumberOf(FormShowParameter p) {
        return p.getFormId();
    }

    protected List<String> pluginClasses() {
        return Metadata.list(formNumber, "plugins");
    }

    // ---- opening

    /** Creates the plugins and runs the opening events; returns false when a plugin refused the opening. */
    public boolean open() {
        List<String> classes = new ArrayList<>(pluginClasses());
        classes.addAll(parameter.getCustPlugins());
        for (String cls : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + cls, e);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            refusal = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
            show("refused", refusal);
            closed = true;
            return false;
        }
        loadData();
        bindData();
        return true;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(String.valueOf(pk)) && !"".equals(pk)) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(model)));
        } else {
            newData();
        }
    }

    private void newData() {
        BizDataEventArgs args = new BizDataEventArgs(model);
        fire(p -> p.createNewData(args));
        DynamicObject pushed = kd.bos.servicehelper.botp.ConvertServiceHelper.takeCachedTarget(parameter.getCachePageId());
        if (pushed != null) {
            model.createNewData(pushed);
        } else {
            model.createNewData();
        }
        DynamicObject data = model.getDataEntity();
        addNewRows(data, Metadata.require(entityNumber).getJSONObject("fields"));
        // the field ("codeRule") a new record of the entity takes its number in, from the entity's code rule
        String numbered = Metadata.require(entityNumber).getString("codeRule");
        if (numbered != null && (data.getString(numbered) == null || data.getString(numbered).isEmpty())) {
            data.set(numbered, kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityNumber, data, null));
        }
        // a new bill's main organization: the one its list chose (SELECT_ORG_ID), else the current one
        String mainOrg = Metadata.require(entityNumber).getString("mainOrg");
        if (mainOrg != null && data.get(mainOrg) == null) {
            Object org = parameter.getCustomParam("SELECT_ORG_ID");
            data.set(mainOrg, org == null ? kd.bos.context.RequestContext.get().getOrgId() : Long.valueOf(String.valueOf(org)));
        }
        if (data.containsProperty("creator") && data.getLong("creator_id") == 0L) {
            data.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        }
        model.setDataChanged(false);
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    /** The empty rows ("@newRows") that the entries of a new record start with. */
    private static void addNewRows(DynamicObject data, JSONObject fields) {
        for (String key : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
            Object entry = fields.get(key);
            int count = entry instanceof JSONObject && ((JSONObject) entry).getInteger("@newRows") != null
                    ? ((JSONObject) entry).getInteger("@newRows") : 0;
            while (count > 0 && data.getDynamicObjectCollection(key).size() < count) {
                data.getDynamicObjectCollection(key).addNew();
            }
        }
    }

    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- what the model tells

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    @Override
    public boolean beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
        return !e.isCancel();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        JSONObject declared = metadata.getJSONObject("controls");
        String cls = declared == null ? null : declared.getString(key);
        if (cls != null) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.",
                    "kd.bos.filter.", "kd.bos.report.", "kd.bos.form.chart."}) {
                try {
                    return (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("unknown control type " + cls + " of " + key);
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof BasedataProp) {
            return "bos_org".equals(((BasedataProp) p).getBaseEntityId()) ? new OrgEdit() : new BasedataEdit();
        }
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        if (p != null && p.getPropertyType() == java.util.Date.class) {
            return new DateTimeEdit();
        }
        return p != null ? new FieldEdit() : new Control();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityNumber;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // In this stub this gives the same view as getView, with its plugins, unlike the platform,
        // whose getViewNoPlugin gives the view without creating its plugins.
        return Host.view(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void showForm(FormShowParameter child) {
        show("opened", child.getFormId() + (child instanceof ListShowParameter ? " (list of " + ((ListShowParameter) child).getBillFormId() + ")" : ""));
        Host.open(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form: beforeClosed may cancel it; then the parent's plugin named in the close callback hears it. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        Host.closed(this);
        if (parent != null) {
            parent.childClosed(this);
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            String cls = parameter.getCloseCallBack().getClassName();
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(cls)) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    /** A child form of this one closed. */
    protected void childClosed(FormView child) {
    }

    public boolean isClosed() {
        return closed;
    }

    public String getRefusal() {
        return refusal;
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    /** beforeDoOperation may cancel; the standard operation runs; afterDoOperation hears its result. */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        AbstractOperate op = "save".equals(key) ? new Save(key, option, this)
                : "submit".equals(key) ? new Submit(key, option, this)
                : kd.bos.form.operate.botp.Push.isPush(formNumber, key) ? new kd.bos.form.operate.botp.Push(key, option, this)
                : new DefaultEntityOperate(key, option, this);
        ListSelectedRowCollection selected = selectedRows();
        ((kd.bos.form.operate.FormOperate) op).setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(key, op.getOption());
        fire(p -> p.afterDoOperation(new kd.bos.form.events.AfterDoOperationEventArgs(op, key, result)));
        if (Operations.isStandard(key) || Operations.declared(formNumber, key) != null || !result.isSuccess()) {
            show("operation", key + ": " + result);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (model.getDataEntity() != null && model.getDataEntity().getPkValue() != null
                && !Long.valueOf(0L).equals(model.getDataEntity().getPkValue())) {
            rows.add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        }
        return rows;
    }

    /** The copy of the record (no pk, row ids, bill number or number; status A) becomes new data; afterCopyData hears it. */
    private void copyData() {
        DynamicObject copy = Store.copy(model.getDataEntity(), false);
        copy.set("id", 0L);
        for (IDataEntityProperty p : copy.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                copy.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", 0L));
            } else if ("billno".equals(p.getName()) || "number".equals(p.getName())) {
                copy.set(p.getName(), null);
            } else if ("billstatus".equals(p.getName()) || "status".equals(p.getName())) {
                copy.set(p.getName(), "A");
            }
        }
        model.createNewData(copy);
        status = OperationStatus.ADDNEW;
        fire(p -> p.afterCopyData(new EventObject(model)));
    }

    protected OperationResult runOperation(String key, OperateOption option) {
        switch (key) {
            case "new":
                newData();
                bindData();
                return new OperationResult();
            case "copy":
                copyData();
                bindData();
                return new OperationResult();
            case "refresh":
                if (model.getDataEntity() != null && Store.get().contains(entityNumber, model.getDataEntity().getPkValue())) {
                    model.load(model.getDataEntity().getPkValue());
                }
                bindData();
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            default:
                if ("confirm".equals(key) && missingInput() != null) {
                    // confirm checks the required fields as save does
                    showErrorNotification("Please fill in " + missingInput() + ".");
                    OperationResult refused = new OperationResult();
                    refused.setSuccess(false);
                    return refused;
                }
                com.alibaba.fastjson.JSONObject declared = Operations.declared(formNumber, key);
                if (declared != null && declared.getString("entry") != null) {
                    return entryOperation(declared.getString("type"), declared.getString("entry"));
                }
                if ("form".equals(Metadata.type(entityNumber)) && Operations.isStandard(key)) {
                    // a dynamic form has no record of its own to save
                    return new OperationResult();
                }
                String missing = ("save".equals(key) || "submit".equals(key)) ? missingInput() : null;
                if (missing != null) {
                    OperationResult refused = new OperationResult();
                    refused.addError(new kd.bos.entity.operate.result.OperateErrorInfo(
                            "Please fill in " + missing + ".", model.getDataEntity().getPkValue()));
                    return refused;
                }
                OperationResult result = Operations.run(key, formNumber, new DynamicObject[] {model.getDataEntity()}, option);
                if (result.isSuccess()) {
                    model.setDataChanged(false);
                }
                return result;
        }
    }

    /**
     * An entry operation that the form declares ("operations": {KEY: {"type": "newentry" | "deleteentry" | "moveentryup" |
     * "moveentrydown", "entry": ENTRY}}): newentry adds a row to the entry (under the current row of its parent entry),
     * deleteentry deletes its selected rows, moveentryup and moveentrydown move its first selected row.
     */
    private OperationResult entryOperation(String type, String entry) {
        OperationResult result = new OperationResult();
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entry);
            return result;
        }
        int[] rows = this.<kd.bos.form.control.EntryGrid>getControl(entry).getSelectRows();
        if (rows.length == 0) {
            result.addError(new kd.bos.entity.operate.result.OperateErrorInfo("Please select the rows of " + entry + (type.startsWith("moveentry") ? " to move." : " to delete."), null));
        } else if (type.startsWith("moveentry")) {
            moveEntryRow(entry, rows[0], "moveentryup".equals(type));
        } else {
            model.deleteEntryRows(entry, rows);
        }
        return result;
    }

    /** The first main field that must be filled in (by its control or its property) and is empty, or null. */
    private String missingInput() {
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            Map<String, Object> meta = controlMetadata.get(p.getName());
            boolean must = meta != null && meta.get("mi") != null ? Boolean.TRUE.equals(meta.get("mi"))
                    : p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).isMustInput();
            Object v = data.get(p.getName());
            if (must && (v == null || "".equals(v.toString().trim()))) {
                return p.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleValue);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
        show("title", this.title);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(meta);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // In this stub the call is only recorded as control metadata under the method name, with
        // the arguments as a list, unlike the platform, which asks the client to call that method
        // on the control.
        updateControlMetadata(key, java.util.Collections.singletonMap(methodName, java.util.Arrays.asList(args)));
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    // ---- what the view shows

    public void show(String kind, String text) {
        String line = kind + ": " + text;
        shown.add(line);
        Host.log("[" + formNumber + "] " + line);
    }

    /** Everything shown so far, as "kind: text" lines. */
    public List<String> getShown() {
        return shown;
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // In this stub the delay is ignored and the tip is recorded like any other, unlike the
        // platform, which keeps the notification on screen for that delay.
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message", message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, String buttonCaptions, String customValue) {
        // In this stub the confirm type, the detail and the button captions are ignored, unlike
        // the platform, which shows the detail in the box and labels its buttons with the
        // captions.
        pendingConfirm = listener;
        pendingConfirmOptions = options;
        pendingConfirmCustomValue = customValue;
        show("confirm", message + " [" + options + "]");
    }

    /**
     * Answers the pending confirm with a button the box offers: the plugin of its listener (every plugin when it
     * names none) hears it, OK coming back as Yes.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is pending on " + formNumber);
        }
        if (!String.valueOf(pendingConfirmOptions).contains(result.name())) {
            throw new IllegalArgumentException("the box offers " + pendingConfirmOptions + ", not " + result);
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(),
                result == MessageBoxResult.OK ? MessageBoxResult.Yes : result, pendingConfirmCustomValue);
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p
                    || (listener.getPlugin() instanceof String && p.getClass().getName().equals(listener.getPlugin()))) {
                p.confirmCallBack(e);
            }
        });
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            show("success", result.getMessage() == null ? "success" : result.getMessage());
        } else {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                show("error", info.getMessage());
            }
        }
    }

    @Override
    public void showLoading(LocaleString message) {
        show("loading", message.getLocaleValue());
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    // ---- F7

    /**
     * Opens the lookup of a basedata field: beforeF7Select hears it and may add filters or cancel; the
     * records of the base entity that the filters select are the candidates.
     */
    public List<DynamicObject> f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty prop = model.getProperty(key);
        String base = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : ((kd.bos.entity.property.MulBasedataProp) prop).getBaseEntityId();
        kd.bos.dataentity.metadata.IDataEntityType owner = model.getProperty(key).getParent();
        if (row >= 0 && owner != null && !(owner instanceof kd.bos.entity.MainEntityType)) {
            model.setEntryCurrentRowIndex(owner.getName(), row);
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(base);
        lookup.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, lookup);
        e.setOriginalValue(model.getValue(key, row));
        for (BeforeF7SelectListener l : edit.<BeforeF7SelectListener>listeners("beforeF7")) {
            l.beforeF7Select(e);
        }
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            lookup = (ListShowParameter) e.getFormShowParameter();
            base = lookup.getBillFormId();
        }
        f7Candidates = new ArrayList<>();
        if (e.isCancel()) {
            f7Field = null;
            return f7Candidates;
        }
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.add(lookup.getListFilterParameter().getFilter());
        filters.addAll(e.getCustomQFilters());
        f7Candidates = Store.get().find(base, filters.toArray(new QFilter[0]));
        f7Field = key;
        f7Row = row;
        return f7Candidates;
    }

    /** Moves an entry row one place up or down; afterMoveEntryUp or afterMoveEntryDown hears it. */
    public void moveEntryRow(String entryKey, int row, boolean up) {
        model.moveEntryRow(entryKey, row, up);
        kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e = new kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs(model);
        fire(p -> {
            if (up) {
                p.afterMoveEntryUp(e);
            } else {
                p.afterMoveEntryDown(e);
            }
        });
    }

    /** A value the user enters: beforeFieldPostBack may refuse it, else the model takes it. */
    public void postBack(String key, Object value, int row) {
        kd.bos.form.events.BeforeFieldPostBackEvent e = new kd.bos.form.events.BeforeFieldPostBackEvent(this, key);
        fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /** Opens the record of a basedata field, unless a view detail listener cancels it. */
    public void f7ViewDetail(String key, int row) {
        BasedataEdit edit = getControl(key);
        Object value = model.getValue(key, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
        if (pk == null) {
            throw new IllegalStateException(key + " is empty: there is no record whose detail to view");
        }
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(edit, pk);
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l
                : edit.<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>>listeners("viewDetail")) {
            l.accept(e);
        }
        if (!e.isCancel() && pk != null) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(((BasedataProp) model.getProperty(key)).getBaseEntityId());
            p.setPkId(pk);
            showForm(p);
        }
    }

    public boolean hasOpenLookup() {
        return f7Field != null;
    }

    /**
     * Chooses candidates of the open lookup (by pk, number or bill number; several for a multi-value field): the
     * field takes them and afterF7Select hears it.
     */
    public boolean f7Select(Object... pkOrNumbers) {
        if (f7Field == null) {
            throw new IllegalStateException("no lookup is open on " + formNumber);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<Object> pks = new ArrayList<>();
        for (Object pkOrNumber : pkOrNumbers) {
            DynamicObject chosen = null;
            for (DynamicObject c : f7Candidates) {
                if (String.valueOf(c.getPkValue()).equals(String.valueOf(pkOrNumber))
                        || (c.containsProperty("number") && String.valueOf(pkOrNumber).equals(c.getString("number")))
                        || (c.containsProperty("billno") && String.valueOf(pkOrNumber).equals(c.getString("billno")))) {
                    chosen = c;
                }
            }
            if (chosen == null) {
                show("error", pkOrNumber + " is not among the records the lookup of " + f7Field + " offers");
                return false;
            }
            pks.add(chosen.getPkValue());
            ListSelectedRow chosenRow = new ListSelectedRow(chosen.getPkValue());
            chosenRow.setNumber(chosen.containsProperty("number") ? chosen.getString("number") : null);
            chosenRow.setName(chosen.containsProperty("name") ? chosen.getString("name") : null);
            rows.add(chosenRow);
        }
        String key = f7Field;
        f7Field = null;
        model.setValue(key, model.getProperty(key) instanceof BasedataProp ? pks.get(0) : pks.toArray(), f7Row);
        BasedataEdit edit = getControl(key);
        for (AfterF7SelectListener l : edit.<AfterF7SelectListener>listeners("afterF7")) {
            l.afterF7Select(new AfterF7SelectEvent(edit, rows));
        }
        return true;
    }
}
