/*
 * Persists a named, titled module together with its ModuleDate rows, which are loaded eagerly and
 * saved or removed with the module through cascade.
 */
package bps.module.bct.model;

import bps.core.model.DBEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

@Entity
public class InstanceModule extends DBEntity {
    private String name;
    private String title;
    /**
     * ModuleDate.instanceModule owns this link, so a ModuleDate added through addModule also needs
     * setInstanceModule pointing here for the foreign key to be written.
     */
    @OneToMany(mappedBy = "instanceModule", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<ModuleDate> modules;

    /**
     * Starts with an empty list so addModule works before any setModules call.
     */
    public InstanceModule() {
        modules = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public List<ModuleDate> getModules() {
        return modules;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setModules(List<ModuleDate> modules) {
        this.modules = modules;
    }

    public void addModule(ModuleDate moduleDate) {
        modules.add(moduleDate);
    }

}
