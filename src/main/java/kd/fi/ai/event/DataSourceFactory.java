package kd.fi.ai.event;

/**
 * Gives the data source voucher generation reads external data (events) from.
 */
public final class DataSourceFactory {

    /**
     * EventDataSource holds no instance fields, so one instance serves all callers.
     */
    private static final EventDataSource DATA_SOURCE = new EventDataSource();

    private DataSourceFactory() {
    }

    public static EventDataSource getDataSource() {
        return DATA_SOURCE;
    }
}
