// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.module;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.List;

/**
 * A module the platform loads: its rights, its menu for a user, and start/close hooks.
 */
public interface Module {
    String getId();

    String getVersion();

    List<Right> getRights();

    void onStart();

    void onClose();

    List<MenuItem> getMenu(User user);

    List<Dependency> getDependencies();
}
