/*
 * Holds one instance type as a filter value; it stays null until setInstanceType is called.
 */
package bps.module.bct.filter;

import bps.module.bct.model.Instance;

public class InstanceModuleFilter {
    private Instance.InstanceType instanceType;

    public Instance.InstanceType getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(Instance.InstanceType instanceType) {
        this.instanceType = instanceType;
    }
}
