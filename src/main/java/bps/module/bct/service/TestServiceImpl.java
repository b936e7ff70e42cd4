/*
 * Stores tests and their checks, runs an instance's tests over HTTP, and moves tests in and out of
 * XML. performTestsForInstance decrypts the instance password and logs in through connectInstance.
 * It reuses the returned session id as a cookie for every check request, then logs out through
 * disconnectInstance. Each check's page is matched by checkAllowedWords, and check statuses fold
 * into a per-test status. testsToXml marshals non-deleted tests through a file in the working
 * directory, and testsFromXml writes an upload to a file, unmarshals it and saves each entry as a
 * new test via xmlTestsToTests.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.filter.CheckFilter;
import bps.module.bct.filter.TestFilter;
import bps.module.bct.model.Check;
import bps.module.bct.model.CheckResult;
import bps.module.bct.model.Instance;
import bps.module.bct.model.Test;
import bps.module.bct.model.TestResult;
import bps.module.bct.model.XMLTest.XMLTestList;
import bps.module.bct.model.connection.HTTPRequest;
import bps.module.bct.model.connection.HTTPResponse;
import bps.module.bct.util.CryptUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Service
public class TestServiceImpl implements TestService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private EntityManager entityManager;

    @Autowired
    private UserDataService userDataService;
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveCheck(Check check) throws BPException {
        // The parent test is loaded with a pessimistic read lock held for the rest of the
        // transaction. The managed instance then replaces whatever Test object the incoming check
        // carried, so the check always points at a managed entity; an unknown id raises NOT_FOUND.
        Test test = entityManager.find(Test.class, check.getTest().getId(), LockModeType.PESSIMISTIC_READ);
        if(test == null) {
            throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP("test", MessageUtils.getMessage("bct.test")), new BPException.WEP("id", check.getTest().getId()));
        }
        
        check.setTest(test);
        // New checks are persisted and existing ones merged, so the same method serves both create
        // and edit.
        if(check.isNew()) {
            entityManager.persist(check);
        } else {
            entityManager.merge(check);
        }
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCheck(Check check) {
        commonRepository.delete(check);
    }

    @Override
    public void save(Test test, User user) {
        commonRepository.save(test, user);
    }

    @Override
    public void delete(long id, User user) {
        commonRepository.delete(Test.class, id, user);
    }
    
    @Override
    public List<Test> getTests() {
        return commonRepository.all(Test.class);
    }
    
    @Override
    public List<TestResult> performTestsForInstance(Instance instance) throws BPException {
        // With no instance, a blank URL or no tests, no connection is attempted and an empty list
        // is returned.
        boolean performTest = instance != null && !StringUtils.isEmpty(instance.getUrl()) && !CollectionUtils.isEmpty(instance.getTests());
        if(performTest) {
            Map<String, String> cooke = new HashMap<>();
            String baseURL = instance.getUrl().trim();
            JsonResponse login = null;
            // The stored password is encrypted and is decoded with a key derived from the secret
            // key. Any failure in decoding or in the login request itself is reported as
            // CANNOT_CONNECT with the cause's message.
            String key = userDataService.getSecretKey();
            try {
                String password = CryptUtils.decode(instance.getPassword(), CryptUtils.getKey(key));
                login = connectInstance(baseURL + "/login.json", instance.getLogin(), password);
            } catch (Exception e) {
                throw new BPException("CANNOT_CONNECT", "bct.errors.cannot_connect", new BPException.WEP("error", e.getMessage()));
            }
            // Login counts as successful only when the JSON reply carries a non-empty session id.
            // Otherwise the reply's resType and resMsg become a LOGIN_ERROR, or CANNOT_CONNECT
            // when there was no reply at all.
            if (login != null && !StringUtils.isEmpty(login.getSessinId())) {
                // This one cookie map is shared by every check request and by the final logout
                // call, so they all run in the same session.
                cooke.put("JSESSIONID", login.getSessinId());
                List<TestResult> results = new ArrayList<>();
                List<Test> tests = instance.getTests();
                for(Test test : tests) {
                    // Deleted tests produce no result entry at all.
                    if(test.isDeleted()) continue;
                    TestResult testResult = new TestResult();
                    testResult.setTestName(test.getTitle());
                    // A test starts as OK and can only be downgraded by its checks.
                    testResult.setStatus(TestStatusEnum.OK);
                    testResult.setInstance(instance);
                    List<Check> checks = test.getChecks();
                    for(Check check : checks) {
                        CheckResult checkResult = new CheckResult();
                        checkResult.setStatus(TestStatusEnum.OK);
                        checkResult.setUrl(check.getUrl());
                        checkResult.setTestResult(testResult);
                        try {
                            // The check URL is appended to the trimmed base URL with no separator
                            // added.
                            String url = baseURL + check.getUrl();
                            HTTPResponse response = HTTPRequest.execute(url, "GET", true, cooke, null, null, null);
                            // Only status 200 leads to content matching. Any other code, or an
                            // exception from the request, marks the check NOT_OK with the reason
                            // in its description, and the loop continues with the next check.
                            if(response.getCode() == 200) {
                                String html = new String(response.getResponseBytes());
                                checkAllowedWords(html, check.getMustContain(), checkResult);
                            } else {
                                checkResult.setStatus(TestStatusEnum.NOT_OK);
                                checkResult.setDescription("ERROR: Response code " + response.getCode());
                            }
                        } catch(Exception ex) {
                            checkResult.setStatus(TestStatusEnum.NOT_OK);
                            checkResult.setDescription("ERROR: " + ex.getMessage());
                        }
                        // NOT_OK is sticky: for check statuses OK, NOT_OK, OK the test ends as
                        // NOT_OK, because once set it is never overwritten by a later OK.
                        if(!testResult.getStatus().equals(TestStatusEnum.NOT_OK)) {
                            testResult.setStatus(checkResult.getStatus());
                        }
                        testResult.getCheckResults().add(checkResult);
                    }
                    results.add(testResult);
                }
                // Logout runs once after all tests. Its failures are only logged, so the results
                // are still returned.
                disconnectInstance(baseURL + "/logout", cooke);
                return results;
            } else {
                if(login != null) {
                    throw new BPException("LOGIN_ERROR","bct.errors.login_error", new BPException.WEP("CODE", login.getResType()), new BPException.WEP("ERROR", login.getResMsg()));
                } else {
                    throw new BPException("CANNOT_CONNECT", "bct.errors.cannot_connect");
                }
            }
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * Each line of allowedWords, split on LF or CRLF, must occur as a case-sensitive substring of
     * the page, and a blank or null list checks nothing. For "Home\r\nLogout" against a page
     * containing only "Home", the check becomes NOT_OK with "<bct.missing>: Logout". That text is
     * appended after "; " if a description already exists. A blank line inside the list never
     * counts as missing, because every string contains "".
     */
    private void checkAllowedWords(String html, String allowedWords, CheckResult checkResult) {
        if(!StringUtils.isEmpty(allowedWords)) {
            String[] words = allowedWords.split("\\r?\\n");
            List<String> missingWords = Arrays.stream(words).filter(word -> !html.contains(word)).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(missingWords)) {
                checkResult.setStatus(TestStatusEnum.NOT_OK);
                String error = MessageUtils.getMessage("bct.missing") + ": " + String.join(", ", missingWords);
                String description = checkResult.getDescription();
                description = !StringUtils.isEmpty(description) ? description + "; " + error : error;
                checkResult.setDescription(description);
            }
        }
    }

    @Override
    public void list(TestFilter filter, Table<Test> table) {
        // Only non-deleted tests are listed; the title condition is applied only when the filter
        // title is non-empty.
        commonRepository.list(Test.class, table, new Filter()
                .where(Condition.equal("deleted", false), Condition.equal("title", filter.getTitle()).ifNotEmpty())
        );
    }

    @Override
    public void listChecks(CheckFilter filter, Table<Check> table) {
        // Lists the checks belonging to the single test whose id the filter carries.
        commonRepository.list(Check.class, table, new Filter()
                .where(Condition.equal("test.id", filter.getTestId()))
        );
    }
    
    private void disconnectInstance(final String url, final Map<String, String> cooke) {
        try {
            HTTPRequest.execute(url, "GET", true, cooke, null, null, null);
        } catch (Exception ex) {
            logger.error("BCT ERROR: Can't logout from " + url, ex);
        }
    }
    
    /**
     * Jackson target for the login reply: a result code, a message and a nested data object
     * holding the session id.
     */
    protected static class JsonResponse {
        private Integer resType;
        private String resMsg;
        private ResData resData;

        /**
         * @return the resType
         */
        Integer getResType() {
            return resType;
        }

        /**
         * @param resType the resType to set
         */
        void setResType(Integer resType) {
            this.resType = resType;
        }

        /**
         * @return the resMsg
         */
        String getResMsg() {
            return resMsg;
        }

        /**
         * @param resMsg the resMsg to set
         */
        void setResMsg(String resMsg) {
            this.resMsg = resMsg;
        }

        /**
         * @return the resData
         */
        ResData getResData() {
            return resData;
        }

        /**
         * @param resData the resData to set
         */
        void setResData(ResData resData) {
            this.resData = resData;
        }
        
        /**
         * Null-safe: returns null when the reply had no data object, which the caller treats as a
         * failed login.
         */
        String getSessinId() {
            return resData != null ? resData.getSessionid() : null;
        }
    }
    
    private static class ResData {
        private String sessionid;

        /**
         * @return the sessionid
         */
        String getSessionid() {
            return sessionid;
        }

        /**
         * @param sessionid the sessionid to set
         */
        void setSessionid(String sessionid) {
            this.sessionid = sessionid;
        }
    }
    
    @Override
    public JsonResponse connectInstance(String url, String login, String password) throws Exception {
        // The login is a POST with the URL-encoded credentials in the query string and no body.
        // The reply bytes are decoded with the platform default charset before being mapped to
        // JsonResponse.
        HTTPRequest.init();
        String params = String.format("username=%s&password=%s", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        HTTPResponse response = HTTPRequest.executePOST(url + "?" + params, null);
        String json = new String(response.getResponseBytes());
        return new ObjectMapper().readValue(json, JsonResponse.class);
    }
    
    @Override
    public Long getInstanceStartup(Instance instance) throws BPException {
        // Queries "/startTime" without a session cookie. A non-200 reply yields null, while a body
        // that does not parse as a Long, or any connection error, becomes CANNOT_CONNECT.
        String baseURL = instance.getUrl();
        try {
            HTTPResponse response = HTTPRequest.execute(baseURL + "/startTime", "GET", true, null, null, null, null);
            if(response.getCode() != 200) {
                return null;
            } else {
                return Long.valueOf(new String(response.getResponseBytes()));
            }
        } catch(Exception ex) {
            throw new BPException("CANNOT_CONNECT", "bct.errors.cannot_connect", new BPException.WEP("error", ex.getMessage()));
        }
    }

    @Override
    public byte[] testsToXml() {
        String xmlString = null;
        // The path is relative, so the file lands in the process working directory and is
        // overwritten on every export.
        File file = new File("bct_tests.xml");

        try {
            // Only non-deleted tests are exported.
            List<Test> tests = commonRepository.all(Test.class, new Filter().where(Condition.equal("deleted",false)));
            XMLTestList testList = new XMLTestList();
            testList.appendTests(tests);
            JAXBContext context = JAXBContext.newInstance(XMLTestList.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter sw = new StringWriter();
            m.marshal(testList, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        byte[] xmlBytes = null;
        if (xmlString != null) {
            // The formatted XML is split on LF and rewritten with the platform line separator, so
            // line endings in the returned bytes follow the server OS. The bytes are then read
            // back from the file; an I/O failure also yields null.
            String[] xmlArr = xmlString.split("\n");
            try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
                for (int i = 0; i < xmlArr.length ; i++) {
                    fileWriter.write(xmlArr[i]);
                    fileWriter.write(System.lineSeparator());
                }
                fileWriter.flush();
                fileWriter.close();
                xmlBytes = Files.toByteArray(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return xmlBytes;
    }

    @Override
    public void testsFromXml(BPSFile bpsFile,RedirectAttributes ra) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLTestList.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // The upload is decoded with the platform default charset before being written out.
            String xmlContent = new String(bpsFile.getContent().getBytes());

            // only the bare file name is used, so the upload cannot point outside the working directory
            File xmlFile = new File(new File(bpsFile.getName()).getName());
            try (FileWriter fileWriter = new FileWriter(xmlFile)) {
                fileWriter.write(xmlContent);
            }

            // parse with DOCTYPE declarations disallowed to keep external entities out
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            SAXSource source = new SAXSource(xmlReader, new InputSource(xmlFile.toURI().toString()));

            // Unmarshals from the file URI through the configured reader, so the DOCTYPE
            // restriction applies to the actual parse.
            XMLTestList xmlTestLists = (XMLTestList) jaxbUnmarshaller.unmarshal(source);
            xmlTestsToTests(xmlTestLists);
            ra.addFlashAttribute("flashmessage",MessageUtils.getMessage("bct.msq.successfully"));
        } catch (JAXBException e) {
            ra.addFlashAttribute("flasherror",MessageUtils.getMessage("bct.msq.wrongdata"));
            e.printStackTrace();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            ra.addFlashAttribute("flasherror",MessageUtils.getMessage("bct.msq.importfailed"));
            e.printStackTrace();
        }
    }

    /**
     * Each imported entry becomes a brand-new Test with new Checks linked back to it. Nothing is
     * matched against existing tests, so importing the same file twice creates duplicates.
     */
    private void xmlTestsToTests(XMLTestList xmlTestList) {
        List<XMLTestList.MiniTest> listMiniTests = xmlTestList.getTests();
        Iterator<XMLTestList.MiniTest> miniTestIter = listMiniTests.iterator();
        while (miniTestIter.hasNext()) {
            XMLTestList.MiniTest miniTest = miniTestIter.next();
            Test test = new Test();
            test.setTitle(miniTest.getTitle());
            List<XMLTestList.MiniCheck> miniCheckList = miniTest.getChecks();
            Iterator<XMLTestList.MiniCheck> miniCheckIter = miniCheckList.iterator();
            List<Check> checks = new ArrayList<>();
            while (miniCheckIter.hasNext()) {
                XMLTestList.MiniCheck miniCheck = miniCheckIter.next();
                Check check = new Check();
                check.setTest(test);
                check.setUrl(miniCheck.getUrl());
                check.setMustContain(miniCheck.getMustContain());
                checks.add(check);
            }
            test.setChecks(checks);
            // Each test is saved on its own through the repository, with no user passed in.
            commonRepository.save(test);
        }
    }
}
