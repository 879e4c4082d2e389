package kd.fi.ai.enums;

/**
 * Paging state of an external data (event) record, the "paging" field of ai_event: whether its
 * entry rows are imported in several pages and whether the last page has been committed.
 */
public enum EventPagingEnum {

    /** 不分页: all entry rows came with the record. */
    NOT_PAGE("0"),
    /** 分页未提交: more pages of entry rows are still to come. */
    NO_COMMIT("1"),
    /** 分页已提交: all pages have been committed. */
    COMMIT("2"),
    ;

    /**
     * These strings are what the paging field stores; changing one makes existing records read as
     * another state.
     */
    private final String status;

    EventPagingEnum(String status) {
        this.status = status;
    }

    /**
     * The value stored in the paging field.
     */
    public String getStatus() {
        return status;
    }
}
