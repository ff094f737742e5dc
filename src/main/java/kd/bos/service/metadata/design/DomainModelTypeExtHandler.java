/*
 * Adjusts a designer domain-model description, held as nested maps (Categories, each with
 * ElementTypes, each with Id and Properties, each with PropertyName), in place before it is shown.
 * extHandler tags properties with a non-default lock type from ExtensibleDao for a fixed set of
 * model types. lightExtHandler picks a path by model type: bill and base form models are trimmed
 * to whitelisted fields, with unlisted elements moved into the two hidden groups; list, card-view
 * and mobile models get category-level hiding, locking and plugin hiding. Rule sets come from
 * ExtensibleDao.getLightProperties, keyed by the same category names used in the model.
 * updateActions is the shared helper that appends an Inherit-conditioned hideproperty action.
 */
package kd.bos.service.metadata.design;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ContainerAp;

/**
 * 领域模型属性扩展控制处理类
 */
class DomainModelTypeExtHandler {

    private static final Log log = LogFactory.getLog(DomainModelTypeExtHandler.class);

    /**
     * Keys of the nested model map; the category Ids below double as lookup keys for
     * ExtensibleDao.getLightProperties rule maps.
     */
    private static final String KEY_CATEGORIES = "Categories";
    private static final String KEY_ELEMENTS_TYPE = "ElementTypes";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_PROPERTY_NAME = "PropertyName";
    private static final String KEY_ID = "Id";
    /**
     * Rule key whose map sends an element Id to the property names allowed for it; its key set
     * also decides which elements survive in ordinary categories.
     */
    private static final String FIELD_PROPERTIES = "FieldProperties";
    private static final String HIDE_ELEMENTS = "HideElements";
    private static final String CATEGORY_ENTRY = "CategoryEntry";
    private static final String CATEGORY_HIDE_CONTAINER_CONTROL = "CategoryHideContainerControl";
    private static final String CONTAINER_CONTROL = "ContainerControl";
    private static final String CONTAINER_CONTROL_COMMON_PROPERTIES = "CommonProperties";
    private static final String ENTITY_CONTROL_PROPERTIES = "EntityControl";
    private static final String FIELD_AP_CONTROL = "FieldApControl";
    /**
     * Entry inside a rule map naming the properties that skip the Inherit hide action.
     */
    private static final String HIDE_ELEMENTS_EXTEND_EDIT = "ExtendCommonEdit";
    /**
     * Model types extHandler handles; any other type returns before the map is read.
     */
    private static final Set<String> modelTypes = new HashSet<>(Arrays.asList("BillFormModel", "BaseFormModel", "BillListCardViewModel",
            "MobileBillFormModel", "MobileListModel"));
    private static final Set<String> commonProperties = new HashSet<>(Arrays.asList("Invisible", "Visible", "Lock"));
    /**
     * Element Ids for which controlProperties also appends the Inherit hide action to allowed
     * properties.
     */
    private static final Set<String> formFieldAp = new HashSet<>(Arrays.asList("FieldAp", "EntryFieldAp", "CardEntryFieldAp", "FlatFieldAp"));
    /**
     * Element Ids whose Plugins and JSPlugins properties controlPlugins hides.
     */
    private static final Set<String> formApElements = new HashSet<>(Arrays.asList("FormAp", "BillFormAp", "ListFormAp",
            "MobileBillFormAp", "MobileListFormAp", "MobileFormAp"));

    /**
     * Only the Categories entry is read, and its value must be a list of maps, each passed to
     * getExtLockTypeByJson; every other top-level entry is left as it is.
     */
    static void extHandler(Map<String, Object> modelMap, String modelType) {
        log.info("开始属性裁剪过滤，modelType={}", modelType);
        if (!modelTypes.contains(modelType)) {
            return;
        }
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    getExtLockTypeByJson(categoryMap, modelType);
                }
            }
        }
    }

    /**
     * For each property of each element, asks ExtensibleDao for the lock type in the Field scope
     * keyed by model type, element Id and property name, and stores the enum name under LockType.
     * The category must carry an ElementTypes list; elements without Properties are skipped.
     */
    private static void getExtLockTypeByJson(Map<String, Object> categoryMap, String modelType) {
        String elementName;
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        for (Object value : elementTypeList) {
            Map<String, Object> elementTypeMap = (Map<String, Object>) value;
            elementName = (String) elementTypeMap.get(KEY_ID);
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null) {
                continue;
            }
            for (Object o : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                // Absent or defaults lock types write nothing, so LockType appears only for a
                // non-default lock.
                if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                    continue;
                }
                property.put("LockType", lockTypeEnum.name());
            }
        }
    }

    /**
     * 轻扩展-属性层级控件实现
     */
    static void lightExtHandler(Map<String, Object> modelMap, String modelType) {
        log.info("开始轻扩展属性控制，modelType={}", modelType);
        // Bill and base form models take the filtering path; card-view, mobile list and mobile
        // bill models take the category-control path; any other type is left unchanged.
        switch (modelType) {
            case "BillFormModel":
            case "BaseFormModel":
                filterFieldAttributes(modelMap, modelType);
                break;
            case "BillListCardViewModel":
            case "MobileListModel":
            case "MobileBillFormModel":
                // controlFrom runs before controlPlugins; controlPlugins then works on FormAp
                // elements in every category, including those controlFrom marked invisible.
                controlFrom(modelMap, modelType);
                controlPlugins(modelMap);
                break;
            default:
        }
    }

    private static void filterFieldAttributes(Map<String, Object> modelMap, String modelType){
        // 属性控制总设置，不允许复制粘贴
        modelMap.put("disableFeatures", new String[]{"repeat","copy","cut","paste"});
        // 样式
        modelMap.put("hidePropertyViews", new String[]{"style","scheme"});

        //单据属性
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(FIELD_PROPERTIES);
        // Elements whose Id is not one of these keys are moved out of ordinary categories below.
        Set<String> fieldKeys = fieldsMap.keySet();

        //实体属性白名单
        Map<String, Set<String>> entityMap = ExtensibleDao.getLightProperties("Attribute");
        // Properties named here keep their editor and only receive a lock type in hideProperties;
        // every other surviving property gets the Inherit hide action. The set must be present,
        // since contains is called on it.
        Set<String> attributeWhitelist = entityMap.get("AttributeWhitelist");

        // Both lookups use findFirst().get(), so the model must contain a
        // CategoryHideContainerControl and a HideElements category or NoSuchElementException is
        // thrown; they are the destinations of moved elements.
        List<Map<String,Object>> allCategories = (List<Map<String,Object>>) modelMap.get(KEY_CATEGORIES);
        Map<String,Object> hideContainerGroup = allCategories.stream()
                .filter(o ->CATEGORY_HIDE_CONTAINER_CONTROL.equals(o.get(KEY_ID)))
                .findFirst().get();
        Map<String,Object> hideElementGroup = allCategories.stream()
                .filter(o ->HIDE_ELEMENTS.equals(o.get(KEY_ID)))
                .findFirst().get();

        // Every category, the two hidden groups included, has its properties trimmed before its
        // elements are filtered.
        for (Map<String,Object> categoryMap : allCategories){
            //属性干掉一些高危属性
            hideProperties(categoryMap,modelType,attributeWhitelist,fieldsMap);
            // The hidden groups receive moved elements, so their own lists are not filtered;
            // filtering them would drop elements already moved there, whose Ids are by definition
            // not FieldProperties keys.
            if (CATEGORY_HIDE_CONTAINER_CONTROL.equals(categoryMap.get(KEY_ID)) || HIDE_ELEMENTS.equals(categoryMap.get(KEY_ID))) {
                continue;
            }
            List<Map<String,Object>> elements = (List<Map<String,Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
            // An element is removed when its Id is not a FieldProperties key. Before removal the
            // class PackageName + "." + Id is loaded: ContainerAp subclasses go to
            // CategoryHideContainerControl, everything else to HideElements. If loading or casting
            // fails, the exception is only logged and the element is still removed, ending up in
            // neither group.
            elements.removeIf(o -> {
                boolean e = !fieldKeys.contains(o.get(KEY_ID));
                if (e){
                    try {
                        Class<?> cls = Class.forName(o.get("PackageName") + "." + o.get(KEY_ID));
                        List<Map<String, Object>> hideElements;
                        // 容器控件
                        if (ContainerAp.class.isAssignableFrom(cls)) {
                            hideElements = (List<Map<String,Object>>) hideContainerGroup.get(KEY_ELEMENTS_TYPE);
                        }else{
                            hideElements = (List<Map<String,Object>>) hideElementGroup.get(KEY_ELEMENTS_TYPE);
                        }
                        hideElements.add(o);
                    }catch (Exception exception){
                        log.info("qing ext attribute clipping" + exception);
                    }
                }
                return e;
            });
        }
    }

    /**
     * Sets hidePropertyViews, then attaches Hide {hide:true} to the Plugins and JSPlugins
     * properties of FormAp-type elements in every category; other elements and properties are
     * untouched.
     */
    private static void controlPlugins(Map<String, Object> modelMap){
        modelMap.put("hidePropertyViews", new String[]{"style","scheme"});
        String elementName;
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
                    Iterator<Object> elementItr = elementTypeList.iterator();
                    // One hide object per category, shared by reference by every property it
                    // marks.
                    JSONObject hide = new JSONObject();
                    hide.put("hide", true);
                    while (elementItr.hasNext()) {
                        Map<String, Object> elementTypeMap = (Map<String, Object>) elementItr.next();
                        elementName = (String) elementTypeMap.get(KEY_ID);
                        // 只处理FormAp类元素
                        if (!formApElements.contains(elementName)) {
                            continue;
                        }
                        List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
                        if(propertyList == null){
                            continue;
                        }
                        for (Object o2 : propertyList) {
                            Map<String, Object> property = (Map<String, Object>) o2;
                            String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                            if("Plugins".equals(propertyName) || "JSPlugins".equals(propertyName)){
                                property.put("Hide", hide);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the feature and view flags, then dispatches each category by its Id; every category
     * must have a non-null Id because switching on a null string throws.
     */
    private static void controlFrom(Map<String, Object> modelMap, String modelType){
        // 属性控制总设置，不允许复制粘贴
        modelMap.put("disableFeatures", new String[]{"repeat","copy","cut","paste"});
        modelMap.put("hidePropertyViews", new String[]{"style","scheme"});
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    String name = (String) categoryMap.get(KEY_ID);
                    switch (name) {
                        // 单据头表通用字段
                        case "CommonField":
                        case "BusinessField":
                            controlFields(categoryMap, modelType);
                            break;
                        //实体属性
                        case ENTITY_CONTROL_PROPERTIES:
                            controlProperties(categoryMap, modelType);
                            break;
                        // 容器控件属性
                        case CONTAINER_CONTROL:
                        case CATEGORY_HIDE_CONTAINER_CONTROL:
                            controlEntity(categoryMap, modelType, name);
                            categoryMap.put("Visible", false);
                            break;
                        // HideElements is processed but not set invisible, unlike the container
                        // categories.
                        case HIDE_ELEMENTS:
                            hideElements(categoryMap, modelType);
                            break;
                        case CATEGORY_ENTRY:
                            controlEntity(categoryMap, modelType,name);
                            categoryMap.put("Visible", false);
                            break;
                        // Any other category is set invisible with its elements left unchanged.
                        default:
                            categoryMap.put("Visible", false);
                    }
                }
            }
        }
    }

    /**
     * Two steps per element. If fieldsMap has the element Id, properties outside its allowed set
     * are removed. Then each remaining property whose name is in attributeWhitelist gets only a
     * non-default LockType; all others get the Inherit hide action. Example: element E allowed {A,
     * B} with properties A, B, C and whitelist {A}: C is removed, A may gain LockType, B gets the
     * action. Elements absent from fieldsMap skip the first step only.
     */
    private static void hideProperties(Map<String,Object> categoryMap, String modelType,
                                       Set<String> attributeWhitelist, Map<String, Set<String>> fieldsMap){
        List<Map<String,Object>> elementTypeList = (List<Map<String,Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
        for (Map<String,Object> elementTypeMap:elementTypeList ) {
            String elementName = (String) elementTypeMap.get(KEY_ID);
            List<Map<String,Object>> propertyList = (List<Map<String,Object>>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null) {
                continue;
            }
            if(fieldsMap.containsKey(elementName)){
                propertyList.removeIf(p -> {
                    String propName = (String)p.get(KEY_PROPERTY_NAME);
                    Set<String> props = fieldsMap.get(elementName);
                    return !props.contains(propName);
                });
            }
            for (Object o : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                // 属性白名单，加锁或者屏蔽组件
                if(attributeWhitelist.contains(propertyName)){
                    ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                    if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                        continue;
                    }
                    property.put("LockType", lockTypeEnum.name());
                    continue;
                }
                //其他属性使用表单组件属性隐藏
                updateActions(property, propertyName);
            }
        }
    }

    /**
     * Rules are loaded under the category name, so CategoryEntry, ContainerControl and
     * CategoryHideContainerControl each read their own map. Properties outside the allowed set get
     * Hide {hide:true} and stay in the list; allowed ones may get a non-default LockType.
     */
    private static void controlEntity(Map<String,Object> categoryMap, String modelType, final String categoryName){
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(categoryName);
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        JSONObject hide = new JSONObject();
        hide.put("hide", true);
        String elementName;
        while (elementItr.hasNext()) {
            Map<String,Object> elementTypeMap = (Map<String, Object>) elementItr.next();
            elementName = (String) elementTypeMap.get(KEY_ID);
            Set<String> propertiesSet = fieldsMap.get(elementName);
            // Without an element entry, only the two container categories fall back to the
            // CommonProperties set; the name check ignores case.
            if (propertiesSet == null) {
                // 对应元素不存在属性控制map中，若是容器控件或隐藏容器组件，继续判断是否存在通用属性
                if (!categoryName.equalsIgnoreCase(CONTAINER_CONTROL) && !categoryName.equalsIgnoreCase(CATEGORY_HIDE_CONTAINER_CONTROL)) {
                    continue;
                }
                // 获取通用属性
                propertiesSet = fieldsMap.get(CONTAINER_CONTROL_COMMON_PROPERTIES);
                if (propertiesSet == null) {
                    // 无通用属性直接掠过
                    continue;
                }
            }
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if(propertyList == null){
                // 属性为null则直接掠过
                continue;
            }
            for (Object o1 : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o1;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                // Hidden rather than removed, unlike controlFields, which deletes disallowed
                // properties.
                if (!propertiesSet.contains(propertyName)) {
                    property.put("Hide", hide);
                    continue;
                }
                ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                    continue;
                }
                property.put("LockType", lockTypeEnum.name());
            }
        }
    }

    /**
     * Allowed sets come from the EntityControl rules and the ExtendCommonEdit exemption set from
     * the FieldApControl rules. Elements without an EntityControl entry or without Properties are
     * skipped. Disallowed properties get Hide; allowed ones on formFieldAp elements also get the
     * Inherit hide action unless exempt, then any non-default LockType. The exemption set is read
     * only for those elements, where it must be non-null.
     */
    private static void controlProperties(Map<String,Object> categoryMap, String modelType){
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(ENTITY_CONTROL_PROPERTIES);
        Map<String, Set<String>> entityMap = ExtensibleDao.getLightProperties(FIELD_AP_CONTROL);
        Set<String> extendEditFields = entityMap.get(HIDE_ELEMENTS_EXTEND_EDIT);
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        JSONObject hide = new JSONObject();
        hide.put("hide", true);
        String elementName;
        while (elementItr.hasNext()) {
            Map<String,Object> elementTypeMap = (Map<String, Object>) elementItr.next();
            elementName = (String) elementTypeMap.get(KEY_ID);
            Set<String> propertiesSet = fieldsMap.get(elementName);
            if (propertiesSet == null) {
                // 对应元素不存在属性控制map中则直接掠过
                continue;
            }
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if(propertyList == null){
                // 属性为null则直接掠过
                continue;
            }
            for (Object o1 : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o1;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                if (!propertiesSet.contains(propertyName)) {
                    property.put("Hide", hide);
                    continue;
                }
                if (formFieldAp.contains(elementName) && !extendEditFields.contains(propertyName)) {
                    updateActions(property, propertyName);
                }
                ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                    continue;
                }
                property.put("LockType", lockTypeEnum.name());
            }
        }
    }

    /**
     * Uses one HideElements rule map both for per-element allowed sets and for the
     * ExtendCommonEdit exemption set. Elements without an entry are skipped; disallowed properties
     * get Hide; among allowed properties only FlatFieldAp ones receive the Inherit hide action
     * unless exempt; any non-default LockType is then recorded.
     */
    private static void hideElements(Map<String,Object> categoryMap, String modelType){
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        JSONObject hide = new JSONObject();
        hide.put("hide", true);
        String elementName;
        Map<String, Set<String>> entityMap = ExtensibleDao.getLightProperties(HIDE_ELEMENTS);
        Set<String> extendEditFields = entityMap.get(HIDE_ELEMENTS_EXTEND_EDIT);
        while (elementItr.hasNext()) {
            Map<String, Object> elementTypeMap = (Map<String, Object>) elementItr.next();
            elementName = (String) elementTypeMap.get(KEY_ID);
            if (!entityMap.containsKey(elementName)) {
                // 若元素不存在隐藏容器组件中，跳过该元素
                continue;
            }
            Set<String> layoutProperties = entityMap.get(elementName);
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if(propertyList == null){
                // 属性为null则直接掠过
                continue;
            }
            for (Object o1 : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o1;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                if (!layoutProperties.contains(propertyName)) {
                    property.put("Hide", hide);
                    continue;
                }
                if ("FlatFieldAp".equals(elementName) && !extendEditFields.contains(propertyName)) {
                    updateActions(property, propertyName);
                }
                ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                    continue;
                }
                property.put("LockType", lockTypeEnum.name());
            }
        }
    }

    /**
     * The only controller that deletes: elements whose Id is not a FieldProperties key leave the
     * category, and properties outside the element's allowed set leave its list. Every kept
     * property gets the Inherit hide action, then any non-default LockType.
     */
    private static void controlFields(Map<String,Object> categoryMap, String modelType){
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(FIELD_PROPERTIES);
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        String elementName;
        while (elementItr.hasNext()) {
            Map<String,Object> elementTypeMap = (Map<String, Object>) elementItr.next();
            elementName = (String) elementTypeMap.get(KEY_ID);
            if (fieldsMap.containsKey(elementName)) {
                Set<String> propertiesSet = fieldsMap.get(elementName);
                List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
                if(propertyList == null){
                    // 属性为null则直接掠过
                    continue;
                }
                // Removal goes through the iterator so the list can shrink while it is walked
                // without ConcurrentModificationException.
                Iterator<Object> properties = propertyList.iterator();
                while (properties.hasNext()) {
                    Map<String, Object> property = (Map<String, Object>) properties.next();
                    String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                    if (!propertiesSet.contains(propertyName)) {
                        properties.remove();
                        continue;
                    }
                    updateActions(property, propertyName);
                    ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                    if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                        continue;
                    }
                    property.put("LockType", lockTypeEnum.name());
                }
            } else {
                elementItr.remove();
            }
        }
    }

    /**
     * Builds one item {condition: is('Inherit', true) && true, action: {name: hideproperty, args:
     * [propertyName]}}; for property Width the args are [Width]. Without an Action map one is
     * created holding a new items list; otherwise the item is appended to the existing items list,
     * which must then exist and accept additions. Repeated calls for one property append duplicate
     * items.
     */
    private static void updateActions(Map<String,Object> property, String propertyName){
        Map<String,Object> actions = (Map<String, Object>) property.get("Action");
        Map<String,Object> itemMap = new HashMap<>();
        itemMap.put("condition", "is('Inherit', true) && true");
        Map<String,Object> actionMap = new HashMap<>();
        actionMap.put("name", "hideproperty");
        actionMap.put("args", Collections.singletonList(propertyName));
        itemMap.put("action", actionMap);
        if(actions == null){
            actions = new HashMap<>();
            property.put("Action", actions);
            List<Object> itemList = new ArrayList<>();
            itemList.add(itemMap);
            actions.put("items", itemList);
        }else {
            List<Object> itemList = (List<Object>) actions.get("items");
            itemList.add(itemMap);
        }
    }
}
