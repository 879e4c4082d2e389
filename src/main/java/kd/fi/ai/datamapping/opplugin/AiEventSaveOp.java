/*
 * Handles saving event records: the transaction start marks repeated event data through the
 * extended-data helper, and the transaction end writes reverse-index rows for fields that
 * downstream event classes watch, deletes event blocks for events whose class feeds a pre-event
 * with event status, and saves the successful extended data. After the transaction, events in
 * committed or unpaged state whose class has an entry in bos_opbizruleset are sent to the voucher
 * queue, the scheme locks named in the "lockId" option are released, and business events are
 * triggered; a rollback only releases the locks.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.cache.AiEntityMetadataLocalCache;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.enums.EventPreStatusEnum;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.BuildVoucherMqUtil;
import kd.fi.ai.validate.AiEventSaveValidator;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.datamapping.opplugin.ExtDataSaveOp;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;

/**
 * 事件数据处理
 */
public class AiEventSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AiEventSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 前置待处理状态更新
		ExtDataSaveHelper.updateRepeatEventData(e.getDataEntities());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Index rows, block deletions and extended data are written inside the operation
		// transaction, so they commit or roll back together with the events.
		super.endOperationTransaction(e);
		// 保存静态库数据
		saveEvtIndex(e.getDataEntities());
		// 删除事件block
		deleteEventBlock(e.getDataEntities());
		// 保存sdo数据
		ExtDataSaveOp.saveSuccessExtData();
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 即时生成凭证
		List<Long> onTimeIds = getOnTimeIds(e);
		// The voucher queue is only called when at least one event qualifies.
		if (!onTimeIds.isEmpty())
			BuildVoucherMqUtil.buildVoucherByMq(onTimeIds);

		// 释放锁定的锁
		if (getOption().containsVariable("lockId")) {
			String lockId = operateOption.getVariableValue("lockId");
			if (StringUtils.isNotBlank(lockId)) {
				Set<Object> lockIDs = SerializationUtils.fromJsonString(lockId, HashSet.class);
				MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
			}
		}
		// Extended-data locks are released even when no "lockId" option was set.
		ExtDataSaveOp.releaseLockedIds();

		// 触发业务事件生成凭证
		ExtDataSaveOp.triggerBizEventForBuildVoucher();
	}

	/**
	 * Groups event ids by event-class master id, keeps the classes that some ai_eventclass lists
	 * as a pre-event class with prestatus EVENT, and deletes the blocks of those classes' events.
	 * Example: events 1 and 2 of class 10 and event 3 of class 20, where only class 10 is such a
	 * pre-event, gives a block lookup for events 1 and 2 only.
	 */
	private void deleteEventBlock(DynamicObject[] objs) {
		if (null == objs || objs.length == 0)
			return;

		Map<Long, Set<Long>> evtMap = new HashMap<>();
		for (DynamicObject dyEvent : objs) {
			evtMap
					.computeIfAbsent(dyEvent.getLong("eventclass.masterid"), p -> new HashSet<>())
					.add(dyEvent.getLong("id"));
		}

		Set<Long> deleteClassPkIds = new HashSet<>();
		QFilter[] filters = new QFilter[]{new QFilter("preevent.preeventclass.masterid", "in", evtMap.keySet())};
		try (DataSet dsEventClass =
					 QueryServiceHelper.queryDataSet("AiEventSaveOp.deleteEventBlock", "ai_eventclass",
							 "preevent.preeventclass.masterid evtclassid,preevent.prestatus prestatus", filters,
							 null)) {
			// The null check guards the loop if the data set yields no iterator.
			for (Iterator<Row> rows = dsEventClass.iterator(); rows != null && rows.hasNext(); ) {
				Row row = rows.next();
				Long id = row.getLong("evtclassid");
				String prestatus = row.getString("prestatus");
				if (EventPreStatusEnum.EVENT.getValue().equals(prestatus)) { // 不需要生成待处理，则先记录，最后统一删除事件block
					deleteClassPkIds.add(id);
				}
			}
		}

		// A class can appear in several rows; the set keeps one block lookup per class.
		for (Long modelMasterId : deleteClassPkIds) {
			Set<Long> deletePkIds = evtMap.get(modelMasterId);
			if (CollectionUtils.isEmpty(deletePkIds)) {
				continue;
			}
			Map<Long, Long> blockEventMap = AiEventUtil.getEventBlockEventInfoV2(modelMasterId,
					new LinkedList<>(deletePkIds));
			AiEventUtil.deleteEventBlock(blockEventMap == null ? null : blockEventMap.keySet());
		}

	}

	/**
	 * 保存事件反索引表（静态库数据）
	 */
	private void saveEvtIndex(DynamicObject[] objs) {
		// Collects the distinct event-class master ids so each class's watched fields are looked
		// up once per call.
		Set<Object> evtClassPkSet = new HashSet<>(objs.length);

		LocalMemoryCache localCache = AiEntityMetadataLocalCache.getLocalCache();
		for (DynamicObject obj : objs) {
			evtClassPkSet.add(obj.get("eventclass.masterid"));
		}

		Map<Object, List<String>> refFieldMap = new HashMap<>();
		List<String> preEvtFieldList;

		for (Object pk : evtClassPkSet) {

			String cacheKey = CacheKey.getKey("pre-eventclass-cache", pk);

			// The per-class field list lives in the local memory cache; an empty list is cached as
			// well, so a class that no pre-event watches is not queried again while the entry
			// stays cached.
			preEvtFieldList = (List<String>) localCache.get(cacheKey);

			if (preEvtFieldList == null) {
				DynamicObjectCollection objColl =
						QueryServiceHelper.query("ai_eventclass", "preevent.preevtfield",
								new QFilter("preevent.preeventclass.masterid", "=", pk).toArray());

				preEvtFieldList = new ArrayList<>();
				for (DynamicObject preEvt : objColl) {
					preEvtFieldList.add(preEvt.getString("preevent.preevtfield"));
				}
				localCache.put(cacheKey, preEvtFieldList);
			}

			if (!preEvtFieldList.isEmpty()) {
				refFieldMap.put(pk, preEvtFieldList);
			}
		}

		// With no watched fields the method returns before loading the index entity metadata or
		// the extended-data context.
		if (refFieldMap.isEmpty())
			return;

		List<DynamicObject> evtIndexList = new ArrayList<>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ai_event_index");
		Map<Long, SimpleDynamicObject> sdoMap = getSdoMap();
		for (DynamicObject evt : objs) {
			Object evtClassPk = evt.getLong("eventclass.masterid");
			List<String> fields = refFieldMap.get(evtClassPk);
			Map<String, Object> eventdata =
					SerializationUtils.fromJsonString(evt.getString("data_tag"), Map.class);
			if (!CollectionUtils.isEmpty(fields)) {
				long id = evt.getLong("id");// 主键
				SimpleDynamicObject sdo = sdoMap.get(id);
				// Events found in the successful extended-data objects are skipped here and get no
				// index row from this method.
				if (null == sdo) {// 不在sdo数据中的事件才写索引
					for (String field : fields) {
						Object val = getFieldVal(eventdata, field);
						// A field with no value in the event's data_tag JSON produces no index
						// row.
						if (val == null)
							continue;
						// One index row is written per event and per watched field that has a
						// value.
						DynamicObject index = new DynamicObject(entityType);
						index.set("eventclassid", evtClassPk);
						index.set("eventid", evt.getPkValue());
						index.set("fieldname", field);
						index.set("fieldvalue", val);
						evtIndexList.add(index);
					}
				}
			}
		}

		BusinessDataWriter.save(entityType, evtIndexList.toArray(new DynamicObject[0]));
	}

	/**
	 * Flattens every list of successful extended-data objects into one map keyed by id; when two
	 * objects share an id, the later one wins.
	 */
	private Map<Long, SimpleDynamicObject> getSdoMap() {
		Map<Long, SimpleDynamicObject> sdoMap = new HashMap<>(8);
		Map<String, List<SimpleDynamicObject>> allSuccessExtDataSdoMap =
				ExtDataSaveCtxHelper.getExtDataSaveCtx().getAllSuccessExtDataSdoMap();
		for (List<SimpleDynamicObject> list : allSuccessExtDataSdoMap.values()) {
			for (SimpleDynamicObject sdo : list) {
				sdoMap.put(sdo.getLong("id"), sdo);
			}
		}
		return sdoMap;
	}

	/**
	 * 获取点单即时生成凭证的事件id
	 */
	private List<Long> getOnTimeIds(AfterOperationArgs e) {
		Map<String, Set<Long>> map = new HashMap<>();
		for (DynamicObject dyo : e.getDataEntities()) {
			// Every class number becomes a key, even when none of its events qualify, so all
			// classes are included in the rule-set query.
			Set<Long> idSet = map.computeIfAbsent(dyo.getString("eventclass.number"), fun -> new HashSet<>());
			if (EventPagingEnum.COMMIT.getStatus().equals(dyo.getString("paging"))
					|| EventPagingEnum.NOT_PAGE.getStatus().equals(dyo.getString("paging"))) {
				idSet.add(dyo.getLong("id"));
			}
		}
		List<Long> idSet = new ArrayList<>();
		// Only classes whose number appears as an objecttype in bos_opbizruleset contribute ids;
		// each matching rule row adds that class's whole id set.
		DynamicObjectCollection query = QueryServiceHelper.query("bos_opbizruleset", "objecttype",
				new QFilter("objecttype", "in", map.keySet()).toArray());
		// 按点单生成凭证规则筛选
		for (DynamicObject dyo : query) {
			if (map.containsKey(dyo.getString("objecttype"))) {
				idSet.addAll(map.get(dyo.getString("objecttype")));
			}
		}
		return idSet;

	}

	/**
	 * Looks the field up at the top level first; otherwise it takes the first List-valued entry in
	 * the map's iteration order and reads the field from its first element only. Example: for
	 * {"billno":"A","entry":[{"amt":5}]} and "amt" it returns 5; an empty first list returns null
	 * without checking later lists.
	 */
	private Object getFieldVal(Map<String, Object> data, String fs) {
		Object obj = data.get(fs);
		if (obj != null)
			return obj;
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (entry.getValue() instanceof List) {
				List<Map<String, Object>> entries = (List<Map<String, Object>>) entry.getValue();
				if (!entries.isEmpty()) {
					return entries.get(0).get(fs);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Releases the same locks as the after-transaction step, but builds no vouchers and triggers
	 * no business events.
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// 释放锁定的锁
		if (getOption().containsVariable("lockId")) {
			String lockId = operateOption.getVariableValue("lockId");
			if (StringUtils.isNotBlank(lockId)) {
				Set<Object> lockIDs = SerializationUtils.fromJsonString(lockId, HashSet.class);
				MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
			}
		}
		ExtDataSaveOp.releaseLockedIds();
	}
}
