package kd.fi.ai.mservice.dtxservice.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * What the voucher write-back to the source bills is handed in the distributed transaction: the
 * bill entity, the voucher of each bill and what was done to the vouchers.
 */
public class VoucherParam implements Serializable {

    /**
     * Fixed so that instances serialized and passed across the distributed transaction stay
     * readable. Changing it breaks deserialization of instances written earlier.
     */
    private static final long serialVersionUID = 1L;

    private String billEntityNumber;

    private Map<Long, Voucher> billVoucherMap = new HashMap<>();

    private VoucherOperation voucherOperation;

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public void setBillEntityNumber(String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    /**
     * Voucher of each bill, by bill id.
     */
    public Map<Long, Voucher> getBillVoucherMap() {
        // Returns the held map itself, so callers can fill it in place.
        return billVoucherMap;
    }

    public void setBillVoucherMap(Map<Long, Voucher> billVoucherMap) {
        this.billVoucherMap = billVoucherMap;
    }

    public VoucherOperation getVoucherOperation() {
        return voucherOperation;
    }

    public void setVoucherOperation(VoucherOperation voucherOperation) {
        this.voucherOperation = voucherOperation;
    }
}
