package kd.fi.ai.mservice.builder.plugin;

import kd.fi.ai.builder.plugin.AbstractBuildVchPlugin;

/**
 * The build plug-in SourceBillHelper gives every source bill type; it keeps the base's events.
 */
public class BillBVPlugin extends AbstractBuildVchPlugin {
}
