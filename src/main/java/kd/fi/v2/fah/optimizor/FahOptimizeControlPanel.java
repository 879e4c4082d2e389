/*
 * Reads accounting engine feature switches from configuration. The mutex lock switch defaults to
 * on and the base property default value switch defaults to off.
 */
package kd.fi.v2.fah.optimizor;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bd.util.data.IDataValueUtil;

public class FahOptimizeControlPanel {
    private static final String MutexLock_Enable_Switch = "fi.fah.mutexlock.enable";
    private static final String Enable_BasePropDefaultValue_Switch="fi.fah.enable.BasePropDefaultValue";

    /**
     * 是否使用会计引擎的互斥锁
     */
    public static boolean isMutexLock_Enabled() {
        // 默认打开
        return getSysPropertyBoolean(MutexLock_Enable_Switch, true);
    }

    /**
     * 是否返回未赋值的默认字段值
     */
    public static boolean isBasePropDefaultValue_Enabled() {
        // 默认关闭
        return getSysPropertyBoolean(Enable_BasePropDefaultValue_Switch, false);
    }


    public static Boolean getSysPropertyBoolean(String propertyName, Boolean defaultValue) {
        // 优先读取租户级配置，未配置时再读取全局配置
        String val = ConfigurationUtil.getString(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
        if (null == val) {
            // The global key is read only when no tenant key exists. Its default is converted to
            // text here, so a null defaultValue would throw on unboxing.
            return IDataValueUtil.getBoolean(ConfigurationUtil.getString(propertyName, defaultValue ? "true" : "false"));
        }
        else {
            return IDataValueUtil.getBoolean(val);
        }
    }
}
