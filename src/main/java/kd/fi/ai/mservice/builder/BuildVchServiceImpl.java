package kd.fi.ai.mservice.builder;

/**
 * Builds vouchers through the voucher-generation engine: a scheme is prepared and split into
 * tasks by {@link BuildVchEngine}, and each task is run by {@link SingleTaskEngine}.
 */
public class BuildVchServiceImpl implements BuildVchService {

    /**
     * Lock shared by the tasks of one run while they hand their results to each other.
     */
    private final Object lock;

    public BuildVchServiceImpl() {
        // Each instance made this way has its own lock and shares it with no other instance.
        this(new Object());
    }

    public BuildVchServiceImpl(Object lock) {
        // A null lock is replaced by a new object that no other task shares.
        this.lock = lock == null ? new Object() : lock;
    }

    @Override
    public void BuildVoucher(BuildVchScheme scheme) throws Exception {
        new BuildVchEngine().BuildVoucher(scheme);
    }

    @Override
    public void BuildSingleTask(String transId, String taskId) {
        // A new engine is made for every task, so only the lock carries over between calls.
        new SingleTaskEngine().BuildSingleTask(transId, taskId, lock);
    }
}
