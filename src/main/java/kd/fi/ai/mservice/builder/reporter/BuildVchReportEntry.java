/*
 * Plain serializable bean for one report entry line, with a getter and setter per field and no
 * checks; buildreportheadid matches the key that BuildVchReportUtils sets on entry objects.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.io.Serializable;

public class BuildVchReportEntry implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized entries readable across recompiles while the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -3901968390415968943L;

	private Long id;
	private Long buildreportheadid;
	private String checkitem;
	private String errlevel;
	private String message;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getBuildreportheadid() {
		return buildreportheadid;
	}

	public void setBuildreportheadid(Long buildreportheadid) {
		this.buildreportheadid = buildreportheadid;
	}

	public String getCheckitem() {
		return checkitem;
	}

	public void setCheckitem(String checkitem) {
		this.checkitem = checkitem;
	}

	public String getErrlevel() {
		return errlevel;
	}

	public void setErrlevel(String errlevel) {
		this.errlevel = errlevel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
