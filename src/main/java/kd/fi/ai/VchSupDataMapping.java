package kd.fi.ai;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * One factor of a supplementary cash-flow item mapping; same shape as a main item mapping row.
 */
@DataEntityTypeAttribute(name = "VchSupDataMapping")
public class VchSupDataMapping extends VchMainDataMapping {

    /**
     * Adds no fields. It exists so that its rows carry their own type name, VchSupDataMapping.
     */
    private static final long serialVersionUID = 1L;
}
