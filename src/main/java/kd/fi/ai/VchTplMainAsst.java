package kd.fi.ai;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Main cash-flow dimension setting of a template entry; same shape as the dimension setting.
 */
@DataEntityTypeAttribute(name = "VchTplMainAsst")
public class VchTplMainAsst extends VchTplAsst {

    /**
     * Adds nothing to VchTplAsst; only the registered entity type name differs.
     */
    private static final long serialVersionUID = 1L;
}
