/*
 * Spring MVC controller for the module matrix and list views under /bct/module, restricted to
 * BCT_USER. One filter is kept in the HTTP session as "bct_InstanceModuleFilter" and shared by
 * both views and both Excel exports until a reset request clears it. Each view or export first
 * fills a Table through InstanceModuleService with that filter, then either adds model attributes
 * for the template or turns the table into xlsx bytes. Refresh reloads module data through the
 * service and redirects back to the view that was asked for.
 */
package bps.module.bct.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.model.Instance;
import bps.module.bct.model.InstanceModule;
import bps.module.bct.model.ModuleDate;
import bps.module.bct.service.InstanceModuleService;
import bps.module.bct.service.InstanceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for module matrix tableview
 */
@Controller
@RequestMapping("/bct/module")
@SessionAttributes(names = {"bct_InstanceModuleFilter"})
@PreAuthorize("hasRole('BCT_USER')")
public class InstanceModuleController {

    @Autowired
    InstanceModuleService instanceModuleService;

    @Autowired
    InstanceService instanceService;

    @Autowired
    CommonRepository commonRepository;

    // Spring calls this only when neither the model nor the session holds the filter yet, so
    // changes to the filter's fields last across requests in one session.
    @ModelAttribute("bct_InstanceModuleFilter")
    private InstanceModuleFilter instanceModuleFilter() {
        return new InstanceModuleFilter();
    }

    @RequestMapping("/list")
    public String list(@ModelAttribute("bct_InstanceModuleFilter") InstanceModuleFilter filter,
                       @DefaultOrder(name = "bct_module_table") Table<InstanceModule> table,
                       Model model, RedirectAttributes ra) {

        // When preload() returns true, the refresh runs before list, so the table is built from
        // the data it has just loaded.
        if(instanceModuleService.preload()) {
            instanceModuleService.refreshInstancesModules(ra);
        }
        // The Table is resolved with the default order named "bct_module_table" and filled
        // together with the session filter.
        instanceModuleService.list(table, filter);
        // instancesList gets the same session filter as the module table.
        model.addAttribute("exsistInstances", instanceService.instancesList(filter));
        model.addAttribute("types", Instance.InstanceType.getTypeList());
        model.addAttribute("largeBuildTimes", instanceModuleService.largeBuildTimes());
        return "bct/module/matrix_table";
    }

    @RequestMapping(value = "/list", params = "reset")
    public String resetMatrix(SessionStatus sessionStatus) {
        // setComplete drops the session filter; on the redirected request the @ModelAttribute
        // method creates a fresh empty one.
        sessionStatus.setComplete();

        return "redirect:/bct/module/list";
    }

    @RequestMapping("/listview")
    public String listView(@ModelAttribute("bct_InstanceModuleFilter") InstanceModuleFilter filter,
                       @DefaultOrder(name = "bct_module_table", order = "instances") Table<ModuleDate> table,
                       Model model) {

        // Uses the same session filter and order name as list, but with ModuleDate rows and
        // default order "instances".
        instanceModuleService.moduleList(table, filter);
        model.addAttribute("types", Instance.InstanceType.getTypeList());
        model.addAttribute("largeBuildTimes", instanceModuleService.largeBuildTimes());
        // Must come after moduleList, because the count is taken from the table that call filled.
        model.addAttribute("instanceCount", instanceModuleService.instanceCount(table));

        return "/bct/module/list_table";
    }

    @RequestMapping(value = "/listview", params = "reset")
    public String resetView(SessionStatus sessionStatus) {
        // Clears the session filter the same way as resetMatrix, then returns to the list view.
        sessionStatus.setComplete();

        return "redirect:/bct/module/listview";
    }

    // Update info (any page)
    @RequestMapping("/refresh/{view}")
    public String refreshMatrix(@PathVariable("view") boolean view, RedirectAttributes ra) {

        instanceModuleService.refreshInstancesModules(ra);
        // The path segment is converted to boolean: /refresh/true redirects to the list view,
        // /refresh/false to the matrix.
        if (!view)
            return "redirect:/bct/module/list";
        return "redirect:/bct/module/listview";
    }

    @RequestMapping("/excel")
    public ResponseEntity<byte[]> excel(@DefaultOrder(name = "bct_module_table") Table<InstanceModule> table,
                                        @ModelAttribute("bct_InstanceModuleFilter") InstanceModuleFilter filter
                                       ) throws BPException {
        // The table has to be filled before listExcel reads it, in the same order as the matrix
        // view.
        instanceModuleService.list(table, filter);
        // The export gets the same filtered instance list that the matrix page shows.
        byte[] data = instanceModuleService.listExcel(table, instanceService.instancesList(filter));

        // The file name is fixed and the content length comes from the generated byte array.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"Modules.xlsx\"")
                .contentLength(data.length)
                .contentType(MediaType.parseMediaType("application/excel"))
                .body(data);
    }

    @RequestMapping("/listexcel")
    public ResponseEntity<byte[]> excelList(@DefaultOrder(name = "bct_module_table", order = "instances") Table<ModuleDate> table,
                                        @ModelAttribute("bct_InstanceModuleFilter") InstanceModuleFilter filter
    ) throws BPException {
        // Filled the same way as listView, so the export matches what that view shows; both
        // exports download as Modules.xlsx.
        instanceModuleService.moduleList(table, filter);
        byte[] data = instanceModuleService.moduleListExcel(table);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"Modules.xlsx\"")
                .contentLength(data.length)
                .contentType(MediaType.parseMediaType("application/excel"))
                .body(data);
    }

}
