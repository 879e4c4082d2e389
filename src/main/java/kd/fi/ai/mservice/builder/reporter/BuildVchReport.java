/*
 * Holds one voucher-build report head as a plain serializable bean: each private field has a
 * matching getter and setter that store and return the value as given, with no checks, defaults or
 * derived values. Id fields are Long wrappers, so null can mark an unset id. Several ids sit
 * beside a text field, such as glvoucher with glvoucherno, periodid with period and orgid with
 * org. The field names match property keys in BuildVchReportUtils, except that the key there for
 * sourcebillid is fsourcebillid. That class also has keys such as sourcebillnumber, accountbook
 * and vchtemplateno with no field here.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.io.Serializable;
import java.util.Date;

public class BuildVchReport implements Serializable {

	/**
	 * A fixed serialVersionUID keeps already-serialized instances readable after a recompile, as
	 * long as the field set stays compatible.
	 */
	private static final long serialVersionUID = -2048242692056804110L;

	/**
	 * Every field starts as null, and nothing in this class requires any of them to be set before
	 * a getter is called.
	 */
	private String username;
	private String opname;
	private String opdesc;
	private Date opdate;
	private String transid;
	private Long glvoucher;
	private String glvoucherno;
	private Long bizvoucher;
	private String bizvoucherno;
	private Long periodid;
	private String period;
	private String sourcesys;
	private String sourcebill;
	private String sourcebillno;
	private Long sourcebillid;
	/**
	 * buildstate, buildtype and buildvouchertype are free strings; the bean itself limits them to
	 * no set of values.
	 */
	private String buildstate;
	private Long accountbookid;
	private Long vchtemplateid;
	private String vchtemplate;
	private String buildtype;
	private String errorresult;
	private String buildvouchertype;
	private Long orgid;
	private String org;
	private String exceptioninfo;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOpname() {
		return opname;
	}

	public void setOpname(String opname) {
		this.opname = opname;
	}

	public String getOpdesc() {
		return opdesc;
	}

	public void setOpdesc(String opdesc) {
		this.opdesc = opdesc;
	}

	public Date getOpdate() {
		return opdate;
	}

	/**
	 * Stores the caller's Date object itself rather than a copy, so later changes to that Date
	 * show through getOpdate.
	 */
	public void setOpdate(Date opdate) {
		this.opdate = opdate;
	}

	public String getTransid() {
		return transid;
	}

	public void setTransid(String transid) {
		this.transid = transid;
	}

	public Long getGlvoucher() {
		return glvoucher;
	}

	public void setGlvoucher(Long glvoucher) {
		this.glvoucher = glvoucher;
	}

	public String getGlvoucherno() {
		return glvoucherno;
	}

	public void setGlvoucherno(String glvoucherno) {
		this.glvoucherno = glvoucherno;
	}

	public Long getBizvoucher() {
		return bizvoucher;
	}

	public void setBizvoucher(Long bizvoucher) {
		this.bizvoucher = bizvoucher;
	}

	public String getBizvoucherno() {
		return bizvoucherno;
	}

	public void setBizvoucherno(String bizvoucherno) {
		this.bizvoucherno = bizvoucherno;
	}

	public Long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(Long periodid) {
		this.periodid = periodid;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getSourcesys() {
		return sourcesys;
	}

	public void setSourcesys(String sourcesys) {
		this.sourcesys = sourcesys;
	}

	public String getSourcebill() {
		return sourcebill;
	}

	public void setSourcebill(String sourcebill) {
		this.sourcebill = sourcebill;
	}

	public String getSourcebillno() {
		return sourcebillno;
	}

	public void setSourcebillno(String sourcebillno) {
		this.sourcebillno = sourcebillno;
	}

	public Long getSourcebillid() {
		return sourcebillid;
	}

	public void setSourcebillid(Long sourcebillid) {
		this.sourcebillid = sourcebillid;
	}

	public String getBuildstate() {
		return buildstate;
	}

	public void setBuildstate(String buildstate) {
		this.buildstate = buildstate;
	}

	public Long getAccountbookid() {
		return accountbookid;
	}

	public void setAccountbookid(Long accountbookid) {
		this.accountbookid = accountbookid;
	}

	public Long getVchtemplateid() {
		return vchtemplateid;
	}

	public void setVchtemplateid(Long vchtemplateid) {
		this.vchtemplateid = vchtemplateid;
	}

	public String getVchtemplate() {
		return vchtemplate;
	}

	public void setVchtemplate(String vchtemplate) {
		this.vchtemplate = vchtemplate;
	}

	public String getBuildtype() {
		return buildtype;
	}

	public void setBuildtype(String buildtype) {
		this.buildtype = buildtype;
	}

	public String getErrorresult() {
		return errorresult;
	}

	public void setErrorresult(String errorresult) {
		this.errorresult = errorresult;
	}

	public String getBuildvouchertype() {
		return buildvouchertype;
	}

	public void setBuildvouchertype(String buildvouchertype) {
		this.buildvouchertype = buildvouchertype;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getExceptioninfo() {
		return exceptioninfo;
	}

	public void setExceptioninfo(String exceptioninfo) {
		this.exceptioninfo = exceptioninfo;
	}

}
