/*
 * Adjusts a loaded DomainModelType in place from two system parameters and the current language.
 * rewriteDomainModelType loads the parameters once from cache, then runs three passes in order:
 * Hidden properties get a hideproperty action when the show-hidden parameter is true, TabLayout
 * properties are hidden unless the tab-layout parameter is true, and VoucherEditor properties are
 * hidden outside simplified and traditional Chinese. Each pass walks the properties of every
 * non-null element type and matches property names ignoring case.
 */
package kd.bos.service.metadata.design;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.service.CoreLicenseService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 特定环境下对领域模型进行部分属性的修改
 */
class DomainModelTypeRewriteHandler {
    /**
     * 系统参数Key，是否以编码方式显示隐藏属性
     */
    private static final String SHOW_HIDDEN_PROPERTY_KEY = "bos_domainmodel_showhiddenproperty";

    /**
     * 系统参数Key，分页表格布局控件是否可用
     */
    private static final String SHOW_TABLAYOUT_PROPERTY_KEY = "bos_tablayout_enable";

    /**
     * 获取系统自定义参数
     */
    private static Map<String, String> getCustomParameterMap(){
        // Only the two keys are requested; a key missing from the result reads as not enabled in
        // both config getters.
        CustomParam customParam = new CustomParam();
        Set<String> keys = new HashSet<>();
        keys.add(SHOW_HIDDEN_PROPERTY_KEY);
        keys.add(SHOW_TABLAYOUT_PROPERTY_KEY);
        customParam.setSearchKeySet(keys);
        return SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
    }

    /**
     * 获取是否使用编码方式显示隐藏属性配置
     */
    private static boolean getShowHiddenPropertyConfig(Map<String, String> parameterMap){
        // Only the exact string true enables the option; null, TRUE or any other value counts as
        // false because equals is case-sensitive.
        return Boolean.TRUE.toString().equals(parameterMap.get(SHOW_HIDDEN_PROPERTY_KEY));
    }

    /**
     * 获取分页表格布局控件配置
     */
    private static boolean getTablayoutPropertyConfig(Map<String, String> parameterMap){
        return Boolean.TRUE.toString().equals(parameterMap.get(SHOW_TABLAYOUT_PROPERTY_KEY));
    }

    /**
     * 对领域模型进行重写
     */
    static void rewriteDomainModelType(DomainModelType modelType) {
        // A null model or null element-type map returns before the parameters are loaded.
        if (modelType == null || modelType.getElementTypes() == null) {
            return;
        }
        // 获取系统配置参数
        Map<String, String> parameterMap = getCustomParameterMap();
        rewriteHiddenProperty(modelType, parameterMap);
        rewriteTablayoutProperty(modelType, parameterMap);
        rewriteVoucherEditorProperty(modelType);
    }

    /**
     * 重写隐藏属性为可显示型
     */
    private static void rewriteHiddenProperty(DomainModelType modelType, Map<String, String> parameterMap) {
        // 增加自定义配置控制是否开放编码方式配置属性隐藏
        if(!getShowHiddenPropertyConfig(parameterMap)){
            return;
        }
        for (Map.Entry<String, ElementType> stringElementTypeEntry : modelType.getElementTypes().entrySet()) {
            if (stringElementTypeEntry.getValue() == null) {
                continue;
            }
            for (Property property : stringElementTypeEntry.getValue().getProperties()) {
                if ("Hidden".equalsIgnoreCase(property.getPropertyName())) {
                    // The action hides Width, Height, Lock, Visible and Style while the element's
                    // Hidden property is true; it is parsed anew for each match, so no two
                    // properties share one action map.
                    String actionConfig = "{\"items\":[{\"condition\":\"is('Hidden',true)\",\"action\":{\"name\":\"hideproperty\",\"args\":[\"Width\",\"Height\",\"Lock\",\"Visible\",\"Style\"]}}]}";
                    Map<String, Object> action = (Map<String, Object>) SerializationUtils.fromJsonString(actionConfig, Map.class);
                    property.setAction(action);
                }
            }
        }
    }

    /**
     * 未启用分页表格布局控件时，该控件对用户不可见
     */
    private static void rewriteTablayoutProperty(DomainModelType modelType, Map<String, String> parameterMap){
        // Any Throwable in this pass is swallowed, so the voucher pass still runs afterwards.
        try{
            if(getTablayoutPropertyConfig(parameterMap)){
                return;
            }
            if(isXK()){
            }
            for (Map.Entry<String, ElementType> stringElementTypeEntry : modelType.getElementTypes().entrySet()) {
                if (stringElementTypeEntry.getValue() == null) {
                    continue;
                }
                for (Property property : stringElementTypeEntry.getValue().getProperties()) {
                    if ("TabLayout".equalsIgnoreCase(property.getPropertyName())) {
                        Map<String,Object> map = new HashMap<>(10);
                        map.put("hide",true);
                        property.setHide(map);
                    }
                }
            }
        }catch (Throwable t){
        }
    }

    /**
     * 凭证设计器组件属性在非中文语言下不可用，hide
     */
    private static void rewriteVoucherEditorProperty(DomainModelType modelType){
        // Lang.get() is compared by identity with the two Chinese constants; every other language
        // hides VoucherEditor.
        if(Lang.zh_CN == Lang.get() || Lang.zh_TW == Lang.get()){
            // 中文（简体、繁体）可用
            return;
        }
        for (Map.Entry<String, ElementType> elementTypeEntry : modelType.getElementTypes().entrySet()){
            if(elementTypeEntry.getValue() == null){
                continue;
            }
            for(Property property : elementTypeEntry.getValue().getProperties()){
                if("VoucherEditor".equalsIgnoreCase(property.getPropertyName())){
                    Map<String,Object> map = new HashMap<>(1);
                    map.put("hide",true);
                    property.setHide(map);
                }
            }
        }
    }

    /**
     * 是否是金蝶云·星空版
     */
    private static boolean isXK(){
        int modelType = CoreLicenseService.getModelType();
        return 2 == modelType || 4 == modelType;
    }
}
