// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.id.ID;

/** What a form is opened with: its number, custom parameters, status and the parent's close callback. */
public class FormShowParameter {
    private String formId;
    private String pageId = ID.genStringId();
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private FormConfig formConfig = new FormConfig();
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean sendToClient;
    private String cachePageId;
    private boolean listentimerElapsed;
    private final List<String> custPlugins = new ArrayList<>();

    /** A parameter from a map: "formId" names the form, the other entries are custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setListentimerElapsed(boolean listentimerElapsed) {
        this.listentimerElapsed = listentimerElapsed;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }

    public String getCachePageId() {
        return cachePageId;
    }

    /** Adds a plugin that runs after those the form's metadata registers. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
