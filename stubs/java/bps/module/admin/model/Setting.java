// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named platform setting.
 */
@Entity
@Table(name = "adm_Setting")
public class Setting extends DBEntity {
    private String name;
    @Column(length = 4000)
    private String stringValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
