/*
 * Assembles a SourceBillInfo for a selected source bill. It fills in the entity's display name,
 * its business application id and name, the DAP configuration, and the list of voucher-building
 * plugins. The common extension plugin is chosen once in the constructor, from the vchExtPlugin
 * system parameter or else a default class. The plugin rows configured for each entity number are
 * cached in the instance, so each entity is queried only once per helper.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.SourceBillCyType;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.util.SysParamConfig;

public class SourceBillHelper {
    private static String EntityId_PlugIn = "ai_buildvchplugin";
    /**
     * Maps an entity number to its configured plugins. Empty lists are cached too, so an entity
     * with no plugin rows is not queried again.
     */
    private Map<String, List<Plugin>> pluginDefines = new HashMap();
    private Plugin commonPlugin;
    private Plugin billBVPlugin = null;

    public Plugin getCommonPlugin() {
        return this.commonPlugin;
    }

    public SourceBillHelper() {
        this.billBVPlugin = new Plugin();
        this.billBVPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.BillBVPlugin");
        this.billBVPlugin.setEnabled(true);
        billBVPlugin.setType(0);
        // When this system parameter has a value, that value becomes the common plugin's class
        // name. Otherwise a DefaultVchPlugin definition with type 0 is used.
        String value = SysParamConfig.get("vchExtPlugin");
        if(null!=value){
            Plugin plugin = new Plugin();
            plugin.setClassName(value);
            plugin.setEnabled(true);
            this.commonPlugin = plugin;
        }else{
            Plugin defaultVchPlugin = new Plugin();
            defaultVchPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.DefaultVchPlugin");
            defaultVchPlugin.setEnabled(true);
            defaultVchPlugin.setType(0);
            this.commonPlugin = defaultVchPlugin;
        }
    }

    public static MainEntityType getMainEntityType(String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        return mainEntityType;
    }

    /**
     * Returns the id of the first business application whose number matches, or null when none is
     * found.
     */
    private String getBizappByNum(String num){
        QFilter bizappidQfilter = new QFilter("number", "=", num);
        DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[] { bizappidQfilter });
        if(bizappObj==null|| bizappObj.size()==0){
            return null;
        }
        return bizappObj.get(0).getString("id");
    }

    public SourceBillInfo LoadSourceBillInfor(SelectedSourceBill selectedBill) {
        SourceBillInfo sourceBill = new SourceBillInfo();
        sourceBill.setEntityNumber(selectedBill.getEntityNumber());
        sourceBill.setEventClassID(selectedBill.getEventClassID());
        MainEntityType mainEntityType = getMainEntityType(selectedBill.getEntityNumber());
        sourceBill.setBillName(mainEntityType.getDisplayName());
        this.LoadPluginDefines(sourceBill);
        sourceBill.setBillIds(selectedBill.getBillIds());
        sourceBill.setCyType(SourceBillCyType.UnKnown);
        sourceBill.setIgnoreBillNetControl(false);
        sourceBill.setHsCalculate(false);
        // The entity's app id from metadata is used as the number to look up, and a null result
        // makes getBizAppName fall back to the entity object record.
        sourceBill.setBizAppId(getBizappByNum(mainEntityType.getAppId()));
        sourceBill.setBizAppName(getBizAppName(sourceBill.getBizAppId(),sourceBill.getEntityNumber()));
        sourceBill.setUnionType(selectedBill.getUnionType());
        sourceBill.setUnionFields(selectedBill.getUnionFields());
        //业务场景的id
        if("ai_event".equals(selectedBill.getEntityNumber())){
            sourceBill.setConfig(DapCache.getDapConfigCache("ai_eventclass", sourceBill.getEventClassID()));
        }else{
            sourceBill.setConfig(DapCache.getDapConfigCache(selectedBill.getEntityNumber()));
        }
        sourceBill.setMultiDap(selectedBill.isMultiDap());
        sourceBill.setIgnoreTemplateUnique(selectedBill.isIgnoreTemplateUnique());
        sourceBill.setMergeCode(selectedBill.getMergeCode());
        return sourceBill;
    }

    private String getBizAppName(String bizAppId ,String entityNumber){
        String appName;
        if(bizAppId==null){
            //bizAppId等于null暂时简单处理
            DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber,"bos_entityobject","bizappid.id,bizappid.name");
            appName = entityInfo.getString("bizappid.name");
        }else {
            DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
            appName = bizapp.getString("name");
        }
        return appName;
    }


    /**
     * Builds the plugin order: BillBVPlugin first, then the entity's configured plugins. The list
     * is appended to whatever pluginDefines already holds, and the common plugin is stored
     * separately as the extension plugin.
     */
    private void LoadPluginDefines(SourceBillInfo sourceBill) {
        List<Plugin> plugins = new ArrayList();
        plugins.add(this.billBVPlugin);
        sourceBill.setVchExtPluginDefine(this.commonPlugin);//获取平台插件
        if (this.pluginDefines.containsKey(sourceBill.getEntityNumber())) {
            plugins.addAll(this.pluginDefines.get(sourceBill.getEntityNumber()));
        } else {
            // Plugin rows are matched on their source-bill id being equal to the entity number.
            QFilter qFilter = new QFilter("FSourceBill.id", "=", sourceBill.getEntityNumber());
            QFilter[] filters = new QFilter[] {qFilter};
            DynamicObject[] objs = BusinessDataServiceHelper.load(EntityId_PlugIn, "id,fplugin,fenabled", filters);
            List<Plugin> list = new ArrayList(objs.length);

            for (DynamicObject plugObj : objs) {
                Plugin plugin = new Plugin();
                plugin.setClassName(plugObj.getString("fplugin"));
                plugin.setEnabled(plugObj.getBoolean("fenabled"));
                list.add(plugin);
            }

            // The same list object is cached and copied into the result, so later calls for this
            // entity reuse these Plugin instances.
            this.pluginDefines.put(sourceBill.getEntityNumber(), list);
            plugins.addAll(list);
        }

        sourceBill.getPluginDefines().addAll(plugins);
    }
}
