/*
 * Serves the pages for update tasks: listing, creating, editing and deleting them, plus a JSON
 * list of instances for the form. An update task carries a status, a start date, a list of file
 * paths to delete, files to update and target instances. save validates the form, turns the
 * file-paths text area into a list and hands everything to UpdateTaskService; when validation or
 * the service fails, it reloads the stored task and rebuilds the form through prepareModel.
 * prepareModel fills the model with the task, the status choices, the file paths as text and the
 * task's log records.
 */
package bps.module.bct.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.IdLabel;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.constant.UpdateTaskStatus;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.filter.UpdateTaskFilter;
import bps.module.bct.model.Instance;
import bps.module.bct.model.UpdateTask;
import bps.module.bct.model.UpdateTaskLogRecord;
import bps.module.bct.service.InstanceService;
import bps.module.bct.service.UpdateTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bct/updateTask")
@SessionAttributes(names = "bct_UpdateTaskFilter")
@PreAuthorize("hasRole('BCT_USER')")
@MultipartConfig
public class UpdateTaskController {

	@Autowired
	private InstanceService instanceService;
	@Autowired
	private CommonRepository commonRepository;
	@Autowired
	private UpdateTaskService updateTaskService;

	@ModelAttribute("bct_UpdateTaskFilter")
	private UpdateTaskFilter updateTaskFilter() {
		return new UpdateTaskFilter();
	}

	@RequestMapping(value = "/list")
	public String list(@ModelAttribute("bct_UpdateTaskFilter") UpdateTaskFilter filter,
			@DefaultOrder(order = "id", asc = false) Table<UpdateTask> table) {

		// Lists only tasks whose deleted flag is false, highest id first as set by DefaultOrder.
		Filter filterRepository = new Filter();
		filterRepository.where(Condition.equal("deleted", false));
		commonRepository.list(UpdateTask.class, table, filterRepository);
		return "bct/updateTask/list";
	}

	@RequestMapping(value = "/add")
	public String add(RedirectAttributes ra, Model model) {
		prepareModel(model, new UpdateTask(), null);
		return "bct/updateTask/add";
	}

	@RequestMapping(value = "/edit/{id}")
	public String edit(@PathVariable("id") Long id, RedirectAttributes ra, Model model) {
		// Asks for the file lists and instances together with the task, since the edit form shows
		// all of them.
		UpdateTask updateTask = commonRepository.getStateful(UpdateTask.class, id,
				"filesForDelete", "filesForUpdate", "instances");
		prepareModel(model, updateTask, null);
		return "bct/updateTask/edit";
	}

	@RequestMapping(value = {
			"/add",
			"/edit/{id}" }, params = "save", method = RequestMethod.POST)
	public String save(@Valid @ModelAttribute("updateTask") UpdateTask updateTask, BindingResult br,
			@ModelAttribute("filesForDelete") String filesForDelete,
			@RequestParam(value = "addFilesForUpdate", required = false) List<BPSFile> addFilesForUpdate,
			@RequestParam(value = "addFilesForUpdatePath", required = false) List<String> addFilesForUpdatePath,
			@RequestParam(value = "filesForUpdate.delete", required = false) List<Long> updateTaskFileIdsToDelete,
			Model model, HttpServletRequest request, User user) {

		// Checked only after bean validation passed: a SCHEDULED task without a start date gets a
		// global error.
		if (!br.hasErrors()) {
			if (updateTask.getStatus() == UpdateTaskStatus.SCHEDULED && updateTask.getDateToStartUpdate() == null) {
				br.reject("bct.errors.updateTask.dateToStartUpdate.empty");
			}
		}

		if (!br.hasErrors()) {
			// The text area holds one path per CRLF-separated line: "a.txt\r\n\r\n b.txt" splits
			// into "a.txt", "" and " b.txt", the empty entry is dropped and trimming gives [a.txt,
			// b.txt]. Lines separated by a bare LF are not split.
			String[] filesForDeleteArr = filesForDelete.split("\r\n");
			List<String> filesForDeleteList = Arrays.stream(filesForDeleteArr).filter(s -> s != null && !StringUtils.isEmpty(s))
					.map(String::trim).collect(Collectors.toList());

			updateTask.setFilesForDelete(filesForDeleteList);
			try {
				// Absent optional parameters become empty collections, and the ids of files to
				// remove go into a HashSet, so duplicates collapse.
				updateTaskService.save(updateTask,
						addFilesForUpdate == null ? Collections.emptyList() : addFilesForUpdate,
						addFilesForUpdatePath == null ? Collections.emptyList() : addFilesForUpdatePath,
						updateTaskFileIdsToDelete == null ? Collections.emptySet() : new HashSet<>(
								updateTaskFileIdsToDelete), user);
				return "redirect:/bct/updateTask/list";
			} catch (BPException e) {
				// The service error is written into the binding result, then the stored task is
				// reloaded so prepareModel can show its files again.
				e.describeException(br);
				UpdateTask updateTaskDb = commonRepository.getStateful(UpdateTask.class, updateTask
						.getId(), "filesForDelete", "filesForUpdate", "instances");
				prepareModel(model, updateTask, updateTaskDb);
				return updateTask.getId() != null ? "bct/updateTask/edit" : "bct/updateTask/add";
			}
		}
		// Validation failed: reload the stored task for its file list and reopen the form, as edit
		// when an id is present and as add otherwise.
		UpdateTask updateTaskDb = commonRepository.getStateful(UpdateTask.class, updateTask.getId(),
				"filesForDelete", "filesForUpdate", "instances");

		prepareModel(model, updateTask, updateTaskDb);
		return updateTask.getId() != null ? "bct/updateTask/edit" : "bct/updateTask/add";
	}

	@RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
	public String delete(@PathVariable Long id, User user, RedirectAttributes ra) {
		if (id != null) {
			// Deletes by id through the repository and flashes success; a null id only flashes the
			// not-found error.
			commonRepository.delete(UpdateTask.class, id);
			ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found"));
		}
		return "redirect:/bct/updateTask/list";
	}

	private void prepareModel(Model model, UpdateTask updateTask, UpdateTask updateTaskDb) {
		if (updateTaskDb != null) {
			// The stored file list replaces the one bound from the request, so the form shows the
			// files the database holds.
			updateTask.setFilesForUpdate(updateTaskDb.getFilesForUpdate());
		}
		model.addAttribute("updateTask", updateTask);
		List<IdLabel> statuses = new ArrayList<>();
		// PREPARATION, SCHEDULED and CANCELLED are offered only while the task has no status or is
		// in PREPARATION or SCHEDULED; any other status gets an empty list. Labels come from the
		// message key bct.updateTask.status. followed by the status name.
		if (updateTask != null
				&& (updateTask.getStatus() == null || updateTask.getStatus() == UpdateTaskStatus.PREPARATION
						|| updateTask.getStatus() == UpdateTaskStatus.SCHEDULED)) {
			statuses.add(new IdLabel(UpdateTaskStatus.PREPARATION.toString(), MessageUtils
					.getMessage("bct.updateTask.status." + UpdateTaskStatus.PREPARATION.toString())));
			statuses.add(new IdLabel(UpdateTaskStatus.SCHEDULED.toString(), MessageUtils
					.getMessage("bct.updateTask.status." + UpdateTaskStatus.SCHEDULED.toString())));
			statuses.add(new IdLabel(UpdateTaskStatus.CANCELLED.toString(), MessageUtils
					.getMessage("bct.updateTask.status." + UpdateTaskStatus.CANCELLED.toString())));
		}

		model.addAttribute("statuses", statuses);
		if (updateTask != null && updateTask.getFilesForDelete() != null) {
			List<String> filesForDelete = updateTask.getFilesForDelete();
			// Joining with CRLF is the inverse of the split in save, so the text area round-trips.
			model.addAttribute("filesForDelete", String.join("\r\n", filesForDelete));
		} else {
			model.addAttribute("filesForDelete", null);
		}
		if (updateTask != null) {
			Filter filter = new Filter();
			filter.where(Condition.equal("updateTask.id", updateTask.getId()));
			// Log records of this task, fetched by updateTask.id and ordered by id.
			List<UpdateTaskLogRecord> logs = commonRepository.all(UpdateTaskLogRecord.class, filter, "id", true);
			model.addAttribute("updateTaskResults", logs);
		} else {
			model.addAttribute("updateTaskResults", null);
		}
	}

	@RequestMapping("/instances.json")
	public ResponseEntity<List<IdLabel>> instances(HttpServletRequest request, User user) {
		List<IdLabel> instancesList = new ArrayList<>();
		// An empty InstanceModuleFilter is passed, and each instance becomes an IdLabel with its
		// id as a string and its title as label.
		for (Instance instance : this.instanceService.instancesList(new InstanceModuleFilter())) {
			instancesList.add(new IdLabel(instance.getId() + "", instance.getTitle()));
		}
		return ResponseEntity.ok(instancesList);
	}

}
