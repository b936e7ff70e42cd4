/*
 * Persists a titled test with its checks, which are loaded eagerly and cascaded through every
 * persistence operation on the test.
 */
package bps.module.bct.model;

import bps.core.model.DBPermanentEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

@Entity
public class Test extends DBPermanentEntity {
    private String title;

    @OneToMany(mappedBy="test",fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<Check> checks;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Scans checks in list order and returns the first with a matching id, or null when none
     * matches; the long argument is boxed before equals compares it.
     */
    public Check getCheck(long id) {
        for (Check c:checks) {
            if (c.getId().equals(id))
                return c;
        }
        return null;
    }

    public List<Check> getChecks() {
        return checks;
    }

    public void setChecks(List<Check> checks) {
        this.checks = checks;
    }
}
