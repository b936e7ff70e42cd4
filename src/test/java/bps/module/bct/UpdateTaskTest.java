/*
 * Covers update tasks, which upload files into an instance's root path and delete listed files
 * there. The first test checks the status rules on save through the form's BindingResult. The
 * other two save a due task through the form, run
 * UpdateTaskProcessorService.doAllUpdateTasksIfNeed, and then inspect the files on disk, the
 * backup folder, the task's log and its final status. The helpers build instances with a root path
 * and a service name, build the multipart task form, find a task by title and read its log in
 * writing order.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.bct.constant.UpdateTaskStatus;
import bps.module.bct.model.Instance;
import bps.module.bct.model.UpdateTask;
import bps.module.bct.model.UpdateTaskLogRecord;
import bps.module.bct.service.UpdateTaskProcessorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;

class UpdateTaskTest extends BctTestBase {

    @TempDir
    Path rootA;

    @TempDir
    Path rootB;

    @Autowired
    private UpdateTaskProcessorService processor;

    private Instance instance(String title, Path root) {
        unlock();
        Instance instance = saveInstance(title, null, null);
        instance.setRootPath(root.toString());
        // The service name is "svc-" plus the title; the deploy test reads a file named after it.
        instance.setInstanceServiceName("svc-" + title);
        return commonRepository.save(instance);
    }

    private MockMultipartHttpServletRequestBuilder task(String title, String status, String filesForDelete, Instance... instances) {
        MockMultipartHttpServletRequestBuilder request = multipart("/bct/updateTask/add");
        request.file(new MockMultipartFile("addFilesForUpdate", "module.jar", "application/java-archive", "NEW".getBytes()));
        // The start time is one minute in the past, so the task is due at once. The first 16
        // characters of LocalDateTime.toString() keep the date, hours and minutes and drop any
        // seconds.
        request.param("save", "").param("title", title).param("status", status).param("addFilesForUpdatePath", "lib")
                .param("dateToStartUpdate", LocalDateTime.now().minusMinutes(1).toString().substring(0, 16))
                .param("filesForDelete", filesForDelete);
        // Each instance id is sent as another "instances" parameter, so the form binds them as a
        // list.
        for (Instance instance : instances) {
            request.param("instances", instance.getId().toString());
        }
        return request;
    }

    private UpdateTask stored(String title) {
        return commonRepository.find(UpdateTask.class, new Filter().where(Condition.equal("title", title)));
    }

    private List<String> log(UpdateTask task) {
        // Records are ordered by ascending id, so messages come in the order they were written;
        // the deploy test relies on the last one.
        return commonRepository.all(UpdateTaskLogRecord.class, new Filter().where(Condition.equal("updateTask.id", task.getId())), "id", true)
                .stream().map(UpdateTaskLogRecord::getMessage).collect(Collectors.toList());
    }

    private List<String> errorCodes(MockHttpServletRequestBuilder request) throws Exception {
        BindingResult errors = (BindingResult) mvc.perform(admin(request)).andReturn().getModelAndView().getModel()
                .get(BindingResult.MODEL_KEY_PREFIX + "updateTask");
        // Errors without a code are dropped so that the assertions compare only message codes.
        return errors.getAllErrors().stream().map(ObjectError::getCode).filter(c -> c != null).collect(Collectors.toList());
    }

    @Test
    void statusRulesAreKeptOnSave() throws Exception {
        // A SCHEDULED task without a start date is rejected with this code.
        assertThat(errorCodes(multipart("/bct/updateTask/add").param("save", "").param("title", "No date").param("status", "SCHEDULED")))
                .contains("bct.errors.updateTask.dateToStartUpdate.empty");
        // A task cannot be created directly as DONE_SUCCESS, and nothing is stored.
        mvc.perform(admin(multipart("/bct/updateTask/add").param("save", "").param("title", "Done").param("status", "DONE_SUCCESS")))
                .andExpect(model().attributeHasErrors("updateTask"));
        assertThat(stored("Done")).isNull();

        mvc.perform(admin(task("Finished", "PREPARATION", "")));
        UpdateTask finished = stored("Finished");
        // The finished status is set straight in the repository, bypassing the form rules, to set
        // up an already finished task.
        finished.setStatus(UpdateTaskStatus.DONE_ERROR);
        commonRepository.save(finished);
        // Editing a finished task gives only notAllowedForEdit, and the title is still "Finished"
        // afterwards, so the rename was not saved.
        assertThat(errorCodes(multipart("/bct/updateTask/edit/" + finished.getId()).param("save", "").param("id", finished.getId().toString())
                .param("title", "Finished again").param("status", "DONE_ERROR"))).containsExactly("bct.errors.updateTask.notAllowedForEdit");
        assertThat(stored("Finished")).isNotNull();
        mvc.perform(admin(get("/bct/updateTask/instances.json"))).andExpect(jsonPath("$").isArray());
    }

    @Test
    void dueTaskBacksUpReplacesAndDeletesFiles() throws Exception {
        // old.txt is listed for deletion and lib/module.jar is the earlier version that the upload
        // replaces; both are expected in the backup.
        Files.writeString(rootA.resolve("old.txt"), "OLD");
        Files.createDirectories(rootA.resolve("lib"));
        Files.writeString(rootA.resolve("lib/module.jar"), "PREVIOUS");
        Instance a = instance("UpdA", rootA);
        // Files for deletion are given one per line with "\r\n" separators, here with a trailing
        // line break.
        mvc.perform(admin(task("Deploy", "SCHEDULED", "old.txt\r\n", a))).andExpect(redirectedUrl("/bct/updateTask/list"));

        // Runs the due task in the test thread, so every effect can be checked right after the
        // call.
        processor.doAllUpdateTasksIfNeed();

        UpdateTask task = stored("Deploy");
        assertThat(task.getStatus()).isEqualTo(UpdateTaskStatus.DONE_SUCCESS);
        assertThat(rootA.resolve("old.txt")).doesNotExist();
        assertThat(rootA.resolve("lib/module.jar")).hasContent("NEW");
        // The backup folder at the root starts with "update_" and holds the saved files by file
        // name alone, so lib/module.jar is found as module.jar.
        Path backup = Files.list(rootA).filter(p -> p.getFileName().toString().startsWith("update_")).findFirst().get();
        assertThat(backup.resolve("old.txt")).hasContent("OLD");
        assertThat(backup.resolve("module.jar")).hasContent("PREVIOUS");
        // The log records stopping the instance and checking its start, and it ends with the
        // task's success message.
        assertThat(log(task)).anyMatch(m -> m.endsWith("Stopping instance UpdA..."))
                .anyMatch(m -> m.endsWith("Check instance starting - success"))
                .last().matches(m -> m.endsWith("Update task Deploy finished SUCCESSFULLY"));
        // The test expects the file named after the service name under bct-net in the temp
        // directory to read "started" after the update.
        assertThat(Files.readString(Path.of(System.getProperty("java.io.tmpdir"), "bct-net", "svc-UpdA")).trim()).isEqualTo("started");
    }

    @Test
    void failingStepEndsTheTaskInErrorAndStopsTheRest() throws Exception {
        // busy gets a subdirectory so that it is not empty; the test expects FailA's update to
        // fail with busy listed for deletion.
        Files.createDirectories(rootA.resolve("busy/inner"));
        // keep.txt in B is also listed for deletion, so its survival shows B was never processed.
        Files.writeString(rootB.resolve("keep.txt"), "KEEP");
        Instance a = instance("FailA", rootA);
        Instance b = instance("FailB", rootB);
        mvc.perform(admin(task("Broken", "SCHEDULED", "busy\r\nkeep.txt", a, b)));

        processor.doAllUpdateTasksIfNeed();

        UpdateTask task = stored("Broken");
        assertThat(task.getStatus()).isEqualTo(UpdateTaskStatus.DONE_ERROR);
        assertThat(rootB.resolve("keep.txt")).exists();
        // module.jar never reached A, so the failing step came before the upload was copied in.
        assertThat(rootA.resolve("lib/module.jar")).doesNotExist();
        // No log line names FailB, so the task stops at the first instance that fails.
        assertThat(log(task)).noneMatch(m -> m.contains("FailB")).anyMatch(m -> m.endsWith("Updating instance FailA FAILED"));
    }
}
