// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

/**
 * A right a module publishes; users hold it by name (authority ROLE_<name>).
 */
public class Right {
    private final String name;

    public Right(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
