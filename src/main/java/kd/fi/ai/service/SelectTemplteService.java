package kd.fi.ai.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 获取选择的凭证模板结果数据
 */
public interface SelectTemplteService {

    /**
     * Key names shared by implementations and callers; changing a value breaks any stored or
     * passed maps that use the old key.
     */
    String USE_TEMP = "useTemp";
    String SELECT_IDS = "selectId";

    /**
     * 获取业务模型真分录抽取外形模板
     *
     * @param entityNumber
     * @return
     */
    List<Object> getSelectSource(String entityNumber);

    /**
     * 获取业务模型真分录抽取外形模板
     *
     * @param entityNumber
     * @param templateIds
     * @return
     */
    Map<Object, List<Object>> getSelectSource(String entityNumber, Collection<Object> templateIds);
    
    /**
     * 获取业务模型 合并 真分录取值
     *
     * @param entityNumber
     * @param templateId
     * @param isUseCache
     * @return
     */
    Map<Object, List<Object>> getNewSelectVchtemplate(String entityNumber, Collection<Object> templateId,
        Boolean isUseCache);

    /**
     * 获取业务模型真分录抽取外形模板
     *
     * @param entityNumber
     * @param templateIds
     * @param isUseCache
     * @return
     */
    Map<Object, List<Object>> getSelectSource(String entityNumber, Collection<Object> templateIds, Boolean isUseCache);

    /**
     * 获取所有要更新的凭证模板，用于下一次找缓存对比用
     * 
     * @param entityNumber
     * @param templateIds
     * @return
     */
    Set<Object> getAllValidTemplateIds(String entityNumber, Collection<Object> templateIds);


    /**
     * Boxed Boolean return; unboxing without a null check throws NullPointerException if an
     * implementation returns null.
     */
    Boolean getIsSineleTem(Collection<Object> templateIds);
}
