/*
 * Registers the bct module with the host platform: it gives an id, a version, a single right, and
 * a menu that only holders of that right see. On start it hands its three timer listeners to the
 * BPS component, which from then on drives instance checks, update-task processing and delayed
 * test runs. As a security configurator it also opens every path under /bct/api/ to all requests.
 */
package bps.module.bct;

import bps.core.component.BPS;
import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.module.SecurityConfigurator;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.bct.component.CheckingThread;
import bps.module.bct.component.DelayedTestRunCheckingThread;
import bps.module.bct.component.UpdateTaskCheckingThread;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Module root class.
 */
public class BCTModule implements Module, SecurityConfigurator {
    /**
     * Returned by getId; the menu keys and URL paths below share the same "bct" prefix.
     */
    public static final String id = "bct";

    /**
     * The only right the module declares; getMenu gates every item on it, and the controllers'
     * hasRole('BCT_USER') checks use the same string.
     */
    public static final String BCT_USER = "BCT_USER";

    @Autowired
    private CheckingThread checkingThread;

    @Autowired
    private UpdateTaskCheckingThread updateTaskCheckingThread;

    @Autowired
    private DelayedTestRunCheckingThread delayedTestRunCheckingThread;

    @Autowired
    private BPS bps;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return "001.000";
    }

    @Override
    public List<Right> getRights() {
        // A new list is built on each call, holding exactly one right.
        List<Right> result = new ArrayList<>();
        result.add(new Right(BCT_USER));
        return result;
    }

    @Override
    public void onStart() {
        // All three listeners answer isTime with true on every call, so how often each runs is
        // decided by the BPS timer alone.
        bps.addTimerListener(checkingThread);
        bps.addTimerListener(updateTaskCheckingThread);
        bps.addTimerListener(delayedTestRunCheckingThread);
    }

    @Override
    public void onClose() {
    }

    @Override
    public List<MenuItem> getMenu(User user) {
        List<MenuItem> result = new ArrayList<>();

        // Users without BCT_USER get an empty list, not null.
        if (user.hasRight(BCT_USER)) {
            // The first item passes null for both of its last two arguments, and every later item
            // refers back to its key "bct.main".
            result.add(new MenuItem("bct.main",        "bct.title",             null,                  null));
            result.add(new MenuItem("bct.instances",   "bct.menu.instances",   "bct/instance/list",   new String[]{"bct/instance/"},   "bct.main", "glyphicon glyphicon-list-alt"));
            result.add(new MenuItem("bct.tests",       "bct.menu.tests",       "bct/test/list",       new String[]{"bct/test/"},       "bct.main", "glyphicon glyphicon-list-alt"));
            result.add(new MenuItem("bct.instaneces_module", "bct.module",      "bct/module/list",     new String[]{"bct/module/"},     "bct.main", "glyphicon glyphicon-list-alt"));
            result.add(new MenuItem("bct.taskUpdates", "bct.updateTask",        "bct/updateTask/list", new String[]{"bct/updateTask/"}, "bct.main", "glyphicon glyphicon-list-alt"));

            result.add(new MenuItem("bct.master.password", "bct.master",         "bct/master/auth",     new String[]{"bct/master/"},     "bct.main", "glyphicon glyphicon-eye-open"));
            result.add(new MenuItem("bct.master.settings", "bct.master.settings","bct/settings",       new String[]{"bct/settings/"},   "bct.main", "glyphicon glyphicon-eye-open"));
        }

        return result;
    }

    @Override
    public List<Dependency> getDependencies() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public void configure(HttpSecurity httpSecurity) throws Exception {
        // Requests under /bct/api/ are let through with no authentication; the controllers shown
        // here sit under /bct/external and /bct/module and keep their own @PreAuthorize role
        // checks.
        httpSecurity.authorizeRequests().antMatchers("/bct/api/**").permitAll();
    }
}
