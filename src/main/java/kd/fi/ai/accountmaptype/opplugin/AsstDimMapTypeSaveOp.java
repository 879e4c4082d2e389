/*
 * Rejects assistant-dimension mappings whose data rows repeat a factor combination or have no
 * factor at all. For each mapping with rows and factor definitions, the validator joins each row's
 * basefactor ids and then its asstfactor ids into one string. It compares that string against the
 * rows before it and reports only the first failing row.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;

public class AsstDimMapTypeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Property paths are built as prefix + index + endfix, for example "basefactor0.id" or
     * "asstfactor2.id".
     */
    public final static String prefix = "basefactor";
    public final static String prefix2 = "asstfactor";
    public final static String endfix = ".id";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("fieldmapentry");
        keys.add("entryentity");
    }

    /**
     * 辅助维度重复性校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 影响因素组合是否存在实体唯一性校验
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    // 辅助维度映射的数据行分录标识为:entryentity
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    // 影响因素字段的数量
                    int fieldmapentry = dyo.getDynamicObjectCollection("fieldmapentry").size();
                    // A mapping with no rows or no factor definitions is skipped without any
                    // message.
                    if (CollectionUtils.isEmpty(entry) || fieldmapentry <= 0) {
                        continue;
                    }
                    Set<String> rowInfoSet = new HashSet<>(entry.size());
                    for (int i = 0; i < entry.size(); i++) {
                        StringBuilder sbLineFactorPk = new StringBuilder();
                        // Only indices below the number of fieldmapentry rows are read. Ids are
                        // appended without a separator, first all basefactor ids and then all
                        // asstfactor ids.
                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix + j + endfix) != null) {
                                sbLineFactorPk.append(entry.get(i).get(prefix + j + endfix));
                            }
                        }
                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix2 + j + endfix) != null) {
                                sbLineFactorPk.append(entry.get(i).get(prefix2 + j + endfix));
                            }
                        }
                        String toString = sbLineFactorPk.toString();
                        // Messages use i + 1, so the first entry row is reported as row 1. The
                        // break stops checking this mapping after the first error.
                        if (rowInfoSet.contains(toString)) {
                            addMessage(entity, String.format(
                                ResManager.loadKDString("第%s行影响因素组合已存在。", "AsstDimMapTypeSaveOp_0", "fi-ai-opplugin"),
                                i + 1), ErrorLevel.Error);
                            break;
                        }
                        // 每行至少得有一个影响因素
                        if (StringUtils.isEmpty(toString)) {
                            addMessage(entity, String.format(
                                ResManager.loadKDString("第%s行存在无影响因素的无效数据。", "AsstDimMapTypeSaveOp_1", "fi-ai-opplugin"),
                                i + 1), ErrorLevel.Error);
                            break;
                        }
                        // A key is recorded only after both checks pass, so a later row is
                        // compared only against valid earlier rows.
                        rowInfoSet.add(toString);
                    }
                }
            }
        });
    }

}
