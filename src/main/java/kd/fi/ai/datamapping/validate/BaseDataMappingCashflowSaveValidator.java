/*
 * Checks each base-data mapping record before it is saved. Every entry row must have a target and
 * at least one source, and must not repeat a set of sources already seen earlier in the same
 * record. A custom mapping can target the GL_CASHFLOWITEM type with a source value that contains
 * CAS_FUNDFLOWITEM; in that case, rows whose target has type "3" are also rejected. Each record is
 * checked on its own, and the first failing row ends that record's check with one error.
 */
package kd.fi.ai.datamapping.validate;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 基础资料映射自定义类型-现金流量项目（自定义）,源数据中存在资金用途，当映射目标中存在资金用途映射到现金流量项目的补充资料时，则不能保存
 *
 */
public class BaseDataMappingCashflowSaveValidator extends AbstractValidator {

    private static final String GL_CASHFLOWITEM="gl_cashflowitem";
    private static final String CAS_FUNDFLOWITEM="cas_fundflowitem";
    private static final String IMPORTTYPE="importtype";
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity entity :dataEntities){
            DynamicObject dynObject = entity.getDataEntity();
            String sourceNumber = dynObject.getString("factorvalue_base");
            String destNumber = dynObject.getDynamicObject("destbasedata").getString("number");
            boolean byCustom=dynObject.getBoolean("bycustom");
            // needValidate becomes true only when all three hold: bycustom is true, the target
            // number equals GL_CASHFLOWITEM ignoring case, and the source value is not null and
            // contains CAS_FUNDFLOWITEM as a substring.
            boolean needValidate=false;
            if(byCustom){
                if(GL_CASHFLOWITEM.equalsIgnoreCase(destNumber)){
                    if(null!=sourceNumber){
                        if(sourceNumber.contains(CAS_FUNDFLOWITEM)){
                            needValidate=true;
                        }
                    }
                }
            }
            DynamicObjectCollection entrys = dynObject.getDynamicObjectCollection("entryentity");
            // Any non-null value under the import type option counts as an Excel import; here it
            // only shifts the row number shown in messages.
            boolean isExcelImport = Objects.nonNull(getOption().getVariables().get(IMPORTTYPE));
            // Holds the source key of each earlier row of this record; it is created inside the
            // outer loop, so keys from one record never clash with another's.
            Set<String> soucesSet = new HashSet<>(entrys.size());
            // Row numbers in messages start at 5 for an import and at 1 otherwise, and rise by one
            // only after a row passes every check.
            int rowIndexTip = isExcelImport ? 5 : 1;
            for (DynamicObject entry:entrys){
                DynamicObject destdatamapping = entry.getDynamicObject("destdatamapping");
                if(null==destdatamapping){
                    this.addMessage(entity, String.format(ResManager.loadKDString("分录第%s行，目标数据不能为空。", "BaseDataMappingCashflowSaveValidator_1", "fi-ai-opplugin", new Object[0]), rowIndexTip), ErrorLevel.Error);
                    // break skips the remaining rows, so a record gets at most one entry error
                    // from this loop.
                    break;
                }
                StringBuilder builder=new StringBuilder();
                if(needValidate){
                    String cashflowItemType = destdatamapping.getString("type");
                    if("3".equals(cashflowItemType)){
                        this.addMessage(entity, String.format(ResManager.loadKDString("分录第%s行，在映射规则中不能存在资金用途映射到现金流量项目的补充资料。", "BaseDataMappingCashflowSaveValidator_2", "fi-ai-opplugin", new Object[0]), rowIndexTip), ErrorLevel.Error);
                        break;
                    }
                }
                // Fields srcdatamapping0..9 and assistsouce0..9 are read in pairs; each one set
                // with a primary key other than null or "0" adds its key and '+' to the builder,
                // e.g. keys 100 and 200 give "100+200+".
                for (int i=0;i<10;i++){
                    DynamicObject baseDyo = entry.getDynamicObject("srcdatamapping"+i);
                    if(baseDyo!=null && null!=baseDyo.getPkValue() && !"0".equals(String.valueOf(baseDyo.getPkValue()))){
                        builder.append(baseDyo.getPkValue());
                        builder.append('+');
                    }
                    DynamicObject asstDyo = entry.getDynamicObject("assistsouce"+i);
                    if(asstDyo!=null && null!=asstDyo.getPkValue() && !"0".equals(String.valueOf(asstDyo.getPkValue()))){
                        builder.append(asstDyo.getPkValue());
                        builder.append('+');
                    }
                }
                if(builder.length()<=0){
                    this.addMessage(entity, String.format(ResManager.loadKDString("分录第%s行，源数据不能都为空。", "BaseDataMappingCashflowSaveValidator_3", "fi-ai-opplugin", new Object[0]),rowIndexTip), ErrorLevel.Error);
                    break;
                }
                String souceStr = builder.toString();
                // Equality is on the whole string, so two rows clash only when the same keys
                // appear in the same slot order.
                if(soucesSet.contains(souceStr)){
                    this.addMessage(entity, String.format(ResManager.loadKDString("分录第%s行，已存在相同的一组源数据。", "BaseDataMappingCashflowSaveValidator_4", "fi-ai-opplugin", new Object[0]),rowIndexTip), ErrorLevel.Error);
                    break;
                }
                soucesSet.add(souceStr);
                rowIndexTip++;
            }

        }
    }
}
