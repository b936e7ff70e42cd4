/*
 * Contract for checking instances and saving their test results.
 */
package bps.module.bct.service;

import bps.module.bct.model.Instance;

public interface CheckService {

	void updateInstanceCheckResults(Instance instance);
	void checkInstances();
	Instance checkInstance(Long instanceId) throws Exception;
}
