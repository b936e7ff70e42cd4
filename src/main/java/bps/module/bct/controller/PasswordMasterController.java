/*
 * Drives the master-password lifecycle: creating it once, logging in with it, changing it and
 * logging out. All state lives in UserDataService: masterExsist() tells whether a master password
 * is stored, and a non-null getSecretKey() marks the session as logged in. The GET handlers for
 * create, auth and edit redirect to one another based on these two values, so the user lands on
 * the matching form whichever URL they open. Login compares the first 10 characters of
 * CryptUtils.passwordHash of the typed key with the first 10 characters of the stored hash.
 */
package bps.module.bct.controller;

import bps.core.util.MessageUtils;
import bps.module.bct.service.UserDataService;
import bps.module.bct.util.CryptUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "bct/master")
public class PasswordMasterController {

	@Autowired
	private UserDataService userDataService;

	// Создание мастер пароля
	@RequestMapping(value = "/create")
	public String saveMasterPassword(Model model) {
		// The create form is shown only while no master password exists and nobody is logged in;
		// otherwise the auth handler decides where to go next.
		if (userDataService.getSecretKey() == null && !userDataService.masterExsist()) {
			// An empty string gives the form's skey field something to bind to.
			model.addAttribute("skey", new String());
			return "bct/master/create";
		}
		return "redirect:/bct/master/auth";
	}

	@RequestMapping(value = "/create", params = "save", method = RequestMethod.POST)
	public String save(@ModelAttribute("skey") String skey, RedirectAttributes ra) {
		// Only an empty key is rejected with a flash error; a key made of spaces passes on to
		// createMasterPassword.
		if (skey.isEmpty() || skey.equals("")) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bct.msq.skeyempty"));
			return "redirect:/bct/master/create";
		} else {
			// Creating does not set the secret key, so the user must still log in with the new
			// password.
			userDataService.createMasterPassword(skey);
			return "redirect:/bct/master/auth";
		}
	}

	// Авторизация с помощью мастер пароля
	@RequestMapping(value = "/auth")
	public String authentication(Model model) {
		if (userDataService.masterExsist()) {
			// With a master password stored, a logged-in user skips the login form and goes
			// straight to edit.
			if (userDataService.getSecretKey() == null) {
				model.addAttribute("skey", new String());
				return "bct/master/auth";
			} else {
				return "redirect:/bct/master/edit";
			}
		} else {
			return "redirect:/bct/master/create";
		}
	}

	@RequestMapping(value = "/auth", params = "auth", method = RequestMethod.POST)
	public String decode(@ModelAttribute("skey") String skey, RedirectAttributes ra) {
		if (skey.isEmpty() || skey.equals("")) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bct.msq.skeyempty"));
			return "redirect:/bct/master/auth";
		} else {
			// Both the typed hash and the stored hash must be at least 10 characters long, or
			// substring throws StringIndexOutOfBoundsException.
			String userPass = CryptUtils.passwordHash(skey).substring(0, 10);
			String passHash = userDataService.getMasterPasswordHash().substring(0, 10);
			if (userPass.equals(passHash)) {
				ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
				// The secret key kept for the session is the 10-character hash prefix, not the
				// typed password.
				userDataService.setSecretKey(userPass);
				return "redirect:/bct/instance/list";
			} else {
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bct.msq.wrongpass"));
				return "redirect:/bct/master/auth";
			}
		}
	}

	// Редактирование мастер пароля
	@RequestMapping(value = "/edit")
	public String edit(Model model) {
		if (userDataService.masterExsist()) {
			// Changing the password requires a logged-in session; otherwise the user is sent to
			// the login form first.
			if (userDataService.getSecretKey() == null)
				return "redirect:/bct/master/auth";
			else {
				model.addAttribute("skey", new String());
				return "bct/master/edit";
			}
		} else {
			return "redirect:/bct/master/create";
		}
	}

	@RequestMapping(value = "/edit", params = "save", method = RequestMethod.POST)
	public String edit(@ModelAttribute("skey") String skey, RedirectAttributes ra) {
		if (skey.isEmpty() || skey.equals("")) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bct.msq.skeyempty"));
			return "redirect:/bct/master/edit";
		} else if (userDataService.getSecretKey() == null) {
			return "redirect:/bct/master/auth";
		} else {
			// The secret key is left set, so the redirect to auth forwards straight on to edit.
			userDataService.setMasterPasswordHash(skey);
			ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
			return "redirect:/bct/master/auth";
		}
	}

	/**
	 * The logout button posts to the same URL as save; the params condition picks this handler.
	 */
	@RequestMapping(value = "/edit", params = "logout", method = RequestMethod.POST)
	public String logout(RedirectAttributes ra) {
		// Clearing the secret key is what logs out: the create, auth and edit GET handlers then
		// all lead to the login form.
		userDataService.setSecretKey(null);
		ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msq.successfully"));
		return "redirect:/bct/master/auth";
	}
}
