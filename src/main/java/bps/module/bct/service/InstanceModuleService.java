/*
 * Operations on the modules of instances: filtered listing of instance modules and module dates
 * into a table, builds with large build times, refreshing modules and adding new ones for an
 * instance, per-instance counts, and Excel exports returned as byte arrays.
 */
package bps.module.bct.service;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.model.Instance;
import bps.module.bct.model.InstanceModule;
import bps.module.bct.model.ModuleDate;

import java.util.List;
import java.util.Map;

import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public interface InstanceModuleService {

	boolean preload();

	void list(Table<InstanceModule> table, InstanceModuleFilter filter);

	void moduleList(Table<ModuleDate> table, InstanceModuleFilter filter);

	List<ModuleDate> largeBuildTimes();

	void refreshInstancesModules(RedirectAttributes attributes);

	void addNewInstanceModules(Instance instance);

	Map<Instance, Integer> instanceCount(Table<ModuleDate> table);

	byte[] listExcel(Table<InstanceModule> table, List<Instance> instances) throws BPException;

	byte[] moduleListExcel(Table<ModuleDate> table) throws BPException;
}
