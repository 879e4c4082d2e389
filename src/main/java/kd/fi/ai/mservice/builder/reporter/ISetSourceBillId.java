package kd.fi.ai.mservice.builder.reporter;

/**
 * Writes a source bill id to a report header, in the field that matches the type of the source
 * entity's primary key.
 */
public interface ISetSourceBillId {

    /**
     * The id is passed as Object because its type follows the source entity's primary key, which
     * may be a number or text.
     */
    void SetValue(ReportHeader report, Object billId);
}
