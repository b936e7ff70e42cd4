// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository.common;

/**
 * A join of the root entity's path under an alias that conditions can name.
 */
public class Join {
    private final String path;
    private final String alias;

    private Join(String path, String alias) {
        this.path = path;
        this.alias = alias;
    }

    public static Join joinInner(String path, String alias) {
        return new Join(path, alias);
    }

    public String getPath() {
        return path;
    }

    public String getAlias() {
        return alias;
    }
}
