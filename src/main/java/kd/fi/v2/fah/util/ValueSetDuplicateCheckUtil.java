/*
 * Runs DuplicateMappingChecker for one mapping type and records the result through
 * MappingValueDao. It sets the type status flag and the value row statuses, then returns the
 * checker's map from organization id to groups of duplicate row numbers.
 */
package kd.fi.v2.fah.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.services.DuplicateMappingChecker;

public class ValueSetDuplicateCheckUtil {

    public static Map<Long, List<Set<Integer>>> checkDuplicate(Long typeId){

        DuplicateMappingChecker duplicateMappingChecker = new DuplicateMappingChecker();

        PairTuple<Map<Long, List<Set<Integer>>>, List<Long>> result = duplicateMappingChecker.checkSingleValueDuplicate(typeId);

        Map<Long, List<Set<Integer>>> checkResultMap = result.getKey();

        List<Long> ids = result.getValue();

        MappingValueDao dao = new MappingValueDaoImpl();

        // With no duplicates, the type status is set to "0" only when ids is null, while row
        // statuses are updated by type id in both cases.
        if(checkResultMap.isEmpty()) {
            //没有重复则更新flag,并更新映射表中的状态
            if(ids == null){
                dao.updateValMapTypeStatus(typeId, "0");
            }
            dao.updateValMapValueStatusByTypeId(typeId, ids);
        }else {
            //有重复则更新flag,并按组织更新重复行的状态
            dao.updateValMapTypeStatus(typeId,"1");
            for(Map.Entry<Long, List<Set<Integer>>> entry : checkResultMap.entrySet()){
                Long org = entry.getKey();
                // Merges all duplicate groups of one organization into one set, so each row is
                // updated once for that organization.
                Set<Integer> set = new HashSet<>(16);
                entry.getValue().stream().forEach(o -> set.addAll(o));
                dao.updateValMapValueStatus(typeId, org, set, ids);
            }
        }

        return checkResultMap;
    }

}
