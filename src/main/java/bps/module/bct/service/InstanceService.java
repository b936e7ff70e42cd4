package bps.module.bct.service;

import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.bct.filter.InstanceFilter;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.model.Instance;

import java.util.List;

/**
 * Interface for Instance management (Instance entities and base operations).
 *
 */
public interface InstanceService {

    /**
     * Save instance entity.
     *
     * @param instance Instance
     * @param user     User
     */
    void save(Instance instance, User user);

    /**
     * Get list of instances.
     *
     * @param filter
     * @param fields
     * @return
     */
    List<Instance> all(final InstanceFilter filter, final String... fields);

    /**
     * Get non deleted instances filtered by instance type, sorted by title.
     *
     * @param filter
     * @return
     */
    List<Instance> instancesList(final InstanceModuleFilter filter);

    /**
     * Find instances by filter in table.
     *
     * @param filter
     * @param table
     */
    void list(final InstanceFilter filter, final Table<Instance> table);

    /**
     * Delete instance by id.
     *
     * @param instId
     * @param user
     */
    void delete(final long instId, User user);

    /**
     * Find instance by id.
     *
     * @param instId
     * @param fields
     * @return
     */
    Instance getInstance(final Long instId, final String... fields);

    /**
     * Find all non deleted instances.
     *
     * @return
     */
    List<Instance> externalAll();

}
