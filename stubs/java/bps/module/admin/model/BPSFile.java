// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

import bps.core.model.DBEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;

/**
 * Stored upload: name, mime type, guid, and its content loaded only when asked for.
 */
@Entity
public class BPSFile extends DBEntity {
    private String name;
    private String mimeType;
    private String guid;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JsonIgnore
    private BPSFileContent content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public BPSFileContent getContent() {
        return content;
    }

    public void setContent(BPSFileContent content) {
        this.content = content;
    }

    @JsonIgnore
    public byte[] getBytes() {
        return content == null ? null : content.getBytes();
    }
}
