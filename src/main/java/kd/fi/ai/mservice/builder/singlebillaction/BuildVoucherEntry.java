/*
 * Builds the voucher entry rows for one bill. DoAction walks the compiled template entry lines and
 * hands each line that compiled without error to DoOneVchEntry. DoOneVchEntry collects the
 * matching source rows, from this bill or from linked bills, optionally expands them into custom
 * detail rows, creates one entry per row through CreateEntryRow, and appends the results to the
 * bill's new voucher. CreateEntryRow applies the line filter, then runs the account, amount,
 * business-dimension, explanation and extension handles in that order before it sets the
 * dimensions, source entry id and merge flags. MergeVchEntryRows sums the amounts of rows that
 * share a group key.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.buildresult.BizVchEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class BuildVoucherEntry extends AbstractSingleBillAction {
	/**
	 * The shared class logger prints the "--DAP--" trace lines, which appear only when the task's
	 * show-info flag is on.
	 */
	private static Log logger = LogFactory.getLog(BuildVoucherEntry.class);

	public BuildVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("开始构建业务凭证分录", "BuildVoucherEntry_0",
				"fi-ai-mservice", new Object[0]));

		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();

		// Tracing happens only when the task asks for show-info output.
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--编译模板的行数：{}", tplGroupCompiler.getTplEntryCompilers().size());
		}

		// This count is used only for the trace log below.
		int errorsize = 0;	//编译失败的数量
		for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
			// 分录行编译错误不做继续制单
			if (tplEntryCompiler.isCompileError()) {
				errorsize++;
				continue;
			}
			boolean continueGenerate = true;
			continueGenerate = DoOneVchEntry(tplEntryCompiler);
			// A false result stops the remaining template lines for this bill, but rows already
			// appended by earlier lines stay on the voucher.
			if (!continueGenerate)
				break;
		}

		if (this.taskContext.getShowInfo()) {
			logger.info("--DAP--编译模板错误的行数：{}", errorsize);
		}

	}

	/**
	 * 按一个模板分录行生成业务凭证分录
	 *
	 * @param tplEntryCompiler
	 * @return 是否继续生成后续分录
	 */
	private boolean DoOneVchEntry(TplEntryCompiler tplEntryCompiler) {
		// 分录行不使用，直接忽略
		if (!tplEntryCompiler.getVchTempEntry().getIsuse())
			return true;
		// 未匹配到源单实体时，停止生成后续分录
		if (tplEntryCompiler.getSelectedSourceEntity() == null)
			return false;
		// 取分录行对应的主实体行
		String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler,
				taskResult.getTplCompiler().getVchTemplate());
		// The entity key is resolved against the voucher template and then looked up among the
		// task's selected source entities.
		SelectedSourceEntity selectedEntity = this.billResult.getTaskResult().getSelectedEntities().get(entityName);
		if (selectedEntity == null)
			// 分录行不是使用主实体的字段，直接忽略
			return true;

		// 取分录行对应的一个客户化明细行
		SelectedCustEntity custEntity = null;
		// If the template line names a custom entity that is not found under the selected entity,
		// custEntity stays null and the plain row branch below is used.
		if (tplEntryCompiler.getSelectedCustEntity() != null) {
			custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
		}

		List<DynamicObject> sourceRows = new ArrayList<>(16);

		// 分录取自关联单据
		if (!"null".equals(tplEntryCompiler.getBillName()) && StringUtils.isNotEmpty(tplEntryCompiler.getBillName()) && !Objects.equals(taskContext.getSrcEntityType().getName(), tplEntryCompiler.getBillName())) {
			// Reached when the line's bill name is set, is not the text "null", and differs from
			// the source entity type; linked bill ids come from the task's second-bill map, keyed
			// by this bill's source id.
			List<Long> list = taskResult.getSecondBillId().get(billContext.getSrcBillId());
			if (list != null && !list.isEmpty()) {
				// 该模板取得是关联单据的分录，如果使用billId取分录行则无法取到数据
				for (Long id : list) {
					// Linked ids that have no rows in the selected entity are skipped.
					if (selectedEntity.getSourceRows().get(id) == null) {
						continue;
					}
					sourceRows.addAll(selectedEntity.getSourceRows().get(id));
				}
			} else {
				// When no linked bill is found, a warning is reported and logged, and the empty
				// row list then causes the check below to skip this line.
				String warMessage = ResManager.loadKDString("未找到对应的关联单据。", "BuildVoucherEntry_9", "fi-ai-mservice", new Object[0]);
				this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, warMessage);
				this.WriteWarnLog(warMessage);
			}
		} else {
			// Rows from the bill itself are keyed by its source bill id; the lookup may return
			// null.
			sourceRows = selectedEntity.getSourceRows().get(this.billContext.getSrcBillId());
		}
		// Both null and empty results return true, so the next template line is still processed.
		if (sourceRows == null || sourceRows.size() == 0) {
			// 如果单据上未找到对应凭证模板的行项目，则略过
			if (this.taskContext.getShowInfo()) {
				logger.info("--DAP--当前凭证模板分录，无相关源单数据行，略过");
			}
			String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "BuildVoucherEntry_4",
					"fi-ai-mservice", new Object[0]);
			this.WriteInfoLog(logMessage);
			return true;
		}

		// Properties are copied into a new map so that adding the custom entity's properties below
		// does not change the selected entity's own map; on a name clash the custom property wins.
		Map<String, DynamicProperty> fldProperties = new HashMap<>();
		fldProperties.putAll(selectedEntity.getFldProperties());
		List<BizVoucherEntry> entryRows = new ArrayList<>();
		// Comparing the source type's extend name with the selected entity's name tells whether
		// the rows are detail entries or header rows.
		String mainEntityName = taskContext.getSrcEntityType().getExtendName();
		boolean isEvent = taskContext.getTemplate().isEvent();
		String entityname = selectedEntity.getEntityType().getName();
		//记录已生成分录的行ID，避免重复生成
		Set<String> set = new HashSet<>();
		if (custEntity == null) {
			int seq = 0;
			int index=0;
			for (DynamicObject sourceRow : sourceRows) {

				// For non-event templates each row id produces at most one entry; for example, two
				// rows that both carry entry key 101 give one entry. Only rows that pass the
				// filter are recorded, so a repeat of a filtered row is checked again.
				if (!isEvent) {
					String entryId="";
					//判断取数据的实体是主实体，还是分录
					if(!mainEntityName.equals(entityname)){
						// A null key becomes the text "null" after concatenation.
						entryId= selectedEntity.getEntryPKProperty().getValueFast(sourceRow)+"";

					}else{
						entryId=sourceRow.getString("id");
					}
					//已生成过分录的行，跳过
					if(set.contains(entryId)){
						continue;
					}
					BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,entryId);
					if (entryRow != null) {
						entryRows.add(entryRow);
						seq++;
						set.add(entryRow.getUniqueKey());
					}

					continue;
				}

				// Event templates are not de-duplicated; the key joins row id, entity name and
				// position. For example, row id 5 at the third position under entity X gives
				// "5X2". The position counter also advances for filtered rows.
				BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,sourceRow.get("id").toString()+entityname+index);
				if (entryRow != null) {
					entryRows.add(entryRow);
					seq++;
				}
				index++;
			}
		} else {
			fldProperties.putAll(custEntity.getFldProperties());
			int seq = 0;
			for (DynamicObject sourceRow : sourceRows) {
				String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
				// Custom detail rows are looked up by the entry key as a String; an entry with
				// no custom detail rows is skipped.
				List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
				if (extRows == null) {
					continue;
				}
				// Each custom detail row yields its own entry; all of them share the parent's
				// entry key as their unique key, and seq keeps counting across parents.
				for (DynamicObject extRow : extRows) {
					BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq,entryId);
					if (entryRow != null) {
						entryRows.add(entryRow);
						seq++;
					}
				}
			}
		}
		// Rows are appended in creation order after any rows added by earlier template lines.
		List<BizVoucherEntry> afterGroupRows = new ArrayList<>();
		afterGroupRows.addAll(entryRows);

		billResult.getNewBizVoucher().getEntryRows().addAll(afterGroupRows);

		return true;
	}

	private BizVoucherEntry CreateEntryRow(TplEntryCompiler tplEntryCompiler,
			Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow, int seq,String entryId) {
		// 过滤条件判断
		if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow)) {
			// A row that fails the filter is reported as a warning with the template line's seq
			// and returns null, so the caller neither keeps it nor advances seq.
			String message = String.format(ResManager.loadKDString("第[%s]行分录不符合分录筛选条件",
					"BuildVoucherEntry_8", "fi-ai-mservice", new Object[0]), tplEntryCompiler.getVchTempEntry().getSeq());
			WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
			return null;
		}

		SetValueHelper setValueHelper = billResult.getTaskResult().getSetValueHelper();
		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
		BizVoucher voucherHeader = billResult.getNewBizVoucher();

		BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
		// The caller uses this unique key for its de-duplication set.
		voucherEntryRow.setUniqueKey(entryId);
		voucherEntryRow.setSeq(seq);
		voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
		voucherEntryRow.setTplEntrySeq(tplEntryCompiler.getVchTempEntry().getSeq());
		voucherEntryRow.setAutomatic(true);
		// Book and period are copied from the header that was built earlier for this bill.
		voucherEntryRow.setBookId(voucherHeader.getBookId());
		voucherEntryRow.setPeriodId(voucherHeader.getPeriodId());
		// 取科目
		setValueHelper.getAccoutHandle().SetEntryFieldValue(this.billContext, this.billResult, tplGroupCompiler,
				tplEntryCompiler, voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		// 记录金额
		setValueHelper.getAmountHandle().SetEntryFieldValue(this.billContext, this.billResult, tplGroupCompiler,
				tplEntryCompiler, voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		// 取业务核算维度
		DapConfig dapConfig = DapCache.getDapConfigCache(taskContext.getSourceBill().getEntityNumber(), taskContext.getSourceBill().getEventClassID());
		// With no cached configuration, delayed event building counts as off.
		boolean delaybuildevent = dapConfig!=null ? dapConfig.isDelaybuildevent() : false;
		// Business dimensions are set only when the template builds business vouchers, the
		// organisation enables them, and building is either not delayed or running from the middle
		// stage.
		if (taskContext.getTemplate().isBuildbizvoucher() && taskContext.isEnableBizVoucherByOrg()
				&& (!delaybuildevent || taskContext.isBuildBizvoucherFromMidle())) {
			setValueHelper.getBizAssistSetHandle().SetEntryFieldValue(this.billContext, this.billResult, tplGroupCompiler,
					tplEntryCompiler, voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		}
		// 取分录摘要
		setValueHelper.getExplanationHandle().SetEntryFieldValue(this.billContext, this.billResult, tplGroupCompiler,
				tplEntryCompiler, voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		// 取分录的扩展字段
		setValueHelper.getSetEntryExpandValueHandle().SetEntryFieldValue(this.billContext, this.billResult,
				tplGroupCompiler, tplEntryCompiler, voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		// 取核算维度
		ComAssistResultDataCol comAssist = tplEntryCompiler.getComAssistHandle().GetVchFldValue(fldProperties,
				sourceRow, extRow);
		voucherEntryRow.setComAssist(comAssist);

		// 源单分录行ID
		String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler,
				taskResult.getTplCompiler().getVchTemplate());
		SelectedSourceEntity selectedEntity = this.billResult.getTaskResult().getSelectedEntities().get(entityName);
		Long entryPK = null;
		// An event class id of 0 means the source entry id comes from the selected entity's entry
		// key property; otherwise the row's own "id" is used.
		if (taskContext.getTemplate().getEventClassId()==0L) {
			entryPK = (Long) selectedEntity.getEntryPKProperty().getValue(sourceRow);
		} else {
			entryPK = sourceRow.getLong("id");
		}

		voucherEntryRow.setSourceBillEntryID(entryPK);

		voucherEntryRow.setNeedMerge(tplEntryCompiler.getVchTempEntry().isNeedMerge());

		if (!voucherEntryRow.isNeedMerge()) {
			// Rows that are not to be merged get a random GUID; mergeable rows leave it unset.
			voucherEntryRow.setTmpGuid(UUID.randomUUID().toString());
		}
		// 获取是否自动轧差属性
		voucherEntryRow.setAutoBal(tplEntryCompiler.getVchTempEntry().isAutoBal());

		return voucherEntryRow;
	}
	/**
	 * Groups rows by their group-region key in a HashMap, so the output follows the map's
	 * iteration order rather than the input order; a group with a single row passes through
	 * unchanged.
	 */
	private List<BizVoucherEntry> MergeVchEntryRows(List<BizVoucherEntry> sources) {
		List<BizVoucherEntry> afterGroupRows = new ArrayList<>();

		Map<BizVchEntryGroupKey, List<BizVoucherEntry>> groups = new HashMap<>();
		for (BizVoucherEntry row : sources) {
			BizVchEntryGroupKey groupKey = row.getGroupRegion();
			List<BizVoucherEntry> groupValue = groups.get(groupKey);
			if (groupValue == null) {
				groupValue = new ArrayList<>();
				groups.put(groupKey, groupValue);
			}
			groupValue.add(row);
		}

		for (Map.Entry<BizVchEntryGroupKey, List<BizVoucherEntry>> groupItem : groups.entrySet()) {
			List<BizVoucherEntry> groupRows = groupItem.getValue();
			if (groupRows.size() == 1) {
				afterGroupRows.add(groupRows.get(0));
				continue;
			}

			// 以组内首行作为汇总行
			BizVoucherEntry totalRow = groupRows.get(0);

			// 汇总金额
			BigDecimal oriAmount = new BigDecimal(0);
			BigDecimal localAmount = new BigDecimal(0);
			BigDecimal qty = new BigDecimal(0);

			// Amounts and quantity must be non-null on every row, because BigDecimal.add is called
			// on each of them.
			for (BizVoucherEntry row : groupRows) {
				oriAmount = oriAmount.add(row.getOriAmount());
				localAmount = localAmount.add(row.getLocalAmount());
				qty = qty.add(row.getQty());
			}
			// The group's first row is changed in place to hold the totals, and the other rows are
			// dropped; for example, amounts 100 and 50 with quantities 2 and 3 leave one row with
			// 150 and 5.
			totalRow.setOriAmount(oriAmount);
			totalRow.setLocalAmount(localAmount);
			totalRow.setQty(qty);

			afterGroupRows.add(totalRow);
		}
		return afterGroupRows;
	}
}
