package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Validator of the delete of business vouchers (event-library vouchers). Business vouchers may
 * always be deleted: the voucher-building code deletes them itself when it rolls a run back, and
 * their general-ledger vouchers are deleted through their own operation. The class name also tags
 * the queries of the general-ledger voucher delete check.
 */
public class BizVoucherDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Nothing to refuse: see the class comment.
    }
}
