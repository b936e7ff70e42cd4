/*
 * Drives the module's two timer jobs by calling their onTimer directly, and exercises the run-test
 * API. Each test gets a monitored instance serving from its own temp directory on its own port,
 * reached through url. stop() shuts that instance and clears the API_KEY setting so that a key set
 * in one test is not still set in the next. The periodic test expects instances without a code to
 * be checked and a warning to be mailed. The API tests cover the key gate and field validation,
 * then check that queued runs are worked off by the delayed-run job and their results POSTed to a
 * local callback server.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bps.module.admin.repository.SettingsRepository;
import bps.module.bct.component.CheckingThread;
import bps.module.bct.component.DelayedTestRunCheckingThread;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.model.DelayedTestRun;
import bps.module.bct.model.Instance;
import bps.module.bct.model.connection.HTTPRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import standin.MonitoredInstance;

class PeriodicAndApiTest extends BctTestBase {

    @TempDir
    Path root;

    @Autowired
    private CheckingThread checkingThread;

    @Autowired
    private DelayedTestRunCheckingThread delayedTestRunCheckingThread;

    @Autowired
    private SettingsRepository settingsRepository;

    private MonitoredInstance server;

    private String url;

    @BeforeEach
    void start() throws Exception {
        server = startInstance(root);
        // The port is read from the running instance, so the tests depend on no fixed port.
        url = "http://127.0.0.1:" + server.getPort();
        unlock();
    }

    @AfterEach
    void stop() {
        server.stop();
        // runTestChecksItsFields expects no key at its start, and JUnit fixes no test order, so
        // the key is cleared after every test.
        settingsRepository.setString("API_KEY", null);
    }

    @Test
    void periodicCheckTestsStartedInstancesAndMailsOnFailure() throws Exception {
        bps.module.bct.model.Test test = saveTest("Periodic", "/dash.html", "Dashboard\nReports");
        Instance checked = saveInstance("Periodic", url, null, test);
        // User 1 is made responsible, and the mail assertion below expects that user's address as
        // the recipient.
        checked.getResponsiblePersons().add(commonRepository.get(bps.module.admin.model.User.class, 1L));
        checked.setPassword("pass".getBytes());
        // Saved again through the service so that the added responsible person and the password
        // are stored before the check runs.
        instanceService.save(checked, null);
        // Same URL and test but with a code; the last assertion expects its status to stay null,
        // so the periodic check passes over instances that carry a code.
        Instance withCode = saveInstance("Coded", url, "periodic-code", test);

        // Calling onTimer directly skips isTime, so the check runs at once whatever the timer
        // period.
        checkingThread.onTimer(System.currentTimeMillis());

        Instance after = instanceService.getInstance(checked.getId(), "tests", "testResults.checkResults");
        assertThat(after.getStatus()).isEqualTo(TestStatusEnum.NOT_OK);
        assertThat(after.getInstanceStartupTimestamp()).isNotNull();
        // One check run gives exactly one test result, and its first check description names the
        // expected text.
        assertThat(after.getTestResults()).singleElement().satisfies(r ->
                assertThat(r.getCheckResults().get(0).getDescription()).contains("Reports"));
        // The subject is "BCT Warning! " followed by the instance title, and the body names the
        // same text as the check result.
        verify(eMailService).sendMailAsync(argThat(mail -> mail.getTo().equals("admin@localhost")
                && mail.getSubject().equals("BCT Warning! Periodic") && mail.getBody().contains("Reports")), any());
        assertThat(instanceService.getInstance(withCode.getId(), "tests").getStatus()).isNull();
    }

    @Test
    void runTestChecksItsFields() throws Exception {
        // The body is complete, so the first two refusals come from the key alone.
        String body = "{\"code\":\"c\",\"taskUid\":\"t\",\"callbackUrl\":\"http://127.0.0.1:1/cb\"}";
        // No API key set yet: nobody gets in.
        mvc.perform(post("/bct/api/v1/run-test").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isForbidden());
        settingsRepository.setString("API_KEY", "secret-key");
        // A wrong X-Auth value is refused the same way as a request made while no key is set.
        mvc.perform(post("/bct/api/v1/run-test").header("X-Auth", "wrong").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isForbidden());
        // With the right key a body without callbackUrl is still answered in JSON, as FAILED with
        // the message key.
        mvc.perform(post("/bct/api/v1/run-test").header("X-Auth", "secret-key").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"c\",\"taskUid\":\"t\"}"))
                .andExpect(jsonPath("$.status").value("FAILED"))
                .andExpect(jsonPath("$.message").value("bct.errors.delayed_test_run_fields_must_be_set"));
        // A refused or invalid run is never queued.
        assertThat(commonRepository.count(DelayedTestRun.class)).isZero();
    }

    @Test
    void queuedRunIsCheckedAndItsResultPostedBack() throws Exception {
        settingsRepository.setString("API_KEY", "secret-key");
        saveInstance("Api", url, "api-code", saveTest("Api test", "/index.html", "Home"));
        // A thread-safe list, because the callback handlers run on the HttpServer's threads while
        // the test thread reads the list.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the callback URL is
        // built.
        HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/cb", exchange -> {
            // Each callback adds two entries, the X-Auth header and then the body, so two answered
            // runs give four entries.
            received.add(exchange.getRequestHeaders().getFirst("X-Auth"));
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        callback.createContext("/err", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        callback.start();
        try {
            String cb = "http://127.0.0.1:" + callback.getAddress().getPort();
            // A run for a code that no instance has is answered too, and does not hold up the next.
            for (String code : new String[] {"no-such-code", "api-code"}) {
                // The taskUid carries the code, so each callback body can be told apart below.
                String body = "{\"code\":\"" + code + "\",\"taskUid\":\"task-" + code + "\",\"callbackUrl\":\"" + cb + "/cb\"}";
                mvc.perform(post("/bct/api/v1/run-test").header("X-Auth", "secret-key").contentType(MediaType.APPLICATION_JSON).content(body))
                        .andExpect(jsonPath("$.status").value("SUCCESS"));
            }
            // Both runs are queued, including the one whose code no instance has.
            assertThat(commonRepository.count(DelayedTestRun.class)).isEqualTo(2);

            // One call works off both queued runs and empties the queue.
            delayedTestRunCheckingThread.onTimer(System.currentTimeMillis());

            assertThat(commonRepository.count(DelayedTestRun.class)).isZero();
            assertThat(received).hasSize(4);
            // The first entry is a callback's X-Auth header, so the job sends the API key back
            // with its result.
            assertThat(received.get(0)).isEqualTo("secret-key");
            ObjectMapper mapper = new ObjectMapper();
            // Bodies are found by taskUid because the test does not rely on the order of the two
            // callbacks.
            JsonNode result = mapper.readTree(received.stream().filter(b -> b.contains("task-api-code")).findFirst().get());
            assertThat(result.get("status").asText()).isEqualTo("SUCCESS");
            assertThat(result.get("testResults").get(0).get("checkResults").get(0).get("status").asText()).isEqualTo("OK");
            JsonNode missing = mapper.readTree(received.stream().filter(b -> b.contains("task-no-such-code")).findFirst().get());
            assertThat(missing.get("status").asText()).isEqualTo("FAILED");

            // A callback that answers an error with no body gives its status back.
            assertThat(HTTPRequest.executePOST(cb + "/err", null, "{}".getBytes()).getCode()).isEqualTo(500);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            callback.stop(0);
        }
    }
}
