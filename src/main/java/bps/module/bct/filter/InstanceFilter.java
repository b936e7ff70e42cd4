/*
 * Holds the optional criteria for an instance list (title, URL, active flag and code) as plain
 * properties. Each stays null until it is set, and active is a Boolean so it can also be left
 * unset.
 */
package bps.module.bct.filter;

public class InstanceFilter {
    private String title;
    private String url;
    private Boolean active;
    private String code;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
