/*
 * Provides the shared setup for the form service tests. It logs a caller into the request context,
 * registers form configs and their main entities in the metadata caches, and can grant view
 * permission on the form's app. One shared FormServiceImpl serves every call. The helpers send
 * parameter maps or single actions to it and walk the JSON answers by map keys and list indexes.
 * After each test, the request and operation contexts are cleared, and so are the system
 * properties the tests set.
 */
package kd.bos.mservice.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Plays the host in the form service tests: the caller, forms (app "<formId>_app"), their entities, open pages. */
abstract class FormHost {
    /**
     * A single static instance for all tests, so page and session state lives in the caches that
     * the host code fills, not in this object.
     */
    static final FormServiceImpl FS = new FormServiceImpl();
    /**
     * Used as the user id, inside the uid ("uid7301") and as the grantee of view permission.
     */
    static final long USER = 7301L;

    @AfterEach
    void clearContext() {
        // Clearing these keeps one test's account, session or property switches from leaking into
        // the next.
        RequestContext.set(null);
        OperationContext.remove();
        for (String key : "audit.maxcost,exception_showstacktrace,bos.formaction.releasecheck.enable".split(",")) {
            System.clearProperty(key);
        }
    }

    /**
     * The account id doubles as the tenant id, so tenant-scoped properties set for "fsc" apply to
     * this caller.
     */
    static RequestContext login(String account, String session) {
        RequestContext rc = new RequestContext();
        rc.setAccountId(account);
        rc.setTenantId(account);
        rc.setUserId(String.valueOf(USER));
        rc.setUid("uid" + USER);
        rc.setGlobalSessionId(session);
        RequestContext.set(rc);
        return rc;
    }

    /**
     * The app id is always the form id plus "_app". When granted is false, the form exists but its
     * view permission is withheld.
     */
    static void form(String formId, String modelType, String entity, boolean granted) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setCaption(new LocaleString("Caption " + formId));
        config.setModelType(modelType);
        config.setAppId(formId + "_app");
        config.setEntityTypeId(entity);
        FormMetadataCache.putFormConfig(config);
        // A form with no entity registers no entity type, such as the card form in the refusal
        // test.
        if (entity != null) {
            entity(entity, "name");
        }
        if (granted) {
            PermissionServiceHelper.grant(USER, 0L, config.getAppId(), entity, FormConfigFactory.VIEW_PERMISSION_ITEM);
        }
    }

    /**
     * Each named field becomes a text property captioned "Name"; the entity gets a primary key
     * "id" and a permission control type, which guest checks and rights depend on.
     */
    static void entity(String name, String... fields) {
        MainEntityType type = new MainEntityType(name);
        PKFieldProp pk = new PKFieldProp("id", new LocaleString("ID"));
        pk.setPrimaryKey(true);
        type.registerProperty(pk);
        for (String field : fields) {
            type.registerProperty(new TextProp(field, new LocaleString("Name")));
        }
        type.setPermissionControlType(new PermissionControlType());
        EntityMetadataCache.putDataEntityType(type);
    }

    /**
     * Reads arguments as key, value pairs. An odd count overruns the array on the last key, and a
     * key that is not a String fails the cast.
     */
    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Opens the form through getConfig and returns the parsed JSON config as a map, with formId
     * always set to the given form.
     */
    static Map<String, Object> config(String formId, Object... keyValues) {
        Map<String, Object> params = params(keyValues);
        params.put("formId", formId);
        return (Map<String, Object>) parse(FS.getConfig(params));
    }

    /**
     * The page id that getConfig created for the newly opened page.
     */
    static String open(String formId, Object... keyValues) {
        return (String) config(formId, keyValues).get("pageId");
    }

    static FormView view(String pageId) {
        return (FormView) SessionManager.getCurrent().getView(pageId);
    }

    /**
     * Builds one action as JSON text. key and method are pasted in unescaped, and args must
     * already be a JSON array, such as "[\"y\"]".
     */
    static String call(String pageId, String key, String method, String args) {
        return FS.batchInvokeAction(pageId, "[{\"key\":\"" + key + "\",\"methodName\":\"" + method + "\",\"args\":" + args + "}]");
    }

    static Object parse(String json) {
        return SerializationUtils.fromJsonString(json, Object.class);
    }

    /** Walks a JSON answer or value by map keys and list indexes. */
    static Object at(Object json, Object... path) {
        // A String is parsed as JSON first. After that, an Integer step indexes a list and any
        // other step looks up a map key.
        Object value = json instanceof String ? parse((String) json) : json;
        for (Object step : path) {
            value = step instanceof Integer ? ((List) value).get((Integer) step) : ((Map) value).get(step);
        }
        return value;
    }

    /**
     * The first parameter of the first action, answer[0].p[0].
     */
    static Map<String, Object> first(String answer) {
        return (Map<String, Object>) at(answer, 0, "p", 0);
    }
}
