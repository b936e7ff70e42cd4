/*
 * Shows and saves a single API-key setting, kept as a string under Settings.KEY in the shared
 * settings repository, for users with role BCT_USER. The page wraps the stored string in a
 * Settings object for the form; a request carrying the save parameter writes getApiKey() back and
 * answers with JSON.
 */
package bps.module.bct.controller;

import bps.core.util.BPException;
import bps.core.util.JSONUtils;
import bps.module.admin.repository.SettingsRepository;
import bps.module.bct.model.Settings;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/bct/settings")
@PreAuthorize("hasRole('BCT_USER')")
public class SettingsController {

	@Autowired
	private SettingsRepository settingsRepository;

	@RequestMapping("")
	public String settings(Model model) throws BPException {
		// The raw stored string is handed to the Settings constructor to fill the form object.
		model.addAttribute("settings", new Settings(settingsRepository.getString(Settings.KEY)));
		return "bct/master/settings";
	}

	@RequestMapping(value = "", params = "save")
	public ResponseEntity<Map<String, Object>> save(@ModelAttribute Settings settings)
			throws BPException {
		settingsRepository.setString(Settings.KEY, settings.getApiKey());
		// An empty binding result carries no errors into jsonResponse.
		return ResponseEntity.ok(JSONUtils.jsonResponse(new BeanPropertyBindingResult("", "")));
	}
}
