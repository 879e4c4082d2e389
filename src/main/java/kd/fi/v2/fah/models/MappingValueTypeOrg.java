package kd.fi.v2.fah.models;

import kd.fi.v2.fah.models.modeling.base.BasePropModelCfg;

/**
 * An org enabled for a mapping type; id, number and name are those of the org.
 */
public class MappingValueTypeOrg extends BasePropModelCfg {

    /**
     * Stored as given; nothing here checks it against known org types.
     */
    protected String orgtype;

    protected boolean custom;

    /**
     * @param orgId       org id
     * @param orgNumber   org number
     * @param orgName     org name
     * @param description description
     * @param orgtype     org type
     * @param isCustom    whether the org was added by the user
     */
    public MappingValueTypeOrg(long orgId, String orgNumber, String orgName, String description, String orgtype,
                               boolean isCustom) {
        super(orgId, orgNumber, orgName);
        // The superclass constructor takes only id, number and name, so the inherited description
        // field is set directly.
        this.description = description;
        this.orgtype = orgtype;
        this.custom = isCustom;
    }

    public String getOrgtype() {
        return orgtype;
    }

    public boolean isCustom() {
        return custom;
    }
}
