/*
 * Validates a batch of external event records on save and rewrites the payload of the records it
 * checks itself. ExtDataValidateUtils.checkModelOrg splits the batch into two groups. The keyed
 * group goes to ExtDataSaveValidator. The array group is locked by class id plus number, then
 * checked per record for a repeated number, empty data, an existing voucher, field formats, base
 * data codes, assistant data codes and required fields. The private helpers turn the loaded event
 * classes' field definitions into lookup maps keyed by class id, which the per-record loop reads.
 * Records that fail any check have their locks released at the end.
 */
package kd.fi.ai.validate;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.v2.fah.validate.ExtDataSaveValidator;
import kd.fi.v2.fah.validate.ExtDataValidateUtils;

/**
 * 外部数据保存校验器
 */
public class AiEventSaveValidator extends AbstractValidator {

	/**
	 * Per event class id, a map from field name to field alias, filled by getEventNumberAndName.
	 * The alias is the second name in the format, base data and assistant data messages, and it is
	 * handed to the required-field check. Each call puts its entries into this same map, so
	 * entries from earlier calls stay in it.
	 */
	private Map<Long, Map<String, String>> eventClassIdAndnumberAndName = new HashMap<>(16);

	/**
	 * Only the array group is processed here. For each of its records, a repeated number, empty
	 * data or an existing voucher skips all later checks for that record. Format, base data and
	 * assistant failures only add messages, and the record's payload is still rewritten and
	 * checked for required fields.
	 */
	public void validate() {

		// item1 is keyed by a model string and then by a Long; item2 is a plain array. Either may
		// be null, hence the null checks before each branch.
		Tuple<Map<String/* model */, Map<Long, List<ExtendedDataEntity>>>, ExtendedDataEntity[]> newAndOldData = ExtDataValidateUtils
				.checkModelOrg(this.getDataEntities());
		// 新增
		if (null != newAndOldData.item1 && newAndOldData.item1.size() > 0) {
			// The delegate reports its errors through this validator's addErrorMessage, passed as
			// a method reference.
			ExtDataSaveValidator extDataSaveValidator = new ExtDataSaveValidator(newAndOldData.item1,
					this::addErrorMessage);
			extDataSaveValidator.validate();
		}

		// 更新
		if (null != newAndOldData.item2 && newAndOldData.item2.length != 0) {

			ExtendedDataEntity[] entities = newAndOldData.item2;
			// 事件类型ID集合
			List<Long> ids = new ArrayList<>(entities.length);
			// 事件类型对应编码
			Map<Object, Set<String>> evtMap = new HashMap<>();
			// 事件ID
			Set<Long> eventClassIds = new HashSet<>(100);
			// 加锁id
			Set<Object> lockIDs = new HashSet<>(16);
			//加锁条件
			Set<String> keys = new HashSet<>(16);

			// First pass: gather class ids, each class's set of numbers for the voucher query, and
			// one lock key per record. The key is the class id's decimal text followed by the
			// number. For example, class 1001 with number A01 gives "1001A01", and identical keys
			// in the batch collapse into one.
			for (ExtendedDataEntity entity : entities) {
				Long pk = (Long) entity.getDataEntity().getLong("eventclass_id");
				String number = entity.getDataEntity().getString("number");
				eventClassIds.add(pk);
				ids.add(pk);
				if (evtMap.containsKey(pk)) {
					evtMap.get(pk).add(number);

				} else {
					Set<String> set = new HashSet<>();
					set.add(number);
					evtMap.put(pk, set);
				}
				//事件类型+编码进行加锁
				String key = pk + number;
				keys.add(key);
			}
			try {
				// The keys actually granted are returned and written as JSON into the option
				// variable lockId.
				lockIDs = MutexRequireUtil.eventRequireMutex("ai_event", keys);
				// 存入option，事务
				getOption().setVariableValue("lockId", SerializationUtils.toJsonString(lockIDs));
				//校验事务内是否加锁成功，锁获取失败，提示无法导入
				if (lockIDs.size() < keys.size()) {
					// Fewer keys were granted than requested. Every record whose key is not in the
					// granted set gets the message that data with the same type and number is
					// being imported or is generating vouchers.
					for (ExtendedDataEntity entity : entities) {
						Long pk = (Long) entity.getDataEntity().getLong("eventclass_id");
						String number = entity.getDataEntity().getString("number");
						String key = pk + number;
						if (!lockIDs.contains(key)) {
							this.addErrorMessage(entity, ResManager.loadKDString("有外部数据类型和编码相同的数据正在导入或者正在生成凭证。", "AiEventSaveValidator_11", "fi-ai-opplugin", new Object[] {}));
						}
					}
				}
			} catch (Exception e) {
				// If acquisition or the option write throws, whatever lockIDs holds is released.
				// That is the empty initial set when eventRequireMutex itself failed, otherwise
				// the granted keys. The exception is not rethrown, so validation goes on.
				MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
			}
			// 存入数据 用于校验基础资料、辅助资料
			eventClassIdAndnumberAndName = this.getEventNumberAndName(eventClassIds);
			// 存在凭证信息
			Map<Object, Set<String>> hasVoucherEvts = getBuildVoucher(evtMap);
			// 加载事件类型
			DynamicObject[] dyns = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
					EntityMetadataCache.getDataEntityType("ai_eventclass"));
			// 存入必录字段
			Map<Long, Map<String, String>> allFieldMap = this.getFieldMap(dyns, ALL_MUSTINP);
			// 资料对应编码
			Map<String, Set<String>> entityNameAndNumber = getEntityNameAndNumber(dyns);
			// 辅助资料分组id对应编码
			Map<Long, Set<String>> assistIdAndNumber = getAssistIdAndNumber(dyns);
			// 类型和资料对应字段
			Map<Long, Map<String, Map<String, String>>> classIdAndBasedataInfo = getClassIdAndBasedataInfo(dyns);
			// 类型和辅助对应字段
			Map<Long, Map<String, Map<String, Long>>> classIdAndAssassdataInfo = getClassIdAndAssassdataInfo(dyns);
			// 字段类型
			Map<Long, Map<String, Map<String, String>>> numberAndFieldtypes = getNumberAndFieldtypes(dyns);

			// eventDataMap groups rewritten payloads by class id for the required-field check.
			// lockIds gathers the keys of failing records for release at the end.
			// eventClassIdAndNumbers finds repeats inside this batch.
			Map<Object, List<AiEventData>> eventDataMap = new HashMap<>();
			HashSet<Object> lockIds = new HashSet<>();
			Set<String> eventClassIdAndNumbers = new HashSet<>();

			for (ExtendedDataEntity entity : entities) {

				Long eventClassId = (Long) entity.getValue("eventclass_id");
				String number = entity.getDataEntity().getString("number");
				// Only the second and later records with the same class id and number are
				// rejected; the first one goes on through all checks.
				String eventClassIdAndNumber = eventClassId + number;

				// 判断编码是否重复
				if (eventClassIdAndNumbers.contains(eventClassIdAndNumber)) {
					this.addErrorMessage(entity, ResManager.loadKDString("编码重复", "AiEventSaveValidator_6", "fi-ai-opplugin", new Object[] {}));
					lockIds.add(entity.getValue("eventclass_id") + number);
					continue;
				} else {
					eventClassIdAndNumbers.add(eventClassIdAndNumber);
				}

				Map<String, String> numberAndName = eventClassIdAndnumberAndName.get(eventClassId);
				// The record's org limits which base data codes getBaseDataIds resolves for it.
				Long orgId = (Long) entity.getValue("org_id");
				// The payload is a JSON object: head fields are top-level keys, and each entry is
				// a key whose value is a list of row maps. The checks below read it in that shape.
				Map<String, Object> eventdata = (Map<String, Object>) SerializationUtils
						.fromJsonString((String) entity.getValue("data_tag"), Map.class);
				// A missing or empty payload ends processing here, so the record is neither
				// rewritten nor added to the required-field check.
				if (eventdata == null || eventdata.isEmpty()) {
					this.addErrorMessage(entity, ResManager.loadKDString("没有录入数据", "AiEventSaveValidator_0", "fi-ai-opplugin", new Object[] {}));
					lockIds.add(entity.getValue("eventclass_id") + number);
					continue;
				}
				// 校验外部数据是否已生成凭证
				if (hasVoucherEvts != null && !hasVoucherEvts.isEmpty()) {
					// getBuildVoucher puts a set, empty or not, for every class id in evtMap, so
					// this lookup finds one for each record's class.
					Set<String> hasVchEvtIdSet = hasVoucherEvts.get(eventClassId);
					if (hasVchEvtIdSet.contains(entity.getDataEntity().getString("number"))) {
						this.addErrorMessage(entity, ResManager.loadKDString("外部数据已生成凭证", "AiEventSaveValidator_1", "fi-ai-opplugin", new Object[] {}));
						lockIds.add(entity.getValue("eventclass_id") + number);
						continue;
					}
				}
				// 数据格式校验
				Map<String, Map<String, String>> fieldtypes = numberAndFieldtypes.get(eventClassId);
				// fieldtypes has one head key, "head" plus the class number, and one key per entry
				// field name. Head fields are read from the top level of the payload, entry fields
				// from each row of the entry's list.
				for (Entry<String, Map<String, String>> entry : fieldtypes.entrySet()) {
					String entityName = entry.getKey();
					String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
					if (hedaname.equals(entityName)) {
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							String fieldValue = fieldInfo.getValue();
							// Absent keys and values whose text is empty are not format checked.
							if (!eventdata.containsKey(fieldName) || StringUtils.isEmpty(eventdata.get(fieldName) + "")) {
								continue;
							}
							// Besides returning a message, getFormatMessage replaces a boolean
							// value by "1" or "0" in this same map.
							String formatMessage = this.getFormatMessage(eventdata, fieldName, fieldValue,
									numberAndName);
							if (StringUtils.isNotEmpty(formatMessage)) {
								this.addErrorMessage(entity, formatMessage);
								lockIds.add(entity.getValue("eventclass_id") + number);
							}
						}
					} else {
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							String fieldValue = fieldInfo.getValue();
							if (eventdata.containsKey(entityName)) {
								// Each row of the entry is checked on its own, and every bad cell
								// adds its own message to the record.
								List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
								for (Map<String, Object> map : list) {
									if (!map.containsKey(fieldName) || StringUtils.isEmpty(map.get(fieldName) + "")) {
										continue;
									}
									String formatMessage = this.getFormatMessage(map, fieldName, fieldValue,
											numberAndName);
									if (StringUtils.isNotEmpty(formatMessage)) {
										this.addErrorMessage(entity, formatMessage);
										lockIds.add(entity.getValue("eventclass_id") + number);
									}
								}
							}
						}

					}
				}
				// 基础资料合法性
				Map<String, Map<String, String>> baseDataInfo = classIdAndBasedataInfo.get(eventClassId);
				// Each base data field is checked against two lookups. entityNameAndNumber holds
				// every number of the referenced entity with no org filter; getBaseDataIds maps
				// number to id for the record's org. A code must pass both, so a code that exists
				// but is not returned for this org fails the second with the same message.
				for (Entry<String, Map<String, String>> entry : baseDataInfo.entrySet()) {
					String entityName = entry.getKey();
					String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
					if (hedaname.equals(entityName)) {
						// 查询单据头全部资料编码
						HashMap<String, HashMap<String, Long>> mapAllHead = new HashMap<String, HashMap<String, Long>>();
						// Each referenced entity is queried once for the head of this record;
						// entities with no rows for the org stay out of mapAllHead.
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldValue = fieldInfo.getValue();
							if (!mapAllHead.containsKey(fieldValue)) {
								HashMap<String, HashMap<String, Long>> map1 = this.getBaseDataIds(fieldValue,
										orgId);
								if (!map1.isEmpty()) {
									mapAllHead.put(fieldValue, map1.get(fieldValue));
								}
							}
						}
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							String fieldValue = fieldInfo.getValue();
							// An absent or empty head value is stored as 0L, so the rewritten
							// payload carries 0 for unset base data.
							if (!eventdata.containsKey(fieldName) || StringUtils.isEmpty(eventdata.get(fieldName) + "")) {
								eventdata.put(fieldName, 0L);
								continue;
							}
							// An entity with no numbers at all is missing from the map, because
							// getEntityNameAndNumber only adds entities whose query returned rows.
							if (!entityNameAndNumber.containsKey(fieldValue)
									|| !entityNameAndNumber.get(fieldValue).contains(eventdata.get(fieldName))) {
								this.addErrorMessage(entity, String.format(
										ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法",
												"AiEventSaveValidator_7", "fi-ai-opplugin", new Object[] {}),
										fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
								// A rejected code is also overwritten with 0L, so no unresolved
								// code is left in the rewritten payload.
								eventdata.put(fieldName, 0L);
								lockIds.add(entity.getValue("eventclass_id") + number);
							} else {
								// Codes are compared as strings, so a numeric JSON value never
								// matches. On success the code is replaced by its id; for example,
								// code C01 whose row has id 42 becomes 42L.
								if (!mapAllHead.isEmpty() && mapAllHead.containsKey(fieldValue)
										&& mapAllHead.get(fieldValue).containsKey(eventdata.get(fieldName))) {
									eventdata.put(fieldName, mapAllHead.get(fieldValue).get(eventdata.get(fieldName)));
								} else {
									this.addErrorMessage(entity, String.format(
											ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法",
													"AiEventSaveValidator_7", "fi-ai-opplugin", new Object[] {}),
											fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
									eventdata.put(fieldName, 0L);
									lockIds.add(entity.getValue("eventclass_id") + number);
									continue;
								}
							}
						}
					} else {

						// 查询单据体全部资料编码
						HashMap<String, HashMap<String, Long>> mapAllBody = new HashMap<String, HashMap<String, Long>>();
						// Same lookup as for the head. The row maps live inside eventdata, so
						// replacing values in them changes the JSON written back later.
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldValue = fieldInfo.getValue();
							if (!mapAllBody.containsKey(fieldValue)) {
								HashMap<String, HashMap<String, Long>> map1 = this.getBaseDataIds(fieldValue,
										orgId);
								if (!map1.isEmpty()) {
									mapAllBody.put(fieldValue, map1.get(fieldValue));
								}
							}
						}
						for (Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							String fieldValue = fieldInfo.getValue();
							// An entry absent from the payload is skipped entirely, so no 0L
							// placeholders are added for its rows.
							if (eventdata.containsKey(entityName)) {
								List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
								for (Map<String, Object> map : list) {
									if (!map.containsKey(fieldName) || StringUtils.isEmpty(map.get(fieldName) + "")) {
										map.put(fieldName, 0L);
										continue;
									}
									if (!entityNameAndNumber.containsKey(fieldValue)
											|| !entityNameAndNumber.get(fieldValue).contains(map.get(fieldName))) {
										this.addErrorMessage(entity,
												String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法",
														"AiEventSaveValidator_7", "fi-ai-opplugin", new Object[] {}),
														fieldName, numberAndName.get(fieldName), map.get(fieldName)));
										map.put(fieldName, 0L);
										lockIds.add(entity.getValue("eventclass_id") + number);
									} else {
										if (!mapAllBody.isEmpty() && mapAllBody.containsKey(fieldValue)
												&& mapAllBody.get(fieldValue).containsKey(map.get(fieldName))) {
											map.put(fieldName, mapAllBody.get(fieldValue).get(map.get(fieldName)));
										} else {
											this.addErrorMessage(entity,
													String.format(
															ResManager.loadKDString(
																	"字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法",
																	"AiEventSaveValidator_7", "fi-ai-opplugin",
																	new Object[] {}),
															fieldName, numberAndName.get(fieldName),
															map.get(fieldName)));
											map.put(fieldName, 0L);
											lockIds.add(entity.getValue("eventclass_id") + number);
											continue;
										}
									}
								}
							}
						}
					}
				}
				// 辅助资料合法性检查
				Map<String, Map<String, Long>> assassdataInfo = classIdAndAssassdataInfo.get(eventClassId);
				// Assistant fields map to a group id. assistIdAndNumber holds every detail number
				// of each group whatever its status, while getAssistantDataIds returns only
				// enabled details. A code that exists but is not enabled therefore passes the
				// first test and fails the second.
				for (Entry<String, Map<String, Long>> entry : assassdataInfo.entrySet()) {
					String entityName = entry.getKey();

					String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
					if (hedaname.equals(entityName)) {
						// 查询单据头全部辅助资料id
						HashMap<Long, HashMap<String, Long>> mapAllHead = new HashMap<Long, HashMap<String, Long>>();
						for (Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
							Long fieldValue = fieldInfo.getValue();
							if (!mapAllHead.containsKey(fieldValue)) {
								HashMap<Long, HashMap<String, Long>> map1 = this.getAssistantDataIds(fieldValue);
								if (!map1.isEmpty()) {
									mapAllHead.put(fieldValue, map1.get(fieldValue));
								}
							}
						}
						for (Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							Long fieldValue = fieldInfo.getValue();
							if (!eventdata.containsKey(fieldName) || StringUtils.isEmpty(eventdata.get(fieldName) + "")) {
								eventdata.put(fieldName, 0L);
								continue;
							}
							// A group with no details is missing from the map, because
							// getAssistIdAndNumber only adds groups with rows.
							if (!assistIdAndNumber.containsKey(fieldValue)
									|| !assistIdAndNumber.get(fieldValue).contains(eventdata.get(fieldName))) {
								this.addErrorMessage(entity, String.format(
										ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法",
												"AiEventSaveValidator_8", "fi-ai-opplugin", new Object[] {}),
										fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
								eventdata.put(fieldName, 0L);
								lockIds.add(entity.getValue("eventclass_id") + number);
							} else {
								if (!mapAllHead.isEmpty() && mapAllHead.containsKey(fieldValue)
										&& mapAllHead.get(fieldValue).containsKey(eventdata.get(fieldName))) {
									// On success the assistant code is replaced by the detail's
									// id, just as base data codes are.
									eventdata.put(fieldName, mapAllHead.get(fieldValue).get(eventdata.get(fieldName)));
								} else {
									this.addErrorMessage(entity, String.format(
											ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法",
													"AiEventSaveValidator_8", "fi-ai-opplugin", new Object[] {}),
											fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
									eventdata.put(fieldName, 0L);
									lockIds.add(entity.getValue("eventclass_id") + number);
									continue;
								}
							}
						}
					} else {
						// 查询单据体全部辅助资料id
						HashMap<Long, HashMap<String, Long>> mapAllBody = new HashMap<Long, HashMap<String, Long>>();
						for (Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
							Long fieldValue = fieldInfo.getValue();
							if (!mapAllBody.containsKey(fieldValue)) {
								HashMap<Long, HashMap<String, Long>> map1 = this.getAssistantDataIds(fieldValue);
								if (!map1.isEmpty()) {
									mapAllBody.put(fieldValue, map1.get(fieldValue));
								}
							}
						}
						for (Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
							String fieldName = fieldInfo.getKey();
							Long fieldValue = fieldInfo.getValue();
							if (eventdata.containsKey(entityName)) {
								List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
								for (Map<String, Object> map : list) {
									if (!map.containsKey(fieldName) || StringUtils.isEmpty(map.get(fieldName) + "")) {
										map.put(fieldName, 0L);
										continue;
									}
									if (!assistIdAndNumber.containsKey(fieldValue)
											|| !assistIdAndNumber.get(fieldValue).contains(map.get(fieldName))) {
										this.addErrorMessage(entity, String.format(
												ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法",
														"AiEventSaveValidator_8", "fi-ai-opplugin", new Object[] {}),
												fieldName, numberAndName.get(fieldName), map.get(fieldName)));
										map.put(fieldName, 0L);
										lockIds.add(entity.getValue("eventclass_id") + number);
									} else {
										if (!mapAllBody.isEmpty() && mapAllBody.containsKey(fieldValue)
												&& mapAllBody.get(fieldValue).containsKey(map.get(fieldName))) {
											map.put(fieldName, mapAllBody.get(fieldValue).get(map.get(fieldName)));
										} else {
											this.addErrorMessage(entity, String.format(
													ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法",
															"AiEventSaveValidator_8", "fi-ai-opplugin", new Object[] {}),
													fieldName, numberAndName.get(fieldName),
													map.get(fieldName)));
											map.put(fieldName, 0L);
											lockIds.add(entity.getValue("eventclass_id") + number);
											continue;
										}
									}
								}
							}
						}
					}
				}

				// Writes back the payload with ids in place of codes, 0L for empty or rejected
				// base and assistant values, and "1"/"0" for booleans. This happens even when
				// messages were added above.
				entity.setValue("data_tag", SerializationUtils.toJsonString(eventdata));

				// 存入数据 用于必录检查
				Object eventClassNumber = entity.getValue("eventclass_id");
				// The copies read data_tag from the data entity after the write above, so the
				// required-field check sees the converted payload.
				List<AiEventData> dataList = null;
				dataList = eventDataMap.get(eventClassNumber);
				if (dataList == null) {
					dataList = new ArrayList<AiEventData>();
					eventDataMap.put(eventClassNumber, dataList);
				}
				DynamicObject dy = entity.getDataEntity();
				AiEventData data = new AiEventData();
				data.setNumber(dy.getString("number"));
				data.setOrgId(dy.getLong("org_id"));
				data.setData_tag(dy.getString("data_tag"));
				dataList.add(data);
			}

			// 必录检查
			Map<String, String> allInfo = new HashMap<>();
			Set<Entry<Object, List<AiEventData>>> entrySet = eventDataMap.entrySet();
			for (Entry<Object, List<AiEventData>> entry : entrySet) {
				Long eventClassPK = (Long) entry.getKey();
				// Classes with no required field have no key in allFieldMap and are skipped.
				if (allFieldMap.get(eventClassPK) == null) {
					continue;
				}
				try {
				// 调用必录校验
				AiEventClassMustInputValidator validator = new AiEventClassMustInputValidator(
						allFieldMap.get(eventClassPK), eventClassPK, entry.getValue(),
						eventClassIdAndnumberAndName.get(eventClassPK));
				// Messages are keyed by row number. The class id is prefixed, so the same number
				// in two classes keeps separate messages.
				Map<String, String> msg = validator.validateMustInput();
				for (Entry<String, String> rowMsg : msg.entrySet()) {
					allInfo.put(eventClassPK + rowMsg.getKey(), rowMsg.getValue());
				}
				}catch(Exception e) {
					// If the required-field check throws, only the key of the first record in that
					// class's list goes to lockIds, and no messages from that class are collected.
					lockIds.add(eventClassPK+entry.getValue().get(0).getNumber());
				}
			}

			// Required-field messages are attached by matching the class id and number.
			for (ExtendedDataEntity entity : entities) {
				// Looks up the same class-id-plus-number text used for lock keys; for example,
				// class 1001 and number A01 look up "1001A01".
				String number = (String) entity.getValue("number");
				String key = entity.getValue("eventclass_id") + number;
				if (allInfo.containsKey(key)) {
					this.addErrorMessage(entity, allInfo.get(key));
					lockIds.add(entity.getValue("eventclass_id") + number);
				}
			}
			// Releases the locks of every record that failed a check. Records that passed keep the
			// locks acquired at the start.
			if (!lockIds.isEmpty()) {
				MutexRequireUtil.batchReleaseForScheme(lockIds, "ai_event");
			}
		}
	}

	// 存入数据 用于校验基础资料、辅助资料
	private Map<Long, Map<String, String>> getEventNumberAndName(Set<Long> eventClassIds) {
		// Loads the classes from cache and flattens their field definitions into field name to
		// alias. A plain field adds its own name, while an entry field adds its child fields
		// instead of itself. Results go into the instance field, which is also returned.
		Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache(eventClassIds.toArray(),
				"ai_eventclass");
		Collection<DynamicObject> values = dyns.values();
		for (DynamicObject dyn : values) {
			Long id = dyn.getLong("id"); // 事件id
			Map<String, String> map = new HashMap<String, String>(16);
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			for (DynamicObject entryentity : fieldentryentity) {
				if ("entry".equals(entryentity.getString("fieldtype"))) {
					DynamicObjectCollection entrys = entryentity.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entrys) {
						map.put(entry.getString("entryfieldname"), entry.getString("entryfieldalias"));
					}
				} else {
					map.put(entryentity.getString("fieldname"), entryentity.getString("fieldalias"));
				}
			}
			eventClassIdAndnumberAndName.put(id, map);
		}
		return eventClassIdAndnumberAndName;
	}

	// 查询辅助资料全部编码
	private HashMap<Long, HashMap<String, Long>> getAssistantDataIds(Long fieldValue) {
		// Returns group id mapped to detail number to detail id, covering only enabled details of
		// one group. The outer map stays empty when the group has none, which callers test with
		// isEmpty.
		HashMap<Long, HashMap<String, Long>> outer = new HashMap<>();
		HashMap<String, Long> inner = new HashMap<String, Long>();
		QFilter groupFilter = new QFilter("group.id", "=", fieldValue);
		QFilter statusFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection collections = QueryServiceHelper.query("bos_assistantdata_detail", "number,id",
				new QFilter[] { groupFilter, statusFilter });
		for (DynamicObject object : collections) {
			inner.put(object.getString("number"), object.getLong("id"));
			// The put is repeated for every row but always stores the same inner map; it runs only
			// when at least one row exists.
			outer.put(fieldValue, inner);
		}
		return outer;
	}

	// 查询基础资料全部编码
	private HashMap<String, HashMap<String, Long>> getBaseDataIds(String entityName, Long orgId) {
		// Same shape as getAssistantDataIds but keyed by entity name, with rows from
		// BaseDataServiceHelper.queryBaseData for the given org id.
		HashMap<String, HashMap<String, Long>> outer = new HashMap<>();
		HashMap<String, Long> inner = new HashMap<String, Long>();
		DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityName, orgId, null,
				"id,number");
		for (DynamicObject object : queryBaseData) {
			inner.put(object.getString("number"), object.getLong("id"));
			outer.put(entityName, inner);
		}
		return outer;
	}

	/**
	 * Checks one value against its declared field type. It returns a message, or an empty string
	 * when the value fits or the type has no rule. Here fieldValue is the value's key in the map
	 * and format is the field type.
	 */
	private String getFormatMessage(Map<String, Object> eventdata, String fieldValue, String format,
			Map<String, String> numberAndName) {
		Object obj = eventdata.get(fieldValue);
		String message = "";
		switch (format) {
		case "txt":
		case "basedata":
		case "event":
			// These types must arrive as JSON strings; for example, a base data code sent as 1001
			// without quotes is reported.
			if (!(obj instanceof String)) {
				message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确",
						"AiEventSaveValidator_10", "fi-ai-opplugin", new Object[] {}), fieldValue,
						numberAndName.get(fieldValue));
			}
			break;
		case "number":
			// Numeric JSON values pass directly. A string passes if Double.parseDouble accepts it:
			// "12.50" passes, "12,50" is reported, and an empty string is not parsed and passes.
			if (!(obj instanceof BigDecimal) && !(obj instanceof Integer) && !(obj instanceof Double)
					&& !(obj instanceof Long)) {
				try {
					if (!StringUtils.isEmpty(obj.toString())) {
						Double.parseDouble(obj.toString());
					}
				} catch (Exception e) {
					message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确",
							"AiEventSaveValidator_10", "fi-ai-opplugin", new Object[] {}), fieldValue,
							numberAndName.get(fieldValue));
				}
			}
			break;
		case "date":
			// The value's text is parsed with the pattern yyyy-MM-dd, and only a ParseException
			// marks it as wrong.
			String dateStr = obj + "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				sdf.parse(dateStr);
			} catch (ParseException e) {
				message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确",
						"AiEventSaveValidator_10", "fi-ai-opplugin", new Object[] {}), fieldValue,
						numberAndName.get(fieldValue));
			}
			break;
		case "boolean":
			// Accepts a Boolean or the exact strings true and false; any other text adds a
			// message.
			if (!(obj instanceof Boolean) && !"false".equals(obj) && !"true".equals(obj)) {
				message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确",
						"AiEventSaveValidator_10", "fi-ai-opplugin", new Object[] {}), fieldValue,
						numberAndName.get(fieldValue));
			}
			// The value is then replaced by "1" or "0" even when a message was set. true or "true"
			// gives "1", and anything else, such as "yes", gives "0".
			Object value = Boolean.parseBoolean(obj + "") ? "1" : "0";
			eventdata.put(fieldValue, value);
			break;
		// Other types, such as assistant, have no format rule.
		default:
			break;
		}
		return message;
	}

	private Map<Long, Map<String, Map<String, String>>> getNumberAndFieldtypes(DynamicObject[] dyns) {
		// Builds, per class id, a map from section name to field name to field type. Non-entry
		// fields go under "head" plus the class number, and an entry's child fields go under the
		// entry's field name. A class with no plain fields has no head key, and an entry with no
		// child fields has no key.
		Map<Long, Map<String, Map<String, String>>> numberAndFieldtypes = new HashMap<Long, Map<String, Map<String, String>>>(
				dyns.length);
		for (DynamicObject dyn : dyns) {
			Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			String headname = "head" + dyn.getString("number");
			for (DynamicObject fieldentry : fieldentryentity) {
				String fieldtype = fieldentry.getString("fieldtype");
				if ("entry".equals(fieldtype)) {
					String entityName = fieldentry.getString("fieldname");
					DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entryentity) {
						if (map.containsKey(entityName)) {
							map.get(entityName).put(entry.getString("entryfieldname"),
									entry.getString("entryfieldtype"));
						} else {
							Map<String, String> numberAndType = new HashMap<String, String>();
							numberAndType.put(entry.getString("entryfieldname"), entry.getString("entryfieldtype"));
							map.put(entityName, numberAndType);
						}
					}
				} else {
					if (map.containsKey(headname)) {
						map.get(headname).put(fieldentry.getString("fieldname"), fieldentry.getString("fieldtype"));
					} else {
						Map<String, String> numberAndType = new HashMap<String, String>();
						numberAndType.put(fieldentry.getString("fieldname"), fieldentry.getString("fieldtype"));
						map.put(headname, numberAndType);
					}
				}
			}
			numberAndFieldtypes.put(dyn.getLong("id"), map);
		}
		return numberAndFieldtypes;
	}

	/**
	 * Per class id, maps section name to assistant field name to assistant group id. Sections are
	 * built as in getNumberAndFieldtypes, but only assistant fields are kept. Every loaded class
	 * gets a map, empty when it has no assistant field, so validate's lookup finds one for each
	 * loaded class.
	 */
	private Map<Long, Map<String, Map<String, Long>>> getClassIdAndAssassdataInfo(DynamicObject[] dyns) {
		// 类型和辅助所对应的字段
		Map<Long, Map<String, Map<String, Long>>> classIdAndAssassdataInfo = new HashMap<Long, Map<String, Map<String, Long>>>(
				dyns.length);
		for (DynamicObject dyn : dyns) {
			Map<String, Map<String, Long>> assassInfo = new HashMap<String, Map<String, Long>>();
			String headname = "head" + dyn.getString("number");
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			for (DynamicObject fieldentry : fieldentryentity) {
				String fieldtype = fieldentry.getString("fieldtype");
				if ("assistant".equals(fieldtype)) {
					if (assassInfo.containsKey(headname)) {
						assassInfo.get(headname).put(fieldentry.getString("fieldname"),
								fieldentry.getLong("assistant.id"));
					} else {
						Map<String, Long> map = new HashMap<String, Long>();
						map.put(fieldentry.getString("fieldname"), fieldentry.getLong("assistant.id"));
						assassInfo.put(headname, map);
					}
				} else if ("entry".equals(fieldtype)) {
					DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
					String entityName = fieldentry.getString("fieldname");
					for (DynamicObject entry : entryentity) {
						fieldtype = entry.getString("entryfieldtype");
						if ("assistant".equals(fieldtype)) {
							if (assassInfo.containsKey(entityName)) {
								assassInfo.get(entityName).put(entry.getString("entryfieldname"),
										entry.getLong("entryassistant.id"));
							} else {
								Map<String, Long> map = new HashMap<String, Long>();
								map.put(entry.getString("entryfieldname"), entry.getLong("entryassistant.id"));
								assassInfo.put(entityName, map);
							}
						}
					}
				}
			}
			// The primary key is turned into text and parsed back as a Long, matching the Long
			// class ids validate uses as keys.
			classIdAndAssassdataInfo.put(Long.valueOf(dyn.getPkValue() + ""), assassInfo);
		}
		return classIdAndAssassdataInfo;
	}

	/**
	 * Same as getClassIdAndAssassdataInfo for base data fields. The stored value is refobj.id as
	 * text, which getBaseDataIds and getEntityNameAndNumber use as the name of the entity to
	 * query.
	 */
	private Map<Long, Map<String, Map<String, String>>> getClassIdAndBasedataInfo(DynamicObject[] dyns) {
		// 给类型对应资料字段
		Map<Long, Map<String, Map<String, String>>> classIdAndBasedataInfo = new HashMap<Long, Map<String, Map<String, String>>>(
				dyns.length);
		for (DynamicObject dyn : dyns) {
			Map<String, Map<String, String>> basedataInfo = new HashMap<String, Map<String, String>>();
			String headname = "head" + dyn.getString("number");
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			for (DynamicObject fieldentry : fieldentryentity) {
				String fieldtype = fieldentry.getString("fieldtype");
				if ("basedata".equals(fieldtype)) {
					if (basedataInfo.containsKey(headname)) {
						basedataInfo.get(headname).put(fieldentry.getString("fieldname"),
								fieldentry.getString("refobj.id"));
					} else {
						Map<String, String> map = new HashMap<String, String>();
						map.put(fieldentry.getString("fieldname"), fieldentry.getString("refobj.id"));
						basedataInfo.put(headname, map);
					}
				} else if ("entry".equals(fieldtype)) {
					DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
					String entityName = fieldentry.getString("fieldname");
					for (DynamicObject entry : entryentity) {
						fieldtype = entry.getString("entryfieldtype");
						if ("basedata".equals(fieldtype)) {
							if (basedataInfo.containsKey(entityName)) {
								basedataInfo.get(entityName).put(entry.getString("entryfieldname"),
										entry.getString("entryrefobj.id"));
							} else {
								Map<String, String> map = new HashMap<String, String>();
								map.put(entry.getString("entryfieldname"), entry.getString("entryrefobj.id"));
								basedataInfo.put(entityName, map);
							}
						}
					}
				}
			}
			classIdAndBasedataInfo.put(Long.valueOf(dyn.getPkValue() + ""), basedataInfo);
		}
		return classIdAndBasedataInfo;
	}

	/**
	 * Collects the group id of every assistant field of every loaded class, then loads all their
	 * detail numbers in one query with no status filter, giving group id to a set of numbers.
	 */
	private Map<Long, Set<String>> getAssistIdAndNumber(DynamicObject[] dyns) {
		Map<Long, Set<String>> assistIdAndNumber = new HashMap<Long, Set<String>>();
		Set<Long> assistIds = new HashSet<>();
		for (DynamicObject dyn : dyns) {
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			for (DynamicObject fieldentry : fieldentryentity) {
				String fieldtype = fieldentry.getString("fieldtype");
				if ("assistant".equals(fieldtype)) {
					assistIds.add(fieldentry.getLong("assistant.id"));
				} else if ("entry".equals(fieldtype)) {
					DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entryentity) {
						fieldtype = entry.getString("entryfieldtype");
						if ("assistant".equals(fieldtype)) {
							assistIds.add(entry.getLong("entryassistant.id"));
						}
					}
				}
			}
		}
		DynamicObjectCollection collection = QueryServiceHelper.query("bos_assistantdata_detail",
				"group.id groupid,number", new QFilter("group.id", "in", assistIds).toArray());
		if (collection.size() > 0) {
			for (DynamicObject collec : collection) {
				Long groupid = collec.getLong("groupid");
				String number = collec.getString("number");
				if (assistIdAndNumber.containsKey(groupid)) {
					assistIdAndNumber.get(groupid).add(number);
				} else {
					Set<String> numbers = new HashSet<String>(collection.size());
					numbers.add(number);
					assistIdAndNumber.put(groupid, numbers);
				}
			}
		}

		return assistIdAndNumber;
	}

	/**
	 * Gathers every base data entity referenced by the loaded classes, then runs one query per
	 * entity for all its numbers, with no org or status filter. This wider set is validate's first
	 * test, ahead of the org-limited getBaseDataIds lookup.
	 */
	private Map<String, Set<String>> getEntityNameAndNumber(DynamicObject[] dyns) {
		Map<String, Set<String>> entityNameAndNumber = new HashMap<String, Set<String>>();
		Set<String> entityNames = new HashSet<>();
		for (DynamicObject dyn : dyns) {
			DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
			for (DynamicObject fieldentry : fieldentryentity) {
				String fieldtype = fieldentry.getString("fieldtype");
				if ("basedata".equals(fieldtype)) {
					entityNames.add(fieldentry.getString("refobj.id"));
				} else if ("entry".equals(fieldtype)) {
					DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entryentity) {
						fieldtype = entry.getString("entryfieldtype");
						if ("basedata".equals(fieldtype)) {
							entityNames.add(entry.getString("entryrefobj.id"));
						}
					}
				}
			}
		}
		for (String entityName : entityNames) {
			DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "number", null);
			if (collection.size() > 0) {
				Set<String> numbers = new HashSet<String>(collection.size());
				for (DynamicObject collec : collection) {
					numbers.add(collec.getString("number"));
				}
				entityNameAndNumber.put(entityName, numbers);
			}
		}
		return entityNameAndNumber;
	}

	/**
	 * Per class id, the numbers whose saved status '1' record is referenced by a tracker row with
	 * bill type ai_event. A class with no status '1' record with the given numbers gets an empty
	 * set.
	 */
	private Map<Object, Set<String>> getBuildVoucher(Map<Object, Set<String>> eventNumberMap) {
		Map<Object, Set<String>> evtMap = new HashMap<>();
		// qFilters is reused for both queries of each class and cleared before the next class
		// starts.
		List<QFilter> qFilters = new ArrayList<>(eventNumberMap.size());
		Map<Object, String> idNumMap = new HashMap<>();
		for (Entry<Object, Set<String>> entry : eventNumberMap.entrySet()) {
			qFilters.add(new QFilter("eventclass", "=", entry.getKey()));
			qFilters.add(new QFilter("number", "in", entry.getValue()));
			qFilters.add(new QFilter("status", "=", Character.valueOf('1')));
			DynamicObjectCollection dyns = QueryServiceHelper.query("ai_event", "id,number",
					qFilters.toArray(new QFilter[0]));
			List<Object> idList = new ArrayList<>();
			for (DynamicObject dyn : dyns) {
				idList.add(dyn.get("id"));
				// idNumMap maps each found record id back to its number for the tracker results;
				// it is cleared after each class.
				idNumMap.put(dyn.get("id"), dyn.getString("number"));
			}
			if (idList.isEmpty()) {
				qFilters.clear();
				evtMap.put(entry.getKey(), new HashSet<>());
				continue;
			}
			qFilters.clear();
			// Tracker rows of bill type ai_event pointing at these ids; each hit adds the matching
			// record's number to the class's set.
			qFilters.add(new QFilter("billtype.number", "=", "ai_event"));
			qFilters.add(new QFilter("sourcebillid", "in", idList));
			DynamicObjectCollection traColl = QueryServiceHelper.query("ai_daptracker",
					"sourcebillid", qFilters.toArray(new QFilter[0]));
			Set<String> evtNumberSet = evtMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>());
			for (DynamicObject tra : traColl) {
				evtNumberSet.add(idNumMap.get(tra.getLong("sourcebillid")));
			}
			qFilters.clear();
			idNumMap.clear();
		}
		return evtMap;
	}

	/**
	 * Returns, per class id, a flat map from required field name to the filter expression
	 * AiEventUtil derives from the field's must-input formula description. Required child fields
	 * of a required entry are added only when type is ALL_MUSTINP. They share the map with head
	 * fields, so a child named like a head field replaces its expression. Classes with no required
	 * field get no key.
	 */
	private Map<Long, Map<String, String>> getFieldMap(DynamicObject[] dyns, String type) {
		Map<Long, Map<String, String>> map = new HashMap<Long, Map<String, String>>(6);
		if (dyns != null && dyns.length > 0) {
			for (DynamicObject dyn : dyns) {
				Long eventClassId = (Long) dyn.getPkValue();
				// The class's entity type is needed to turn each description into an expression.
				MainEntityType eventClassType = AiEventMetaUtil.getEntityType(eventClassId);
				DynamicObjectCollection fieldEntrys = dyn.getDynamicObjectCollection("fieldentryentity");
				for (DynamicObject fieldEntry : fieldEntrys) {
					if (!"entry".equals(fieldEntry.getString("fieldtype"))
							&& fieldEntry.getBoolean("ismustinput")) {
						if (map.containsKey(eventClassId)) {
							String desc = fieldEntry.getString("mustinputformuladesc_tag");
							String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
							map.get(eventClassId).put(fieldEntry.getString("fieldname"), expression);
						} else {
							Map<String, String> fieldExpressions = new HashMap<>();
							map.put(eventClassId, fieldExpressions);
							String desc = fieldEntry.getString("mustinputformuladesc_tag");
							String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
							fieldExpressions.put(fieldEntry.getString("fieldname"), expression);
						}
					} else if ("entry".equals(fieldEntry.getString("fieldtype"))
							&& fieldEntry.getBoolean("ismustinput") && ALL_MUSTINP.equals(type)) {
						DynamicObjectCollection entryfields = fieldEntry
								.getDynamicObjectCollection("entryentity");
						for (DynamicObject entryfield : entryfields) {
							if (entryfield.getBoolean("entryismustinput")) {
								String entryfieldname = entryfield.getString("entryfieldname");
								if (map.containsKey(eventClassId)) {
									Map<String, String> entryMap = map.get(eventClassId);
									String desc = entryfield.getString("entrymustinputformuladesc_tag");
									String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
									entryMap.put(entryfieldname, expression);
								} else {
									Map<String, String> entryMap = new HashMap<String, String>();
									String desc = entryfield.getString("entrymustinputformuladesc_tag");
									String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
									entryMap.put(entryfieldname, expression);
									map.put(eventClassId, entryMap);
								}
							}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * The type value that makes getFieldMap include required entry child fields; validate passes
	 * it in its only call.
	 */
	private static final String ALL_MUSTINP = "allmustinp";

}
