/*
 * Drives instance administration end to end through MockMvc against a live MonitoredInstance that
 * serves pages from a temporary directory. Each test starts that server first and stops it
 * afterwards, and the shared secret key is cleared after each test so the lock state does not leak
 * into the next one. The tests cover the master password lifecycle, adding and editing instances
 * with a real page check, list filtering, Excel export, deletion that leaves the row flagged
 * deleted, a refused login, the external JSON API with its forbidden and not-found answers, and
 * saving the API key.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.MessageUtils;
import bps.module.admin.repository.SettingsRepository;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.model.Instance;
import bps.module.bct.model.TestResult;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

import standin.MonitoredInstance;

class InstanceFlowTest extends BctTestBase {

    @TempDir
    Path root;

    @Autowired
    private SettingsRepository settingsRepository;

    private MonitoredInstance server;

    private String url;

    @BeforeEach
    void start() throws Exception {
        // The port is chosen per start, so url is rebuilt for each test.
        server = startInstance(root);
        url = "http://127.0.0.1:" + server.getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
        // Locks again after every test, because the key lives in UserDataService and outlives a
        // single test method.
        userDataService.setSecretKey(null);
    }

    @Test
    void masterPasswordIsCreatedUnlockedChangedAndLocked() throws Exception {
        // The instance is saved while unlocked so its password is encrypted, and then the key is
        // dropped so the auth page has something to unlock.
        unlock();
        Instance instance = saveInstance("Master", url, null, saveTest("T", "/index.html", "Home"));
        userDataService.setSecretKey(null);

        // An empty key, a wrong key and then the right key each give a different answer: a flash
        // error naming the empty key, a flash error for a wrong password, and finally a redirect
        // to the instance list.
        mvc.perform(admin(post("/bct/master/auth").param("auth", "").param("skey", "")))
                .andExpect(flash().attribute("flasherror", MessageUtils.getMessage("bct.msq.skeyempty")));
        mvc.perform(admin(post("/bct/master/auth").param("auth", "").param("skey", "wrong")))
                .andExpect(flash().attribute("flasherror", MessageUtils.getMessage("bct.msq.wrongpass")));
        mvc.perform(admin(post("/bct/master/auth").param("auth", "").param("skey", MASTER)))
                .andExpect(redirectedUrl("/bct/instance/list"));
        assertThat(userDataService.getSecretKey()).isNotNull();

        // Changing re-encrypts the stored instance password under the new key and locks.
        mvc.perform(admin(post("/bct/master/edit").param("save", "").param("skey", "changed")))
                .andExpect(redirectedUrl("/bct/master/auth"));
        assertThat(userDataService.getSecretKey()).isNull();
        mvc.perform(admin(post("/bct/master/auth").param("auth", "").param("skey", "changed")))
                .andExpect(redirectedUrl("/bct/instance/list"));
        // The empty password field keeps the stored password in use, so the check can log in only
        // if re-encryption under the changed key worked. No flash attribute and an OK status
        // together show that it did.
        mvc.perform(admin(post("/bct/instance/edit/" + instance.getId()).param("test", "")
                .param("title", "Master").param("url", url).param("login", "user").param("password", "")
                .param("tests", instance.getTests().get(0).getId().toString())))
                .andExpect(flash().attributeCount(0));
        assertThat(instanceService.getInstance(instance.getId(), "tests").getStatus()).isEqualTo(TestStatusEnum.OK);

        // logout locks without changing the master password.
        mvc.perform(admin(post("/bct/master/edit").param("logout", ""))).andExpect(redirectedUrl("/bct/master/auth"));
        assertThat(userDataService.getSecretKey()).isNull();

        // Locked: a new master password is refused, a change with no key to decrypt with fails,
        // and an edited instance password is not dropped behind a success.
        mvc.perform(admin(post("/bct/master/edit").param("save", "").param("skey", "other")))
                .andExpect(redirectedUrl("/bct/master/auth"));
        // The redirect from the refused save does not by itself show a refusal, so this calls the
        // service directly and expects IllegalStateException.
        assertThatThrownBy(() -> userDataService.setMasterPasswordHash("other")).isInstanceOf(IllegalStateException.class);
        // MockMvc rethrows the controller's exception wrapped in another one, so the assertion
        // checks the cause.
        assertThatThrownBy(() -> mvc.perform(admin(post("/bct/instance/edit/" + instance.getId()).param("save", "")
                .param("title", "Master").param("url", url).param("login", "user").param("password", "new"))))
                .hasCauseInstanceOf(IllegalStateException.class);
        // Logging in with changed still works, which shows the refused save left the master
        // password as it was.
        mvc.perform(admin(post("/bct/master/auth").param("auth", "").param("skey", "changed")))
                .andExpect(redirectedUrl("/bct/instance/list"));
    }

    @Test
    void instancesAreAddedListedEditedCheckedExportedAndDeleted() throws Exception {
        // Before unlock, adding redirects to the auth page, and editing flashes the skeynull
        // message even for id 1, which this test never creates.
        mvc.perform(admin(get("/bct/instance/add"))).andExpect(redirectedUrl("/bct/master/auth"));
        mvc.perform(admin(get("/bct/instance/edit/1")))
                .andExpect(flash().attribute("flasherror", MessageUtils.getMessage("bct.msq.skeynull")));
        // A password that cannot be encrypted is not stored as plain text.
        assertThatThrownBy(() -> mvc.perform(admin(post("/bct/instance/add").param("save", "").param("title", "Plain")
                .param("url", url).param("password", "pass")))).hasCauseInstanceOf(IllegalStateException.class);
        // The refused save left no row titled Plain.
        assertThat(commonRepository.find(Instance.class, new Filter().where(Condition.equal("title", "Plain")))).isNull();
        unlock();
        // The second check also needs Reports, which dash.html does not contain, so one check is
        // bound to fail.
        bps.module.bct.model.Test test = saveTest("Pages", "/index.html", "Home\nLogout", "/dash.html", "Dashboard\nReports");
        // The form binds tests and responsiblePersons by id.
        mvc.perform(admin(post("/bct/instance/add").param("save", "").param("title", "Alpha").param("url", url)
                .param("login", "user").param("password", "pass").param("active", "true").param("tests", test.getId().toString())
                .param("responsiblePersons", "1"))).andExpect(redirectedUrl("/bct/instance/list"));
        // Beta is saved directly and is never checked here; it only adds a row to the list and to
        // the export.
        saveInstance("Beta", "http://127.0.0.1:1", null);

        // The filter alp matches Alpha though the case differs, and it excludes Beta; the model's
        // table holds the items of the page.
        MvcResult list = mvc.perform(admin(get("/bct/instance/list").param("title", "alp"))).andReturn();
        List<Instance> items = ((Table<Instance>) list.getModelAndView().getModel().get("table")).getItems();
        assertThat(items).extracting(Instance::getTitle).containsExactly("Alpha");
        Long id = items.get(0).getId();
        // reset answers with a redirect to the unfiltered list.
        mvc.perform(admin(get("/bct/instance/list").param("reset", ""))).andExpect(redirectedUrl("/bct/instance/list"));

        // "test" on the edit page saves the form, then checks: one check passes, one lacks a word.
        mvc.perform(admin(post("/bct/instance/edit/" + id).param("test", "").param("title", "Alpha 2").param("url", url)
                .param("login", "user").param("password", "").param("tests", test.getId().toString())))
                .andExpect(redirectedUrl("/bct/instance/edit/" + id));
        // The results page for the instance carries no errorInfo, which shows the check itself
        // ran.
        MvcResult results = mvc.perform(admin(get("/bct/instance/getjsp/" + id))).andExpect(model().attribute("errorInfo", (Object) null)).andReturn();
        List<TestResult> testResults = (List<TestResult>) results.getModelAndView().getModel().get("testResults");
        assertThat(testResults).singleElement().satisfies(r -> {
            assertThat(r.getStatus()).isEqualTo(TestStatusEnum.NOT_OK);
            // Check results follow the order of the checks: index.html passes and dash.html fails.
            assertThat(r.getCheckResults()).extracting(c -> c.getStatus()).containsExactly(TestStatusEnum.OK, TestStatusEnum.NOT_OK);
            // The failing description names the missing word, Reports.
            assertThat(r.getCheckResults().get(1).getDescription()).contains("missing").contains("Reports");
        });
        // The edited title was saved before the check ran.
        assertThat(instanceService.getInstance(id, "tests").getTitle()).isEqualTo("Alpha 2");

        // The first entry of users.json is labelled Administrator.
        mvc.perform(admin(get("/bct/instance/users.json"))).andExpect(jsonPath("$[0].label").value("Administrator"));
        // The export must parse as XLSX with a header plus at least the Alpha and Beta rows, so
        // three rows at minimum. There can be more, since instances from other tests share the
        // database.
        byte[] xlsx = mvc.perform(admin(get("/bct/instance/print").param("type", "XLSX"))).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertThat(workbook.getSheetAt(0).getPhysicalNumberOfRows()).isGreaterThanOrEqualTo(3);
        }

        // Delete flags the row: getInstance still finds it, and it reports isDeleted.
        mvc.perform(admin(post("/bct/instance/delete/" + id))).andExpect(redirectedUrl("/bct/instance/list"));
        assertThat(instanceService.getInstance(id, "tests").isDeleted()).isTrue();
    }

    @Test
    void aRefusedLoginIsReportedOnTheEditPage() throws Exception {
        unlock();
        Instance instance = saveInstance("Wrong login", url, null, saveTest("T", "/index.html", "Home"));
        // The login and password in the form replace the saved ones for this check, and the wrong
        // pair is reported in a flash error.
        mvc.perform(admin(post("/bct/instance/edit/" + instance.getId()).param("test", "").param("title", "Wrong login")
                .param("url", url).param("login", "other").param("password", "nope").param("tests", instance.getTests().get(0).getId().toString())))
                .andExpect(flash().attribute("flasherror", containsString("Login to the instance failed")));
    }

    @Test
    void externalApiServesInstancesAndRefusesWhatItMust() throws Exception {
        unlock();
        Instance instance = saveInstance("External", url, "ext-1", saveTest("T", "/index.html", "Home"));
        // The JSON path filter picks the instance by code and walks to the first check of its
        // first test.
        mvc.perform(admin(get("/bct/external/instances.json"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.code == 'ext-1')].tests[0].checks[0].url").value("/index.html"));
        // The password field is marked JsonIgnore, so it is absent from the JSON for a single
        // instance.
        mvc.perform(admin(get("/bct/external/instance/" + instance.getId() + ".json")))
                .andExpect(jsonPath("$.title").value("External")).andExpect(jsonPath("$.password").doesNotExist());

        // While unlocked, an external save returns 200 and the posted instance then appears
        // exactly once.
        mvc.perform(admin(post("/bct/external/save").param("title", "Posted").param("url", url).param("password", "p")))
                .andExpect(status().isOk());
        mvc.perform(admin(get("/bct/external/instances.json"))).andExpect(jsonPath("$[?(@.title == 'Posted')]", hasSize(1)));
        userDataService.setSecretKey(null);
        // Once locked, an external save answers 403 instead of storing the instance.
        mvc.perform(admin(post("/bct/external/save").param("title", "Locked"))).andExpect(status().isForbidden());

        // An unknown id gets 404; a real id gets 200 and is left flagged deleted.
        mvc.perform(admin(delete("/bct/external/delete/999999"))).andExpect(status().isNotFound());
        mvc.perform(admin(delete("/bct/external/delete/" + instance.getId()))).andExpect(status().isOk());
        assertThat(instanceService.getInstance(instance.getId(), "tests").isDeleted()).isTrue();
    }

    @Test
    void apiKeyIsShownAndSaved() throws Exception {
        // Saving answers with JSON success true and stores API_KEY, and the settings page then
        // reads the key back into its model.
        mvc.perform(admin(post("/bct/settings").param("save", "").param("apiKey", "key-42")))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(settingsRepository.getString("API_KEY")).isEqualTo("key-42");
        mvc.perform(admin(get("/bct/settings"))).andExpect(model().attribute("settings",
                org.hamcrest.Matchers.hasProperty("apiKey", org.hamcrest.Matchers.is("key-42"))));
    }
}
