/*
 * Computes combined accounting-dimension values for one voucher entry. Compile, called by the
 * constructor, creates one ComAssistCompiler per dimension entry in the template, keyed by the
 * dimension item, compiles it and collects the fields it selects as variables. GetVchFldValue runs
 * each compiler's item handle on the row and converts a non-blank result to a long id. Where the
 * source entity has a masterid property, it swaps that id for the master id loaded for the
 * bookkeeping org, and logs a warning and uses null when none is found. One ComAssistData per map
 * entry is returned, in the map's iteration order.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchComAssistEntryInfo;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class ComAssistHandle extends AbstractGetValueHandle<ComAssistResultDataCol> {

    private List<IVariableMode> vars = new ArrayList<>();
    private VchTplComAssist vchTplComAssist;
    /**
     * Keyed by dimension item. If two entries have equal items, only the last compiler stays in
     * the map, while vars keeps the fields of both.
     */
    private Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = new HashMap<>();

    public ComAssistHandle(ISingleTaskContext taskContext, VchTplComAssist vchTplComAssist) {
        super(taskContext);
        this.vchTplComAssist = vchTplComAssist;
        //构建模板核算维度规则项、提取变量
        preCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    /**
     * 模板核算维度项编译表达式
     */
    @Override
    public void Compile() {
        //获取核算维度项预编译表达式集合
        List<VchComAssistEntryInfo> itemClassMaps = vchTplComAssist.getItemClassMaps();
        //核算维度项表达式编译
        for (VchComAssistEntryInfo vcinfo : itemClassMaps) {
            //核算维度项
            CommonAssistItem comAssist = vcinfo.getComAssist();
            //表达式编译器
            ComAssistCompiler comAssistCompiler = new ComAssistCompiler(taskContext, vcinfo);
            comAssistCompilers.put(comAssist, comAssistCompiler);
            // Compilation must run before getSelectedFields is read, or no variables would be
            // collected.
            comAssistCompiler.Compolier();
            //获取表达式得到的字段列表
            vars.addAll(comAssistCompiler.getSelectedFields().values());
        }

    }


    /**
     * 模板核算维度项取值
     */
    @Override
    public ComAssistResultDataCol GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

        //核算维度取值
        ComAssistResultDataCol crd = new ComAssistResultDataCol();
        for (Map.Entry<CommonAssistItem, ComAssistCompiler> entrySet : comAssistCompilers.entrySet()) {
            //获取核算维度项信息
            CommonAssistItem assistItem = entrySet.getKey();
            //获取核算维度表达式编译器
            ComAssistCompiler compiler = entrySet.getValue();
            Object result = compiler.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            //根据核算维度项来源的基础数据或核算类别转为核算项
            if (StringUtils.isNotBlank(result)) {
                String baseEntityKey = assistItem.getValuesource().toString();
                DynamicProperty masteridProp = null;
                Long asstypeId = 0L;
                // Value source type "2" switches the lookup entity to bos_assistantdata_detail and
                // parses valuesource as the type id passed to the master-id lookup.
                if (assistItem.getValuesourcetype().equals("2")) {
                    baseEntityKey = "bos_assistantdata_detail";
                    asstypeId = Long.parseLong(assistItem.getValuesource().toString());
                }
                //基础资料类型缓存
                if (baseEntityKey != null) {
                    // The entity type is cached per task context and the masterid property per
                    // thread. An entity without masterid leaves masteridProp null, so the plain id
                    // is kept.
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                            key -> EntityMetadataCache.getDataEntityType(key));
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty",
                            () -> {
                                return entityType.getProperty("masterid");
                            });

                }
                if (result instanceof DynamicObject) {
                    result = Long.parseLong(((DynamicObject) result).getPkValue().toString());
                } else if (result instanceof String) {
                    result = Long.parseLong(result.toString());
                }
                //当映射了核算维度，且为基础资料或核算类别，并存在核算项属性时
				if (masteridProp != null) {
					try {
						Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), result,
								baseEntityKey, taskContext.getBookInfo().getAcctOrgId(), asstypeId);
						//核算项已存在并正常返回
						if (masterid instanceof Long && (Long) masterid != 0L
								|| masterid instanceof String && StringUtils.isNotEmpty((String) masterid)) {
							result = masterid;
						}
						//核算项不存在记录
						if (masterid == null || masterid instanceof Long && (Long) masterid == 0L
								|| masterid instanceof String && ((String) masterid).isEmpty()) {
							writeReportDetail(sourceRow.getLong("id"), VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
									baseEntityKey + ":" + result);
							// 取基础资料核算项失败
							result = null;
						}
					} catch (Exception e) {
						//更新核算项异常，不再抛出异常，仅告警。
						writeReportDetail(sourceRow.getLong("id"), VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
								baseEntityKey + ":" + result);
						// 取基础资料核算项失败
						result = null;
					}
				}
            }
            // Data is added for every dimension, including those whose result is null or blank.
            ComAssistData cad = new ComAssistData(assistItem.getSeq(), assistItem.getValuesource().toString(), result);
            crd.getResult().add(cad);
        }

        return crd;
    }

    private void preCompile() {
        // 构建模板核算维度项规则项、提取变量
        Compile();
    }

    /**
     * Returns the live map built by Compile, not a copy.
     */
    public Map<CommonAssistItem, ComAssistCompiler> getComAssistCompilers() {
        return comAssistCompilers;
    }
}
