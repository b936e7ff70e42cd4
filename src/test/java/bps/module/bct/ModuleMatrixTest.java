/*
 * Serves three monitored instances from roots that hold jars with chosen names and modification
 * times, plus one plain HTTP server that answers every path with an HTML login page, and then
 * drives the module pages. It checks that a refresh names the HTML instance as failing, and that
 * modules are grouped by name, with a version taken from the jar name when there is one. It also
 * checks that the newest build is picked per module, and that both Excel exports hold the expected
 * rows and put a fill colour only on the expected cells. The servers are stopped in finally so a
 * failed assertion still frees their ports.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;

import bps.core.repository.Table;
import bps.core.util.MessageUtils;
import bps.module.bct.model.Instance;
import bps.module.bct.model.InstanceModule;
import bps.module.bct.model.ModuleDate;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MvcResult;

import standin.MonitoredInstance;

class ModuleMatrixTest extends BctTestBase {

    @TempDir
    Path rootA;

    @TempDir
    Path rootB;

    @TempDir
    Path rootC;

    /**
     * Saves through saveInstance, sets the type, then saves again through the repository and
     * returns that result.
     */
    private Instance instance(String title, MonitoredInstance server, Instance.InstanceType type) {
        Instance instance = saveInstance(title, "http://127.0.0.1:" + server.getPort(), null);
        instance.setInstanceType(type);
        return commonRepository.save(instance);
    }

    /**
     * Formats a millisecond time to the minute in the JVM's default time zone, the form the
     * exports show for a jar with no version in its name.
     */
    private static String built(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(time));
    }

    /**
     * Reads every cell of the first sheet as a string, so a numeric cell would throw. Cells that
     * have a foreground fill colour are also appended to green, in reading order.
     */
    private static List<List<String>> rows(byte[] xlsx, List<String> green) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> {
                    cells.add(cell.getStringCellValue());
                    if (((XSSFCell) cell).getCellStyle().getFillForegroundXSSFColor() != null) {
                        green.add(cell.getStringCellValue());
                    }
                });
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void modulesAreReadFromInstancesShownAndExported() throws Exception {
        unlock();
        // Modification times of core.jar are 1.6e12 ms in A, 1.7e12 in B and 1.65e12 in C, so B
        // has the newest core; only A also holds foo-lib, whose name carries the version 2.5.1.
        Files.createFile(rootA.resolve("core.jar"));
        Files.setLastModifiedTime(rootA.resolve("core.jar"), FileTime.fromMillis(1_600_000_000_000L));
        Files.createFile(rootA.resolve("foo-lib-2.5.1.jar"));
        Files.createFile(rootB.resolve("core.jar"));
        Files.setLastModifiedTime(rootB.resolve("core.jar"), FileTime.fromMillis(1_700_000_000_000L));
        Files.createFile(rootC.resolve("core.jar"));
        Files.setLastModifiedTime(rootC.resolve("core.jar"), FileTime.fromMillis(1_650_000_000_000L));
        MonitoredInstance serverA = startInstance(rootA);
        MonitoredInstance serverB = startInstance(rootB);
        MonitoredInstance serverC = startInstance(rootC);
        // Port 0 picks a free port; every request gets a 200 response whose HTML says login, not
        // the pages of a monitored instance.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<!DOCTYPE HTML><html>login</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        try {
            Instance a = instance("A", serverA, Instance.InstanceType.PRODUCTION);
            Instance b = instance("B", serverB, Instance.InstanceType.TEST);
            Instance c = instance("C", serverC, Instance.InstanceType.DEVELOPMENT);
            saveInstance("Html", "http://127.0.0.1:" + html.getAddress().getPort(), null);

            // Refresh reads modules from each instance; only Html fails, and the flash adds its
            // title in parentheses after the bct.msq.wrong text.
            mvc.perform(admin(get("/bct/module/refresh/false")))
                    .andExpect(flash().attribute("flashmessage", MessageUtils.getMessage("bct.msq.wrong") + " (Html)"));

            Map<String, Object> model = mvc.perform(admin(get("/bct/module/list"))).andReturn().getModelAndView().getModel();
            List<InstanceModule> modules = ((Table<InstanceModule>) model.get("table")).getItems();
            // Two modules, in this order: core, titled by its own name, and foo-lib, titled
            // Library.
            assertThat(modules).extracting(m -> m.getTitle() + ":" + m.getName()).containsExactly("core:core", "Library:foo-lib");
            // The single foo-lib entry carries the version 2.5.1 in its build time field.
            assertThat(modules.get(1).getModules()).singleElement().extracting(ModuleDate::getBuildTime).isEqualTo("2.5.1");
            List<ModuleDate> latest = (List<ModuleDate>) model.get("largeBuildTimes");
            // largeBuildTimes keeps the newest build of each module; for core that is B's file, at
            // 1.7e12 ms.
            assertThat(latest).filteredOn(d -> d.getInstanceModule().getName().equals("core"))
                    .singleElement().extracting(d -> d.getInstances().getTitle()).isEqualTo("B");

            // Filtering by PRODUCTION leaves only A. The session from this request is passed to
            // the export, which shows the export reads the filter from the session.
            MvcResult filtered = mvc.perform(admin(get("/bct/module/list").param("instanceType", "PRODUCTION"))).andReturn();
            assertThat((List<Instance>) filtered.getModelAndView().getModel().get("exsistInstances")).extracting(Instance::getTitle).containsExactly("A");
            byte[] matrix = mvc.perform(admin(get("/bct/module/excel")).session((org.springframework.mock.web.MockHttpSession) filtered.getRequest().getSession()))
                    .andReturn().getResponse().getContentAsByteArray();
            List<String> green = new ArrayList<>();
            // A header row, then one row per module: core shows its formatted file time and
            // foo-lib shows its version.
            assertThat(rows(matrix, green)).containsExactly(List.of("Module name", "A (PRODUCTION)"),
                    List.of("core", built(1_600_000_000_000L)),
                    List.of("foo-lib", "2.5.1"));
            // Only the version cell has a fill, so a versioned module is marked and a time-only
            // one is not.
            assertThat(green).containsExactly("2.5.1");

            Map<String, Object> listView = mvc.perform(admin(get("/bct/module/listview"))).andReturn().getModelAndView().getModel();
            // Without a filter, instanceCount counts the modules of each instance: two for A, one
            // each for B and C.
            assertThat((Map<Instance, Integer>) listView.get("instanceCount")).containsEntry(a, 2).containsEntry(b, 1).containsEntry(c, 1);
            byte[] list = mvc.perform(admin(get("/bct/module/listexcel"))).andReturn().getResponse().getContentAsByteArray();
            green.clear();
            // One row per instance module: the instance label appears only on its first row,
            // followed by title (name) and then the time or version. Html adds no row.
            assertThat(rows(list, green).stream().map(r -> String.join(";", r)).collect(Collectors.toList())).containsExactly(
                    "A (PRODUCTION);core (core);" + built(1_600_000_000_000L),
                    ";Library (foo-lib);2.5.1",
                    "B (TEST);core (core);" + built(1_700_000_000_000L),
                    "C (DEVELOPMENT);core (core);" + built(1_650_000_000_000L));
            // Two cells are filled; which ones they are is not asserted.
            assertThat(green).hasSize(2);
        } finally {
            // Runs even when an assertion fails, so all four servers release their ports.
            serverA.stop();
            serverB.stop();
            serverC.stop();
            html.stop(0);
        }
    }
}
