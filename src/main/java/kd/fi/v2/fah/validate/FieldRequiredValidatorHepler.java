/*
 * Checks a list of event data against the required-input conditions of selected model fields. Each
 * required field's configured condition is turned into a filter expression using the model's
 * metadata. The field names and expressions are handed, together with the event data, to a
 * must-input validator. A callback records, per event data number, a field value and a localized
 * message for each failure. Returns null when there is nothing to check, and otherwise a map that
 * is empty when no failure was reported.
 */
package kd.fi.v2.fah.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.validate.AiEventClassMustInputValidator;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;

/**
 * 模型设置字段的必录条件校验帮助类
 */
public class FieldRequiredValidatorHepler {

    private static Log logger = LogFactory.getLog(FieldRequiredValidatorHepler.class);

    /**
     * 校验事件数据是否满足模型设置字段的必录条件
     * @param requiredFields 存储需要校验的字段的集合
     */
    public static Map<String, Tuple<String, String>> validateRequired(long modelId, List<AiEventData> aiEventDataList, Map<String, DataModelFieldCfg> fieldCfgMap, Set<String> requiredFields) {
        if (DebugTrace.enable()) {
            logger.info("FieldRequiredValidatorHepler.validateRequired, modelId: {}, requiredFields: {}, aiEventDataList.size: {}", modelId, requiredFields, aiEventDataList.size());
        }

        // Null, not an empty map, is returned when no field or no data is given, so callers see
        // null for "nothing checked" and an empty map for "all passed".
        if (CollectionUtils.isEmpty(requiredFields)) {
            return null;
        }

        if (CollectionUtils.isEmpty(aiEventDataList)) {
            return null;
        }

        // 取模型对应的元数据
        MainEntityType modelType = AiEventMetaUtil.getEntityType(modelId);
        // 读取模型字段的编码及其名称
        Map<String, String> fieldNumberAndNameMap = new HashMap<>(requiredFields.size());
        // 读取模型字段的编码及其对应的必录条件
        Map<String, String> FieldAndConditionMap = new HashMap<>(requiredFields.size());
        // Each required field needs an entry in fieldCfgMap; otherwise get returns null and the
        // getName call throws.
        for (String fieldNumber : requiredFields) {
            fieldNumberAndNameMap.put(fieldNumber, fieldCfgMap.get(fieldNumber).getName());
            String desc = fieldCfgMap.get(fieldNumber).getRequiredCondition();
            // The stored condition text is converted against the model's entity type into the
            // expression the validator evaluates for this field.
            String expression = AiEventUtil.getFilterExpression(desc, modelType);
            FieldAndConditionMap.put(fieldNumber, expression);
        }
        // 调用对AI模型的字段必录校验方法
        AiEventClassMustInputValidator validator = new AiEventClassMustInputValidator(FieldAndConditionMap, modelId, aiEventDataList, fieldNumberAndNameMap);
        // 不满足必录条件的
        Map<String, Tuple<String, String>> msgMap = new HashMap<>(2);
        // 错误回调
        BiConsumer<String, String[]> consumer = (extDataNum, fieldNumAndName) -> {
            String msg = String.format(ResManager.loadKDString("“%1$s”为必录字段，请检查必录的数据是否录入或录入的数据是否合法","FieldRequiredValidatorHepler_0", "fi-ai-opplugin", new Object[0]), fieldNumAndName[0]);
            // Tuple存储字段信息以及对应的校验结果消息
            msgMap.put(extDataNum, Tuple.create(fieldNumAndName[0], msg));
        };

        // msgMap is filled only through the consumer passed here.
        validator.doMustInputValidation(consumer, true);
        if (DebugTrace.enable()) {
            logger.info("FieldRequiredValidatorHepler.validateRequired, modelId: {}, requiredFields: {}, aiEventDataList.size: {}, msgMap: {}", modelId, requiredFields, aiEventDataList.size(), msgMap);
        }
        // Returned as filled by the callback; an empty map means the validator reported no
        // failure.
        return msgMap;
    }
}
