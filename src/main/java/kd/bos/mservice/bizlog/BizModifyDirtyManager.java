/*
 * Builds a per-record change log for objects that an operation has just saved or deleted, covering
 * only the fields picked by enabled rule settings for the objects' entity. init reads those rules
 * into a list of monitored field paths and loads the cached stored state of each object. It then
 * compares each object with that stored state, first on the main entity and then recursively down
 * its entry collections, marking records "+" or "-" where whole records are added or removed. The
 * results are kept in maps keyed by primary-key string, which the getters read afterwards, so init
 * must run before any getter. Every call to init replaces all earlier results.
 */
package kd.bos.mservice.bizlog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.FieldModifyInfo;
import kd.bos.log.api.IBizModifyDirtyManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * One instance holds the results of the most recent init call; each getter looks up a primary key
 * as a string and returns nothing, an empty array or an empty string for keys that were not built.
 */
public class BizModifyDirtyManager implements IBizModifyDirtyManager{

    private static Log log = LogFactory.getLog(BizModifyDirtyManager.class);

    /**
     * Set by a cast in init, so init fails with a ClassCastException (logged, not thrown) when the
     * passed type is not a main entity type; getBillNo reads its number or bill-no property.
     */
    private MainEntityType _mainEntityType;

    private DynamicObject[] _successObjs;

    protected Map<String, String[]> _modifyFields = new HashMap<>();

    /**
     * Monitored field paths such as "amount" for the main entity or "entry.qty" for an entry
     * field; stays null until getMonitorFields runs, and null or empty makes every monitor lookup
     * and entry check come up empty.
     */
    protected String[] _monitorFields = null;

    /**
     * Per primary key, the first value is the info's toString text and the second its Jackson
     * JSON, which is null when serialization failed.
     */
    private Map<String, Tuple<String, String>> _modifyContent = new HashMap<>();

    private Map<String,EntityModifyInfo> _modifyInfos = new HashMap<>();

    /**
     * Per primary key, the flag copied from the entity's modify info when buildContent runs.
     */
    private Map<String,String> _modifyFlag = new HashMap<>();

    private String _operate;

    /**
     * Display format of the current user, passed to each list column so values render as that user
     * would see them; loaded only when at least one field is monitored.
     */
    private FormatObject _format;

    /**
     * Monitored properties per entry name, reset by init like the other per-call results.
     */
    private Map<String, List<IDataEntityProperty>> _monitorFieldsByEntity = new HashMap<>(8);

    /**
     * Resets every per-call map and then builds results only when the rule settings name at least
     * one field; with no rules the getters return empty results.
     */
    public void init(DynamicObjectType dynamicObjectType, DynamicObject[] successObjs, String operate) {
        _mainEntityType = (MainEntityType) dynamicObjectType;
        _successObjs = successObjs;
        _operate = operate;
        _modifyFields = new HashMap<>();
        _monitorFields = null;
        _modifyContent = new HashMap<>();
        _modifyInfos = new HashMap<>();
        _modifyFlag = new HashMap<>();
        _monitorFieldsByEntity = new HashMap<>(8);
        try {
            // Also stores the parsed paths in _monitorFields, which every later parsing step
            // reads.
            String[] monitorFields = getMonitorFields();
            if (monitorFields.length > 0) {

                // Long.parseLong throws when the context user id is not numeric; the catch below
                // then logs it and build never runs.
                _format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
                build();
            }
        } catch (Exception e) {
            // Any failure while loading rules or building is logged at info level and not
            // rethrown, so the caller keeps whatever results were stored before the failure.
            log.info(e.getMessage(), e);
        }
    }

    @Override
    public String[] getModifyFieldsFullNameInMonitor(String pkValue) {
        // Returns an empty array both for an unknown key and for a record whose info lists no
        // modified fields.
        EntityModifyInfo info = _modifyInfos.get(pkValue);
        if(info == null){
            return new String[0];
        }
        List<String> modifyFields = info.getModifyFields();
        if (modifyFields == null || modifyFields.size() == 0) {
            return new String[0];
        }
        return modifyFields.toArray(new String[] {});
    }

    /**
     * Collects field paths from every rule string: each rule is split on commas, the first piece
     * is skipped, and each later piece contributes the text after its last "(" minus its last
     * character. For example "x,Amount(amount),Qty(entry.qty)" yields "amount" and "entry.qty". A
     * HashSet drops paths repeated across rules, so the array order is not fixed.
     */
    private String[] getMonitorFields() {
        List<String> ruleFields = getMonitorRule();
        Set<String> set = new HashSet<>(16);
        for (String ruleField : ruleFields) {
            String[] oldArr = ruleField.split(",");
            for (int i = 1; i < oldArr.length; i++) {
                // A piece without "(" gives lastIndexOf -1, so the whole piece minus its last
                // character is taken.
                set.add(oldArr[i].substring(oldArr[i].lastIndexOf("(") + 1, oldArr[i].length() - 1));
            }
        }
        String[] array = new String[set.size()];
        set.toArray(array);
        _monitorFields = array;
        return _monitorFields;
    }

    public Tuple<String, String> getModifyContent(String pkValue) {
        return _modifyContent.get(pkValue);
    }

    @Override
    public EntityModifyInfo getEntityModifyInfo(String pkValue) {
        return _modifyInfos.get(pkValue);
    }

    /**
     * Never returns null; an unknown key gives "".
     */
    @Override
    public String getModifyFlag(String pkValue){
        String r =_modifyFlag.get(pkValue);
        if(r == null){
            r = "";
        }
        return r;
    }

    /**
     * Loads the stored state of every object and pairs it with the object to build one modify info
     * per primary key. For a delete all objects count as not new and the cache is read by the main
     * entity name; otherwise newness comes from the entity state and the cache is read per object
     * type.
     */
    private void build() {

        if (_successObjs == null || _successObjs.length == 0) {
            return;
        }

        boolean isDelete_MainObj = isDeleteOperate();

        // Filled once per object, including objects with a null key, so index i here always
        // matches _successObjs[i] in the final loop.
        List<Boolean> isNew_MainObjList = new ArrayList<>(_successObjs.length);

        Map<Object, DynamicObject> cacheObjs ;

        if(isDelete_MainObj){
            List<Object> pkValList = new ArrayList<>(_successObjs.length);
            for (int i = 0; i < _successObjs.length; i++) {
                DynamicObject mainObj =_successObjs[i];
                Object pkValObj = mainObj.getPkValue();
                // Deleted objects are never treated as new, so buildMainEntry takes its delete
                // branch for them.
                isNew_MainObjList.add(Boolean.FALSE);
                if(pkValObj!=null){
                    pkValList.add(pkValObj);
                }
            }
            // Objects without a key are left out of the cache request; they are skipped again in
            // the final loop.
            cacheObjs = BusinessDataServiceHelper.loadFromCache(pkValList.toArray(),_mainEntityType.getName());
        }else {
            cacheObjs = new HashMap<>(_successObjs.length);
            // Objects may carry different dynamic types; keys are grouped per type so each cache
            // load uses the type the object actually has.
            Map<DynamicObjectType, List<Object>> dObjTypePkMap = new HashMap<>(6);
            for (int i = 0; i < _successObjs.length; i++) {
                DynamicObject mainObj =_successObjs[i];
                DynamicObjectType dynamicObjectType = mainObj.getDynamicObjectType();
                List<Object> pkList = dObjTypePkMap.get(dynamicObjectType);
                if(pkList == null){
                    pkList = new ArrayList<>(6);
                    dObjTypePkMap.put(dynamicObjectType,pkList);
                }
                Object pkValObj = mainObj.getPkValue();
                // An object that did not come from the database counts as new, which selects the
                // "+" branch in buildMainEntry.
                boolean isNew_MainObj = ! mainObj.getDataEntityState().getFromDatabase();
                isNew_MainObjList.add(isNew_MainObj);
                if(pkValObj!=null){
                   pkList.add(pkValObj);
                }
            }
            for(Map.Entry<DynamicObjectType, List<Object>> entry : dObjTypePkMap.entrySet()){
                DynamicObjectType dynamicObjectType = entry.getKey();
                List<Object> pkList = entry.getValue();
                // A type whose objects all lack keys is skipped instead of issuing an empty cache
                // load.
                if (pkList.isEmpty()) {
                    continue;
                }
                Map<Object, DynamicObject> entryCacheObjs = BusinessDataServiceHelper.loadFromCache(pkList.toArray(), dynamicObjectType);
                cacheObjs.putAll(entryCacheObjs);
            }
        }

        for (int i = 0; i < _successObjs.length; i++) {
            DynamicObject mainObj =_successObjs[i];
            Object pkValObj = mainObj.getPkValue();
            if(pkValObj == null){
                continue;
            }
            boolean isNew_MainObj = isNew_MainObjList.get(i);
            // May be null, for example for a new object with nothing cached; buildMainEntry then
            // records no old values.
            DynamicObject cacheObj = cacheObjs.get(pkValObj);
            EntityModifyInfo info = buildMainEntry(mainObj,cacheObj,isDelete_MainObj,isNew_MainObj);
            String pkValStr = pkValObj.toString();
            buildContent(pkValStr, info);
        }
    }

    /**
     * Stores the flag, text, JSON and the info itself under the same key, so a second record with
     * the same key string replaces the first. A serialization failure is only logged at debug
     * level, and the record is still stored with a null JSON string.
     */
    public void buildContent(String pkValStr, EntityModifyInfo info) {
        if (info != null) {
            ObjectMapper mapper = new ObjectMapper();
            String modifyContentStr = null;
            try {
                modifyContentStr = mapper.writeValueAsString(info);
            } catch (IOException e) {
                log.debug(e.getMessage());
            }
            _modifyFlag.put(pkValStr, info.getFlag());
            _modifyContent.put(pkValStr, new Tuple<>(info.toString(), modifyContentStr));
            _modifyInfos.put(pkValStr,info);
        }
    }

    /**
     * Builds the modify info for one main object from its current and stored state. Deletes list
     * every monitored top-level field with old values only, new objects list every monitored
     * field, and updates list only monitored fields that the entity state marks dirty. It then
     * walks the entry collections, adding child infos for rows that were added, changed or
     * removed.
     */
    private EntityModifyInfo buildMainEntry(DynamicObject mainObj,DynamicObject oldMainObj,boolean isDelete_MainObj,boolean isNew_MainObj){

        IDataEntityType mainEntityType = mainObj.getDataEntityType();
        String pkValueStr = mainObj.getPkValue().toString();

        List<IDataEntityProperty> mainDirtyProps = new ArrayList<>();
        boolean isUpdateMainObj = !isDelete_MainObj && !isNew_MainObj;
        EntityModifyInfo mainModifyInfo = new EntityModifyInfo();
        mainModifyInfo.setKeyID(pkValueStr);

        String billNo = getBillNo(mainObj);
        if(!StringUtils.isBlank(billNo)){
            mainModifyInfo.setCaption(billNo);
        }
        if (isDelete_MainObj){
            // When nothing was cached the deleted object itself supplies the property list, but
            // old values still come only from oldMainObj.
            parseDirtyProp(oldMainObj != null ? oldMainObj : mainObj, mainDirtyProps, null,false);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                // Passing the delete flag makes buildFieldModifyInfo leave the new value null.
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj,oldMainObj,mainDirtyProp, isDelete_MainObj);
                mainModifyInfo.addField(mainDirtyProp.getName(), fieldModifyInfo);
            }
            mainModifyInfo.setFlag("-");
        }else if(isNew_MainObj){
            parseDirtyProp(mainObj, mainDirtyProps,null,false);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj,oldMainObj,mainDirtyProp, isDelete_MainObj);
                mainModifyInfo.addField(mainDirtyProp.getName(), fieldModifyInfo);
            }
            mainModifyInfo.setFlag("+");
        }else{
            // The update branch passes isUpdate true, so only properties both dirty and monitored
            // survive; no flag is set here.
            parseDirtyProp(mainObj, mainDirtyProps,null,true);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(mainObj,oldMainObj,mainDirtyProp, isDelete_MainObj);
                mainModifyInfo.addField(mainDirtyProp.getName(),fieldModifyInfo);
            }
        }

        // For deletes the collections are read from the stored object's type, since the rows are
        // taken from the stored object.
        if(isDelete_MainObj && oldMainObj != null){
            mainEntityType = oldMainObj.getDataEntityType();
        }

        for (ICollectionProperty subEntryProperty : mainEntityType.getProperties().getCollectionProperties(false)) {
            String subEntryName = subEntryProperty.getName().toLowerCase();

            // Locale and multi-select basedata properties are collections but hold field values,
            // not entry rows, so they are not walked as entries.
            if(subEntryProperty instanceof DynamicLocaleProperty || subEntryProperty instanceof MulBasedataProp){
                continue;
            }

            // For a deleted main object every stored row is reported as a deleted row; this branch
            // does not consult isEntryInMonitor.
            if(isDelete_MainObj){
                DynamicObjectCollection oldSubObjs =  oldMainObj != null?(DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj):null;
                if (oldSubObjs != null) {
                    for (int index = 0; index < oldSubObjs.size(); index++) {
                        DynamicObject oldSubObj = oldSubObjs.get(index);
                        EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj,false, true, subEntryProperty, index, null, oldSubObj, subEntryProperty.getName());
                        if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                            mainModifyInfo.addChild(subEntryName,subModifyInfo);
                        }
                    }
                }
                continue;
            }

            // Entries with no monitored field are skipped entirely, so their rows never appear as
            // children.
            if (!isEntryInMonitor(subEntryName)) {
                continue;
            }

            DynamicObjectCollection subObjs = (DynamicObjectCollection)subEntryProperty.getValueFast(mainObj);
            DynamicObjectCollection oldSubObjs =  oldMainObj != null?(DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj):null;
            // Old rows are indexed by key so each current row finds its stored counterpart in one
            // lookup.
            Map<Object, DynamicObject> oldSubObjMap = new LinkedHashMap<>(oldSubObjs == null ? 8 : oldSubObjs.size());
            if (oldSubObjs != null) {
                for (DynamicObject dObj : oldSubObjs) {
                    oldSubObjMap.put(dObj.getPkValue(), dObj);
                }
            }
            if(subObjs!=null){
                for (int index = 0; index < subObjs.size(); index++) {
                    DynamicObject subObj = subObjs.get(index);
                    Object subObjPkValue = subObj.getPkValue();
                    // Rows without a key cannot be matched and are left out.
                    if(subObjPkValue == null){
                        continue;
                    }

                    DynamicObject oldSubObj = oldSubObjMap.get(subObjPkValue);
                    boolean isNewRow = false;
                    // A current row with no stored row of the same key is a row added by this
                    // operation.
                    if(oldSubObj == null){
                        isNewRow = true;
                    }
                    EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj,isNewRow, false, subEntryProperty, index, subObj, oldSubObj, subEntryProperty.getName());
                    if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                        mainModifyInfo.addChild(subEntryName,subModifyInfo);
                    }
                }
            }

            // Deleted rows are only looked for on updates; a new object has no stored rows to
            // lose.
            if (isUpdateMainObj && oldSubObjs != null && _monitorFields != null) {
                List<DynamicObject> deletedSubObjs = new ArrayList<>(8);
                Map<Object, DynamicObject> subObjMap = new LinkedHashMap<>(oldSubObjs == null ? 8: subObjs.size());
                for (DynamicObject subObj: subObjs) {
                    subObjMap.put(subObj.getPkValue(), subObj);
                }
                for (DynamicObject oldSubObj: oldSubObjs) {
                    // An old row whose key is missing from the current rows was removed; for
                    // example old keys {1,2,3} against current {1,3} yield row 2.
                    if (!subObjMap.containsKey(oldSubObj.getPkValue())) {
                        deletedSubObjs.add(oldSubObj);
                    }

                }
                if(deletedSubObjs!=null){
                    for (DynamicObject deletedSubObj: deletedSubObjs) {
                        // The index is the row's position in the stored collection, used for the
                        // caption when the row has no sequence value.
                        EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj,false, true, subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj, subEntryProperty.getName());
                        if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                            mainModifyInfo.addChild(subEntryName,subModifyInfo);
                        }
                    }
                }
            }
        }
        return mainModifyInfo;
    }

    /**
     * Builds the modify info for one entry row and recurses into the row's own collections. obj is
     * the current row and oldObj the stored row; either may be null, but not both when a key is
     * expected. parentPropertyPath accumulates entry names such as "entry.subentry" for nested
     * calls. Returns null when neither row yields a key.
     */
    private EntityModifyInfo buildSubEntry(boolean isDelete_MainObj,boolean isNew_MainObj,boolean isNewRow,boolean isDeleteRow,ICollectionProperty collectionProperty, int indexOfEntry,DynamicObject obj,DynamicObject oldObj,String parentPropertyPath){

        Object newRowPkValue = obj!=null?obj.getPkValue():null;
        // Uses the stored row's key only when the current row is absent or has a null key; a blank
        // result stops the build.
        String oldRowPkValue = oldObj!=null?oldObj.getPkValue().toString():"";
        String pkValueStr = newRowPkValue!= null?newRowPkValue.toString():oldRowPkValue;
        if(StringUtils.isBlank(pkValueStr)){
            return null;
        }
        String entryDisplayName = collectionProperty.getDisplayName().getLocaleValue();
        DynamicObjectType subObjectType = obj!=null?obj.getDynamicObjectType():oldObj.getDynamicObjectType();
        // The caption number defaults to the 1-based position, e.g. index 2 gives "Entry.3", but a
        // non-null sequence field value on the row takes its place.
        String seqStr = Integer.toString(indexOfEntry + 1);
        if (subObjectType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType) subObjectType).getSeqProperty();
            if (entrySeq != null) {
                try {
                    Object seqVal = entrySeq.getValue(obj != null ? obj : oldObj);
                    if(seqVal != null){
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    // ignore
                    log.debug(e.getMessage());
                }
            }
        }
        String caption = entryDisplayName+"."+ seqStr;
        EntityModifyInfo entityModifyInfo = new EntityModifyInfo(pkValueStr,caption);

        List<IDataEntityProperty> dirtyProps = new ArrayList<>();

        // Field selection follows the main object first: a deleted main lists all monitored fields
        // from the stored row, a new main lists all from the current row, and an updated main
        // lists all for a deleted row or only dirty monitored fields otherwise.
        if (isDelete_MainObj){
            parseDirtyProp(oldObj, dirtyProps, collectionProperty.getName(), false);
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj,oldObj,dirtyProp, isDelete_MainObj);
                entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
            }
            entityModifyInfo.setFlag("-");
        }else if(isNew_MainObj){
            parseDirtyProp(obj, dirtyProps, collectionProperty.getName(), false);
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                // Here the row's own delete flag decides whether the new value is left empty,
                // unlike the main-delete branch above.
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj,oldObj,dirtyProp, isDeleteRow);
                entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
            }
            entityModifyInfo.setFlag("+");
        }else{
            if(isDeleteRow){
                parseDirtyProp(oldObj, dirtyProps, collectionProperty.getName(), false);
            }else {
                parseDirtyProp(obj, dirtyProps, collectionProperty.getName(), true);
            }
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                FieldModifyInfo fieldModifyInfo = buildFieldModifyInfo(obj,oldObj,dirtyProp, isDeleteRow);
                entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
            }
        }
        // The final flag is decided here for every row: deleted row or deleted main gives "-", new
        // main or new row gives "+", and a changed row keeps no flag.
        if(isDeleteRow || isDelete_MainObj){
            entityModifyInfo.setFlag("-");
        }else if(isNew_MainObj || isNewRow){
            entityModifyInfo.setFlag("+");
        }

        // A deleted main has no current rows, so nested collections are read from the stored row's
        // type.
        if(isDelete_MainObj){
            subObjectType = oldObj.getDynamicObjectType();
        }

        for (ICollectionProperty subEntryProperty : subObjectType.getProperties().getCollectionProperties(false)) {
            String subEntryName = subEntryProperty.getName().toLowerCase();
            if(subEntryProperty instanceof DynamicLocaleProperty){
                continue;
            }
            // Multi-select basedata values are compared as one joined display string and recorded
            // as a single field of this row, not as child rows.
            if(subEntryProperty instanceof MulBasedataProp){
                MulBasedataProp mulbdProp = (MulBasedataProp)subEntryProperty;

                // For removed and added rows the joined value is recorded once, with the first
                // constructor argument left null and no comparison made.
                if(isDeleteRow){
                    String mulBasedataPropValue = getBaseDataFieldDisplayValue(oldObj, mulbdProp);
                    if(!StringUtils.isBlank(mulBasedataPropValue)){
                        FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(null, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
                        entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
                    }
                    continue;
                }

                if(isNewRow){
                    String mulBasedataPropValue = getBaseDataFieldDisplayValue(obj, mulbdProp);
                    if(!StringUtils.isBlank(mulBasedataPropValue)){
                        FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(null, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
                        entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
                    }
                    continue;
                }
                String mulBasedataPropValue = getBaseDataFieldDisplayValue(obj, mulbdProp);
                String mulBasedataPropValue_Old = getBaseDataFieldDisplayValue(oldObj, mulbdProp);
                // Skips when both strings are blank or equal; e.g. new "A/x" against blank old is
                // recorded, and blank new against old "A/x" is recorded too.
                if ((StringUtils.isBlank(mulBasedataPropValue) || mulBasedataPropValue.equals(mulBasedataPropValue_Old)) &&
                        (StringUtils.isBlank(mulBasedataPropValue_Old) || mulBasedataPropValue_Old.equals(mulBasedataPropValue))) {
                    continue;
                }

                FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(mulBasedataPropValue_Old, mulBasedataPropValue, subEntryProperty.getDisplayName().toString());
                entityModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
                continue;
            }

            // Under a deleted main, nested rows are only reported for monitored entries, each
            // built from its stored row.
            if (isDelete_MainObj) {
                if(!isEntryInMonitor(subEntryName)){
                    continue;
                }
                DynamicObjectCollection oldSubObjs = oldObj != null? (DynamicObjectCollection) subEntryProperty.getValueFast(oldObj):null;
                if (oldSubObjs != null) {
                    for (int index = 0; index < oldSubObjs.size(); index++) {
                        DynamicObject oldSubObj = oldSubObjs.get(index);
                        // isDeleteRow is false here, but the main-delete flag still makes the
                        // row's flag "-".
                        EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj,false, false, subEntryProperty, index, null, oldSubObj, parentPropertyPath + "." + subEntryProperty.getName());
                        if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                            entityModifyInfo.addChild(subEntryName,subModifyInfo);
                        }
                    }
                }
                continue;
            }
            // Without a current row there are no nested rows to compare.
            if (!isEntryInMonitor(subEntryName)||obj==null) {
                continue;
            }
            DynamicObjectCollection subObjs = (DynamicObjectCollection) subEntryProperty.getValueFast(obj);

            DynamicObjectCollection oldSubObjs =  oldObj != null?(DynamicObjectCollection) subEntryProperty.getValueFast(oldObj):null;
            Map<Object, DynamicObject> oldSubObjMap = new LinkedHashMap<>(oldSubObjs == null ? 8 : oldSubObjs.size());
            if (oldSubObjs != null) {
                for (DynamicObject dObj : oldSubObjs) {
                    oldSubObjMap.put(dObj.getPkValue(), dObj);
                }
            }


            for (int index = 0; index < subObjs.size(); index++) {
                DynamicObject subObj = subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                if(subObjPkValue == null){
                    continue;
                }
                DynamicObject oldSubObj = oldSubObjMap.get(subObjPkValue);
                boolean isSubObjNewRow = false;
                if(oldSubObj == null){
                    isSubObjNewRow = true;
                }
                EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj, isSubObjNewRow, false, subEntryProperty, index, subObj, oldSubObj, parentPropertyPath + "." + subEntryProperty.getName());
                if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                    entityModifyInfo.addChild(subEntryName,subModifyInfo);
                }
            }

            // Unlike the top level, nested deletions are checked whenever the main is not new,
            // without testing _monitorFields.
            if(!isNew_MainObj && oldSubObjs != null){

                List<DynamicObject> deletedSubObjs = new ArrayList<>(8);
                Map<Object, DynamicObject> subObjMap = new LinkedHashMap<>(oldSubObjs == null ? 8: subObjs.size());
                for (DynamicObject subObj: subObjs) {
                    subObjMap.put(subObj.getPkValue(), subObj);
                }
                for (DynamicObject oldSubObj: oldSubObjs) {
                    if (!subObjMap.containsKey(oldSubObj.getPkValue())) {
                        deletedSubObjs.add(oldSubObj);
                    }

                }
                if(deletedSubObjs!=null){
                    for (DynamicObject deletedSubObj: deletedSubObjs) {
                        EntityModifyInfo subModifyInfo = buildSubEntry(isDelete_MainObj,isNew_MainObj,false, true, subEntryProperty, oldSubObjs.indexOf(deletedSubObj), null, deletedSubObj, parentPropertyPath+"."+subEntryProperty.getName());
                        if(subModifyInfo != null && !subModifyInfo.isEmpty()){
                            entityModifyInfo.addChild(subEntryName,subModifyInfo);
                        }
                    }
                }
            }

        }

        return entityModifyInfo;
    }

    /**
     * The display name falls back to the property name when there is none. The new value is read
     * only from a present current row outside a delete, and the old value only from a present
     * stored row, so a missing side stays null.
     */
    private FieldModifyInfo buildFieldModifyInfo(DynamicObject obj,DynamicObject oldObj, IDataEntityProperty property,boolean isDelete) {

        LocaleString name = property.getDisplayName();
        String displayName = null;
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }

        String newValue = null;

        if(obj != null && !isDelete){
            newValue = getPropertyValue(obj, property);
        }

        String oldValue = null;

        if(oldObj!=null){
            oldValue = getPropertyValue(oldObj, property);
        }
        return new FieldModifyInfo(oldValue,newValue,displayName);
    }


    /**
     * Fills dirtyProps with the monitored properties of obj's type, where entityPropName null
     * means the main entity. With isUpdate only properties also marked dirty on obj are kept. The
     * list is sorted by property ordinal so fields appear in declaration order.
     */
    private void parseDirtyProp(DynamicObject obj, List<IDataEntityProperty> dirtyProps,String entityPropName,boolean isUpdate) {

        List<IDataEntityProperty> monitorProps = getDirtyPropByMonitor(obj,entityPropName);
        if (monitorProps.size() == 0) {
            return;
        }

        if(isUpdate){
            List<IDataEntityProperty> dirtyStateProps = new ArrayList<>();
            parseDirtyPropByState(obj,dirtyStateProps,entityPropName);
            if (dirtyStateProps.size() == 0) {
                return ;
            }
            for (IDataEntityProperty dirtyStateProp : dirtyStateProps) {
                // Matching relies on the dirty-state list returning the same property objects as
                // the monitor list; basedata id fields are mapped first so they can match.
                if(!monitorProps.contains(dirtyStateProp)){
                    continue;
                }
                dirtyProps.add(dirtyStateProp);
            }
        }else{
            dirtyProps.addAll(monitorProps);
        }
        dirtyProps.sort((m1, m2) -> Integer.compare(m1.getOrdinal(), m2.getOrdinal()));
    }

    /**
     * Caches the monitored properties per entry name, with null as the main-entity key. The list
     * computed from the first object seen for a name is reused for all later objects with that
     * name.
     */
    private List<IDataEntityProperty> getDirtyPropByMonitor(DynamicObject obj, String entityPropName){
        List<IDataEntityProperty> ret = _monitorFieldsByEntity.get(entityPropName);
        if(ret == null){
            List<IDataEntityProperty> monitorProps = new ArrayList<>();
            parseDirtyPropByMonitor(obj,monitorProps,entityPropName);
            ret = monitorProps;
            _monitorFieldsByEntity.put(entityPropName,ret);
        }
        return ret;
    }

    private void parseDirtyPropByMonitor(DynamicObject obj, List<IDataEntityProperty> dirtyProps,String entityPropName) {

            if (_monitorFields == null || _monitorFields.length==0) {
                return ;
            }
            DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
            for (String monitorField : _monitorFields) {
                String theField = monitorField;
                // For the main entity any path containing a dot after its first character is an
                // entry field and is skipped.
                if(entityPropName==null && monitorField.indexOf('.')>0){
                    continue;
                }
                if(entityPropName!=null){
                    // Strips the entry prefix, e.g. "entry.qty" becomes "qty" for entry "entry";
                    // paths without that prefix are looked up under their own name.
                    theField = theField.replace(entityPropName+".","");
                }
                IDataEntityProperty prop = properties.get(theField);
                if (prop != null) {
                    dirtyProps.add(prop);
                }
            }
    }

    /**
     * Collects the properties the entity state marks as changed, replacing a primary-key property
     * named like "customer_id" with its sibling "customer" when such a property exists, so a
     * changed basedata reference is reported under the basedata field.
     */
    private void parseDirtyPropByState(DynamicObject obj, List<IDataEntityProperty> dirtyProps,String entityPropName) {
            for (IDataEntityProperty property : obj.getDataEntityState().GetDirtyProperties()) {
                IDataEntityProperty realProperty = property;
                if (property instanceof PKFieldProp) {
                    if (property.getName().endsWith("_id")) {
                        String bdPropName = property.getName().substring(0, property.getName().length() - 3);
                        realProperty = property.getParent().getProperties().get(bdPropName);
                        if (realProperty == null ){
                            realProperty = property;
                        }
                    }
                }
                dirtyProps.add(realProperty);
            }
    }

    /**
     * Reads the "modifyfields" text of every enabled rule whose business object is the entity name
     * of the first object; the other objects are assumed to share it. Returns an empty list when
     * there are no objects or no rules.
     */
    private List<String> getMonitorRule() {
        if (_successObjs != null&&_successObjs.length>0) {
            Object pkValue = _successObjs[0].getDataEntityType().getName();
            Map<Object, DynamicObject> rulesMap = BusinessDataServiceHelper.loadFromCache("al_rule_setting", "modifyfields", new QFilter[]{new QFilter("bizobj", "=", pkValue),new QFilter("enable","=",Character.valueOf('1'))});
            if (rulesMap.size() == 0) {
                return new ArrayList<>();
            }
            return rulesMap.values().stream().map(v -> v.get("modifyfields").toString()).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * A case-insensitive prefix test, not a split on the dot, so any monitored path whose
     * lowercase text starts with the entry name makes the entry count as monitored.
     */
    private boolean isEntryInMonitor(String entryPropertyName) {
        if (_monitorFields != null && _monitorFields.length != 0 && entryPropertyName != null) {
            for (String monitorField : _monitorFields) {
                if(monitorField.toLowerCase(Locale.ENGLISH).startsWith(entryPropertyName.toLowerCase(Locale.ENGLISH))){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Turns one property value into display text. Time fields use their base display value,
     * basedata fields their binding values, and decimals their plain number. Other field types go
     * through the field's list column with the user's format, falling back to the base display
     * value if that throws. Complex properties give flex aliases or the referenced object's name,
     * and everything else, including a failed complex read, falls back to the raw value as a
     * string.
     */
    private String getPropertyValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {

        if(dynamicProperty instanceof IFieldHandle){
            if(dynamicProperty instanceof TimeProp){
                TimeProp timeProp = (TimeProp)dynamicProperty;
                Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
                return timePropObj!=null?timePropObj.toString():null;
            }
            try {
                if (dynamicProperty instanceof IBasedataField) {
                    return getBaseDataFieldDisplayValue(dynamicObject, dynamicProperty);
                } else if (dynamicProperty instanceof DecimalProp) {
                    Object valueObj = dynamicProperty.getValue(dynamicObject);
                    // Removes trailing zeros and avoids exponent form, e.g. "12.500" gives "12.5"
                    // and "100.00" gives "100" rather than "1E+2".
                    if (StringUtils.isNotBlank(valueObj)) {
                        BigDecimal decimal = new BigDecimal(valueObj.toString());
                        return decimal.stripTrailingZeros().toPlainString();
                    }
                    return null;
                }
                IFieldHandle fldHandle = (IFieldHandle)dynamicProperty;
                ListField listField = new ListField(dynamicProperty.getName());
                listField.setSrcFieldProp(dynamicProperty);
                listField.setFieldProp(dynamicProperty);
                // The column is built around this property alone so its getValue applies the same
                // formatting as a list column would.
                AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
                listColumnDesc.setUserFormat(_format);
                listColumnDesc.setFormaType(2);

                Object valueObj = listColumnDesc.getValue(dynamicObject);

                if (StringUtils.isBlank(valueObj)  && listColumnDesc instanceof ComboColumnDesc) {
                    // 下拉列显示值为空时，取字段原始值
                    valueObj = getValueFromDT(dynamicProperty, dynamicObject);
                }
                // Array values keep only their first element; an empty array falls through to
                // toString of the array itself.
                if (valueObj instanceof Object[]) {
                    Object[] val = (Object[])valueObj;
                    if (val.length > 0) {
                        Object o = val[0];
                        return o != null ? o.toString() : null;
                    }
                }

                return valueObj!=null?valueObj.toString():null;


            }catch (Exception e1){
                // Any failure in the column path above falls back to the field's base display
                // value.
                IFieldHandle fldHandle = (IFieldHandle)dynamicProperty;
                Object dispValueObj = fldHandle.getBasePropDisplayValue(dynamicObject);
                return dispValueObj!=null?dispValueObj.toString():null;
            }
        }else if (dynamicProperty instanceof DynamicComplexProperty){
            DynamicObject obj = null;
            try {
                if(dynamicProperty instanceof FlexProp){
                    // Flex values become their non-blank aliases joined by "; "; entries without
                    // an alias are dropped.
                    List<Map<String, Object>> flexValues =(List<Map<String, Object>>) FlexValueFormatUtils.getListDisplayValue(dynamicObject, (FlexProp)dynamicProperty, ((FlexProp) dynamicProperty).getBasePropertyKey());
                    List<String> displayValues = new ArrayList<>();
                    for (Map<String, Object> item : flexValues) {
                        String alias = (String) item.get("alias");
                        if (StringUtils.isNotBlank(alias)) {
                            displayValues.add(alias);
                        }
                    }
                    return String.join("; ", displayValues);
                }
                // Non-flex complex values show the referenced object's "name" field, or null when
                // nothing is referenced.
                obj = dynamicObject.getDynamicObject(dynamicProperty);
                return Optional.ofNullable(obj).map(s -> s.getString("name")).orElse(null);
            }catch (Exception e){
                // 取值失败时按字符串返回
            }
        }
        return dynamicObject.getString(dynamicProperty.getName());
    }

    /**
     * Returns the raw value with one comma removed from each end, or "" when either argument is
     * null, the object's type lacks the property, or the value is null.
     */
    private Object getValueFromDT(IDataEntityProperty dynamicProperty, DynamicObject dynamicObject) {
        if (dynamicProperty ==null ||dynamicObject==null) {
            return "";
        }

        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        if(dataEntityType.getProperties().get(dynamicProperty.getName()) != null ){
            Object valueFast = dynamicProperty.getValueFast(dynamicObject);
            if(valueFast != null){
                return trimHeadTailElement(valueFast.toString(), ",");
            }
        }
        return "";
    }

    /**
     * 去除字符串 首尾的 单个字符
     */
    private String trimHeadTailElement(String content, String element) {
        // Removes at most one leading and one trailing occurrence and assumes element is one
        // character long: ",A,B," gives "A,B", and ",," gives "" because the head cut leaves ","
        // which the tail cut then removes.
        if (StringUtils.isBlank(content)) { return "";}
        /**
         * 去除 首尾 多余的','
         */
        int beginIndex = content.indexOf(element);
        if(beginIndex == 0) {
            //去除首部的","
            content = content.substring(beginIndex + 1);
        }

        int entIndex = content.lastIndexOf(element);
        if(entIndex == content.length() - 1) {
            //去除尾部的","
            content = content.substring(0, entIndex);
        }
        return content;
    }

    /**
     * Builds the display text of a basedata value as the first and second binding values joined by
     * "/". When both render empty, the result is "id:" plus the key. Multi-select values join one
     * such entry per row with ";". A null object gives null.
     */
    private String getBaseDataFieldDisplayValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        if(dynamicObject == null){
            return null;
        }
        IBasedataField basedataProp = (IBasedataField)dynamicProperty;
        if(dynamicProperty instanceof MulBasedataProp){
            MulBasedataProp prop = (MulBasedataProp)dynamicProperty;
            IDataEntityType dType = prop.getDynamicCollectionItemPropertyType();
            // The multi-select rows are read through their "fbasedataid" property; when the item
            // type has none the method returns null.
            BasedataProp basedataIdProp = (BasedataProp)dType.getProperties().get("fbasedataid");
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)prop.getValueFast(dynamicObject);
            if (basedataIdProp != null) {
                List<String> displayValueList = new ArrayList<>();
                for (DynamicObject obj : dynamicObjectCollection) {
                    DynamicObject basedataObj = (DynamicObject) ((IDataEntityProperty)basedataIdProp).getValueFast(obj);
                    // Rows without a referenced object are dropped, so the joined text may have
                    // fewer entries than the collection.
                    if (basedataObj != null) {
                        Object[] bindingBasedataValue = (Object[]) basedataIdProp.getBindingBasedataValue(basedataObj, prop.getDisplayProp());
                        String str= bindingBasedataValue[0] + "/" + bindingBasedataValue[1];
                        if("/".equals(str) && basedataObj!=null){
                            str = "id:"+basedataObj.getPkValue();
                        }
                        displayValueList.add(str);
                    }
                }
                return String.join(";", displayValueList);
            }
            return null;

        }
        DynamicObject basedataObj = (DynamicObject)((IDataEntityProperty)basedataProp).getValue(dynamicObject);
        if (dynamicProperty instanceof FlexProp) {
            try {
                // A flex field's own "value" entry wins when present; any failure reading it,
                // including a null referenced object, is logged and the binding-value path below
                // is tried.
                Object value = basedataObj.get("value");
                if (value != null) {
                    return value.toString();
                }
            } catch (Exception e) {
                log.error("get flex value error",e);
            }
        }
        if(basedataObj != null)
        {
            Object[] bindingBasedataValue = (Object[])((BasedataProp)basedataProp).getBindingBasedataValue(basedataObj, basedataProp.getDisplayProp());
            String str= bindingBasedataValue[0] + "/" + bindingBasedataValue[1];
            if("/".equals(str) && basedataObj!=null){
                str = "id:"+basedataObj.getPkValue();
            }
            return str;
        }
        return null;
    }

    /**
     * Joins the display-property values of the referenced objects with commas, skipping null and
     * blank values; returns "" for a null or empty collection or a null property.
     */
    @Deprecated
    private String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {

        if(mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null){
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (DynamicObject mulSelObj: mulSelObjs){
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(mulSelObj);
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            if(displayPropObj == null){
                continue;
            }
            String value = displayPropObj.toString();
            if(StringUtils.isBlank(value)){
                continue;
            }
            if(sb.length()>0){
                sb.append(",");
            }
            sb.append(value);
        }

        return sb.toString();
    }

    private boolean isDeleteOperate() {
        // Only the exact, case-sensitive operation code "delete" switches build into delete mode.
        return "delete".equals(this._operate);
    }

    /**
     * Takes the caption from the number property for basedata types and the bill-number property
     * for bill types; any other type, or a type without that property, gives "", which
     * buildMainEntry treats as no caption.
     */
    private String getBillNo(DynamicObject dynamicObject) {
        IDataEntityProperty billNoProp = null;
        if (_mainEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) _mainEntityType;
            if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                billNoProp = _mainEntityType.findProperty(bdType.getNumberProperty());
            }
        } else if (_mainEntityType instanceof BillEntityType) {
            billNoProp = _mainEntityType.findProperty(((BillEntityType) _mainEntityType).getBillNo());
        }
        if (billNoProp != null) {
            return (String) billNoProp.getValue(dynamicObject);
        }
        return "";
    }

}
