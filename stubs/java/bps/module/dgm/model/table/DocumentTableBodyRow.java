// Stand-in for the platform's document module (bps.module.dgm), which cannot be had here.
package bps.module.dgm.model.table;

import bps.module.dgm.model.table.cell.DocumentTableCell;

import java.util.ArrayList;
import java.util.List;

public class DocumentTableBodyRow {
    private List<DocumentTableCell> cells = new ArrayList<>();

    public List<DocumentTableCell> getCells() {
        return cells;
    }

    public void setCells(List<DocumentTableCell> cells) {
        this.cells = cells;
    }
}
