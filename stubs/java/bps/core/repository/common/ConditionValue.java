// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository.common;

/**
 * One condition of a Filter, turned into JPQL with its value as a parameter.
 */
public class ConditionValue {
    enum Operator {
        EQUAL, ANYWHERE, NOT_EMPTY
    }

    private final String path;
    private final Operator operator;
    private final Object value;
    private boolean onlyIfNotEmpty;

    ConditionValue(String path, Operator operator, Object value) {
        this.path = path;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Drops the condition when its value is null or empty.
     */
    public ConditionValue ifNotEmpty() {
        onlyIfNotEmpty = true;
        return this;
    }

    boolean isApplicable() {
        if (!onlyIfNotEmpty) {
            return true;
        }
        return value != null && !"".equals(value);
    }

    String getPath() {
        return path;
    }

    Operator getOperator() {
        return operator;
    }

    Object getValue() {
        return value;
    }
}
