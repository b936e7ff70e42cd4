/*
 * Pairs a path string with a stored BPSFile; UpdateTask keeps lists of these for files to upload
 * and for result logs.
 */
package bps.module.bct.model;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.BPSFile;

import javax.persistence.Entity;
import javax.persistence.OneToOne;

@Entity
public class UpdateTaskFile extends DBPermanentEntity {
   private String path;
    @OneToOne
   private BPSFile file;

   public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public BPSFile getFile() {
        return file;
    }

    public void setFile(BPSFile file) {
        this.file = file;
    }
}
