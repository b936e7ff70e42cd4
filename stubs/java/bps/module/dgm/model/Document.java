// Stand-in for the platform's document module (bps.module.dgm), which cannot be had here.
package bps.module.dgm.model;

import bps.module.dgm.model.table.DocumentTable;

/**
 * A titled document holding one table.
 */
public class Document {
    private String title;
    private DocumentTable table;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DocumentTable getTable() {
        return table;
    }

    public void setTable(DocumentTable table) {
        this.table = table;
    }
}
