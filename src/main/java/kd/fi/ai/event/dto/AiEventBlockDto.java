package kd.fi.ai.event.dto;

/**
 * One event block: the external data record (event) that may not generate vouchers until a
 * preceding record of another class arrives (or has generated its voucher), identified by the
 * preceding class and the value one of its fields must have.
 */
public class AiEventBlockDto {

    /** Master id of the preceding class. */
    private Long eventClassId;
    /** Id of the blocked record. */
    private Long eventId;
    /** Field of the preceding class that is matched. */
    private String fieldName;
    /** Value the preceding record's field must have. */
    private String fieldValue;
    /** What is required of the preceding record, see EventPreStatusEnum. */
    private String preStatus;

    public Long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(Long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Null when the blocked record has no value in its own rule field; such a block is still
     * built.
     */
    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * Also selects the message for an already blocked record. A value other than VOUCHER or EVENT
     * gives the general block message.
     */
    public String getPreStatus() {
        return preStatus;
    }

    public void setPreStatus(String preStatus) {
        this.preStatus = preStatus;
    }
}
