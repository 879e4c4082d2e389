package kd.fi.ai.builder.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.Plugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;

/**
 * The voucher build plug-ins of a source bill, created from its plug-in list, and the events fired
 * on them in list order. Disabled entries are left out, as are classes that cannot be created or
 * are not voucher build plug-ins (the list may also name plug-ins of other kinds).
 */
public class BuildVchPlugProxy {

    private static final Log log = LogFactory.getLog(BuildVchPlugProxy.class);

    private final List<AbstractBuildVchPlugin> plugins = new ArrayList<>();

    /**
     * Plug-in that added each custom entity, by entity key; it loads the entity's rows.
     */
    private final Map<String, AbstractBuildVchPlugin> custEntityOwners = new HashMap<>();

    public BuildVchPlugProxy(List<Plugin> pluginDefines) {
        // With a null list the proxy holds no plug-ins, and every Fire method then does nothing.
        if (pluginDefines == null) {
            return;
        }
        for (Plugin define : pluginDefines) {
            // Null, disabled and class-less entries are skipped without a log line.
            if (define == null || !define.isEnabled() || define.getClassName() == null) {
                continue;
            }
            AbstractBuildVchPlugin plugin = create(define.getClassName());
            if (plugin != null) {
                plugins.add(plugin);
            }
        }
    }

    private static AbstractBuildVchPlugin create(String className) {
        try {
            // Trimmed, so spaces around the configured class name don't stop the class loading.
            Class<?> type = Class.forName(className.trim());
            // A class that loads but is not a build plug-in gives null with no warning, unlike a
            // class that fails to load.
            if (!AbstractBuildVchPlugin.class.isAssignableFrom(type)) {
                return null;
            }
            // Needs a no-argument constructor. A missing or inaccessible constructor, or one that
            // throws, falls into the catch below, and the plug-in is left out.
            return (AbstractBuildVchPlugin) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            log.warn("--DAP--voucher build plug-in " + className + " is left out: " + e);
            return null;
        }
    }

    public void FireBuildBillFilter(BuildBillFilterEventArgs eventArgs) {
        // Nothing is caught here: an exception from one plug-in stops the later plug-ins.
        for (AbstractBuildVchPlugin plugin : plugins) {
            plugin.BuildBillFilter(eventArgs);
        }
    }

    /**
     * Lets every plug-in add custom entities and fields to the task, and notes which plug-in added
     * which custom entity.
     */
    public void FireAddCustFields(ISingleTaskContext taskContext) {
        // Reset on each call, so entities from an earlier task are not credited to a plug-in.
        custEntityOwners.clear();
        for (AbstractBuildVchPlugin plugin : plugins) {
            // Each plug-in is credited only with keys that are new after its call. A key it
            // replaces keeps its earlier owner.
            Set<String> before = new HashSet<>(taskContext.getCustEntities().keySet());
            plugin.AddCustFields(taskContext);
            for (String entityKey : taskContext.getCustEntities().keySet()) {
                if (!before.contains(entityKey)) {
                    custEntityOwners.put(entityKey, plugin);
                }
            }
        }
    }

    /**
     * Has the plug-in that added the custom entity load its rows.
     */
    public void FireLoadCustEntityRows(ISingleTaskContext taskContext, SelectedSourceEntity sourceEntity,
            SelectedCustEntity custEntity) {
        AbstractBuildVchPlugin owner = custEntityOwners.get(custEntity.getCustEntity().getEntityKey());
        // An entity no plug-in added in the last FireAddCustFields gets no rows loaded, without
        // any error.
        if (owner != null) {
            owner.LoadCustEntityRows(taskContext, sourceEntity, custEntity);
        }
    }

    public void fireValidataVoucher(ValidateVoucherEventArgs eventArgs) {
        // Every plug-in runs, even after an earlier one set the voucher invalid, so a later
        // plug-in can overwrite the flag, message or level.
        for (AbstractBuildVchPlugin plugin : plugins) {
            plugin.validataVoucher(eventArgs);
        }
    }
}
