/*
 * Walks each compiled entry of the voucher template group and, for every source row feeding that
 * entry, hands the merged field-property map and the row to the formula-based value handles so
 * they can match their functions. DoAction loops over the entry compilers, skipping entries that
 * failed to compile, and stops early when findBatchFunction returns false. findBatchFunction
 * resolves the source entity, an optional extension entity and the rows that belong to the current
 * bill, then calls matchBatchFunction once per row, or once per extension row. matchBatchFunction
 * visits the entry-level handles first and then the template-header handles.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccGetFromMappingExpHandel;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstLongDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;

/**
 * Holds no state of its own; it reads the billResult, taskResult, taskContext and billContext it
 * inherits from the base action.
 */
public class GetEntryFunction extends AbstractSingleBillAction {
	public GetEntryFunction(ISingleTaskContext taskContext,
			SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		// The base action's work runs before the entry scan starts.
		super.DoAction();

        this.WriteInfoLog(ResManager.loadKDString("获取分录函数", "GetEntryFunction_0", "fi-ai-mservice", new Object[0]));
		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
		// Entries are visited in the group compiler's order.
		for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler
				.getTplEntryCompilers()) {
			if (tplEntryCompiler.isCompileError()) {
				continue;
			}
			boolean continueGenerate = true;
			// A false result comes only from an entry with no selected source entity, and it ends
			// the loop for all remaining entries.
			continueGenerate = findBatchFunction(tplEntryCompiler);
			if (!continueGenerate) {
				break;
			}
		}
	}

	/**
	 * Returns false only when the entry has no selected source entity. Inactive entries, entries
	 * without rows and entries that finish matching all return true, so the caller moves on to the
	 * next entry.
	 */
	private boolean findBatchFunction(TplEntryCompiler tplEntryCompiler) {
		if (tplEntryCompiler.getSelectedSourceEntity() == null) {
			return false;
		}

		// 检查分录是否有效
		if (!tplEntryCompiler.getVchTempEntry().getIsuse()) {
			// An unused template entry has nothing to match, but later entries still run.
			return true;
		}

		// 获取主分录的数据
		String entityName = tplEntryCompiler
				.getSourceEntityKey(tplEntryCompiler, taskResult.getTplCompiler().getVchTemplate());
		// The entry's source entity key must be present in the selected-entities map, because
		// selectedEntity is dereferenced further down without a null check.
		SelectedSourceEntity selectedEntity = billResult.getTaskResult()
				.getSelectedEntities().get(entityName);

		// 判断是否取附加分录，若有
		SelectedCustEntity custEntity = null;
		if (tplEntryCompiler.getSelectedCustEntity() != null) {
			// The extension entity is looked up inside the main entity, using the entry's own
			// extension entity key.
			custEntity = selectedEntity.getSelectedCustEntities().get(
					tplEntryCompiler.getSelectedCustEntity().getEntityKey());
		}

		// 取得所有待转分录
		List<DynamicObject> sourceRows = new ArrayList<>();
		// Rows of the current bill are used directly in four cases: the entry's source entity is
		// the template's source bill, either belong-source field equals that bill, or both
		// belong-source fields are blank. For example, an entry with blank belongSource and
		// belongSources always reads the current bill's rows.
		if (taskContext.getTemplate().getSourceBill().equals(entityName)
				|| (!StringUtils.isBlank(tplEntryCompiler.getVchTempEntry()
						.getBelongSource())
						&& taskContext.getTemplate().getSourceBill().equals(
								tplEntryCompiler.getVchTempEntry()
										.getBelongSource()))
				|| (!StringUtils.isBlank(tplEntryCompiler.getVchTempEntry()
						.getBelongSources())
						&& taskContext.getTemplate().getSourceBill().equals(
								tplEntryCompiler.getVchTempEntry()
										.getBelongSources()))
				|| (StringUtils.isBlank(tplEntryCompiler.getVchTempEntry()
						.getBelongSource())
						&& StringUtils.isBlank(tplEntryCompiler.getVchTempEntry()
								.getBelongSources()))) {
			// The map may hold no rows for this bill id, which leaves sourceRows null; the empty
			// check below catches that.
			sourceRows = selectedEntity.getSourceRows().get(
					billContext.getSrcBillId());
		} else {
			// 分录属于其他单据时，按关联的单据id收集分录行
			List<Long> ids = taskResult.getSecondBillId().get(
					billContext.getSrcBillId());
			// A null or empty id list leaves sourceRows empty, so the entry is skipped below.
			if (ids != null && ids.size() > 0) {
				for (Long id : ids) {
					// Linked ids with no rows are passed over, and the rows of several linked
					// bills are appended in the order of their ids.
					if (selectedEntity.getSourceRows().get(id) != null) {
						sourceRows.addAll(selectedEntity.getSourceRows().get(
								id));
					}
				}
			}
		}

		String logMessage = ResManager.loadKDString(
				"当前选择的凭证模板分录：{0}；主分录：{1}，共有{2}行数据; 插件扩展分录: {3};",
				"GetEntryFunction_1", "fi-ai-mservice", new Object[0]);
		// The four placeholders are filled with the entry type name (or a fallback text), the
		// entity's display name, the row count (0 when sourceRows is null) and the extension
		// caption (or a fallback text).
		logMessage = MessageFormat.format(logMessage,
				tplEntryCompiler.getVchTempEntry().getVchEntryTypeName() == null
                ? ResManager.loadKDString("(不确定)", "GetEntryFunction_2", "fi-ai-mservice", new Object[0])
						: tplEntryCompiler.getVchTempEntry().getVchEntryTypeName()
								.toString(), selectedEntity.getEntityType()
						.getDisplayName().toString(),
				sourceRows != null ? sourceRows.size() : 0, custEntity == null
                        ? ResManager.loadKDString("(无)", "GetEntryFunction_3", "fi-ai-mservice", new Object[0]) : custEntity.getCustEntity()
						.getEntityCaption());
		this.WriteInfoLog(logMessage);

		// 有数据才能调用函数
		if (sourceRows == null || sourceRows.size() == 0) {
            logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过",
                    "GetEntryFunction_4", "fi-ai-mservice", new Object[0]);
			this.WriteInfoLog(logMessage);
			// A null list from the map and an empty list are treated the same way: the entry is
			// logged as having no rows and counted as done.
			return true;
		}

		// The map is a new map, so adding the extension properties below does not change the
		// selected entity's own map.
		Map<String, DynamicProperty> fldProperties = new HashMap<>();
		fldProperties.putAll(selectedEntity.getFldProperties());

		// 依次调用各个取值函数
		if (custEntity == null) {

			for (DynamicObject sourceRow : sourceRows) { 
				matchBatchFunction(tplEntryCompiler, fldProperties, sourceRow,
						null);
			}
		} else {
			// Extension properties are added over the main ones, so a key present in both resolves
			// to the extension's property.
			fldProperties.putAll(custEntity.getFldProperties());

			for (DynamicObject sourceRow : sourceRows) {
				// The extension rows are looked up by the string form of the main row's primary
				// key; for example, a key of 1001 becomes "1001".
				String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
				List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);

				// A main row with no extension rows under its key builds no entry and is skipped.
				if (extRows == null) {
					continue;
				}
				// A main row is matched once for each of its extension rows, so three extension
				// rows send the same main row through matchBatchFunction three times.
				for (DynamicObject extRow : extRows) {
					matchBatchFunction(tplEntryCompiler, fldProperties,
							sourceRow, extRow);
				}
			}
		}

        logMessage = ResManager.loadKDString("本凭证模板分录获取函数执行完毕", "GetEntryFunction_5", "fi-ai-mservice", new Object[0]);
		this.WriteInfoLog(logMessage);
		return true;
	}

	/**
	 * Every step receives the merged property map and the main row. Handles of kinds not tested
	 * for in a given step are left alone.
	 */
	private void matchBatchFunction(TplEntryCompiler tplEntryCompiler,
			Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow, DynamicObject extRow) {
		// 科目
		AbstractGetValueHandle getHandler = tplEntryCompiler.getAcctGetHandle()
				.getHandler();
		// Only formula, account-mapping and flex-mapping account handles are matched; any other
		// account handle gets no call.
		if (getHandler instanceof FormulaGetHandle) {
			FormulaGetHandle formlaGetHandle = (FormulaGetHandle) getHandler;
			formlaGetHandle.matchFunction(fldProperties, sourceRow);
		} else if (getHandler instanceof AccountGetFromMapHandle) {
			AccountGetFromMapHandle amh = (AccountGetFromMapHandle) getHandler;
			List<AccGetFromMappingExpHandel> amlist = amh
					.getAccGetFromMappingExpHandel();
			// For a mapping-based account, each mapping expression handle is matched against the
			// row.
			for (AccGetFromMappingExpHandel mappingHandle : amlist) {
				mappingHandle.matchFunction(fldProperties, sourceRow);
			}
		} else if (getHandler instanceof VchFlexMappingGetHandle) {
			VchFlexMappingGetHandle fhandle = (VchFlexMappingGetHandle) getHandler;
			fhandle.matchFunction(fldProperties, sourceRow);
		}
		// 科目目录条件
		AccountDirectoryGetHandle adh = tplEntryCompiler
				.getAccountGetHandle();
		List<IGetValueMode<Boolean>> adModes = adh.getConditionModes();
		for (IGetValueMode<Boolean> gm : adModes) {
			// Only ConditionMode entries in the account directory list are matched; other modes
			// are passed over.
			if (gm instanceof ConditionMode) {
				((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
			}
		}

		// 借贷方向
		DCDirectoryGetHandle dch = tplEntryCompiler.getDcGetHandle();
		List<IGetValueMode<Boolean>> dcModes = dch.getConditionModes();
		for (IGetValueMode<Boolean> gm : dcModes) {
			// The debit/credit direction follows the same rule: only ConditionMode entries are
			// matched.
			if (gm instanceof ConditionMode) {
				((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
			}
		}

		// 失效日期
		VchExpireDateGetHandle epdh = tplEntryCompiler.getExpireGetHandle();
		List<Object> epdModes = epdh.getConditionModes();
		for (Object e : epdModes) {
			// The expire-date handle returns a list of plain objects, so each one is cast to
			// IGetValueMode; both condition modes and plain formula modes are matched.
			IGetValueMode gm = (IGetValueMode) e;
			if (gm instanceof ConditionMode) {
				((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
			} else if (gm instanceof FormulaMode) {
				((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
			}
		}

		// 检查过滤
		CheckEntryFilterHandle ceh = tplEntryCompiler.getCheckFilterHandle();
		// The entry check filter is matched for every row, with no type test.
		ceh.matchFunction(fldProperties, sourceRow);

		// 核算项目
		tplEntryCompiler.getAsstGetHandle().getAcctItemCompilers().values()
				.forEach(acctItemCompiler -> {
					// Auxiliary accounting items are matched when their handle is a formula,
					// mapping-data or long-directory handle. For a long-directory handle, only its
					// ConditionMode entries are matched.
					if (acctItemCompiler.getGetItemHandle() instanceof FormulaGetHandle) {
						((FormulaGetHandle) acctItemCompiler.getGetItemHandle())
								.matchFunction(fldProperties, sourceRow);
					} else if (acctItemCompiler.getGetItemHandle() instanceof AsstMapDataGetHandle) {
						((AsstMapDataGetHandle) acctItemCompiler.getGetItemHandle())
								.matchFunction(fldProperties, sourceRow);
					} else if (acctItemCompiler.getGetItemHandle() instanceof AsstLongDirectoryGetHandle) {
						List<IGetValueMode<Boolean>> modes = ((AsstLongDirectoryGetHandle) acctItemCompiler.getGetItemHandle())
								.getConditionModes();
						for (IGetValueMode<Boolean> gm : modes) {
							if (gm instanceof ConditionMode) {
								((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
							}
						}
					}
				});

		// 业务核算项目
		DapConfig dapConfig = DapCache
				.getDapConfigCache(taskContext.getSourceBill().getEntityNumber(), taskContext.getSourceBill()
						.getEventClassID());
		// When no DAP config is cached for the bill and event class, event building is taken as
		// not delayed.
		boolean delaybuildevent = dapConfig != null ? dapConfig.isDelaybuildevent() : false;
		// Business accounting items are matched only when the template builds business vouchers,
		// the org has them enabled, and either event building is not delayed or the build comes
		// from the middle layer. For example, delayed events with no middle-layer build skip this
		// step.
		if ((taskContext.getTemplate().isBuildbizvoucher())
				&& (taskContext.isEnableBizVoucherByOrg())
				&& (!delaybuildevent || taskContext.isBuildBizvoucherFromMidle())) {
			tplEntryCompiler.getBizAssistGetHandle().getAcctItemCompilers().values().forEach(acctItemCompiler -> {
				if (acctItemCompiler.getGetItemHandle() instanceof FormulaGetHandle) {
					((FormulaGetHandle) acctItemCompiler.getGetItemHandle()).matchFunction(fldProperties, sourceRow);
				}
			});
		}

		// 汇率
		IGetValueMode getValMode = tplEntryCompiler.getRateGetHandle().getValueMode();
		// The exchange rate is matched only when its value mode is a formula.
		if (getValMode instanceof FormulaMode) {
			FormulaMode formualModel = (FormulaMode) getValMode;
			formualModel.matchBatchFunction(fldProperties, sourceRow);
		}

		// 金额
		tplEntryCompiler.getOriAmountGetHandle().matchFunction(fldProperties, sourceRow);
		tplEntryCompiler.getAmountGetHandle().matchFunction(fldProperties, sourceRow);

		// 现金流量项目
		tplEntryCompiler.getCashflowGetHandle().matchFunction(fldProperties, sourceRow);

		// 公共辅助项
		tplEntryCompiler.getComAssistHandle().getComAssistCompilers().values()
				.forEach(compiler -> {
					// Only public assist items whose handle is a formula handle are matched.
					if (compiler.getGetItemHandle() instanceof FormulaGetHandle) {
						((FormulaGetHandle) compiler.getGetItemHandle())
								.matchFunction(fldProperties, sourceRow);
					}
				});

		// 主辅助核算项目
		tplEntryCompiler.getMainAsstGetHandle().getAcctItemCompilers().values().forEach(compiler -> {
			// Main auxiliary items are matched for formula and mapping-data handles only.
			if (compiler.getGetItemHandle() instanceof FormulaGetHandle) {
				((FormulaGetHandle) compiler.getGetItemHandle()).matchFunction(fldProperties, sourceRow);
			} else if (compiler.getGetItemHandle() instanceof AsstMapDataGetHandle) {
				((AsstMapDataGetHandle) compiler.getGetItemHandle()).matchFunction(fldProperties, sourceRow);
			}
		});

		// 附表项目
		tplEntryCompiler.getSuppcfitemGetHandle().matchFunction(fldProperties, sourceRow);

		// 摘要
		tplEntryCompiler.getExpanationGetHandle().matchBatchFunction(fldProperties, sourceRow);

		// 业务单号
		tplEntryCompiler.getBusinessNumGetHandle().matchBatchFunction(fldProperties, sourceRow);

		// 分录扩展字段
		Map<String, AbstractGetValueHandle<?>> expandMap = tplEntryCompiler.getExpandMap();

		// Among the entry's extension fields, only those backed by formula handles are matched.
		for (AbstractGetValueHandle<?> expandHandle : expandMap.values()) {
			if (expandHandle instanceof FormulaGetHandle) {
				((FormulaGetHandle) expandHandle).matchFunction(fldProperties, sourceRow);
			}
		}

		// 单据头
		{

			// 模板过滤条件
			taskResult.getTplCompiler().getCheckVchTemplateFilterHandle().matchFunction(fldProperties, sourceRow);

			// 合并关键字
			taskResult.getSourceBillCompiler().getUnionKeyGetHandle().matchBatchFunction(fldProperties, sourceRow);

			//凭证类型
			VchTypeGetHandle vchTypeGetHandle  =taskResult.getTplCompiler().getVchTypeGetHandle();
			// The header handles come from the shared template compiler, so they are matched again
			// for every row of every entry. Here, only the voucher-type ConditionMode entries are
			// matched.
			List<IGetValueMode<Boolean>> vchTypeModes = vchTypeGetHandle.getConditionModes();
			for (IGetValueMode<Boolean> gm : vchTypeModes) {
				if (gm instanceof ConditionMode) {
					((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
				}
			}

			//凭证字号
			taskResult.getTplCompiler().getReferenceGetHandle().matchBatchFunction(fldProperties, sourceRow);

			//凭证日期
			VchExpireDateGetHandle vchDateGetHandle = taskResult.getTplCompiler().getVchDateGetHandle();
			List<Object> vchDateModes = vchDateGetHandle.getConditionModes();
			// The voucher-date list is handled the same way as the expire date: the raw objects
			// are cast, and both condition modes and formula modes are matched.
			for (Object e : vchDateModes) {
				IGetValueMode gm = (IGetValueMode) e;
				if (gm instanceof ConditionMode) {
					((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
				} else if (gm instanceof FormulaMode) {
					((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
				}
			}

			//业务日期
			VchExpireDateGetHandle bizDateGetHandle = taskResult.getTplCompiler().getBizDateGetHandle();
			List<Object> bizDateModes = bizDateGetHandle.getConditionModes();
			// The business date follows the same cast-and-match rule as the voucher date.
			for (Object e : bizDateModes) {
				IGetValueMode gm = (IGetValueMode) e;
				if (gm instanceof ConditionMode) {
					((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
				} else if (gm instanceof FormulaMode) {
					((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
				}
			}

			//制单人
			FormulaMode<Long> createorMode = taskResult.getTplCompiler().getVchCreatorGetHandle().getFormulaMode();
			// A template without a creator formula has a null mode, and this step is skipped.
			if(createorMode != null) {
				createorMode.matchBatchFunction(fldProperties,sourceRow);
			}

			// 表头扩展字段
			Map<String, AbstractGetValueHandle<?>> HeadexpandMap = taskResult.getTplCompiler().getExpandMap();
			// As with the entry's extension fields, only header extension fields backed by formula
			// handles are matched.
			for (AbstractGetValueHandle<?> expandHandle : HeadexpandMap.values()) {
				if (expandHandle instanceof FormulaGetHandle) {
					((FormulaGetHandle) expandHandle).matchFunction(fldProperties,
							sourceRow);
				}
			}
		}
	}
}
