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
        DynamicObject org = first("bos_org");
        if (org == null) {
            org = new DynamicObject(Metadata.entityType("bos_org"));
            org.set("number", "org01");
            org.set("name", "Org 01");
            Store.get().save(org);
        }
        DynamicObject user = first("bos_user");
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
            } else {
                obj.set(key, kd.bos.entity.datamodel.AbstractFormDataModel.convert(p, values.get(key)));
            }
        }
        return obj;
    }

    private static DynamicObject first(String entity) {
        List<DynamicObject> all = Store.get().find(entity);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Opens a form (a list when the parameter is a ListShowParameter); the view is returned even when refused. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boot();
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : "report".equals(Metadata.type(parameter.getFormId())) ? new kd.bos.mvc.report.ReportView(parameter, parent)
                : new FormView(parameter, parent);
        synchronized (Host.class) {
            OPEN.put(view.getPageId(), view);
        }
        if (!view.open()) {
            closed(view);
        }
        return view;
    }

    public static synchronized FormView view(String pageId) {
        return OPEN.get(pageId);
    }

    public static synchronized void closed(FormView view) {
        OPEN.remove(view.getPageId());
    }

    /** The form opened last that is still open. */
    public static synchronized FormView current() {
        FormView last = null;
        for (FormView v : OPEN.values()) {
            last = v;
        }
        return last;
    }

    public static synchronized void log(String line) {
        LOG.add(line);
    }

    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }
}
