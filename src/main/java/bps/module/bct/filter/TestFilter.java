/*
 * Holds the single title criterion used to filter tests.
 */
package bps.module.bct.filter;

public class TestFilter {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
