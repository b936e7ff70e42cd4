/*
 * Starts the whole program on a named in-memory H2 database, and DB_CLOSE_DELAY=-1 keeps that
 * database alive between connections, so data from earlier tests in the same context stays
 * visible. The timer period is an hour, so scheduled runs do not interfere with a test. Subclasses
 * get MockMvc with admin basic auth, repository and service access, a spied mail service, and
 * helpers that reset the master password, serve pages from a directory, and save tests and
 * instances. The secret key in UserDataService is state shared across tests.
 */
package bps.module.bct;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.launcher.Launcher;
import bps.module.admin.model.Setting;
import bps.module.admin.service.EMailService;
import bps.module.bct.model.Check;
import bps.module.bct.model.Instance;
import bps.module.bct.model.Test;
import bps.module.bct.service.InstanceService;
import bps.module.bct.service.UserDataService;
import bps.module.bct.util.CryptUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import standin.MonitoredInstance;

/**
 * The started program (launcher, platform stand-in and module) on an in-memory database, with the
 * timer held back so tests drive the listeners themselves.
 */
@SpringBootTest(classes = Launcher.class, properties = {
        "spring.datasource.url=jdbc:h2:mem:bct;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE", "logging.level.root=WARN",
        "spring.jpa.hibernate.ddl-auto=create",
        "bps.timer.period=3600000"})
@AutoConfigureMockMvc
public abstract class BctTestBase {
    // Master password that unlock creates; tests log in with it on the auth page.
    protected static final String MASTER = "master-secret";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected CommonRepository commonRepository;

    @Autowired
    protected UserDataService userDataService;

    @Autowired
    protected InstanceService instanceService;

    // A spy, so the real mail service runs while its calls can still be verified or stubbed.
    @SpyBean
    protected EMailService eMailService;

    // Adds HTTP basic credentials admin/admin to the request.
    protected static MockHttpServletRequestBuilder admin(MockHttpServletRequestBuilder request) {
        return request.with(httpBasic("admin", "admin"));
    }

    /**
     * A fresh master password MASTER, unlocked.
     */
    protected void unlock() {
        // Deletes every MASTER_PASSWORD setting one at a time, because find returns a single
        // match. This lets createMasterPassword start from none, even after an earlier test
        // changed the password.
        Setting setting;
        while ((setting = commonRepository.find(Setting.class,
                new Filter().where(Condition.equal("name", "MASTER_PASSWORD")))) != null) {
            commonRepository.delete(setting);
        }
        userDataService.createMasterPassword(MASTER);
        // Unlocks by setting the secret key to the first 10 characters of the password hash of
        // MASTER.
        userDataService.setSecretKey(CryptUtils.passwordHash(MASTER).substring(0, 10));
    }

    /**
     * A monitored instance (login user/pass) serving index.html ("Home Logout") and dash.html
     * ("Dashboard") from root.
     */
    protected static MonitoredInstance startInstance(Path root) throws IOException {
        Files.writeString(root.resolve("index.html"), "<html>Home Logout</html>");
        Files.writeString(root.resolve("dash.html"), "<html>Dashboard</html>");
        // Port 0 lets the system choose a free port; callers read it back with getPort.
        return new MonitoredInstance(root.toFile(), "user", "pass").start(0);
    }

    protected Test saveTest(String title, String... urlAndWords) {
        Test test = new Test();
        test.setTitle(title);
        List<Check> checks = new ArrayList<>();
        // Reads the arguments as url, words pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last url.
        for (int i = 0; i < urlAndWords.length; i += 2) {
            Check check = new Check();
            // Each check points back to its test before the test is saved.
            check.setTest(test);
            check.setUrl(urlAndWords[i]);
            check.setMustContain(urlAndWords[i + 1]);
            checks.add(check);
        }
        test.setChecks(checks);
        return commonRepository.save(test);
    }

    protected Instance saveInstance(String title, String url, String code, Test... tests) {
        Instance instance = new Instance();
        instance.setTitle(title);
        instance.setUrl(url);
        instance.setLogin("user");
        // Raw bytes of pass, passed to instanceService.save as they are.
        instance.setPassword("pass".getBytes());
        instance.setActive(true);
        instance.setCode(code);
        // Copied into an ArrayList because Arrays.asList is fixed-size and the entity's list may
        // be changed later.
        instance.setTests(new ArrayList<>(Arrays.asList(tests)));
        // The same object is returned, so callers rely on save having assigned its id.
        instanceService.save(instance, null);
        return instance;
    }
}
