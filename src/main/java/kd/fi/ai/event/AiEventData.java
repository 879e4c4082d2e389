package kd.fi.ai.event;

/**
 * One external data (event) record handed to the must-input check: its number, its org and its
 * data as the JSON text of the data_tag field.
 */
public class AiEventData {

    private String number;
    /**
     * 0 when never set.
     */
    private long orgId;
    /**
     * Held as raw JSON text; nothing here parses or checks it.
     */
    private String data_tag;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getData_tag() {
        return data_tag;
    }

    public void setData_tag(String data_tag) {
        this.data_tag = data_tag;
    }
}
