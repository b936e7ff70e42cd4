/*
 * Runs the tests of monitored instances and stores the results on each instance. checkInstances
 * goes over active instances that have no code and retests one only when the startup value
 * reported for it differs from the stored one. It saves the outcome through the transactional
 * updateInstanceCheckResults and e-mails the responsible persons when a test fails. checkInstance
 * instead retests one instance at once inside a single transaction and returns it with the new
 * results.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.util.StringUtils;
import bps.module.admin.model.EMail;
import bps.module.admin.model.User;
import bps.module.admin.service.EMailService;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.filter.InstanceFilter;
import bps.module.bct.model.CheckResult;
import bps.module.bct.model.Instance;
import bps.module.bct.model.TestResult;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CheckServiceImpl implements CheckService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private InstanceService instanceService;
    @Autowired
    private TestService testService;
    @Autowired
    private EMailService eMailService;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private CheckService self;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateInstanceCheckResults(Instance instance) {
        // Reloads the instance under a pessimistic read lock and copies the check fields onto it
        // from the given copy; the managed entity is written when the transaction commits.
        Instance i = entityManager.find(Instance.class, instance.getId(), LockModeType.PESSIMISTIC_READ);
        i.setInstanceStartupTimestamp(instance.getInstanceStartupTimestamp());
        i.setLastCheckTimestamp(instance.getLastCheckTimestamp());
        // Clearing and then adding replaces the contents of the same collection instead of
        // assigning a new one.
        i.getTestResults().clear();
        i.getTestResults().addAll(instance.getTestResults());
        i.setStatus(instance.getStatus());
    }

    @Override
    public void checkInstances() {
        InstanceFilter filter = new InstanceFilter();
        filter.setActive(true);
        List<Instance> instances = instanceService.all(filter, "tests.checks", "testResults.checkResults");
        for (Instance ins : instances) {
            if (!StringUtils.isEmpty(ins.getCode())) {
                continue; // instances with a code are not checked here
            }

            // An error on one instance is logged, and the loop moves on to the next.
            try {
                // test if instance started
                Long startupDate = testService.getInstanceStartup(ins);
                // Tests run once per startup: a null startup value skips the instance, and an
                // unchanged one means it was already checked. E.g. stored 1000 and reported 1000
                // skips it; reported 2000 runs the tests and stores 2000.
                if (startupDate != null && (ins.getInstanceStartupTimestamp() == null || !ins.getInstanceStartupTimestamp().equals(startupDate))) {
                    // get instance for action
                    Instance instance = commonRepository.getStateful(Instance.class, ins.getId(),
                        "tests.checks", "testResults.checkResults", "responsiblePersons");

                    // perform tests
                    List<TestResult> results = testService.performTestsForInstance(instance);
                    // handle test results
                    boolean ok = true;
                    // Holds the mail text. Each NOT_OK test adds a blank line, its name and a
                    // colon, then one line of url - description for each NOT_OK check; the whole
                    // text is trimmed before sending.
                    StringBuilder descr = new StringBuilder();
                    for (TestResult r : results) {
                        // Only NOT_OK marks this run as failed; other statuses leave ok true.
                        if (r.getStatus() == TestStatusEnum.NOT_OK) {
                            ok = false;
                            descr.append("\n\n").append(r.getTestName()).append(":\n");
                            for (CheckResult c : r.getCheckResults()) {
                                if (c.getStatus() == TestStatusEnum.NOT_OK) {
                                    descr.append(c.getUrl()).append(" - ").append(c.getDescription()).append("\n");
                                }
                            }
                        }
                    }

                    // set instance value
                    instance.setLastCheckTimestamp(new Date());
                    instance.setInstanceStartupTimestamp(startupDate);

                    instance.getTestResults().clear();
                    instance.getTestResults().addAll(results);

                    instance.setStatus(ok ? TestStatusEnum.OK : TestStatusEnum.NOT_OK);

                    // save instance checkup results
                    self.updateInstanceCheckResults(instance);

                    // send e-mails
                    if (!ok) {
                        List<User> users = instance.getResponsiblePersons();
                        if (users != null) {
                            StringBuilder to = new StringBuilder();
                            // Addresses are joined with semicolons, and users with no e-mail are
                            // skipped; e.g. a@x and b@y give a@x;b@y.
                            for (User u : users) {
                                if (!StringUtils.isEmpty(u.getEmail())) {
                                    if (to.length() != 0) {
                                        to.append(";");
                                    }
                                    to.append(u.getEmail());
                                }
                            }

                            EMail mail = new EMail(to.toString(), "BCT Warning! " + instance.getTitle(), descr.toString().trim());
                            mail.setUseTemplate(false);
                            mail.setContentType("text/plain");
                            eMailService.sendMailAsync(mail, null);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Instance checkInstance(Long instanceId) throws Exception {
        Instance instance = commonRepository.acquireLock(Instance.class, instanceId);
        List<TestResult> results = testService.performTestsForInstance(instance);
        // Unlike checkInstances, this leaves the startup timestamp as it was and sends no mail.
        instance.setLastCheckTimestamp(new Date());
        // The status starts as OK and becomes NOT_OK at the first result whose status is anything
        // but OK; an empty result list stays OK.
        instance.setStatus(TestStatusEnum.OK);
        for (TestResult t : results) {
            if (t.getStatus() != TestStatusEnum.OK) {
                instance.setStatus(TestStatusEnum.NOT_OK);
                break;
            }
        }
        instance.getTestResults().clear();
        instance.getTestResults().addAll(results);


        return instance;
    }
}
