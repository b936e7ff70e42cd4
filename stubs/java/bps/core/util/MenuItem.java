// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

/**
 * One entry of a module's menu: message key of its title, URL, the path prefixes it stands for,
 * its parent entry and icon.
 */
public class MenuItem {
    private final String id;
    private final String title;
    private final String url;
    private final String[] prefixes;
    private final String parentId;
    private final String icon;

    public MenuItem(String id, String title, String url, String[] prefixes) {
        this(id, title, url, prefixes, null, null);
    }

    public MenuItem(String id, String title, String url, String[] prefixes, String parentId, String icon) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.prefixes = prefixes;
        this.parentId = parentId;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String[] getPrefixes() {
        return prefixes;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIcon() {
        return icon;
    }
}
