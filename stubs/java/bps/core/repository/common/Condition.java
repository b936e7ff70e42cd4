// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository.common;

/**
 * Conditions on a dotted entity path ("title", "test.id", "m.instances.instanceType").
 */
public final class Condition {
    private Condition() {
    }

    /**
     * Equal to the value (an entity is allowed); null means IS NULL.
     */
    public static ConditionValue equal(String path, Object value) {
        return new ConditionValue(path, ConditionValue.Operator.EQUAL, value);
    }

    /**
     * Contains the text, case-insensitive.
     */
    public static ConditionValue anywhere(String path, String value) {
        return new ConditionValue(path, ConditionValue.Operator.ANYWHERE, value);
    }

    /**
     * Neither null nor empty.
     */
    public static ConditionValue notEmpty(String path) {
        return new ConditionValue(path, ConditionValue.Operator.NOT_EMPTY, null);
    }
}
