/*
 * Save-operation plug-in that adds a validator rejecting a mapping structure when a source-row
 * code also appears among the target rows, or when target rows repeat a code. For each data
 * entity, the validator walks the source entry rows. For each source row it scans every target
 * entry row, collecting duplicate target row numbers and at most one clash message for that source
 * row. All messages are joined with newlines and added as a single error on that entity.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.utils.StringUtils;

public class FahValMapStrucSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.getValidators().add(new FahValMapStrucSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){  // 加载字段
        // Adds id to the fields loaded for the operation; the entry fields read by the validator
        // are not added here.
        e.getFieldKeys().add("id");
    }

    public static class FahValMapStrucSaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                StringBuilder message  = new StringBuilder();  // 校验报错信息集合
                final DynamicObjectCollection outPutNumbers = entity.getDataEntity().getDynamicObjectCollection("entryentity1");;  // 模型编码集合  获取下方分录dy子项集合
                final DynamicObjectCollection inPutNumbers = entity.getDataEntity().getDynamicObjectCollection("entryentity");;  // 字段编码集合  获取下方分录dy子项集合

                Set<String> outCheaptSeq = new HashSet<>();  // 记录行数，导致报错的包含模型编码
                for (DynamicObject inPutNumber : inPutNumbers) {  // 遍历字段编码
                    // Rebuilt for every source row, so the target-duplicate scan reruns on each
                    // pass; the set of row numbers absorbs the repeats.
                    Set<String> outCheaptNumber = new HashSet<>();
                    // Duplicate target rows of every pass are kept for the message below.
                    String inputNumber = inPutNumber.getString("attnum");
                    if (StringUtils.isEmpty(inputNumber)) {
                        // A blank source code stops the scan of all remaining source rows, not
                        // just this one. With source codes A, blank, C, only A is checked, and the
                        // target-duplicate check, which runs inside this loop, stops too.
                        break;
                    }

                    int inPutSeq = inPutNumber.getInt("seq");
                    // Only the first target row with the source code is reported, but the scan goes
                    // on so that later target rows are still checked for duplicates.
                    boolean matched = false;
                    for (DynamicObject outPutNumber : outPutNumbers) {
                        String outNumber = outPutNumber.getString("attnum1");
                        int inoutSeq = outPutNumber.getInt("seq");
                        // Example: target codes A, B, A in rows 1, 2, 3 add row 3 here; a null
                        // code also counts, since HashSet holds null.
                        if (outCheaptNumber.contains(outNumber)) {  // set里如果包含了改outNumber编码则添加到outCheaptSeq中
                            outCheaptSeq.add(String.valueOf(inoutSeq));
                        }

                        outCheaptNumber.add(outNumber);  // 添加至模型编码
                        // With source code B in row 1 and the target rows above, this adds one
                        // message naming source row 1 and target row 2.
                        if (!matched && inputNumber.equals(outNumber)) {
                            message.append(String.format(ResManager.loadKDString("映射源第%1$s行编码和映射目标第%2$s行编码重复，请重新输入。", "FahValMapStrucSaveOp_0", "fi-ai-opplugin", new Object[0]), inPutSeq, inoutSeq)).append("\n");
                            matched = true;
                        }
                    }
                }
                // HashSet keeps no order, so rows 3 and 5 may be joined as "5,3"; with no source
                // rows this set stays empty.
                if (outCheaptSeq.size() > 0 ) {  // 有相同模型编码，添加到报错信息中
                    message.append(String.format(ResManager.loadKDString("映射目标第%1$s行编码重复，请重新输入。", "FahValMapStrucSaveOp_1", "fi-ai-opplugin", new Object[0]), String.join(","  , outCheaptSeq))).append("\n") ;
                }
                if (!StringUtils.isEmpty(message)) {
                    // Drops the trailing newline left by the last appended message before the
                    // error is attached to this entity.
                    addErrorMessage(entity, String.format(String.valueOf(message.substring(0,message.lastIndexOf("\n")))));
                }
            }
        }
    }
}
