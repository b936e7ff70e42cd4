/*
 * Serves the pages and AJAX calls for managing Test records and the Check entries that belong to
 * each test, plus export and import of all tests as XML. The list filter is a session attribute
 * named bct_TestFilter, so it survives between requests until reset clears it. Page handlers end
 * with a view name or a redirect with a flash message; the JSON handlers return the binding errors
 * or the entity, and the checks fragment and getCheck raise BPException with NOT_FOUND when an id,
 * test or check is missing. Lists, test saves and deletes, AJAX check changes and XML go through
 * TestService, while single reads and the check form pages use CommonRepository directly.
 */
package bps.module.bct.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.JSONUtils;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.filter.CheckFilter;
import bps.module.bct.filter.TestFilter;
import bps.module.bct.model.Check;
import bps.module.bct.model.Test;
import bps.module.bct.service.TestService;

import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bct/test")
@SessionAttributes(names = { "bct_TestFilter" })
public class TestController {

	@Autowired
	private CommonRepository commonRepository;
	@Autowired
	private TestService service;

	// Spring calls this only when the session holds no filter yet, so the stored filter is reused
	// across list requests.
	@ModelAttribute("bct_TestFilter")
	private TestFilter testFilter() {
		return new TestFilter();
	}

	@RequestMapping("/list")
	public String list(@ModelAttribute("bct_TestFilter") TestFilter filter,
			@DefaultOrder(order = "id", name = "bct_test_table") Table<Test> table, Model model) {
		// The service fills the request-bound table in place from the filter.
		service.list(filter, table);
		// The toXML flag is set only when the list holds at least one test.
		if (table.getSize() > 0) {
			model.addAttribute("toXML", true);
		}
		return "bct/test/list";
	}

	@RequestMapping(value = "/list", params = "reset")
	public String reset(SessionStatus sessionStatus) {
		// Completing the session status drops bct_TestFilter, so the redirected list gets a fresh
		// filter from testFilter().
		sessionStatus.setComplete();
		return "redirect:/bct/test/list";
	}

	@RequestMapping("/add")
	public String add(Model model) {
		prepareModel(model, new Test());
		return "bct/test/add";
	}

	@RequestMapping("/edit/{id}")
	public String edit(@PathVariable("id") Long id, Table<Check> table, Model model) {
		if (id != null) {
			Test test = commonRepository.get(Test.class, id);
			if (test != null) {
				// Loads the test's checks into the request-bound table by matching their test
				// property to this test.
				commonRepository.list(Check.class, table, new Filter().where(Condition.equal("test", test)));
				prepareModel(model, test);
				return "bct/test/edit";
			}
		}
		return "redirect:/bct/test/list";
	}

	@RequestMapping("/{testId}/checks_table")
	public String checksTable(@PathVariable("testId") Long testId, Model model, Table<Check> table)
			throws BPException {
		if (testId != null) {
			CheckFilter filter = new CheckFilter();
			filter.setTestId(testId);
			service.listChecks(filter, table);
			return "bct/test/_checks_table";
		}
		// Reached only when testId is null, so the id detail is null too.
		throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP("check", MessageUtils
				.getMessage("bct.check")), new BPException.WEP("id", null));
	}

	@RequestMapping("/{testId}/check/{checkId}")
	public ResponseEntity<Check> getCheck(@PathVariable("testId") Long testId,
			@PathVariable("checkId") Long checkId, Model model)
			throws BPException {
		if (testId != null) {
			// Asks for the test together with its checks association, which getCheck then searches
			// by id.
			Test test = commonRepository.getStateful(Test.class, testId, "checks");
			if (test != null) {
				Check c = test.getCheck(checkId);
				// A missing check reports the test label with testId, while a missing test below
				// reports the check label; both use NOT_FOUND.
				if (c == null) {
					throw new BPException("NOT_FOUND", "errors.not_found",
							new BPException.WEP("check", MessageUtils.getMessage("bct.test")),
							new BPException.WEP("id", testId));
				}
				return ResponseEntity.ok(c);
			}
			throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP("check",
					MessageUtils.getMessage("bct.check")), new BPException.WEP("id", testId));
		}
		throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP("check",
				MessageUtils.getMessage("bct.check")), new BPException.WEP("id", null));
	}

	@RequestMapping(value = "/save_check", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> saveCheck(@Valid @ModelAttribute Check check,
			BindingResult errors)
			throws BPException {
		// The check is saved only when validation passed, and the binding errors go back as JSON
		// either way.
		if (!errors.hasErrors()) {
			service.saveCheck(check);
		}
		return ResponseEntity.ok(JSONUtils.jsonResponse(errors));
	}

	@RequestMapping(value = "/delete_check", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> deleteCheck(@Valid @ModelAttribute Check check, BindingResult errors,
			User user)
			throws BPException {
		// Same pattern as saveCheck: the delete happens only when validation passed.
		if (!errors.hasErrors()) {
			service.deleteCheck(check);
		}
		return ResponseEntity.ok(JSONUtils.jsonResponse(errors));
	}

	@RequestMapping(value = {
			"/add", "/edit/{id}" }, params = "save", method = RequestMethod.POST)
	public String save(@ModelAttribute("test") Test test, BindingResult br, Model model, User user) {
		if (!br.hasErrors()) {
			service.save(test, user);
			// Redirects to the edit page using the id the test holds after service.save.
			return "redirect:/bct/test/edit/" + test.getId();
		}
		prepareModel(model, test);
		// On binding errors the form reopens, as edit when the test has an id and as add
		// otherwise.
		return test.getId() != null ? "bct/test/edit" : "bct/test/add";
	}

	@RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
	public String delete(@PathVariable("id") Long id, User user, RedirectAttributes ra) {
		if (id != null) {
			service.delete(id, user);
		} else {
			// A null id only sets a flash error; the list page follows either way.
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found"));
		}
		return "redirect:/bct/test/list";
	}

	@RequestMapping(value = "/edit/{id}/delete/{id}", method = RequestMethod.POST)
	public String deleteCheck(@PathVariable("id") Long id, RedirectAttributes ra) {
		Long testId = null;
		if (id != null) {
			Check check = commonRepository.get(Check.class, id);
			if (check == null) {
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found"));
				return "redirect:/bct/test/list";
			}
			// The parent test id is read before the delete so the redirect can return to that
			// test's page.
			testId = check.getTest().getId();
			commonRepository.delete(Check.class, id);
			ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
		}
		return "redirect:/bct/test/edit/" + testId;
	}

	@RequestMapping("/edit/{id}/edit/{id}")
	public String editCheck(@PathVariable("id") Long id, Model model) {
		if (id != null) {
			Check check = commonRepository.get(Check.class, id);
			if (check != null) {
				model.addAttribute("check", check);
				return "bct/test/checkedit";
			}
		}
		return "redirect:/bct/test/list";
	}

	@RequestMapping("edit/save/{id}")
	public String newCheck(@PathVariable("id") Long id, Model model) {
		if (id != null) {
			Test test = commonRepository.get(Test.class, id);
			Check check = new Check();
			// The new check is given the test loaded for the path id, so the form posts back with
			// its parent.
			check.setTest(test);
			model.addAttribute("check", check);
			return "bct/test/addcheck";
		}
		return "redirect:/bct/test/list";
	}

	@RequestMapping(value = { "edit/{id}/edit/{id}", "edit/save/{id}" }, params = "save", method = RequestMethod.POST)
	public String saveCheck(@ModelAttribute("check") Check check, RedirectAttributes ra) {
		// Saves through the repository directly, then redirects to the parent test's edit page.
		commonRepository.save(check);
		Long testId = check.getTest().getId();
		ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
		return "redirect:/bct/test/edit/" + testId;
	}

	@RequestMapping("/toxml")
	public ResponseEntity<byte[]> xmlExport() {
		// The XML bytes are sent as a download named bct_tests.xml with matching length and
		// application/xml type.
		byte[] xml = service.testsToXml();
		return ResponseEntity.ok().header("Content-Disposition", "attachment; filename=\"bct_tests.xml\"")
				.contentLength(xml.length).contentType(MediaType.parseMediaType("application/xml")).body(xml);
	}

	@RequestMapping(value = "/fromxml", method = RequestMethod.POST)
	public String xmlImport(@RequestParam("file") BPSFile bpsFile, RedirectAttributes ra) {
		// Only a file whose MIME type is exactly text/xml is imported; any other type,
		// application/xml included, gets the wrongtype flash error.
		if (bpsFile != null && bpsFile.getMimeType().equals("text/xml"))
			service.testsFromXml(bpsFile, ra);
		else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bct.msq.wrongtype"));
		}
		return "redirect:/bct/test/list";
	}

	// Single place where the test is put into the model for the add and edit views.
	private void prepareModel(Model model, Test test) {
		model.addAttribute("test", test);
	}

}
