package kd.fi.ai.mservice.builder.buildresult;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Entry row of a general-ledger voucher. Rows come from the business-voucher rows merged into the
 * voucher.
 */
@DataEntityTypeAttribute(tableName = "T_GL_VoucherEntry", dbRouteKey = "gl")
public class GLVoucherEntry extends AbstractVoucherEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Direction: 1 debit, -1 credit; a column of the general-ledger table only.
     */
    @Override
    @SimplePropertyAttribute(alias = "FEntryDC", dbType = Types.VARCHAR)
    public int getDcDirectory() {
        // Overridden only to map the int direction to column FEntryDC, stored as VARCHAR.
        return super.getDcDirectory();
    }
}
