/*
 * Operation plug-in that adds the source bill, template, bill type and voucher id fields to the
 * properties loaded for the operation. It also registers a GenerateBizVoucherValidator with the
 * operation's validators.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class GenerateBizVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("sourcebillid");
        keys.add("vchtemplateid");
        keys.add("billtype");
        keys.add("voucherid");
        keys.add("bizvoucherid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new GenerateBizVoucherValidator());
    }
}
