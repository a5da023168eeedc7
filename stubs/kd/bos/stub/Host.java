// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The host: it opens forms by their metadata, keeps the open ones, and logs what they show. */
public final class Host {
    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private static final List<String> LOG = new ArrayList<>();

    private Host() {
    }

    /** Makes sure the current user and organization exist as records and are in the context. */
    public static synchronized void boot() {
        if (RequestContext.get().getCurrUserId() != 0L) {
            return;
        }
        DynamicObject org = byNumber("bos_org", "org01");
        if (org == null) {
            org = new DynamicObject(Metadata.entityType("bos_org"));
            org.set("number", "org01");
            org.set("name", "Org 01");
            Store.get().save(org);
        }
        DynamicObject user = byNumber("bos_user", "admin");
        if (user == null) {
            user = new DynamicObject(Metadata.entityType("bos_user"));
            user.set("number", "admin");
            user.set("name", "Administrator");
            Store.get().save(user);
        }
        for (com.alibaba.fastjson.JSONObject record : Metadata.all("records")) {
            if (!Store.get().contains(record.getString("@entity"), record.get("id"))) {
                Store.get().save(record(Metadata.entityType(record.getString("@entity")), record));
            }
        }
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setUserName(user.getString("name"));
        RequestContext.get().setOrgId(org.getLong("id"));
        registerServices();
    }

    /** The stand-ins for other apps' services that the project calls (stubs/kd/bd, stubs/kd/mmc). */
    private static void registerServices() {
        kd.bos.servicehelper.DispatchServiceHelper.registerBizService("bd", "mpdm", "IMrTypeConfigModelService",
                new kd.bd.mpdm.service.MrTypeConfigModelService());
        kd.bos.servicehelper.DispatchServiceHelper.registerBizService("bd", "mpdm", "ApplicableruleValService",
                new kd.bd.mpdm.service.ApplicableruleValService());
        kd.bos.servicehelper.DispatchServiceHelper.registerBizService("bd", "mpdm", "IWorkCardDataService",
                new kd.bd.mpdm.service.WorkCardDataService());
        kd.bos.servicehelper.DispatchServiceHelper.registerBizService("mmc", "pom", "BatchCreateMROOrder",
                new kd.mmc.pom.service.BatchCreateMROOrder());
        // the app's own service (src/main/java)
        kd.bos.servicehelper.DispatchServiceHelper.registerBizService("mmc", "pmpd", "ISimilarProjectService",
                new kd.pmc.pmpd.business.service.SimilarProjectServiceImpl());
    }

    /** A record the metadata ships (settings with a fixed pk): its fields by name, an entry as an array of rows. */
    private static DynamicObject record(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, com.alibaba.fastjson.JSONObject values) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : values.keySet()) {
            if (key.startsWith("@")) {
                continue;
            }
            kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(key);
            if (p instanceof kd.bos.entity.property.EntryProp) {
                com.alibaba.fastjson.JSONArray rows = values.getJSONArray(key);
                for (int i = 0; i < rows.size(); i++) {
                    obj.getDynamicObjectCollection(key).add(record(((kd.bos.entity.property.EntryProp) p).getItemType(), rows.getJSONObject(i)));
                }
            } else if ("id".equals(key) && values.get(key) instanceof String) {
                obj.set(key, values.get(key)); // a string pk (a schedule's) is kept as it is
            } else {
                // a text pk (a schedule's) stays text
                obj.set(key, "id".equals(key) && values.get(key) instanceof String ? values.get(key)
                        : kd.bos.entity.datamodel.AbstractFormDataModel.convert(p, values.get(key)));
            }
        }
        return obj;
    }

    private static DynamicObject byNumber(String entity, String number) {
        List<DynamicObject> all = Store.get().find(entity, new kd.bos.orm.query.QFilter("number", "=", number));
        return all.isEmpty() ? null : all.get(0);
    }

    /** Opens a form (a list when the parameter is a ListShowParameter); the view is returned even when refused. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boot();
        parameter.getCustomParams().replaceAll((key, value) ->
                value instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? json(value, true) : value);
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : "report".equals(Metadata.type(parameter.getFormId())) ? new kd.bos.mvc.report.ReportView(parameter, parent)
                : new FormView(parameter, parent);
        synchronized (Host.class) {
            OPEN.put(view.getPageId(), view);
        }
        boolean opened = false;
        try {
            opened = view.open();
        } finally {
            // a form whose opening failed (a record that does not exist) is not left open
            if (!opened) {
                closed(view);
            }
        }
        return view;
    }

    /**
     * Entry rows given as a custom parameter reach the opened page in their JSON form: an array of rows, each
     * with its fields by name, a basedata field as the referenced record's own fields (its basedata as pks),
     * multilingual text by language.
     */
    private static Object json(Object value, boolean deep) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                rows.add(json(row, deep));
            }
            return rows;
        }
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject obj = (DynamicObject) value;
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                v = deep ? json(v, false) : obj.get(p.getName() + "_id");
            } else if (p instanceof kd.bos.entity.property.EntryProp) {
                v = deep ? json(v, true) : null;
            } else if (p.getPropertyType() == kd.bos.dataentity.entity.LocaleString.class && v != null) {
                com.alibaba.fastjson.JSONObject texts = new com.alibaba.fastjson.JSONObject();
                for (kd.bos.lang.Lang lang : kd.bos.lang.Lang.values()) {
                    texts.put(lang.name(), v.toString());
                }
                v = texts;
            }
            if (v != null) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    public static synchronized FormView view(String pageId) {
        return OPEN.get(pageId);
    }

    public static synchronized void closed(FormView view) {
        OPEN.remove(view.getPageId());
    }

    /** The form opened last that is still open; a page shown inside another form's container is part of that form. */
    public static synchronized FormView current() {
        FormView last = null;
        for (FormView v : OPEN.values()) {
            if (v.getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
                last = v;
            }
        }
        return last;
    }

    /** The open page shown inside the container of this form, or null. */
    public static synchronized FormView shownIn(FormView form, String container) {
        FormView found = null;
        for (FormView v : OPEN.values()) {
            kd.bos.form.OpenStyle style = v.getFormShowParameter().getOpenStyle();
            if (v.getParentView() == form && style.getShowType() == kd.bos.form.ShowType.InContainer && container.equals(style.getTargetKey())) {
                found = v;
            }
        }
        return found;
    }

    public static synchronized void log(String line) {
        LOG.add(line);
    }

    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }
}
