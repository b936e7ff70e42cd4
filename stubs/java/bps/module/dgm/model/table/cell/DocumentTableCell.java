// Stand-in for the platform's document module (bps.module.dgm), which cannot be had here.
package bps.module.dgm.model.table.cell;

/**
 * A text cell, optionally coloured ("#RRGGBB").
 */
public class DocumentTableCell {

    /**
     * The text of a cell.
     */
    public static class Value {
        private final String value;

        public Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private Value value = new Value("");
    private String color;

    public static DocumentTableCell of(String value) {
        return new DocumentTableCell().setValue(value);
    }

    public DocumentTableCell setValue(String value) {
        this.value = new Value(value);
        return this;
    }

    public Value getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
