// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.model;

import javax.persistence.MappedSuperclass;

/**
 * Entity that is never removed: deleting marks it deleted.
 */
@MappedSuperclass
public abstract class DBPermanentEntity extends DBEntity {
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
