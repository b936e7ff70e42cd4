/*
 * Persists one monitored application installation: where it answers (URL, server, ports, path),
 * the login and an encrypted password, its file root and service name, and the status and time of
 * its last check. It links many-to-many to the tests run against it and to responsible users, each
 * through its own join table. It owns its test results, which are saved with it and deleted when
 * they are dropped from its list.
 */
package bps.module.bct.model;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.User;
import bps.module.bct.constant.TestStatusEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

/**
 * Application instance watched by the module: where it answers, how to log in, where its files and
 * service are, and the outcome of its last check.
 */
@Entity
public class Instance extends DBPermanentEntity {

    /**
     * Kind of installation; the module matrix filters on it.
     */
    public enum InstanceType {
        /**
         * Declaration order fixes the order that getTypeList returns. The field instanceType
         * stores these values by name, so renaming a constant orphans saved values.
         */
        PRODUCTION, TEST, DEVELOPMENT;

        /**
         * Wraps a fresh values() array in a fixed-size list: set works, but add or remove throws
         * UnsupportedOperationException.
         */
        public static List<InstanceType> getTypeList() {
            return Arrays.asList(values());
        }
    }

    private String title;
    private String url;
    private String login;
    // Blowfish-encrypted with the master key (CryptUtils); never sent out as JSON.
    @JsonIgnore
    @Column(length = 2000)
    private byte[] password;
    /**
     * A Boolean rather than a boolean, so it is null on an instance that has never been marked
     * active or inactive.
     */
    private Boolean active;
    /**
     * Matched against the code of a DelayedTestRun to choose which instances a queued API run
     * checks. The tests use values such as ext-1, or leave it null.
     */
    private String code;
    /**
     * Stored by name; the module matrix filter sends these same names, for example PRODUCTION.
     */
    @Enumerated(EnumType.STRING)
    private InstanceType instanceType;
    private String rootPath;
    private String instanceServiceName;
    @Column(length = 4000)
    private String description;
    private String clientId;
    private String server;
    /**
     * The ports are Integer so that each one can stay null when it is not known.
     */
    private Integer shutdownPort;
    private Integer httpPort;
    private Integer httpsPort;
    private String path;
    /**
     * Status of the last check, stored by name; the tests expect OK after a passing check is run
     * from the edit page.
     */
    @Enumerated(EnumType.STRING)
    private TestStatusEnum status;
    private Date lastCheckTimestamp;
    /**
     * A raw Long rather than a Date like lastCheckTimestamp; it stays null until a value is
     * written.
     */
    private Long instanceStartupTimestamp;

    /**
     * Owning side of the link, kept in bct_Instance_Tests. There is no cascade, so each Test must
     * already be persisted before the instance is saved, as saveTest in the tests does.
     */
    @ManyToMany
    @JoinTable(name = "bct_Instance_Tests")
    private List<Test> tests = new ArrayList<>();

    /**
     * Inverse side: TestResult.instance holds the foreign key, so each added result must have its
     * instance set. Because of the cascade, saving persists new results; because of orphan
     * removal, taking one out of the list deletes its row.
     */
    @OneToMany(mappedBy = "instance", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TestResult> testResults = new ArrayList<>();

    /**
     * Owning link to admin users, kept in bct_Instance_Users; there is no cascade, so the users
     * must already exist.
     */
    @ManyToMany
    @JoinTable(name = "bct_Instance_Users")
    private List<User> responsiblePersons = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public InstanceType getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getInstanceServiceName() {
        return instanceServiceName;
    }

    public void setInstanceServiceName(String instanceServiceName) {
        this.instanceServiceName = instanceServiceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getShutdownPort() {
        return shutdownPort;
    }

    public void setShutdownPort(Integer shutdownPort) {
        this.shutdownPort = shutdownPort;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    public Integer getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(Integer httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public TestStatusEnum getStatus() {
        return status;
    }

    public void setStatus(TestStatusEnum status) {
        this.status = status;
    }

    public Date getLastCheckTimestamp() {
        return lastCheckTimestamp;
    }

    public void setLastCheckTimestamp(Date lastCheckTimestamp) {
        this.lastCheckTimestamp = lastCheckTimestamp;
    }

    public Long getInstanceStartupTimestamp() {
        return instanceStartupTimestamp;
    }

    public void setInstanceStartupTimestamp(Long instanceStartupTimestamp) {
        this.instanceStartupTimestamp = instanceStartupTimestamp;
    }

    public List<Test> getTests() {
        return tests;
    }

    public void setTests(List<Test> tests) {
        this.tests = tests;
    }

    public List<TestResult> getTestResults() {
        return testResults;
    }

    /**
     * Replaces the collection reference. With orphan removal, Hibernate can fail at flush when a
     * managed collection is swapped out like this instead of being cleared and refilled.
     */
    public void setTestResults(List<TestResult> testResults) {
        this.testResults = testResults;
    }

    public List<User> getResponsiblePersons() {
        return responsiblePersons;
    }

    public void setResponsiblePersons(List<User> responsiblePersons) {
        this.responsiblePersons = responsiblePersons;
    }
}
