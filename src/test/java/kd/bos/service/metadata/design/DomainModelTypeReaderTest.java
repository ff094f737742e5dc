/*
 * Tests how DomainModelTypeReader.getDomainModelType reshapes a designer model under its two
 * boolean flags, the show-hidden and tab-layout system parameters and the request language. A
 * model is a nested map of Categories holding ElementTypes, which hold Properties keyed by
 * PropertyName; the helpers walk that tree, and summary flattens it so a whole shape can be
 * compared as one string. Each test runs on a fresh RequestContext, and afterwards the previous
 * context is restored and both custom parameters are removed, so settings never carry over between
 * tests.
 */
package kd.bos.service.metadata.design;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class DomainModelTypeReaderTest {
    /**
     * System parameter keys the tests set to "true" or "TRUE"; restore removes them after every
     * test.
     */
    private static final String SHOW_HIDDEN = "bos_domainmodel_showhiddenproperty";
    private static final String TABLAYOUT = "bos_tablayout_enable";
    /**
     * The exact value expected under a property's Hide key when the reader hides that property.
     */
    private static final Map<String, Object> HIDE = Collections.singletonMap("hide", true);

    /**
     * The context that was in place before the test, put back in restore.
     */
    private RequestContext saved;

    @BeforeEach
    void context() {
        saved = RequestContext.get();
        RequestContext.set(new RequestContext());
    }

    @AfterEach
    void restore() {
        RequestContext.set(saved);
        SystemParamServiceHelper.removeCustomParameter(SHOW_HIDDEN);
        SystemParamServiceHelper.removeCustomParameter(TABLAYOUT);
    }

    /**
     * Returns null when no category has the id; property would then throw NullPointerException
     * while looping over that null.
     */
    private static List<Map<String, Object>> elements(Map<String, Object> model, String category) {
        for (Map<String, Object> c : (List<Map<String, Object>>) model.get("Categories")) {
            if (category.equals(c.get("Id"))) {
                return (List<Map<String, Object>>) c.get("ElementTypes");
            }
        }
        return null;
    }

    /**
     * Checks every element with a matching id and returns the first property with that name, or
     * null when none matches.
     */
    private static Map<String, Object> property(Map<String, Object> model, String category, String element, String name) {
        for (Map<String, Object> e : elements(model, category)) {
            if (element.equals(e.get("Id"))) {
                for (Map<String, Object> p : (List<Map<String, Object>>) e.get("Properties")) {
                    if (name.equals(p.get("PropertyName"))) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Action is a map whose "items" list holds the action entries that the tests count.
     */
    private static List<Object> actionItems(Map<String, Object> property) {
        return (List<Object>) ((Map<String, Object>) property.get("Action")).get("items");
    }

    @Test
    void extensionDesignerGetsRewrittenModelWithLockTypes() {
        // Hidden properties shown and language English, with the first flag on and the second off.
        SystemParamServiceHelper.putCustomParameter(SHOW_HIDDEN, "true");
        RequestContext.get().setLang("en_US");

        Map<String, Object> model = DomainModelTypeReader.getDomainModelType("BillFormModel", true, false);

        Map<String, Object> hidden = property(model, "CommonField", "FieldAp", "Hidden");
        // Hidden gets a single action, whose condition is is('Hidden',true).
        assertEquals(1, actionItems(hidden).size());
        assertTrue(SerializationUtils.toJsonString(hidden).contains("\"condition\":\"is('Hidden',true)\""));
        // With the tab-layout parameter unset, both TabLayout and VoucherEditor get the HIDE map.
        assertEquals(HIDE, property(model, "ContainerControl", "EntryAp", "TabLayout").get("Hide"));
        assertEquals(HIDE, property(model, "ContainerControl", "BillFormAp", "VoucherEditor").get("Hide"));
        // Name gets LockType "locked" when the first flag is on.
        assertEquals("locked", property(model, "CommonField", "FieldAp", "Name").get("LockType"));
        // An unknown model type gives null instead of an empty model.
        assertNull(DomainModelTypeReader.getDomainModelType("NoSuchModel", true, false));
    }

    @Test
    void rewriteFollowsSettingsAndLanguage() {
        // Upper-case "TRUE", tab layout on and zh_TW, but with the first flag off none of the
        // rewrites below appear: no Action, no Hide, no LockType.
        SystemParamServiceHelper.putCustomParameter(SHOW_HIDDEN, "TRUE");
        SystemParamServiceHelper.putCustomParameter(TABLAYOUT, "true");
        RequestContext.get().setLang("zh_TW");

        Map<String, Object> model = DomainModelTypeReader.getDomainModelType("BillFormModel", false, false);

        assertFalse(property(model, "CommonField", "FieldAp", "Hidden").containsKey("Action"));
        assertFalse(property(model, "ContainerControl", "EntryAp", "TabLayout").containsKey("Hide"));
        assertFalse(property(model, "ContainerControl", "BillFormAp", "VoucherEditor").containsKey("Hide"));
        assertFalse(property(model, "CommonField", "FieldAp", "Name").containsKey("LockType"));
    }

    @Test
    void lockTypesSkipDefaultsAndOtherModelTypes() {
        // No parameters are set, so only lock types are checked here.
        Map<String, Object> model = DomainModelTypeReader.getDomainModelType("BillFormModel", true, false);

        // Plugins gets LockType "hidden", while Lock and Hidden get no LockType at all.
        assertEquals("hidden", property(model, "ContainerControl", "BillFormAp", "Plugins").get("LockType"));
        assertFalse(property(model, "CommonField", "FieldAp", "Lock").containsKey("LockType"));
        assertFalse(property(model, "CommonField", "FieldAp", "Hidden").containsKey("LockType"));

        // Running extHandler with ListModel on a BillFormModel map adds no LockType to Name, so
        // the lock types depend on the model type passed in.
        Map<String, Object> other = DomainModelTypeReader.getDomainModelType("BillFormModel", false, false);
        DomainModelTypeExtHandler.extHandler(other, "ListModel");
        assertFalse(property(other, "CommonField", "FieldAp", "Name").containsKey("LockType"));
    }

    @Test
    void lightExtensionTrimsBillFormFields() {
        SystemParamServiceHelper.putCustomParameter(SHOW_HIDDEN, "true");

        // Both flags on, which trims the model further than the first flag alone.
        Map<String, Object> model = DomainModelTypeReader.getDomainModelType("BillFormModel", true, true);

        // This mode adds the disableFeatures and hidePropertyViews arrays; the assertions cast
        // them to String[].
        assertArrayEquals(new String[] {"repeat", "copy", "cut", "paste"}, (String[]) model.get("disableFeatures"));
        assertArrayEquals(new String[] {"style", "scheme"}, (String[]) model.get("hidePropertyViews"));
        List<Map<String, Object>> fields = elements(model, "CommonField");
        // CommonField is reduced to one element, FieldAp, with exactly Name, Hidden and Lock in
        // that order.
        assertEquals(1, fields.size());
        assertEquals(Arrays.asList("Name", "Hidden", "Lock"), ((List<Map<String, Object>>) fields.get(0).get("Properties"))
                .stream().map(p -> p.get("PropertyName")).collect(Collectors.toList()));
        assertEquals("locked", property(model, "CommonField", "FieldAp", "Name").get("LockType"));
        // Lock has no action, while Hidden has two items, the second naming Hidden in its args.
        assertFalse(property(model, "CommonField", "FieldAp", "Lock").containsKey("Action"));
        List<Object> items = actionItems(property(model, "CommonField", "FieldAp", "Hidden"));
        assertEquals(2, items.size());
        assertTrue(SerializationUtils.toJsonString(items.get(1)).contains("\"args\":[\"Hidden\"]"));
        // ContainerControl is left empty, HideElements starts with BarItemAp, and
        // CategoryHideContainerControl holds two elements.
        assertTrue(elements(model, "ContainerControl").isEmpty());
        assertEquals("BarItemAp", elements(model, "HideElements").get(0).get("Id"));
        assertEquals(2, elements(model, "CategoryHideContainerControl").size());
        Map<String, Object> plugins = property(model, "CategoryHideContainerControl", "BillFormAp", "Plugins");
        assertEquals(1, actionItems(plugins).size());
        // Here Plugins has one action and no LockType, unlike the "hidden" LockType it gets with
        // the second flag off.
        assertFalse(plugins.containsKey("LockType"));
        // For BaseFormModel, a category whose Visible is null prints as "=null:", and a category
        // with no elements prints nothing after the colon.
        assertEquals("CategoryHideContainerControl=null:FormAp[Name, Plugins*] HideElements=null: CommonField=null:FieldAp[Name] "
                + "ContainerControl=null:", summary(DomainModelTypeReader.getDomainModelType("BaseFormModel", true, true)));
    }

    /** Per category "Id=Visible:" and its elements, each with its properties (- hidden, * with an action). */
    private static String summary(Map<String, Object> model) {
        // Each category adds a leading space, which the final trim removes; for example
        // CommonField with Visible null and a FieldAp holding only Name gives
        // "CommonField=null:FieldAp[Name]".
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> c : (List<Map<String, Object>>) model.get("Categories")) {
            text.append(' ').append(c.get("Id")).append('=').append(c.get("Visible")).append(':');
            for (Map<String, Object> e : (List<Map<String, Object>>) c.get("ElementTypes")) {
                // List.toString supplies the brackets and ", " separators, and a property both
                // hidden and with an action would print "-" before "*".
                text.append(e.get("Id")).append(((List<Map<String, Object>>) e.get("Properties")).stream().map(p -> p.get("PropertyName")
                        + (p.containsKey("Hide") ? "-" : "") + (p.containsKey("Action") ? "*" : "")).collect(Collectors.toList()));
            }
        }
        return text.toString().trim();
    }

    @Test
    void lightExtensionControlsMobileCategoriesAndHidesPlugins() {
        // Pairs of model type and root element id; all three must give the same shape once that
        // root element is substituted.
        String[][] models = {{"MobileBillFormModel", "MobileBillFormAp"}, {"MobileListModel", "MobileListFormAp"},
                {"BillListCardViewModel", "ListFormAp"}};
        for (String[] type : models) {
            Map<String, Object> model = DomainModelTypeReader.getDomainModelType(type[0], true, true);

            assertArrayEquals(new String[] {"style", "scheme"}, (String[]) model.get("hidePropertyViews"));
            assertArrayEquals(new String[] {"repeat", "copy", "cut", "paste"}, (String[]) model.get("disableFeatures"));
            // Container comes first with Visible false, and its Plugins and JSPlugins are hidden.
            assertEquals("Container=false:" + type[1] + "[Name, Plugins-, JSPlugins-] CommonField=null:FieldAp[Name*, Lock*] "
                    + "BusinessField=null: EntityControl=null:EntryFieldAp[Name*, Lock, Width-] ContainerControl=false:AdvConAp[Name, Collapsible-] "
                    + "CategoryHideContainerControl=false:TabAp[Name-, Visible] HideElements=null:FlatFieldAp[Name*, Lock, Width-] "
                    + "CategoryEntry=false:EntryAp[Name, ShowSeq-]", summary(model));
            // Plugins' Hide value equals the HIDE map exactly, not just any true flag.
            assertEquals(HIDE, property(model, "Container", type[1], "Plugins").get("Hide"));
        }
    }
}
