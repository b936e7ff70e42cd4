/*
 * Checks BCTModule's access rule: it publishes exactly one right, BCT_USER. A user holding that
 * right gets seven menu entries, six of whose URLs are asserted, and a user without it gets an
 * empty menu.
 */
package bps.module.bct;

import static org.assertj.core.api.Assertions.assertThat;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BCTModuleTest {

    @Test
    void publishesItsRightAndShowsTheMenuOnlyToItsHolders() {
        BCTModule module = new BCTModule();
        assertThat(module.getRights()).extracting(Right::getName).containsExactly("BCT_USER");

        User holder = new User();
        holder.getRights().add("BCT_USER");
        List<MenuItem> menu = module.getMenu(holder);
        // Seven entries are counted but only six URLs are listed; contains ignores order and extra
        // items.
        assertThat(menu).hasSize(7);
        assertThat(menu.stream().map(MenuItem::getUrl).collect(Collectors.toList())).contains(
                "bct/instance/list", "bct/test/list", "bct/module/list", "bct/updateTask/list", "bct/master/auth", "bct/settings");

        assertThat(module.getMenu(new User())).isEmpty();
    }
}
