/*
 * Builds a JAXB-serializable snapshot of tests that keeps only each test's title and each check's
 * URL and required text. Callers pass persisted Test entities to appendTests, which copies them
 * into MiniTest and MiniCheck holders. Marshalling then writes the root list, with those private
 * fields as elements.
 */
package bps.module.bct.model.XMLTest;

import bps.module.bct.model.Check;
import bps.module.bct.model.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLTestList {
    @XmlElement
    private List<MiniTest> tests;

    public XMLTestList() {
        tests = new ArrayList<>();
    }

    /**
     * Appends without clearing, so calling it twice repeats entries; for example, tests with 3 and
     * 0 checks yield two MiniTest items, the second with an empty checks list.
     */
    public void appendTests(List<Test> tests) {
        Iterator<Test> testIter = tests.iterator();
        while (testIter.hasNext()) {
            MiniTest miniTest = new MiniTest();
            Test test = testIter.next();
            miniTest.setTitle(test.getTitle());
            List<Check> checks = test.getChecks();
            Iterator<Check> checkIter = checks.iterator();
            while (checkIter.hasNext()) {
                MiniCheck miniCheck = new MiniCheck();
                Check check = checkIter.next();
                miniCheck.setUrl(check.getUrl());
                miniCheck.setMustContain(check.getMustContain());
                miniTest.addCheck(miniCheck);
            }
            this.tests.add(miniTest);
        }
    }

    public List<MiniTest> getTests() {
        return tests;
    }

    /**
     * Nested classes need a no-argument constructor for JAXB; MiniCheck relies on the implicit
     * one.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MiniTest {
        private String title;
        private List<MiniCheck> checks;

        public MiniTest() {
            checks = new ArrayList<>();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void addCheck(MiniCheck check) {
            checks.add(check);
        }

        public String getTitle() {
            return title;
        }

        public List<MiniCheck> getChecks() {
            return checks;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MiniCheck {
        private String url;
        private String mustContain;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setMustContain(String mustContain) {
            this.mustContain = mustContain;
        }

        public String getUrl() {
            return url;
        }

        public String getMustContain() {
            return mustContain;
        }
    }
}
