/*
 * Checks that, once the module is loaded in the Spring test context, the platform timer holds
 * exactly the module's three checking listeners, the callback API answers without a login,
 * instance pages demand authentication, and an admin's home page shows the module's Instances and
 * Settings menu links.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bps.core.component.BPS;
import bps.core.module.TimerListener;
import bps.module.bct.component.CheckingThread;
import bps.module.bct.component.DelayedTestRunCheckingThread;
import bps.module.bct.component.UpdateTaskCheckingThread;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class ModuleStartTest extends BctTestBase {

    @Autowired
    private BPS bps;

    @Test
    void startedModuleHasItsListenersApiOpenAndMenuForTheUser() throws Exception {
        // containsExactlyInAnyOrder compares the listener classes, so a fourth listener or a
        // second registration of one of these three fails the test.
        assertThat(bps.getTimerListeners()).extracting(TimerListener::getClass).containsExactlyInAnyOrder(
                CheckingThread.class, UpdateTaskCheckingThread.class, DelayedTestRunCheckingThread.class);

        // The request carries no user and an arbitrary taskUid, yet it is answered with SUCCESS,
        // so the callback endpoint is open without a login.
        mvc.perform(post("/bct/api/v1/callback").contentType(MediaType.APPLICATION_JSON).content("{\"taskUid\":\"x\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.status").value("SUCCESS"));
        // Without the admin() wrapper the request has no user, so 401 shows the instance list sits
        // behind authentication.
        mvc.perform(get("/bct/instance/list")).andExpect(status().isUnauthorized());

        mvc.perform(admin(get("/"))).andExpect(status().isOk())
                .andExpect(content().string(containsString("href=\"bct/instance/list\">Instances")))
                .andExpect(content().string(containsString("href=\"bct/settings\">Settings")));
    }
}
