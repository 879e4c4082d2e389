/*
 * Looks up a data model configuration by number through the shared FAH cache manager and returns
 * it serialized as a JSON string with fastjson.
 */
package kd.fi.ai.mservice.service;

import com.alibaba.fastjson.JSON;

import kd.fi.ai.service.ExtDataModelService;
import kd.fi.v2.fah.cache.cacheservice.DataModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

public class ExtDataModelServiceImpl implements ExtDataModelService {

	@Override
	public String getDataModelByNumber(String modelNumber) {
		// The cache service is taken from the singleton instance on every call rather than held in
		// a field.
		DataModelCfgCacheService cacheService = FAHDataCacheMgr.instance.getDataModelCfgCacheService();
        DataModelCfg dataModelCfg = cacheService.loadFromCache(modelNumber);
		return JSON.toJSONString(dataModelCfg);
			
	}
}
