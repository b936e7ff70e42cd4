// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * Bytes of a stored upload.
 */
@Entity
public class BPSFileContent extends DBEntity {
    @Lob
    private byte[] bytes;

    public BPSFileContent() {
    }

    public BPSFileContent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
