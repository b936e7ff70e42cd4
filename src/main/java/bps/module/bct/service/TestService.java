package bps.module.bct.service;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.filter.CheckFilter;
import bps.module.bct.filter.TestFilter;
import bps.module.bct.model.Check;
import bps.module.bct.model.Instance;
import bps.module.bct.model.Test;
import bps.module.bct.model.TestResult;

import java.util.List;

import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Interface for Test entities and base operations.
 *
 */
public interface TestService {

    /**
     * Save test data.
     *
     * @param test
     *          {@link Test}
     * @param user
     *         {@link User}
     */
    void save(final Test test, final User user);

    /**
     * Find test by filter.
     *
     * @param filter
     *      {@link TestFilter}
     * @param table
     *      {@link Table}
     */
    void list(final TestFilter filter, final Table<Test> table);

    /**
     * Find checks by filter.
     *
     * @param filter
     *     {@link CheckFilter}
     * @param table
     *     {@link Table}
     */
    void listChecks(final CheckFilter filter, final Table<Check> table);

    /**
     * Save check.
     *
     * @param check
     *     {@link Check}
     * @throws BPException
     *    {@link BPException}
     */
    void saveCheck(Check check) throws BPException;

    /**
     * Delete check.
     *
     * @param check
     *    {@link Check}
     * @throws BPException
     *    {@link BPException}
     */
    void deleteCheck(Check check) throws BPException;

    /**
     * Delete test.
     * @param id
     *      {@link Long}
     * @param user
     *     {@link User}
     */
    void delete(final long id, final User user);

    /**
     * Returns the tests as XML bytes. It is the counterpart of testsFromXml.
     */
    byte[] testsToXml();

    /**
     * Reads tests from the uploaded file f. ra carries any messages for the redirect that follows.
     */
    void testsFromXml(final BPSFile f, final RedirectAttributes ra);

    /**
     * Get all tests.
     *
     * @return
     */
    List<Test> getTests();

    /**
     * Get instance startup timestamp.
     *
     * @param instance
     *      {@link Instance}
     * @return
     *      {@link Long}
     * @throws BPException
     *      {@link BPException}
     */
    Long getInstanceStartup(Instance instance) throws BPException;

    /**
     * List of test result for instance.
     *
     * @param instance
     *      {@link Instance}
     * @return
     *      {@link List<TestResult>}
     * @throws BPException
     */
    List<TestResult> performTestsForInstance(final Instance instance) throws BPException;

    /**
     * Connecting.
     *
     * @param url
     *      {@link String}
     * @param login
     *      {@link String}
     * @param password
     *      {@link String}
     * @return
     *      {@link TestServiceImpl.JsonResponse}
     * @throws Exception
     */
    TestServiceImpl.JsonResponse connectInstance(String url,
                                                 final String login, final String password
    ) throws Exception;
}
