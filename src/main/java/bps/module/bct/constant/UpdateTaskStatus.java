package bps.module.bct.constant;

/**
 * Statuses of update tasks
 */
public enum UpdateTaskStatus {
    /**
     * Reordering constants changes their ordinal() values wherever those are stored or compared.
     */
    PREPARATION,
    SCHEDULED,
    PROCESSING,
    DONE_SUCCESS,
    DONE_ERROR,
    CANCELLED
}
