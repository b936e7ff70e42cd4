// Stand-in for the platform's document module (bps.module.dgm), which cannot be had here.
package bps.module.dgm.model.table;

import java.util.ArrayList;
import java.util.List;

public class DocumentTable {
    private List<DocumentTableBodyRow> body = new ArrayList<>();

    public List<DocumentTableBodyRow> getBody() {
        return body;
    }

    public void setBody(List<DocumentTableBodyRow> body) {
        this.body = body;
    }
}
