// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/** A control of a view, found by its key; it keeps the listeners registered on it, by kind. */
public class Control {
    protected String key;
    protected IFormView view;
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    protected void listen(String kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> listeners(String kind) {
        return (List<T>) new ArrayList<>(listeners.getOrDefault(kind, new ArrayList<>()));
    }

    public void addClickListener(ClickListener listener) {
        listen("click", listener);
    }

    /** A click: beforeClick may cancel it; click then reaches every click listener. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : this.<ClickListener>listeners("click")) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : this.<ClickListener>listeners("click")) {
            l.click(new EventObject(this));
        }
    }
}
