// Stand-in for the host platform: what is done to a voucher.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create
}
