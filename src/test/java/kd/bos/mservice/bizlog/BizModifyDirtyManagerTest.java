/*
 * Checks BizModifyDirtyManager, which compares business objects with their stored copies and
 * reports changes only for the fields that an enabled rule monitors. Each test builds its own bill
 * type and saves an al_rule_setting row for it. The test then edits a saved copy, or builds a new
 * one, and calls init with an operation such as save or delete. It reads the per-pk results
 * through getModifyFieldsFullNameInMonitor, getEntityModifyInfo, getModifyFlag and
 * getModifyContent. The bill and material types are registered in memory, and the request context
 * carries user 1001 for the duration of each test.
 */
package kd.bos.mservice.bizlog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.FieldModifyInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizModifyDirtyManagerTest {
    /**
     * The base data type behind the single and multi base-data fields of every test bill; its
     * number and name are what the display text of a referenced material is built from.
     */
    private static final BasedataEntityType MATERIAL = new BasedataEntityType("bzl_material");

    static {
        // Registered in a static block so the type is complete before any bill refers to it.
        pk(MATERIAL);
        MATERIAL.registerProperty(new TextProp("number", null));
        MATERIAL.registerProperty(new TextProp("name", null));
    }

    /**
     * The caller's context from before the test, put back afterwards so other tests see no trace
     * of user 1001.
     */
    private RequestContext saved;

    @BeforeEach
    void context() {
        saved = RequestContext.get();
        RequestContext rc = new RequestContext();
        // This id must match the 1001L under which displayValues stores the user's date format.
        rc.setUserId("1001");
        RequestContext.set(rc);
    }

    @AfterEach
    void restore() {
        // Restores the context even when a test fails, since JUnit runs @AfterEach after every
        // test.
        RequestContext.set(saved);
    }

    /**
     * Gives the type a primary key "id"; the manager keys its answers by this value as text, such
     * as "8101".
     */
    private static void pk(EntityType type) {
        PKFieldProp id = new PKFieldProp("id", new LocaleString("ID"));
        id.setPrimaryKey(true);
        type.registerProperty(id);
    }

    /** A bill with a monitored entry "entryentity" (display name "Lines"), and a rule on it. */
    private static BillEntityType bill(String name, String enable, String modifyFields) {
        BillEntityType type = new BillEntityType(name, "billno");
        pk(type);
        type.registerProperty(new TextProp("billno", new LocaleString("No.")));
        type.registerProperty(new TextProp("name", new LocaleString("Name")));
        type.registerProperty(new DecimalProp("price", new LocaleString("Price")));
        type.registerProperty(new BasedataProp("material", new LocaleString("Material"), MATERIAL));
        type.registerProperty(new MulBasedataProp("tags", new LocaleString("Tags"), MATERIAL));
        ComboProp status = type.registerProperty(new ComboProp("status", new LocaleString("Status")));
        status.addItem("A", "Audited");
        type.registerProperty(new TimeProp("at", new LocaleString("At")));
        type.registerProperty(new DateTimeProp("date", new LocaleString("Date")));
        EntryType entry = new EntryType(name + "_entry");
        pk(entry);
        entry.registerProperty(new TextProp("seq", null));
        entry.registerProperty(new DecimalProp("qty", new LocaleString("Qty")));
        type.registerProperty(new EntryProp("entryentity", new LocaleString("Lines"), entry));
        // Each test passes its own bill name, so each rule row's bizobj points at only that test's
        // type and rules from other tests do not mix in. The enable flag is "1" to switch
        // monitoring on and "0" to leave it off.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("al_rule_setting");
        rule.set("bizobj", name);
        rule.set("enable", enable);
        rule.set("modifyfields", modifyFields);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return type;
    }

    /**
     * Each entry row gets seq and qty from the row pk's last digit: 8211 gives "1" and 1, and 8212
     * gives "2" and 2. The tests use these small numbers as old and new values.
     */
    private static DynamicObject newBill(BillEntityType type, Object pk, String name, long... rowPks) {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", pk);
        obj.set("billno", "NO-" + pk);
        obj.set("name", name);
        for (long rowPk : rowPks) {
            DynamicObject row = obj.getDynamicObjectCollection("entryentity").addNew();
            row.set("id", rowPk);
            row.set("seq", String.valueOf(rowPk % 10));
            row.set("qty", new BigDecimal(rowPk % 10));
        }
        return obj;
    }

    /**
     * Saves the object and returns the copy loaded back from cache, so edits made later to that
     * copy differ from what was saved.
     */
    private static DynamicObject stored(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return BusinessDataServiceHelper.loadFromCache(new Object[] {obj.getPkValue()}, obj.getDynamicObjectType())
                .get(obj.getPkValue());
    }

    /**
     * Puts obj first and any others after it in one array, and inits them all with obj's type and
     * the given operation name.
     */
    private static BizModifyDirtyManager init(DynamicObject obj, String operate, DynamicObject... more) {
        DynamicObject[] objs = new DynamicObject[more.length + 1];
        objs[0] = obj;
        System.arraycopy(more, 0, objs, 1, more.length);
        BizModifyDirtyManager manager = new BizModifyDirtyManager();
        manager.init(obj.getDynamicObjectType(), objs, operate);
        return manager;
    }

    /**
     * Field changes are keyed by field name, and both the old and new display text must match
     * exactly; the name is passed as the assertion message, so a failure says which field it was.
     */
    private static void assertField(EntityModifyInfo info, String name, String oldValue, String newValue) {
        FieldModifyInfo field = info.getFields().get(name);
        assertEquals(oldValue, field.getOldValue(), name);
        assertEquals(newValue, field.getNewValue(), name);
    }

    @Test
    void updateLogsTheChangedMonitoredField() {
        // The rule monitors name and price but not billno.
        BillEntityType type = bill("bzl_upd", "1", "x,Name(name),Price(price)");
        DynamicObject obj = stored(newBill(type, 8101L, "old"));
        obj.set("name", "new");
        // billno is not monitored, so it is left out of the changed fields, yet the caption shows
        // its new value "NO-X".
        obj.set("billno", "NO-X");

        BizModifyDirtyManager manager = init(obj, "save");

        assertArrayEquals(new String[] {"name"}, manager.getModifyFieldsFullNameInMonitor("8101"));
        EntityModifyInfo info = manager.getEntityModifyInfo("8101");
        assertEquals(1, info.getFields().size());
        assertField(info, "name", "old", "new");
        assertEquals("NO-X", info.getCaption());
        // An update has an empty flag, and so does a pk the manager never saw, such as 8102.
        assertEquals("", manager.getModifyFlag("8101"));
        assertEquals("", manager.getModifyFlag("8102"));
        // item1 of the content is the info's text form, and item2 is JSON that holds each field's
        // oldValue and newValue.
        assertEquals(info.toString(), manager.getModifyContent("8101").item1);
        assertTrue(manager.getModifyContent("8101").item2.contains("\"oldValue\":\"old\",\"newValue\":\"new\""));
    }

    @Test
    void aSecondInitOnTheSameManagerUsesItsOwnEntityAndRules() {
        // The first bill monitors only name and the second only price, so each init must load the
        // rule of its own type.
        DynamicObject first = stored(newBill(bill("bzl_first", "1", "x,Name(name)"), 8701L, "a"));
        first.set("name", "b");
        BizModifyDirtyManager manager = init(first, "save");
        BillEntityType other = bill("bzl_second", "1", "x,Price(price)");
        DynamicObject second = stored(newBill(other, 8702L, "c"));
        second.set("price", BigDecimal.ONE);

        // Re-initialising the same manager replaces the first run's results: 8701 is no longer
        // known afterwards.
        manager.init(other, new DynamicObject[] {second}, "save");

        assertArrayEquals(new String[] {"price"}, manager.getModifyFieldsFullNameInMonitor("8702"));
        assertNull(manager.getEntityModifyInfo("8701"));
    }

    @Test
    void newObjectLogsEveryMonitoredFieldAndRow() {
        BillEntityType type = bill("bzl_new", "1", "x,Qty(entryentity.qty),Name(name)");
        DynamicObject obj = newBill(type, 8201L, "first", 8211L, 8212L);

        // init runs before the object is saved, so there is no stored copy. Every monitored field
        // is then logged from null, and the bill and its rows are flagged "+".
        BizModifyDirtyManager manager = init(obj, "save");
        SaveServiceHelper.save(new DynamicObject[] {obj});

        EntityModifyInfo info = manager.getEntityModifyInfo("8201");
        assertEquals("+", manager.getModifyFlag("8201"));
        assertField(info, "name", null, "first");
        List<EntityModifyInfo> rows = info.getChildren().get("entryentity");
        assertEquals(2, rows.size());
        assertEquals("+", rows.get(1).getFlag());
        // A row caption is the entry's display name plus the row's 1-based position, so the second
        // row is "Lines.2".
        assertEquals("Lines.2", rows.get(1).getCaption());
        assertField(rows.get(1), "qty", null, "2");
        // name comes before entryentity.qty here even though the rule lists qty first.
        assertArrayEquals(new String[] {"name", "entryentity.qty"}, manager.getModifyFieldsFullNameInMonitor("8201"));
    }

    @Test
    void updateMatchesEntryRowsByPk() {
        BillEntityType type = bill("bzl_rows", "1", "x,Qty(entryentity.qty),Name(name)");
        // Saved rows are 8311, 8312 and 8313, with qty 1, 2 and 3.
        DynamicObject obj = stored(newBill(type, 8301L, "same", 8311L, 8312L, 8313L));
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        // Removing index 0 drops 8311. Moving the new head to the end gives [8313, 8312], so row
        // 8313, now first, gets qty 5.00 after having 3.
        rows.remove(0);
        rows.add(rows.remove(0));
        rows.get(0).set("qty", new BigDecimal("5.00"));
        DynamicObject added = rows.addNew();
        added.set("id", 8314L);
        added.set("seq", "4");
        added.set("qty", BigDecimal.TEN);

        EntityModifyInfo info = init(obj, "save").getEntityModifyInfo("8301");

        // The header is unchanged, so only the entry rows produce entries. Row 8312 only moved, so
        // it is not listed, which shows that rows are matched by pk and not by position.
        assertTrue(info.getFields().isEmpty());
        List<EntityModifyInfo> children = info.getChildren().get("entryentity");
        assertEquals(3, children.size());
        assertEquals("8313", children.get(0).getKeyID());
        assertNull(children.get(0).getFlag());
        // 5.00 is shown as "5", with its trailing zeros dropped. This row keeps a null flag
        // because it was changed, not added.
        assertField(children.get(0), "qty", "3", "5");
        assertEquals("+", children.get(1).getFlag());
        assertField(children.get(1), "qty", null, "10");
        assertEquals("-", children.get(2).getFlag());
        // The deleted row 8311 is listed last, captioned by its stored position, first, and its
        // qty goes from "1" to null.
        assertEquals("Lines.1", children.get(2).getCaption());
        assertField(children.get(2), "qty", "1", null);
    }

    @Test
    void deleteLogsTheStoredCopy() {
        BillEntityType type = bill("bzl_del", "1", "x,Qty(entryentity.qty),Name(name)");
        DynamicObject obj = stored(newBill(type, 8401L, "gone", 8411L));
        // This edit is not in the result: a delete logs the stored values going to null, not the
        // edited copy.
        obj.set("name", "edited");

        BizModifyDirtyManager manager = init(obj, "delete");

        EntityModifyInfo info = manager.getEntityModifyInfo("8401");
        assertEquals("-", manager.getModifyFlag("8401"));
        assertField(info, "name", "gone", null);
        EntityModifyInfo row = info.getChildren().get("entryentity").get(0);
        assertEquals("-", row.getFlag());
        assertField(row, "qty", "1", null);
    }

    @Test
    void displayValues() {
        BillEntityType type = bill("bzl_disp", "1", "x,Price(price),Mat(material),Tags(tags),St(status),At(at),Date(date)");
        DynamicObject steel = new DynamicObject(MATERIAL);
        steel.set("id", 8501L);
        steel.set("number", "M1");
        steel.set("name", "Steel");
        DynamicObject blank = new DynamicObject(MATERIAL);
        blank.set("id", 8502L);
        DynamicObject first = newBill(type, 8511L, "a");
        first.set("price", new BigDecimal("12.500"));
        first.set("material", steel);
        first.set("status", "A");
        // 3661 seconds is 1 hour, 1 minute and 1 second, which the time field shows as "01:01:01".
        first.set("at", 3661);
        // GregorianCalendar months count from 0, so month 1 is the second month and dd/MM prints
        // "03/02".
        first.set("date", new GregorianCalendar(2026, 1, 3).getTime());
        FormatObject format = new FormatObject();
        format.setDateFormat("dd/MM/yyyy");
        // The format is stored under the context's user 1001 before init, so the date field uses
        // dd/MM/yyyy.
        InteServiceHelper.putUserFormat(1001L, format);
        first.getDynamicObjectCollection("tags").addNew().set("fbasedataid", steel);
        // The blank material has neither number nor name, so it is shown by id, and the tags are
        // joined with ";".
        first.getDynamicObjectCollection("tags").addNew().set("fbasedataid", blank);
        DynamicObject second = newBill(type, 8512L, "b");
        second.set("price", new BigDecimal("100.00"));
        second.set("material", blank);
        // A combo value wrapped in commas and not among the items is shown as the bare "B".
        second.set("status", ",B,");

        // One init covers both bills; each result is then read by its own pk.
        BizModifyDirtyManager manager = init(first, "save", second);

        EntityModifyInfo info = manager.getEntityModifyInfo("8511");
        assertField(info, "price", null, "12.5");
        assertField(info, "material", null, "M1/Steel");
        assertField(info, "tags", null, "M1/Steel;id:8502");
        assertField(info, "status", null, "Audited");
        assertField(info, "at", null, "01:01:01");
        assertField(info, "date", null, "03/02/2026");
        info = manager.getEntityModifyInfo("8512");
        // 100.00 is shown as "100", with its zeros dropped in the same way as 12.500 becomes
        // "12.5".
        assertField(info, "price", null, "100");
        assertField(info, "material", null, "id:8502");
        assertField(info, "status", null, "B");
    }

    @Test
    void noEnabledRuleLogsNothing() {
        // With the rule disabled, nothing is monitored, so every getter gives its empty answer: an
        // empty array, null or "".
        BillEntityType type = bill("bzl_none", "0", "x,Name(name)");

        BizModifyDirtyManager manager = init(newBill(type, 8601L, "n"), "save");

        assertEquals(0, manager.getModifyFieldsFullNameInMonitor("8601").length);
        assertNull(manager.getModifyContent("8601"));
        assertNull(manager.getEntityModifyInfo("8601"));
        assertEquals("", manager.getModifyFlag("8601"));
    }
}
