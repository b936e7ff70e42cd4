/*
 * Builds a BCT test and edits its checks through the admin pages and the JSON endpoints, then
 * sends tests out as XML and imports them back. Each step's outcome is read back through checksOf,
 * straight from the repository. The unknown-id cases show that the JSON endpoints answer 404,
 * while the page routes redirect to the test list.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.MessageUtils;
import bps.module.bct.model.Check;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class TestsAndChecksTest extends BctTestBase {

    /**
     * For each non-deleted test with this title, its checks are turned into url=mustContain,
     * sorted and joined with "|". A test with no checks therefore gives one empty string, and two
     * tests with the same checks give two equal entries.
     */
    private List<String> checksOf(String title) {
        return commonRepository.all(bps.module.bct.model.Test.class, new Filter().where(Condition.equal("title", title),
                Condition.equal("deleted", false))).stream().map(t -> t.getChecks().stream()
                .map(c -> c.getUrl() + "=" + c.getMustContain()).sorted().collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void testWithChecksIsBuiltThroughPagesAndJsonCalls() throws Exception {
        // The new test's id is the part of the redirect location after the last slash; a location
        // ending in /42 gives "42".
        String location = mvc.perform(admin(post("/bct/test/add").param("save", "").param("title", "Smoke")))
                .andReturn().getResponse().getRedirectedUrl();
        String testId = location.substring(location.lastIndexOf('/') + 1);

        // Expected texts are separated by "\n", and the JSON read of this check returns them
        // unchanged.
        mvc.perform(admin(post("/bct/test/save_check").param("test.id", testId).param("url", "/a").param("mustContain", "Home\nLogout")))
                .andExpect(jsonPath("$.success").value(true));
        // An empty id makes the page form add a new check to the test rather than change one.
        mvc.perform(admin(post("/bct/test/edit/save/" + testId).param("save", "").param("id", "")
                .param("test.id", testId).param("url", "/b").param("mustContain", "B")))
                .andExpect(redirectedUrl("/bct/test/edit/" + testId));
        // The model attribute "table" is cast unchecked to Table<Check> so that its items can be
        // inspected.
        Table<Check> table = (Table<Check>) mvc.perform(admin(get("/bct/test/" + testId + "/checks_table")))
                .andExpect(view().name("bct/test/_checks_table")).andReturn().getModelAndView().getModel().get("table");
        assertThat(table.getItems()).extracting(Check::getUrl).containsExactlyInAnyOrder("/a", "/b");
        // Ids are looked up by url because the test makes no assumption about the order of the
        // table items.
        Long a = table.getItems().stream().filter(c -> c.getUrl().equals("/a")).findFirst().get().getId();
        Long b = table.getItems().stream().filter(c -> c.getUrl().equals("/b")).findFirst().get().getId();

        mvc.perform(admin(get("/bct/test/" + testId + "/check/" + a))).andExpect(jsonPath("$.mustContain").value("Home\nLogout"));
        mvc.perform(admin(get("/bct/test/" + testId + "/check/999999"))).andExpect(status().isNotFound());

        // Posting check b's id replaces its url and text, and the page returns to the test's edit
        // page.
        mvc.perform(admin(post("/bct/test/edit/" + testId + "/edit/" + b).param("save", "").param("id", b.toString())
                .param("test.id", testId).param("url", "/b2").param("mustContain", "B2"))).andExpect(redirectedUrl("/bct/test/edit/" + testId));
        mvc.perform(admin(post("/bct/test/edit/" + testId + "/delete/" + a))).andExpect(redirectedUrl("/bct/test/edit/" + testId));
        // After b is edited and a is deleted, exactly one check is left.
        assertThat(checksOf("Smoke")).containsExactly("/b2=B2");
        // An unknown check goes back to the list.
        mvc.perform(admin(get("/bct/test/edit/" + testId + "/edit/999999"))).andExpect(redirectedUrl("/bct/test/list"));
        mvc.perform(admin(post("/bct/test/edit/" + testId + "/delete/999999"))).andExpect(redirectedUrl("/bct/test/list"));

        // The JSON delete removes the last check, but the test itself remains, so checksOf gives
        // one empty string.
        mvc.perform(admin(post("/bct/test/delete_check").param("id", b.toString()))).andExpect(jsonPath("$.success").value(true));
        assertThat(checksOf("Smoke")).containsExactly("");
    }

    @Test
    void testsGoOutAsXmlAndComeBack() throws Exception {
        saveTest("Exported", "/index.html", "Home\nLogout", "/dash.html", "Dashboard");
        byte[] xml = mvc.perform(admin(get("/bct/test/toxml"))).andReturn().getResponse().getContentAsByteArray();

        // The import adds a second test titled Exported rather than replacing the first, so
        // checksOf below finds two equal entries.
        mvc.perform(admin(multipart("/bct/test/fromxml").file(new MockMultipartFile("file", "bct_import.xml", "text/xml", xml))))
                .andExpect(flash().attribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully")));
        assertThat(checksOf("Exported")).hasSize(2).containsOnly("/dash.html=Dashboard|/index.html=Home\nLogout");

        // The bytes are the valid export, but the file name and content type are not XML, so the
        // import is refused as the wrong type.
        mvc.perform(admin(multipart("/bct/test/fromxml").file(new MockMultipartFile("file", "t.txt", "text/plain", xml))))
                .andExpect(flash().attribute("flasherror", MessageUtils.getMessage("bct.msq.wrongtype")));
        // A truncated XML document is refused as wrong data.
        mvc.perform(admin(multipart("/bct/test/fromxml").file(new MockMultipartFile("file", "bct_broken.xml", "text/xml", "<xmlTestList><tests>".getBytes()))))
                .andExpect(flash().attribute("flasherror", MessageUtils.getMessage("bct.msq.wrongdata")));
    }
}
