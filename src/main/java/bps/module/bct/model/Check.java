package bps.module.bct.model;

import bps.core.model.DBEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One page of a test: the URL (relative to the instance URL) and the words it must contain, one
 * per line.
 */
@Entity
@Table(name = "bct_Check")
public class Check extends DBEntity {
    @ManyToOne
    @JsonIgnore
    private Test test;

    private String url;

    @Column(length = 4000)
    private String mustContain;

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMustContain() {
        return mustContain;
    }

    public void setMustContain(String mustContain) {
        this.mustContain = mustContain;
    }
}
