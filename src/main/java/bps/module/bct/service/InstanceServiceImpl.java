/*
 * Manages Instance records: saving them with encoded passwords, looking them up, and listing
 * non-deleted ones through filters. A new instance is saved first, and only then does
 * InstanceModuleService fetch and store its modules, whose new builds refer to that instance.
 * Editing copies the submitted fields onto the stored entity returned by acquireLock and clears
 * the earlier check state. Every query here excludes deleted instances, and getInstance also hides
 * deleted tests.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;
import bps.module.bct.filter.InstanceFilter;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.model.Instance;
import bps.module.bct.model.Test;
import bps.module.bct.util.CryptUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Implementation of interface for Instance entities and base operations.
 *
 */
@Service
public class InstanceServiceImpl implements InstanceService {

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private InstanceModuleService instanceModuleService;

    /**
     * Supplies the secret key from which CryptUtils derives the password encoding key.
     */
    @Autowired
    private UserDataService userDataService;

    /**
     * A new instance gets its password encoded with the key from userDataService, is saved, and
     * then has its modules fetched from its URL. An existing instance is loaded under a lock and
     * its editable fields are copied over. A given password that cannot be encoded fails the save.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(Instance instance, User user) {
        // The key is read once and used by both branches.
        String key = userDataService.getSecretKey();
        if (instance.getId() == null) {
            try {
                // On a null password, new String throws. The catch below then saves the instance
                // without a password.
                String notEncryptedPass = new String(instance.getPassword());
                instance.setPassword(CryptUtils.encode(notEncryptedPass,
                        CryptUtils.getKey(key)));
            } catch (Exception e) {
                // A given password is never stored unencrypted; an instance without one is saved.
                if (instance.getPassword() != null)
                    throw new IllegalStateException(e);
            }
            // Surrounding whitespace is trimmed from the root path, and null stays null.
            instance.setRootPath(instance.getRootPath() == null ? null : instance.getRootPath().trim());
            commonRepository.save(instance, user);
            instanceModuleService.addNewInstanceModules(instance);
        } else {
            // Changes go onto the entity returned by acquireLock, not onto the passed object.
            // Fields not copied below keep their stored values.
            Instance instanceDb = commonRepository.acquireLock(Instance.class, instance.getId());
            // An empty password array keeps the stored password, so an edit form can leave the
            // field blank.
            if (instance.getPassword().length != 0) {
                try {
                    String notEncryptedPass = new String(instance.getPassword());
                    instanceDb.setPassword(CryptUtils.encode(notEncryptedPass,
                            CryptUtils.getKey(key)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            // Last check time, startup time, test results and status are cleared, so results
            // gathered under the old settings are dropped on every edit.
            instanceDb.setLastCheckTimestamp(null);
            instanceDb.setInstanceStartupTimestamp(null);
            instanceDb.getTestResults().clear();
            // The responsible persons collection is emptied and refilled in place rather than
            // replaced.
            instanceDb.getResponsiblePersons().clear();
            instanceDb.getResponsiblePersons().addAll(instance.getResponsiblePersons());
            instanceDb.setStatus(null);
            instanceDb.setActive(instance.getActive());
            instanceDb.setTitle(instance.getTitle());
            instanceDb.setInstanceType(instance.getInstanceType());
            instanceDb.setLogin(instance.getLogin());
            // The stored tests are cleared before the submitted list is set in their place.
            instanceDb.getTests().clear();
            instanceDb.setTests(instance.getTests());
            instanceDb.setUrl(instance.getUrl());
            // The root path is trimmed the same way as for a new instance.
            instanceDb.setRootPath(instance.getRootPath() == null ? null : instance.getRootPath().trim());
            instanceDb.setInstanceServiceName(instance.getInstanceServiceName());
            instanceDb.setDescription(instance.getDescription());
            instanceDb.setClientId(instance.getClientId());
            instanceDb.setServer(instance.getServer());
            instanceDb.setShutdownPort(instance.getShutdownPort());
            instanceDb.setHttpPort(instance.getHttpPort());
            instanceDb.setHttpsPort(instance.getHttpsPort());
            instanceDb.setPath(instance.getPath());
            instanceDb.setCode(instance.getCode());
        }
    }

    @Override
    public void delete(long instId, User user) {
        commonRepository.delete(Instance.class, instId, user);
    }

    @Override
    public Instance getInstance(Long instId, String... fields) {
        // When the instance has tests, deleted tests are removed from the returned instance's
        // list. A missing instance is returned as null.
        Instance instance = commonRepository.getStateful(Instance.class, instId, fields);
        if (instance != null && !CollectionUtils.isEmpty(instance.getTests())) {
            List<Test> filerTest = instance.getTests().stream().
                    filter(test -> !test.isDeleted()).collect(Collectors.toList());
            instance.setTests(filerTest);
        }
        return instance;
    }

    @Override
    public List<Instance> externalAll() {
        // The list holds only instances not marked deleted, with no other condition.
        return commonRepository.all(Instance.class, new Filter()
                .where(
                        Condition.equal("deleted", false)
                ));
    }

    @Override
    public void list(final InstanceFilter filter, final Table<Instance> table) {
        // Each condition marked ifNotEmpty is dropped when its filter value is empty. The deleted
        // = false condition always applies, so an empty filter lists every non-deleted instance.
        commonRepository.list(Instance.class, table, new Filter()
                .where(
                        Condition.anywhere("title", filter.getTitle()).ifNotEmpty(),
                        Condition.equal("deleted", false),
                        Condition.anywhere("url", filter.getUrl()).ifNotEmpty(),
                        Condition.equal("active", filter.getActive()).ifNotEmpty(),
                        Condition.equal("code", filter.getCode()).ifNotEmpty()
                ));
    }

    @Override
    public List<Instance> all(final InstanceFilter filter,
                              final String... fields) {
        // Uses the same conditions as list, but returns every match and passes the requested
        // fields on to the repository.
        return commonRepository.all(Instance.class, new Filter()
                .where(
                        Condition.anywhere("title", filter.getTitle()).ifNotEmpty(),
                        Condition.equal("deleted", false),
                        Condition.anywhere("url", filter.getUrl()).ifNotEmpty(),
                        Condition.equal("active", filter.getActive()).ifNotEmpty(),
                        Condition.equal("code", filter.getCode()).ifNotEmpty()
                ), fields);
    }

    @Override
    public List<Instance> instancesList(final InstanceModuleFilter filter) {
        List<Instance> instances = commonRepository.all(Instance.class, new Filter()
                .where(
                        Condition.equal("deleted", false),
                        Condition.equal("instanceType", filter.getInstanceType()).ifNotEmpty()
                ));
        // Titles are compared with String.compareTo, which is case-sensitive and needs non-null
        // titles. For example, "Zeta" sorts before "alpha".
        Collections.sort(instances, new Comparator<Instance>() {
            @Override
            public int compare(Instance o1, Instance o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        return instances;
    }
}
