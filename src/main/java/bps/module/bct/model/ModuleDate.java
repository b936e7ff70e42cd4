/*
 * Records a build time string for one Instance within one InstanceModule, and is the owning side
 * of the module's modules list.
 */
package bps.module.bct.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
public class ModuleDate extends DBEntity{
    private String buildTime;
    /**
     * Hibernate declares this foreign key with ON DELETE CASCADE, so the database removes this row
     * when the referenced Instance is deleted.
     */
    @OneToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Instance instances;

    /**
     * Deleting the parent InstanceModule row likewise removes this row at database level; the
     * parent is fetched eagerly with it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private InstanceModule instanceModule;

    public String getBuildTime() {
        return buildTime;
    }

    public Instance getInstances() {
        return instances;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public void setInstances(Instance instances) {
        this.instances = instances;
    }

    public InstanceModule getInstanceModule() {
        return instanceModule;
    }

    public void setInstanceModule(InstanceModule instanceModule) {
        this.instanceModule = instanceModule;
    }
}
