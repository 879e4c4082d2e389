// Stand-in for the host platform: the modules of the voucher-generation caches.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    GenerateVoucherTaskProcess, aiBuildVchWizard, accSys
}
