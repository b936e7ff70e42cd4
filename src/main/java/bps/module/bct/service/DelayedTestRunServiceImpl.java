/*
 * Keeps a database-backed queue of delayed test runs and posts their results to each run's
 * callback URL. addToQueue saves a run after checking that its task uid, code and callback URL are
 * set. removeFromQueue takes off the run picked by creation date and deletes it. sendTestResult
 * posts the JSON outcome with an X-Auth header read from settings.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.repository.SettingsRepository;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.controller.api.Response;
import bps.module.bct.controller.api.TestCallbackResponse;
import bps.module.bct.model.DelayedTestRun;
import bps.module.bct.model.Settings;
import bps.module.bct.model.TestResult;
import bps.module.bct.model.connection.HTTPRequest;
import bps.module.bct.model.connection.HTTPResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DelayedTestRunServiceImpl implements DelayedTestRunService {
    private final static Logger logger = LoggerFactory.getLogger(DelayedTestRunServiceImpl.class);
    
    @Autowired
    private CommonRepository commonRepository;
    @Autowired
    private SettingsRepository settingsRepository;

    @Transactional
    @Override
    public void addToQueue(DelayedTestRun testRun) throws BPException {
        // If any of the three is empty, the run is rejected with INVALID_OBJECT before anything is
        // saved.
        if (StringUtils.isEmpty(testRun.getTaskUid()) || StringUtils.isEmpty(testRun.getCode()) || StringUtils.isEmpty(testRun.getCallbackUrl())) {
            throw new BPException("INVALID_OBJECT", "bct.errors.delayed_test_run_fields_must_be_set");
        }

        commonRepository.save(testRun);
    }

    @Transactional
    @Override
    public DelayedTestRun removeFromQueue() throws BPException {
        // The find and the delete share one transaction, so once it commits, the returned run is
        // gone from the queue.
        DelayedTestRun testRun = commonRepository.find(DelayedTestRun.class, new Filter(), "creationDate", true);
        commonRepository.delete(testRun);

        return testRun;
    }

    @Transactional
    @Override
    public void sendTestResult(TestStatusEnum status, List<TestResult> results, DelayedTestRun testRun) throws BPException {
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Any status other than OK is reported as FAILED.
            String data = mapper.writeValueAsString(new TestCallbackResponse((status == TestStatusEnum.OK ? Response.Status.SUCCESS : Response.Status.FAILED), testRun.getTaskUid(), results));
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth", settingsRepository.getString(Settings.KEY));
            // This replaces the multipart default that executePOST sets, because the given headers
            // are applied after it.
            headers.put("Content-Type", "application/json;charset=UTF-8");

            HTTPResponse response = HTTPRequest.executePOST(testRun.getCallbackUrl(), headers, data.getBytes(StandardCharsets.UTF_8));

            // The callback's response code is only logged, so an error status raises no exception.
            logger.debug("Sending test result response code: [{}]", response.getCode());

        } catch (Exception e) {
            // Serialization, settings and HTTP failures are all wrapped in a single
            // FAILED_TO_ANSWER error that keeps the original as its cause.
            BPException ex = new BPException("FAILED_TO_ANSWER", "bct.errors.failed_to_answer");
            ex.initCause(e);
            throw ex;
        }
    }
}
