/*
 * Gathers the builds of modules and libraries running on registered instances, stores them, and
 * lists or exports them. refreshInstancesModules and addNewInstanceModules call getModules for
 * each instance. getModules reads the instance's "/info/short" JSON answer and passes each entry
 * to dataToQuery, which links a new ModuleDate to the InstanceModule with the same name, creating
 * that module if none matches. list and moduleList read stored data into a Table, with ordinary
 * modules first by title and "Library" entries after them by name. largeBuildTimes picks each
 * module's newest builds, which both Excel exports colour green; the per-instance export also
 * needs instanceCount and the per-instance grouping that moduleList leaves in the table.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.bct.filter.InstanceModuleFilter;
import bps.module.bct.model.Instance;
import bps.module.bct.model.InstanceModule;
import bps.module.bct.model.ModuleDate;
import bps.module.bct.model.connection.HTTPRequest;
import bps.module.bct.model.connection.HTTPResponse;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.table.DocumentTable;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;
import bps.module.dgm.service.DocumentService;

import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Implementation of interface for Instance Module entities and base operations.
 *
 */
@Service
public class InstanceModuleServiceImpl implements InstanceModuleService {

    /**
     * Every read, count, bulk save and delete of Instance, InstanceModule and ModuleDate in this
     * service goes through this repository.
     */
    @Autowired
    private CommonRepository commonRepository;

    /**
     * Turns the Document built by getDocument or getModuleDocument into XLSX bytes.
     */
    @Autowired
    private DocumentService documentService;

    @Override
    public void list(final Table<InstanceModule> table,
                     final InstanceModuleFilter filter) {
        // The inner join on modules, aliased "m", lets the condition reach the instance type of
        // each build, and distinct keeps a module once even when several of its builds match. An
        // empty instance type drops the condition, so every module that has at least one build is
        // returned.
        List<InstanceModule> instanceModules = commonRepository.all(InstanceModule.class, new Filter()
            .join(Join.joinInner("modules", "m"))
            .where(
                Condition.equal("m.instances.instanceType", filter.getInstanceType()).ifNotEmpty()
            ).distinct(true));
        List<InstanceModule> modulesList = new ArrayList<>();
        List<InstanceModule> libraryList = new ArrayList<>();
        Iterator<InstanceModule> instanceModuleIter = instanceModules.iterator();
        // Only the exact title "Library", which getModules gives to every library entry, counts as
        // a library; any other title counts as a module.
        while (instanceModuleIter.hasNext()) {
            InstanceModule instanceModule = instanceModuleIter.next();
            if (instanceModule.getTitle().equals("Library")) {
                libraryList.add(instanceModule);
            } else {
                modulesList.add(instanceModule);
            }
        }
        // Modules are sorted by title and libraries by name, and the libraries are appended after
        // all modules. For example, titles "Core" and "Auth" with libraries "b" and "a" give Auth,
        // Core, a, b. Both comparators need non-null titles and names.
        Collections.sort(modulesList, new Comparator<InstanceModule>() {
            @Override
            public int compare(InstanceModule o1, InstanceModule o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        Collections.sort(libraryList, new Comparator<InstanceModule>() {
            @Override
            public int compare(InstanceModule o1, InstanceModule o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        modulesList.addAll(libraryList);
        table.setItems(modulesList);
        // The size is the length of the whole merged list.
        table.setSize(modulesList.size());
    }

    @Override
    public void moduleList(Table<ModuleDate> table, InstanceModuleFilter filter) {
        table.setSize((int) commonRepository.count(ModuleDate.class));
        commonRepository.list(ModuleDate.class, table, new Filter()
            .where(
                Condition.equal("instances.instanceType", filter.getInstanceType()).ifNotEmpty()
            ));
        // The table now holds the filtered items in repository order. The rest of the method
        // regroups them in place.
        List<ModuleDate> moduleDatesList = table.getItems();
        List<Instance> instanceList = new ArrayList<>();
        // Collects the distinct instances in the order they first appear, using Instance.equals
        // through indexOf.
        Iterator<ModuleDate> moduleDateIter = moduleDatesList.iterator();
        while (moduleDateIter.hasNext()) {
            ModuleDate date = moduleDateIter.next();
            if (!instanceList.isEmpty() && instanceList.indexOf(date.getInstances()) != -1) {
                continue;
            } else {
                instanceList.add(date.getInstances());
            }
        }
        List<ModuleDate> moduleDescList = new ArrayList<>();
        Iterator<Instance> instanceIter = instanceList.iterator();
        // For each instance, its rows are gathered and ordered the same way list orders modules:
        // by title, then libraries by name. The result is one block per instance, back to back.
        // getModuleDocument relies on that grouping to label only the first row of each block.
        while (instanceIter.hasNext()) {
            Instance instance = instanceIter.next();
            List<ModuleDate> tempList = new ArrayList<>();
            moduleDateIter = moduleDatesList.iterator();
            while (moduleDateIter.hasNext()) {
                ModuleDate date = moduleDateIter.next();
                if (date.getInstances().equals(instance)) {
                    tempList.add(date);
                }
            }
            List<ModuleDate> modulesList = new ArrayList<>();
            List<ModuleDate> libraryList = new ArrayList<>();
            Iterator<ModuleDate> instanceModuleIter = tempList.iterator();
            while (instanceModuleIter.hasNext()) {
                ModuleDate date = instanceModuleIter.next();
                if (date.getInstanceModule().getTitle().equals("Library")) {
                    libraryList.add(date);
                } else {
                    modulesList.add(date);
                }
            }
            Collections.sort(modulesList, new Comparator<ModuleDate>() {
                @Override
                public int compare(ModuleDate o1, ModuleDate o2) {
                    return o1.getInstanceModule().getTitle().
                            compareTo(o2.getInstanceModule().getTitle());
                }
            });
            Collections.sort(libraryList, new Comparator<ModuleDate>() {
                @Override
                public int compare(ModuleDate o1, ModuleDate o2) {
                    return o1.getInstanceModule().getName().
                            compareTo(o2.getInstanceModule().getName());
                }
            });
            modulesList.addAll(libraryList);
            moduleDescList.addAll(modulesList);
        }
        // Each item belongs to exactly one collected instance, so the new list has the same items,
        // only reordered.
        table.setItems(moduleDescList);
    }

    @Override
    public Map<Instance, Integer> instanceCount(Table<ModuleDate> table) {
        // Counts items per instance. For example, items for A, A, B give {A=2, B=1}. The keys rely
        // on Instance equals and hashCode.
        Map<Instance, Integer> instCountMap = new HashMap<>();
        Iterator<ModuleDate> moduleDateIter = table.getItems().iterator();
        while (moduleDateIter.hasNext()) {
            ModuleDate moduleDate = moduleDateIter.next();
            if (instCountMap.get(moduleDate.getInstances()) == null) {
                instCountMap.put(moduleDate.getInstances(), 1);
            } else {
                int count = instCountMap.get(moduleDate.getInstances()) + 1;
                instCountMap.replace(moduleDate.getInstances(), count);
            }
        }

        return instCountMap;
    }

    /**
     * For each module, returns every build whose build time equals that module's greatest, so a
     * tie across several instances yields several entries. Build times are strings compared in
     * string order. For the "yyyy-MM-dd HH:mm" values this is also time order. Library versions
     * are compared by their numbers, so 10.0 is later than 9.1.
     */
    @Override
    public List<ModuleDate> largeBuildTimes() {
        List<InstanceModule> instanceModules = commonRepository.all(InstanceModule.class);
        List<ModuleDate> finalList = new ArrayList<>();
        Iterator<InstanceModule> instanceModuleIter = instanceModules.iterator();
        while (instanceModuleIter.hasNext()) {
            InstanceModule instanceModule = instanceModuleIter.next();
            List<ModuleDate> moduleDates = instanceModule.getModules();
            Iterator<ModuleDate> moduleDateIter = moduleDates.iterator();
            // A fresh ModuleDate serves as an empty marker. Its isNew state makes the first build
            // the starting maximum.
            ModuleDate finalDate = new ModuleDate();
            while (moduleDateIter.hasNext()) {
                ModuleDate date = moduleDateIter.next();
                if (finalDate.isNew()) {
                    finalDate = date;
                    continue;
                }
                // VersionUtil.parseVersion compares the dotted numbers of a library version. For
                // example, "2.10" against "2.9" compares 10 with 9, so "2.10" wins, while plain
                // string order would pick "2.9".
                int compare = instanceModule.getTitle().equals("Library")
                    ? VersionUtil.parseVersion(date.getBuildTime(), null, null)
                        .compareTo(VersionUtil.parseVersion(finalDate.getBuildTime(), null, null))
                    : date.getBuildTime().compareTo(finalDate.getBuildTime());
                if (compare > 0) {
                    finalDate = date;
                    continue;
                }
            }
            // A second pass collects every build whose string equals the maximum. Two instances
            // running the same build therefore both end up in the result.
            moduleDateIter = moduleDates.iterator();
            while (moduleDateIter.hasNext()) {
                ModuleDate date = moduleDateIter.next();
                if (finalDate.getBuildTime().equals(date.getBuildTime())) {
                    finalList.add(date);
                }
            }
        }
        return finalList;
    }

    @Override
    public void refreshInstancesModules(RedirectAttributes ra) {
        // Only instances that are not deleted and have a non-empty URL are queried.
        List<Instance> instanceList = commonRepository.all(Instance.class, new Filter().where(
            Condition.notEmpty("url"),
            Condition.equal("deleted", false)
        ));
        if (!instanceList.isEmpty()) {
            List<InstanceModule> queryInstancesModule = new ArrayList<>();
            List<ModuleDate> queryModuleDate = new ArrayList<>();
            Iterator<Instance> instanceIterator = instanceList.iterator();
            while (instanceIterator.hasNext()) {
                Instance instance = instanceIterator.next();
                getModules(instance, queryModuleDate, queryInstancesModule, ra);
            }
            // Stored modules are replaced only when at least one module came back. If every
            // instance fails, the stored data stays as it was. The deletion runs after all fetches
            // have finished.
            if (!queryInstancesModule.isEmpty()) {
                deleteAllInstancesModules();
                commonRepository.saveBulk(queryInstancesModule);
            }
        } else {
            // No instance qualified, so nothing is fetched and only a flash message is set.
            ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("bct.msg.notfound"));
        }
    }

    @Override
    public void addNewInstanceModules(Instance instance) {
        // Starting from the stored modules lets builds of the new instance join an existing
        // InstanceModule with the same name instead of creating a second one. The whole list,
        // including the stored modules, is then saved again. A null ra means no flash messages are
        // set.
        List<InstanceModule> queryInstancesModule = commonRepository.
            all(InstanceModule.class);
        List<ModuleDate> queryModuleDate = new ArrayList<>();
        getModules(instance, queryModuleDate, queryInstancesModule, null);
        if (!queryInstancesModule.isEmpty()) {
            commonRepository.saveBulk(queryInstancesModule);
        }
    }

    /**
     * Calls the instance's URL plus "/info/short" and appends its modules and libraries to the
     * given lists. Any exception is printed, reported as a wrong answer, and the rest of this
     * instance is skipped. Builds already appended before the failure stay in the lists. ra may be
     * null.
     */
    private void getModules(Instance instance, List<ModuleDate> queryModuleDate,
                            List<InstanceModule> queryInstancesModule,
                            RedirectAttributes ra) {
        try {
            // A blank URL ends the call with nothing added and no message.
            if (instance.getUrl() != null && !instance.getUrl().isEmpty()) {
                String url = instance.getUrl().trim() + "/info/short";
                HTTPResponse response = HTTPRequest.
                    execute(url, "GET", true, null,
                    null, null, null);
                // Any status other than 200 is reported as "notconnect" for this instance.
                if (response.getCode() == 200) {
                    String json = new String(response.getResponseBytes());
                    // A body containing "<!DOCTYPE HTML>" is taken as an HTML page rather than the
                    // JSON answer and is reported as wrong.
                    if (json.indexOf("<!DOCTYPE HTML>") == -1) {
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode jsonTree = mapper.readTree(json);
                        // Jackson's get returns null for a missing field, so an answer without
                        // "modules" or "libraries" ends in the catch below.
                        JsonNode modules = jsonTree.get("modules");
                        JsonNode libraries = jsonTree.get("libraries");
                        for (int i = 0; i < modules.size(); i++) {
                            JsonNode obj = modules.get(i);
                            String moduleId = obj.get("id").asText();
                            String moduleName = obj.get("name").asText();
                            // buildDate is read as epoch milliseconds. It is formatted to the
                            // minute in the JVM default time zone, which gives the "yyyy-MM-dd
                            // HH:mm" strings that largeBuildTimes compares as text.
                            long moduleBuildTime = obj.get("buildDate").asLong();
                            SimpleDateFormat originalFormat =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String buildTime = originalFormat.
                                format(new Date(moduleBuildTime));
                            dataToQuery(moduleId, moduleName, buildTime, instance,
                                queryModuleDate, queryInstancesModule);
                        }
                        for (int i = 0; i < libraries.size(); i++) {
                            // Each library is a single string holding the ID, a separator, the
                            // version and ".jar". Quotes are removed from both parts.
                            String stringValue = libraries.get(i).asText();
                            String moduleName = "Library";
                            // With non-digits as the delimiter, the Scanner returns the first run
                            // of digits. A string without digits, or a run too large for an int,
                            // throws and ends this instance.
                            int index = new Scanner(stringValue).
                                useDelimiter("\\D+").nextInt();
                            // Because no digit comes before that run, indexOf finds its start. The
                            // ID is everything before it, minus one separator character. For
                            // example, in "commons-io-2.6.jar" the 2 sits at index 11, so the ID
                            // is "commons-io".
                            String moduleId = stringValue.substring(0, stringValue.
                                indexOf(String.valueOf(index)) - 1)
                                .replaceAll("\"", "");
                            // The version runs from that number up to ".jar", which gives "2.6" in
                            // the same example. A string without ".jar" throws.
                            String buildTime = stringValue.substring(stringValue
                                .indexOf(String.valueOf(index)), stringValue.indexOf(".jar"))
                                .replaceAll("\"", "");
                            dataToQuery(moduleId, moduleName, buildTime,
                                instance, queryModuleDate, queryInstancesModule);
                        }
                    } else {
                        if (ra != null) {
                            ra.addFlashAttribute("flashmessage", MessageUtils.
                                getMessage("bct.msq.wrong").concat(" (" + instance.getTitle() + ")"));
                        }
                    }
                } else {
                    if (ra != null) {
                        ra.addFlashAttribute("flashmessage", MessageUtils.
                            getMessage("bct.msq.notconnect").concat(" (" + instance.getTitle() + ")"));
                    }
                }
            }
        } catch (Exception e) {
            // Failures in the HTTP call, JSON parsing or string slicing end only this instance,
            // and the refresh loop goes on with the next one.
            e.printStackTrace();
            if (ra != null) {
                ra.addFlashAttribute("flashmessage", MessageUtils.
                    getMessage("bct.msq.wrong").concat(" (" + instance.getTitle() + ")"));
            }
        }
    }

    private void dataToQuery(String moduleId, String moduleName, String buildTime,
                             Instance instance, List<ModuleDate> queryModuleDate,
                             List<InstanceModule> queryInstancesModule) {
        // The new module is built up front but is added only when no existing entry has the same
        // name.
        InstanceModule instanceModule = new InstanceModule();
        instanceModule.setName(moduleId);
        instanceModule.setTitle(moduleName);
        ModuleDate moduleDate = new ModuleDate();
        moduleDate.setBuildTime(buildTime);
        moduleDate.setInstances(instance);
        queryModuleDate.add(moduleDate);
        // A linear search by name: the first module with that name receives the build, so the name
        // is the module key across all instances. The build and its module are linked in both
        // directions.
        Iterator<InstanceModule> iter = queryInstancesModule.iterator();
        boolean check = true;
        while (iter.hasNext()) {
            InstanceModule instanceM = iter.next();
            if (instanceM.getName().equals(moduleId)) {
                check = false;
                moduleDate.setInstanceModule(instanceM);
                instanceM.addModule(moduleDate);
                break;
            }
        }
        if (check) {
            moduleDate.setInstanceModule(instanceModule);
            instanceModule.addModule(moduleDate);
            queryInstancesModule.add(instanceModule);
        }
    }

    @Override
    public boolean preload() {
        List<InstanceModule> currentModules = commonRepository.all(InstanceModule.class);
        // True exactly when no InstanceModule is stored yet.
        return currentModules.isEmpty();
    }

    @Override
    public byte[] listExcel(final Table<InstanceModule> table, final List<Instance> instances)
        throws BPException {
        return documentService.getXlsx(getDocument(table, instances));
    }

    @Override
    public byte[] moduleListExcel(Table<ModuleDate> table)
        throws BPException {
        return documentService.getXlsx(getModuleDocument(table));
    }

    private void deleteAllInstancesModules() {
        // Deletes the stored modules one at a time by id.
        Iterator<InstanceModule> exsistIMIter = commonRepository.
            all(InstanceModule.class).iterator();
        while (exsistIMIter.hasNext()) {
            commonRepository.delete(InstanceModule.class,
                exsistIMIter.next().getId());
        }
    }

    private Document getModuleDocument(final Table<ModuleDate> table)
        throws BPException {
        Document document = new Document();
        document.setTitle("Modules");

        DocumentTable t = new DocumentTable();
        document.setTable(t);

        List<DocumentTableBodyRow> rows = new ArrayList<>();
        t.setBody(rows);

        // Both lookups run once, before the row loop. The counts come from the same items, which
        // must be grouped per instance, as moduleList leaves them.
        List<ModuleDate> largeModuleList = largeBuildTimes();
        Map<Instance, Integer> instCount = instanceCount(table);

        // count is the row's position within the current instance block, and 0 means the row
        // starts a new block. Three rows for one instance go: label and set count to 1, raise it
        // to 2, then reset it to 0.
        int count = 0;
        Instance inst = new Instance();
        for (ModuleDate m : table.getItems()) {
            DocumentTableBodyRow row = new DocumentTableBodyRow();
            rows.add(row);

            List<DocumentTableCell> cells = new ArrayList<>();
            row.setCells(cells);

            DocumentTableCell cellInst = DocumentTableCell.of("");
            if (count == 0) {
                inst = m.getInstances();
                cellInst = DocumentTableCell.of(m.getInstances().getTitle() +
                    " (" + m.getInstances().getInstanceType() + ")");
                // A block of one row leaves count at 0, so the next row labels the next instance too.
                count = instCount.get(inst) > 1 ? 1 : 0;
            } else {
                // The last row of a block, at position count - 1, resets count so that the
                // following row is labelled with its own instance.
                if (count < instCount.get(inst) - 1) {
                    count++;
                } else if (count == instCount.get(inst) - 1) {
                    count = 0;
                }
            }
            cells.add(cellInst);
            DocumentTableCell cellMod = DocumentTableCell.of(m.getInstanceModule().
                getTitle() + " (" + m.getInstanceModule().getName() + ")");
            cells.add(cellMod);
            DocumentTableCell cellTime = DocumentTableCell.of(m.getBuildTime());
            // Builds that are among the newest for their module are shown in green. The indexOf
            // lookup relies on ModuleDate.equals.
            if (largeModuleList.indexOf(m) != -1) {
                cellTime.setColor("#139213");
            }
            cells.add(cellTime);
        }
        return document;
    }

    private Document getDocument(final Table<InstanceModule> table,
                                 final List<Instance> instances) throws BPException {
        Document document = new Document();
        document.setTitle("Modules");

        DocumentTable t = new DocumentTable();
        document.setTable(t);

        List<DocumentTableBodyRow> rows = new ArrayList<>();
        t.setBody(rows);

        DocumentTableBodyRow mainRow = new DocumentTableBodyRow();
        rows.add(mainRow);

        List<DocumentTableCell> mainCells = new ArrayList<>();
        mainRow.setCells(mainCells);

        // The header row holds "Module name" followed by one column per given instance, in the
        // order of the list.
        mainCells.add(new DocumentTableCell().setValue("Module name"));

        Iterator<Instance> instanceIterator = instances.iterator();
        List<ModuleDate> largeModuleList = largeBuildTimes();
        while (instanceIterator.hasNext()) {
            Instance instance = instanceIterator.next();
            DocumentTableCell cell = DocumentTableCell.of(instance.getTitle() +
                " (" + instance.getInstanceType() + ")");
            mainCells.add(cell);
        }
        for (InstanceModule im : table.getItems()) {
            DocumentTableBodyRow row = new DocumentTableBodyRow();
            rows.add(row);

            List<DocumentTableCell> cells = new ArrayList<>();
            row.setCells(cells);

            cells.add(new DocumentTableCell().setValue(im.getName()));

            Iterator<ModuleDate> moduleDateIter = im.getModules().iterator();
            // One empty cell is added per instance so the columns line up with the header. Cell i
            // + 1 belongs to instances.get(i) because cell 0 holds the module name.
            for (int i = 0; i < instances.size(); i++) {
                cells.add(new DocumentTableCell().setValue(""));
            }
            while (moduleDateIter.hasNext()) {
                ModuleDate date = moduleDateIter.next();
                for (int i = 0; i < instances.size(); i++) {
                    // Only empty cells are filled, so when a module has several builds on the same
                    // instance, the first build in getModules order is shown. Builds of instances
                    // missing from the list get no column.
                    if (cells.get(i + 1).getValue().getValue().equals("")) {
                        if (date.getInstances().equals(instances.get(i))) {
                            DocumentTableCell cell = new DocumentTableCell().setValue(date.getBuildTime());
                            if (largeModuleList.indexOf(date) != -1) {
                                cell.setColor("#139213");
                            }
                            cells.set(i + 1, cell);
                        }
                    }
                }
            }
        }
        return document;
    }
}
