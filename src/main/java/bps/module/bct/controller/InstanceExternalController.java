/*
 * JSON and REST endpoints under /bct/external that list, read, save and delete instances through
 * InstanceService, for callers with role BCT_USER. The reads answer 200 with whatever the service
 * returns. Saving is refused with 403 when UserDataService has no secret key. Deleting first loads
 * the instance and answers 404 when none is found.
 */
package bps.module.bct.controller;

import bps.core.util.UserUtils;
import bps.module.bct.model.Instance;
import bps.module.bct.service.InstanceService;
import bps.module.bct.service.UserDataService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * General purpose REST controller for exchaning information with the module.
 */
@Controller
@RequestMapping("/bct/external")
@PreAuthorize("hasRole('BCT_USER')")

public class InstanceExternalController {

	@Autowired
	private InstanceService instanceService;

	@Autowired
	private UserDataService userDataService;

	// All instances
    @RequestMapping("/instances.json")
	public ResponseEntity<List<Instance>> list() {
		return new ResponseEntity<List<Instance>>(instanceService.externalAll(), HttpStatus.OK);
	}
	
	// Intance by id
	@RequestMapping("/instance/{id}.json")
	public ResponseEntity<Instance> get(@PathVariable("id") Long id) {
		return new ResponseEntity<Instance>(instanceService.getInstance(id, "tests"), HttpStatus.OK);
	}
	
    // Save new instance
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public ResponseEntity<Void> saveInstance(@ModelAttribute Instance instance) {

        // A null secret key stops the request with 403 before save is called; otherwise the
        // instance is saved under the current user taken from UserUtils.
        if (userDataService.getSecretKey() == null) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        } else {
            instanceService.save(instance, UserUtils.getUser());
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }
    
	// Delete instance by id
	@RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Instance> deleteInstance(@PathVariable("id") Long id) {
		// The instance is loaded only to test that it exists; the delete itself goes by id and the
		// current user.
		Instance instance = instanceService.getInstance(id, "tests");

		if (instance == null) {
			return new ResponseEntity<Instance>(HttpStatus.NOT_FOUND);
		}

        instanceService.delete(id, UserUtils.getUser());
		return new ResponseEntity<Instance>(HttpStatus.OK);
	}
}
