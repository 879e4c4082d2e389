/*
 * Registers AiEventBeinvalidValidator for this operation and loads the fields it reads: status,
 * event class, organization, paging and number.
 */
package kd.fi.ai.datamapping.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ai.validate.AiEventBeinvalidValidator;

public class AiEventBeinvalidOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AiEventBeinvalidValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("eventclass");
        e.getFieldKeys().add("eventclass_id");
        e.getFieldKeys().add("org_id");
        e.getFieldKeys().add("paging");
        e.getFieldKeys().add("number");
    }
}
