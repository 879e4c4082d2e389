/*
 * Manages platform data mutex locks on voucher template records within one shared edit group, so
 * that two users in that group cannot hold the same record's lock at once. requireMutex
 * batch-requests locks for a set of IDs. For each refused ID, getFailedLock reads the holder's
 * lock info; locks older than the given number of minutes are released with batchRelease and
 * requested once more. getPseron reports which user holds one record's lock, and getName caches
 * user-name lookups for log messages within a single request. Require, query and release calls
 * must use the same group ID, entity key and operation key to refer to the same lock.
 */
package kd.fi.ai.dap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MutexVchTempleteUtil {
	private static Log logger = LogFactory.getLog(MutexRequireUtil.class);
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Formats the lock's "lockedTime" milliseconds for log messages.
	 */
	private static SimpleDateFormat timesdf = new SimpleDateFormat(TIME_FORMAT);
	/**
	 * Keys of each request map passed to batchrequire and batchRelease.
	 */
	private static final String MUTEX_DATAOBJID = "dataObjId";
	private static final String MUTEX_GROUPID = "groupId";
	private static final String MUTEX_ENTITYKEY = "entityKey";
	private static final String MUTEX_OPERATIONKEY = "operationKey";
	private static final String MUTEX_ISSTRICT = "isStrict";
	private static final String VCHTEMPLETE = "fi_ai_vchtemplete";

	/**
	 * 获取被互斥锁定用户信息
	 * @param entityKey
	 * @param billid
	 * @return
	 */
	public static HashMap<String,String> getPseron(String entityKey, Long billid){
		// A zero ID is answered with an empty map without opening a mutex connection.
		if(0L == billid.longValue()) {
			return new HashMap<String,String>();
		}
		boolean isStrict=true;//是否支持升级和降级锁
		String netGroupId="vchtempleteEdit";//数据对象的操作分组，使用同一分组的用户才会进行互斥。例如，财务分组、销售分组；
		MutexLockInfo info=new MutexLockInfo();
		info.setDataObjId(billid.toString());
		info.setGroupId(netGroupId);
        info.setEntityNumber(entityKey);
        info.setOperationKey(VCHTEMPLETE);
        info.setStrict(isStrict);//是否支持升级和降级锁
        try (DataMutex dataMutex=DataMutex.create()) {
            // Uses the same ID, group and entity key as requireMutex; a null result means nobody
            // holds the lock, so control falls through to the empty map below.
            Map<String, String> lockInfo= dataMutex.getLockInfo(billid.toString(), netGroupId, entityKey);
            if(lockInfo!=null) {
            	Long userid=Long.valueOf(lockInfo.get("userid"));
				DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
				HashMap<String,String> userMap = new HashMap<String,String>(1);
				// If the holder's user record cannot be loaded, the map comes back empty, just as
				// for an unlocked record.
				if (userObj != null) {
					userMap.put("name", userObj.getString("name"));
					userMap.put("id", userObj.getString("id"));
				}
				return userMap;
            }
        } catch (IOException e) {
        	// An IOException from the mutex resource is wrapped in a KDException with a localized
        	// message.
        	throw new KDException(
        			e,
        			new ErrorCode(
	        			"MUTEX_REQUIRE_ERROR",
						String.format(ResManager.loadKDString("释放数据对象互斥锁出错;err:%s", "MutexVchTempleteUtil_01",
								"fi-ai-mservice", new Object[0]), e.getMessage())));
        }
        return new HashMap<String,String>();
	}
	
	/**
	 * 平台申请互斥锁
	 * @param entityKey
	 * @param billids
	 * @param minute
	 * @return
	 */
	public static Set<Long> requireMutex(String entityKey,Set<Long> billids,int minute) {
		Set<Long> lockIDs=new HashSet<Long>();
		Set<Long> failedLockIDs=new HashSet<Long>();
		// An empty input returns an empty set without contacting the mutex service.
		if(billids.size() == 0) {
			return lockIDs;
		}
		boolean isStrict = true;// 是否支持升级和降级锁
		String netGroupId = "vchtempleteEdit";// 数据对象的操作分组，使用同一分组的用户才会进行互斥。例如，财务分组、销售分组；
		List<Map<String,Object>> mutexRequireList = new ArrayList<Map<String,Object>>(billids.size());
		for(Long billid:billids) {
			Map<String,Object> requireParam = new HashMap<String,Object>(8);
			requireParam.put(MUTEX_DATAOBJID, billid.toString());
			requireParam.put(MUTEX_GROUPID, netGroupId);
			requireParam.put(MUTEX_ENTITYKEY, entityKey);
			requireParam.put(MUTEX_OPERATIONKEY,VCHTEMPLETE);
			requireParam.put(MUTEX_ISSTRICT, isStrict);// 是否支持升级和降级锁
			mutexRequireList.add(requireParam);
		}
		try (DataMutex dataMutex=DataMutex.create()) {
			Map<String,Boolean> mutexResult =dataMutex.batchrequire(mutexRequireList);
			// Captured once, so every age check in this call, including the retry pass, measures
			// against the same instant.
			long now = System.currentTimeMillis();
			// Shared across all getFailedLock calls below, so each lock holder's name is loaded at
			// most once per request.
			Map<Long,String> userName = new HashMap<Long,String>(2);
			List<Long> failIDs = new ArrayList<Long>(8);
			for(Map.Entry<String, Boolean> mutexItem: mutexResult.entrySet()) {
				String objId = mutexItem.getKey();
				Boolean ret = mutexItem.getValue();
				Long ID=0L;
				ID=Long.valueOf(objId);
				// The result keys are the ID strings sent in the request, parsed back to Long;
				// true means this caller now holds the lock.
				if(ret) {
					lockIDs.add(ID);
				} else {
					failIDs.add(ID);
				}
			}
			//需要释放的互斥锁单据
			Set<Long> toReleaseSet= new HashSet<Long>(8);
			for(Long failID:failIDs) {
				// Only IDs whose lock has outlived the minute limit come back here; recently
				// locked IDs stay refused.
				toReleaseSet.addAll(getFailedLock(dataMutex,failID,netGroupId,entityKey,now,minute,userName));
			}
			//存在超时需要释放的互斥锁
			if(toReleaseSet.size()>0) {
				// Old locks are released before the re-request so the retry can succeed; it can
				// still fail if another caller takes the lock in between.
				batchRelease(entityKey,toReleaseSet);
				//重新请求互斥锁
				mutexRequireList = new ArrayList<Map<String,Object>>(toReleaseSet.size());
				for(Long billid:toReleaseSet) {
					Map<String,Object> requireParam = new HashMap<String,Object>(8);
					requireParam.put(MUTEX_DATAOBJID, billid.toString());
					requireParam.put(MUTEX_GROUPID, netGroupId);
					requireParam.put(MUTEX_ENTITYKEY, entityKey);
					requireParam.put(MUTEX_OPERATIONKEY,VCHTEMPLETE);
					requireParam.put(MUTEX_ISSTRICT, isStrict);// 是否支持升级和降级锁
					mutexRequireList.add(requireParam);
				}
				//再次申请互斥锁
				mutexResult =dataMutex.batchrequire(mutexRequireList);
				for(Map.Entry<String, Boolean> mutexItem: mutexResult.entrySet()) {
					String objId = mutexItem.getKey();
					Boolean ret = mutexItem.getValue();
					Long ID=0L;
					ID=Long.valueOf(objId);
					if(ret) {
						lockIDs.add(ID);
					}else {
						failedLockIDs.add(ID);
					}
				}
				//如果有失败的互斥锁
				if(!failedLockIDs.isEmpty()) {
					// The returned set is not used here; these calls serve to log the holder and
					// lock time of each ID that is still refused.
					for(Long id : failedLockIDs) {
						//获取被互斥锁定用户信息
						getFailedLock(dataMutex,id,netGroupId,entityKey,now,minute,userName);
					}
				}
			}
        } catch (Exception e) {
        	//释放互斥锁
			MutexRequireUtil.batchRelease(entityKey, lockIDs);
			// Any failure in the block is rethrown as a KDException, after the locks gained so far
			// are handed to MutexRequireUtil.batchRelease.
			ErrorCode ec = new ErrorCode(
					"MUTEX_REQUIRE_ERROR",
					String.format(
							ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexVchTempleteUtil_06", "fi-ai-mservice",
									new Object[0]),
							e.getMessage()));
			throw new KDException(e, ec);
        }
		// Holds only the IDs this call locked; the caller passes them to batchRelease when done.
		return lockIDs;
	}
	/**
	 * 平台申请互斥锁重载，单据ID为基础类型
	 * @param billids
	 * @param entityKey
	 * @param minute
	 * @return
	 */
	public static Set<Object> requireMutex(Set<Object> billids,String entityKey,int minute) {
		// Each element is converted through its string form, so Integer 7 and "7" both become 7L;
		// a non-numeric value throws NumberFormatException.
		Set<Long> bills = new HashSet<Long>(billids.size());
		for(Object o:billids) {
			bills.add(Long.valueOf(o.toString()));
		}
		// The elements are the Long IDs, typed as Object.
		return requireMutex(entityKey,bills,minute).stream().collect(Collectors.toSet());
	}
	
	/**
	 * 释放互斥锁
	 * @param entityNumber
	 * @param lockIDs
	 */
	public static void batchRelease(String entityNumber,Set<Long> lockIDs) {
		String netGroupId="vchtempleteEdit";//数据对象的操作分组，使用同一分组的用户才会进行互斥。例如，财务分组、销售分组；
		// An empty set does nothing and opens no mutex connection.
		if(!(lockIDs.isEmpty())){
			List<Map<String,Object>> mutexRequireList = new ArrayList<Map<String,Object>>(lockIDs.size());
			for(Long lockID:lockIDs) {
				Map<String,Object> requireParam = new HashMap<String,Object>(8);
				requireParam.put(MUTEX_DATAOBJID, lockID.toString());
				requireParam.put(MUTEX_GROUPID, netGroupId);
				requireParam.put(MUTEX_ENTITYKEY, entityNumber);
				requireParam.put(MUTEX_OPERATIONKEY,VCHTEMPLETE);
				mutexRequireList.add(requireParam);
			}
			try (DataMutex dataMutex=DataMutex.create()) {
				// A lock that could not be released is only logged; the method does not throw for
				// it.
				Map<String, Boolean>  releaseResult= dataMutex.batchRelease(mutexRequireList);
				for(Map.Entry<String, Boolean> releaseItem: releaseResult.entrySet()) {
					boolean releaseRet = releaseItem.getValue();
					String objId = releaseItem.getKey();
					if(!releaseRet) {
						logger.info("释放数据对象["+objId+"]互斥锁失败.");
					}
				}
			}catch (IOException e) {
				throw new KDException(
        			e,
        			new ErrorCode(
	        			"MUTEX_REQUIRE_ERROR",
						String.format(ResManager.loadKDString("释放数据对象互斥锁出错;err:%s", "MutexVchTempleteUtil_01",
								"fi-ai-mservice", new Object[0]), e.getMessage())));
	        }
		}
	}
	
	/**
	 * 获取用户名称
	 * @param userName
	 * @param userid
	 * @return
	 */
	private static String getName(Map<Long,String> userName,Long userid) {
		// The empty string for a user that is not found is cached too, so that user is not loaded
		// again with the same map.
		String uName = userName.computeIfAbsent(userid, uid -> {
			DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
			if (userObj != null) {
				return userObj.getString("name");
			} else {
				return "";
			}
		});
		return uName;
	}
	
	/**
	 * 获取锁定信息，判断是否要释放
	 * @param dataMutex
	 * @param failID
	 * @param netGroupId
	 * @param entityKey
	 * @param now
	 * @param minute
	 * @param userName
	 * @return 需要释放互斥锁的ID
	 */
	private static Set<Long> getFailedLock(DataMutex dataMutex,Long failID,String netGroupId,String entityKey,long now,int minute,Map<Long,String> userName){
		Set<Long> toReleaseSet= new HashSet<Long>(8);
		Map<String, String> lockInfo= dataMutex.getLockInfo(failID.toString(), netGroupId, entityKey);
		StringBuilder sb = new StringBuilder();
		if(lockInfo!=null) {
			// The lock info must carry a numeric "userid"; otherwise Long.valueOf throws.
			Long userid=Long.valueOf(lockInfo.get("userid"));
			String timeStr = lockInfo.get("lockedTime");
			// Stays 0 when "lockedTime" is absent, which skips the age check and leaves the time
			// out of the message.
			long timeL=0;
			if(timeStr!=null) {
				timeL=Long.parseLong(timeStr);
				// Example: minute=60 gives 3,600,000 ms, so a lock taken 4,000,000 ms before now
				// is marked for release, while one taken 1,000,000 ms before is not.
				if(now-timeL>minute*60*1000) {//超过指定分钟数，自动解锁
					logger.info("修改单据锁定超过1小时，自动解锁，"+entityKey+"单据ID："+failID);
					toReleaseSet.add(failID);
				}
			}
			// The message reads the holder's name, then "在" with the formatted lock time when
			// known, then "锁定".
			sb.append(ResManager.loadKDString("该对象被用户", "MutexVchTempleteUtil_02", "fi-ai-mservice", new Object[0]));
			String uName = getName(userName,userid);
			sb.append(uName);
			if(timeL!=0) {
				sb.append(ResManager.loadKDString("在", "MutexVchTempleteUtil_03", "fi-ai-mservice", new Object[0])).append(timesdf.format(new Date(timeL)));
			}
			sb.append(ResManager.loadKDString("锁定", "MutexVchTempleteUtil_04", "fi-ai-mservice", new Object[0]));
		}else {
			sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexVchTempleteUtil_05", "fi-ai-mservice", new Object[0]));
		}
		logger.info(sb.toString());
		// Empty, or holding only failID when its lock is stale.
		return toReleaseSet;
	}
}
