/*
 * Holds one entry row of a voucher while it is built and when it is turned into stored data. Each
 * amount is kept once, as an original-currency and a local-currency value with one shared
 * direction. The debit and credit accessors split that pair into the four stored columns, and fold
 * a nonzero column value back into it. Getters marked with SimplePropertyAttribute carry a column
 * alias and SQL type. The unmarked fields are working state used during building, such as flex
 * data, the auto-calculation flags, merge and balance flags, and the template entry link.
 * AbstractVoucher.toDynamicObjectVoucher reads these getters to fill each entry of the voucher's
 * entry collection.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.flex.FlexEntireData;
import kd.fi.ai.ComAssistResultDataCol;

/**
 * Entry row shared by business and general-ledger vouchers: account and its assist dimensions,
 * currency and rates, the amount on one side (direction 1 debit, -1 credit), quantity and price,
 * cash-flow items, and the template entry it was built from. A subclass names its table and the
 * columns that only its table has.
 */
public abstract class AbstractVoucherEntry implements IVoucherEntry, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0L, not null, and is written as the entry's "id" by toDynamicObjectVoucher, so a
     * row that was never given an id still writes a number.
     */
    private Long entryId = 0L;
    /**
     * No default, so this stays null until set, unlike entryId and the other Long ids of the row,
     * which start at 0L.
     */
    private Long id;
    private int seq;
    private long accountId;
    /**
     * Starts at 0L and is what toDynamicObjectVoucher writes as "assgrp". The flex data in
     * grpFlexData is not written there, so only this id reaches that field.
     */
    private Long assgrpId = 0L;
    private FlexEntireData grpFlexData;
    private boolean cashAcct;
    private Date expireDate;
    private String businessNum;
    private Long maincfitemID = 0L;
    private Long maincfassgrp = 0L;
    private FlexEntireData mainGrpFlexData;
    /**
     * The BigDecimal fields start at ZERO rather than null, so a row whose amounts were never set
     * still reads as zero. Their setters accept null, and only the debit and credit getters below
     * guard against that with nvl.
     */
    private BigDecimal maincfamount = BigDecimal.ZERO;
    private Long supcfitemID = 0L;
    private BigDecimal supcfamount = BigDecimal.ZERO;
    private long oriCurrencyId;
    private boolean autoCalRate;
    private BigDecimal localExchangeRate = BigDecimal.ZERO;
    /**
     * No column alias, and toDynamicObjectVoucher writes only the local rate, so this value is not
     * written into the entry there.
     */
    private BigDecimal reportExchangeRate = BigDecimal.ZERO;
    private boolean autoCalOriAmount;
    private BigDecimal oriAmount = BigDecimal.ZERO;
    private boolean autoCalLocalAmount;
    private BigDecimal localAmount = BigDecimal.ZERO;
    /**
     * A new row is a debit row. The split getters act only on 1 and -1; any other value makes all
     * four debit and credit getters return zero. toDynamicObjectVoucher writes this number as a
     * string into "entrydc", so a debit row writes "1".
     */
    private int dcDirectory = 1;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private long unitId;
    private BigDecimal reportDebit = BigDecimal.ZERO;
    private BigDecimal reportCredit = BigDecimal.ZERO;
    private long mainOrgCurrencyId;
    private long profit;
    private String uniqueKey;
    private String tplEntryId;
    private int tplEntrySeq;
    private boolean automatic;
    private Long bookId;
    private Long periodId;
    /**
     * May be null. toDynamicObjectVoucher skips it then; otherwise it writes each result value
     * into the field "comassist" plus the value's seq plus "_id".
     */
    private ComAssistResultDataCol comAssist;
    private Long sourceBillEntryID = 0L;
    private boolean needMerge;
    private String tmpGuid;
    private boolean autoBal;
    private String acctItemsContext;
    private String description;

    /**
     * Assist-dimension values of the account by flex property.
     */
    private Map<String, Object> flexData = new HashMap<>();

    /**
     * Primary-key column of the entry table, while getId below maps the owning voucher's key
     * column.
     */
    @Override
    @SimplePropertyAttribute(alias = "FEntryId", dbType = Types.BIGINT, isPrimaryKey = true)
    public Long getEntryId() {
        return entryId;
    }

    @Override
    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Id of the voucher the row belongs to.
     */
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Written as the entry's "seq" by toDynamicObjectVoucher. The value comes only from the
     * setter; nothing in the row numbers itself.
     */
    @SimplePropertyAttribute(alias = "FSeq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute(alias = "FAccountId", dbType = Types.BIGINT)
    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * Id of the assist-dimension group (flex data) of the account.
     */
    @SimplePropertyAttribute(alias = "FAssgrpId", dbType = Types.BIGINT)
    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    /**
     * Assist-dimension values of the account, saved as a flex group when the voucher is saved.
     */
    public FlexEntireData getGrpFlexData() {
        return grpFlexData;
    }

    public void setGrpFlexData(FlexEntireData grpFlexData) {
        this.grpFlexData = grpFlexData;
    }

    /**
     * Whether the account is a cash, bank or cash-equivalent account.
     */
    public boolean isCashAcct() {
        return cashAcct;
    }

    public void setCashAcct(boolean cashAcct) {
        this.cashAcct = cashAcct;
    }

    @SimplePropertyAttribute(alias = "FExpireDate", dbType = Types.TIMESTAMP)
    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    @SimplePropertyAttribute(alias = "FBusinessNum", dbType = Types.VARCHAR)
    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    /**
     * Main cash-flow item.
     */
    @SimplePropertyAttribute(alias = "FMainCfItemId", dbType = Types.BIGINT)
    public Long getMaincfitemID() {
        return maincfitemID;
    }

    public void setMaincfitemID(Long maincfitemID) {
        this.maincfitemID = maincfitemID;
    }

    /**
     * Assist-dimension group of the main cash-flow item.
     */
    @SimplePropertyAttribute(alias = "FMainCfAssgrpId", dbType = Types.BIGINT)
    public Long getMaincfassgrp() {
        return maincfassgrp;
    }

    public void setMaincfassgrp(Long maincfassgrp) {
        this.maincfassgrp = maincfassgrp;
    }

    public FlexEntireData getMainGrpFlexData() {
        return mainGrpFlexData;
    }

    public void setMainGrpFlexData(FlexEntireData mainGrpFlexData) {
        this.mainGrpFlexData = mainGrpFlexData;
    }

    @SimplePropertyAttribute(alias = "FMainCfAmount", dbType = Types.DECIMAL)
    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    /**
     * Supplementary cash-flow item.
     */
    @SimplePropertyAttribute(alias = "FSupCfItemId", dbType = Types.BIGINT)
    public Long getSupcfitemID() {
        return supcfitemID;
    }

    public void setSupcfitemID(Long supcfitemID) {
        this.supcfitemID = supcfitemID;
    }

    @SimplePropertyAttribute(alias = "FSupCfAmount", dbType = Types.DECIMAL)
    public BigDecimal getSupcfamount() {
        return supcfamount;
    }

    public void setSupcfamount(BigDecimal supcfamount) {
        this.supcfamount = supcfamount;
    }

    @SimplePropertyAttribute(alias = "FCurrencyId", dbType = Types.BIGINT)
    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public boolean isAutoCalRate() {
        return autoCalRate;
    }

    public void setAutoCalRate(boolean autoCalRate) {
        this.autoCalRate = autoCalRate;
    }

    @SimplePropertyAttribute(alias = "FLocalRate", dbType = Types.DECIMAL)
    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public BigDecimal getReportExchangeRate() {
        return reportExchangeRate;
    }

    public void setReportExchangeRate(BigDecimal reportExchangeRate) {
        this.reportExchangeRate = reportExchangeRate;
    }

    public boolean isAutoCalOriAmount() {
        return autoCalOriAmount;
    }

    public void setAutoCalOriAmount(boolean autoCalOriAmount) {
        this.autoCalOriAmount = autoCalOriAmount;
    }

    /**
     * Amount in the original currency, on the side given by the direction.
     */
    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    public boolean isAutoCalLocalAmount() {
        return autoCalLocalAmount;
    }

    public void setAutoCalLocalAmount(boolean autoCalLocalAmount) {
        this.autoCalLocalAmount = autoCalLocalAmount;
    }

    /**
     * Amount in the local currency, on the side given by the direction.
     */
    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    /**
     * Direction: 1 debit, -1 credit.
     */
    public int getDcDirectory() {
        return dcDirectory;
    }

    /**
     * No range check is made, so a caller must pass 1 or -1, or the row reads as zero on both
     * sides.
     */
    public void setDcDirectory(int dcDirectory) {
        this.dcDirectory = dcDirectory;
    }

    @SimplePropertyAttribute(alias = "FQuantity", dbType = Types.DECIMAL)
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    @SimplePropertyAttribute(alias = "FPrice", dbType = Types.DECIMAL)
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @SimplePropertyAttribute(alias = "FMeasureUnitId", dbType = Types.BIGINT)
    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getReportDebit() {
        return reportDebit;
    }

    public void setReportDebit(BigDecimal reportDebit) {
        this.reportDebit = reportDebit;
    }

    public BigDecimal getReportCredit() {
        return reportCredit;
    }

    public void setReportCredit(BigDecimal reportCredit) {
        this.reportCredit = reportCredit;
    }

    public long getMainOrgCurrencyId() {
        return mainOrgCurrencyId;
    }

    public void setMainOrgCurrencyId(long mainOrgCurrencyId) {
        this.mainOrgCurrencyId = mainOrgCurrencyId;
    }

    /**
     * Profit center.
     */
    public long getProfit() {
        return profit;
    }

    public void setProfit(long profit) {
        this.profit = profit;
    }

    /**
     * Key of the source row the entry was built from.
     */
    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * Id of the template entry the row was built from.
     */
    public String getTplEntryId() {
        return tplEntryId;
    }

    public void setTplEntryId(String tplEntryId) {
        this.tplEntryId = tplEntryId;
    }

    public int getTplEntrySeq() {
        return tplEntrySeq;
    }

    public void setTplEntrySeq(int tplEntrySeq) {
        this.tplEntrySeq = tplEntrySeq;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Common assist values (seq 1 and 2) of the row.
     */
    public ComAssistResultDataCol getComAssist() {
        return comAssist;
    }

    public void setComAssist(ComAssistResultDataCol comAssist) {
        this.comAssist = comAssist;
    }

    public Long getSourceBillEntryID() {
        return sourceBillEntryID;
    }

    public void setSourceBillEntryID(Long sourceBillEntryID) {
        this.sourceBillEntryID = sourceBillEntryID;
    }

    /**
     * Whether rows of the same group are merged into one.
     */
    public boolean isNeedMerge() {
        return needMerge;
    }

    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    /**
     * Temporary guid that keeps rows that must not merge apart.
     */
    public String getTmpGuid() {
        return tmpGuid;
    }

    public void setTmpGuid(String tmpGuid) {
        this.tmpGuid = tmpGuid;
    }

    /**
     * Whether the row takes the balance difference of the voucher.
     */
    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    public String getAcctItemsContext() {
        return acctItemsContext;
    }

    public void setAcctItemsContext(String acctItemsContext) {
        this.acctItemsContext = acctItemsContext;
    }

    @SimplePropertyAttribute(alias = "FEDescription", dbType = Types.VARCHAR)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the row's own map, so entries put into it by a caller change this row.
     */
    public Map<String, Object> getFlexData() {
        return flexData;
    }

    /**
     * Local amount on the debit side; zero for a credit row.
     */
    @SimplePropertyAttribute(alias = "FDebitLocal", dbType = Types.DECIMAL)
    public BigDecimal getLocalDebit() {
        // Example: with direction 1 and localAmount 250, this returns 250 and getLocalCredit
        // returns 0. With direction -1, this returns 0 and getLocalCredit returns 250. A null
        // localAmount reads as zero on either side.
        return dcDirectory == 1 ? nvl(localAmount) : BigDecimal.ZERO;
    }

    /**
     * Sets a debit local amount read back from storage; a zero amount leaves the row unchanged.
     */
    public void setLocalDebit(BigDecimal amount) {
        // Zero or null is skipped so that reading a stored debit and credit pair works in either
        // order. With debit 0 and credit 80, this call changes nothing and setLocalCredit(80) sets
        // direction -1 with amount 80.
        if (amount != null && amount.signum() != 0) {
            // The direction is shared with the original amount, so this also moves oriAmount to
            // the debit side. A row cannot be debit in local currency and credit in the original
            // currency.
            this.dcDirectory = 1;
            this.localAmount = amount;
        }
    }

    /**
     * Local amount on the credit side; zero for a debit row.
     */
    @SimplePropertyAttribute(alias = "FCreditLocal", dbType = Types.DECIMAL)
    public BigDecimal getLocalCredit() {
        // Mirror of getLocalDebit. It returns the local amount only for direction -1; for 1, or
        // any other value, it returns zero.
        return dcDirectory == -1 ? nvl(localAmount) : BigDecimal.ZERO;
    }

    public void setLocalCredit(BigDecimal amount) {
        // A nonzero credit turns the whole row to credit, including its original amount; zero or
        // null leaves the row as it was.
        if (amount != null && amount.signum() != 0) {
            this.dcDirectory = -1;
            this.localAmount = amount;
        }
    }

    @SimplePropertyAttribute(alias = "FDebitOri", dbType = Types.DECIMAL)
    public BigDecimal getDebitOri() {
        // Original-currency debit column, taken from oriAmount under the same direction rule as
        // the local pair, so the two pairs always agree on side.
        return dcDirectory == 1 ? nvl(oriAmount) : BigDecimal.ZERO;
    }

    public void setDebitOri(BigDecimal amount) {
        // Writes oriAmount but takes the direction the local setters also use. The local and
        // original columns read back for one row must therefore be on the same side.
        if (amount != null && amount.signum() != 0) {
            this.dcDirectory = 1;
            this.oriAmount = amount;
        }
    }

    @SimplePropertyAttribute(alias = "FCreditOri", dbType = Types.DECIMAL)
    public BigDecimal getCreditOri() {
        // Returns the original amount only for direction -1, with a null amount read as zero.
        return dcDirectory == -1 ? nvl(oriAmount) : BigDecimal.ZERO;
    }

    public void setCreditOri(BigDecimal amount) {
        // Same skip rule as the other setters: a zero credit column read back does not clear a
        // debit set from its partner column.
        if (amount != null && amount.signum() != 0) {
            this.dcDirectory = -1;
            this.oriAmount = amount;
        }
    }

    /**
     * Lets the split getters return ZERO instead of null when an amount was set to null, so
     * callers of the debit and credit getters do not have to check for null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
