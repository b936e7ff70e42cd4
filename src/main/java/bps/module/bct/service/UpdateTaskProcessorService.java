/*
 * Contract for running all pending update tasks when they are needed.
 */
package bps.module.bct.service;

public interface UpdateTaskProcessorService {
    void doAllUpdateTasksIfNeed();
}
