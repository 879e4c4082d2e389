/*
 * Maps one detail row of a build report to the T_AI_BuildReportEntry table on the "gl" route, with
 * columns declared on the getters. BuildVchReporter fills the check item, level and message, then
 * sets the entry id, parent header id and seq before saving.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_AI_BuildReportEntry", dbRouteKey = "gl")
public class ReportEntry implements Cloneable {

	private long entryId;
	private int seq;
	private String checkItem;
	private String errLevel;
	private String message;
	/**
	 * Id of the owning report header, set from the header sequence in SaveReoprt.
	 */
	private Long buildreportheadid;

	public Long getBuildreportheadid() {
		return buildreportheadid;
	}

	public void setBuildreportheadid(Long buildreportheadid) {
		this.buildreportheadid = buildreportheadid;
	}

	@SimplePropertyAttribute(alias = "FEntryId", dbType = java.sql.Types.BIGINT, isPrimaryKey = true)
	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	@SimplePropertyAttribute(alias = "FSeq", dbType = java.sql.Types.INTEGER)
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	@SimplePropertyAttribute(alias = "FCheckItem", dbType = java.sql.Types.CHAR)
	public String getCheckItem() {
		return checkItem;
	}

	public void setCheckItem(String checkItem) {
		this.checkItem = checkItem;
	}

	@SimplePropertyAttribute(alias = "FErrLevel", dbType = java.sql.Types.CHAR)
	public String getErrLevel() {
		return errLevel;
	}

	public void setErrLevel(String errLevel) {
		this.errLevel = errLevel;
	}

	@SimplePropertyAttribute(alias = "FMessage", dbType = java.sql.Types.NVARCHAR)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// 消息最多保留1000个字符
		if(message.length()>1000) {
			this.message=message.substring(0, 1000);
		}else {
			this.message = message;

		}
	}

	@Override
	public ReportEntry clone() throws CloneNotSupportedException {
		// A field-by-field copy; every field is a primitive, String or Long, so the copy's ids and
		// seq can be changed without affecting the source.
		ReportEntry clone = (ReportEntry) super.clone();
		return clone;
	}
}
