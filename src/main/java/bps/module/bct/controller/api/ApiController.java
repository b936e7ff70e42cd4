/*
 * Exposes a POST endpoint that queues a test run for later execution, guarded by a shared key. A
 * request passes only if its X-Auth header equals the key stored in settings under Settings.KEY.
 * The controller then copies the code, task uid and callback URL into a fresh DelayedTestRun and
 * hands it to the queue service. A second POST endpoint accepts callback bodies.
 */
package bps.module.bct.controller.api;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.repository.SettingsRepository;
import bps.module.bct.model.DelayedTestRun;
import bps.module.bct.model.Settings;
import bps.module.bct.service.DelayedTestRunService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/bct/api/v1/")
public class ApiController {

    @Autowired
    private DelayedTestRunService delayedTestRunService;
    @Autowired
    private SettingsRepository settingsRepository;

    @RequestMapping(value = "/run-test", method = RequestMethod.POST)
    public ResponseEntity<Response> runTest(@RequestBody DelayedTestRun testRun, HttpServletRequest request) {
        if (!checkAccess(request))
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new Response(Response.Status.FAILED, "bct.errors.forbidden"));
        try {
            // Only these three fields of the posted body reach the queue; any other values sent
            // are dropped.
            delayedTestRunService.addToQueue(new DelayedTestRun(testRun.getCode(), testRun.getTaskUid(), testRun.getCallbackUrl()));
        } catch (BPException e) {
            // Queue errors still answer HTTP 200, with FAILED and the exception's message key in
            // the body.
            return ResponseEntity.ok().body(new Response(Response.Status.FAILED,e.getMessageKey()));
        }
        return ResponseEntity.ok().body(new Response(Response.Status.SUCCESS));
    }

    private boolean checkAccess(HttpServletRequest request) {
        String savedKey=settingsRepository.getString(Settings.KEY);
        // With no key configured every request is refused, so an empty or absent header can never
        // match an empty stored key.
        if (StringUtils.isEmpty(savedKey))
          return false;
        String key=request.getHeader("X-Auth");
        if (savedKey.equals(key))
            return true;
        return false;
    }

    @RequestMapping(value = "/callback", method = RequestMethod.POST)
    public ResponseEntity<Response> runTest(@RequestBody TestCallbackResponse callbackResponse, HttpServletRequest request) {
        return ResponseEntity.ok().body(new Response(Response.Status.SUCCESS));
    }
}
