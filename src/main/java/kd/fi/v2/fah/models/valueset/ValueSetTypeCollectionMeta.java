package kd.fi.v2.fah.models.valueset;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;

/**
 * Field definition of a value set type: the flex field group of the value set.
 */
public class ValueSetTypeCollectionMeta extends FlexFieldGrpCfg {
}
