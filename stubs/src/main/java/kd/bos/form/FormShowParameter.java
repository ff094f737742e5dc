// Stand-in for the platform's FormShowParameter: which form a page shows, its page ids, session, app, custom params,
// open style and rights state; subclasses are registered by type name.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormShowParameter {
    private static final Map<String, Class<? extends FormShowParameter>> PTYPES = new ConcurrentHashMap<>();

    private String formId;
    private String caption;
    private String pageId;
    private String rootPageId;
    private String parentPageId;
    private String sessionId;
    private String appId;
    private String checkRightAppId;
    private String shareId;
    private String permissionItemId;
    private int cancelRight;
    private boolean cancelDataRight;
    private boolean runtimeMetaChanged;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public static void putPTypes(String type, Class<? extends FormShowParameter> cls) { PTYPES.put(type, cls); }

    static FormShowParameter newInstance(String type) {
        try {
            return type == null ? new FormShowParameter() : PTYPES.get(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public QingCachedFormParameter createQingCachedFormParameter() {
        QingCachedFormParameter parameter = new QingCachedFormParameter();
        parameter.setFormId(formId);
        PTYPES.forEach((type, cls) -> {
            if (cls == getClass()) {
                parameter.setParamType(type);
            }
        });
        return parameter;
    }

    public FormConfig getFormConfig() { return FormMetadataCache.getFormConfig(formId); }

    public String getFormName() {
        FormConfig config = getFormConfig();
        return config == null || config.getCaption() == null ? formId : config.getCaption().toString();
    }

    public String getIdentifyFormId() { return formId; }

    public String getServiceAppId() {
        FormConfig config = getFormConfig();
        return config == null ? appId : config.getAppId();
    }

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCheckRightAppId() { return checkRightAppId; }
    public void setCheckRightAppId(String checkRightAppId) { this.checkRightAppId = checkRightAppId; }
    public String getShareId() { return shareId; }
    public void setShareId(String shareId) { this.shareId = shareId; }
    public String getPermissionItemId() { return permissionItemId; }
    public void setPermissionItemId(String permissionItemId) { this.permissionItemId = permissionItemId; }
    public int getCancelRight() { return cancelRight; }
    public void setCancelRight(int cancelRight) { this.cancelRight = cancelRight; }
    public boolean isCancelDataRight() { return cancelDataRight; }
    public void setCancelDataRight(boolean cancelDataRight) { this.cancelDataRight = cancelDataRight; }
    public boolean isRuntimeMetaChanged() { return runtimeMetaChanged; }
    public void setRuntimeMetaChanged(boolean runtimeMetaChanged) { this.runtimeMetaChanged = runtimeMetaChanged; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public OpenStyle getOpenStyle() { return openStyle; }
}
