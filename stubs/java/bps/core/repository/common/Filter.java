// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conditions, joins and distinct of a query on one entity class; writes its JPQL with the values as
 * parameters.
 */
public class Filter {
    private final List<ConditionValue> conditions = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private boolean distinct;

    public Filter where(ConditionValue... values) {
        for (ConditionValue value : values) {
            if (value != null) {
                conditions.add(value);
            }
        }
        return this;
    }

    public Filter join(Join join) {
        joins.add(join);
        return this;
    }

    public Filter distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /**
     * "from Entity e [inner join e.path alias] [where ...]", parameters put into params.
     */
    public String toJpql(String entityName, Map<String, Object> params) {
        StringBuilder jpql = new StringBuilder(" from ").append(entityName).append(" e");
        for (Join join : joins) {
            jpql.append(" inner join e.").append(join.getPath()).append(' ').append(join.getAlias());
        }
        String glue = " where ";
        for (ConditionValue condition : conditions) {
            if (!condition.isApplicable()) {
                continue;
            }
            String path = qualify(condition.getPath());
            String param = "p" + params.size();
            jpql.append(glue);
            glue = " and ";
            switch (condition.getOperator()) {
                case EQUAL:
                    if (condition.getValue() == null) {
                        jpql.append(path).append(" is null");
                    } else {
                        jpql.append(path).append(" = :").append(param);
                        params.put(param, condition.getValue());
                    }
                    break;
                case ANYWHERE:
                    jpql.append("lower(").append(path).append(") like :").append(param);
                    params.put(param, "%" + String.valueOf(condition.getValue()).toLowerCase() + "%");
                    break;
                default:
                    jpql.append(path).append(" is not null and ").append(path).append(" <> ''");
            }
        }
        return jpql.toString();
    }

    /**
     * A path starting with a join alias stays as it is; others belong to the root entity "e".
     */
    public String qualify(String path) {
        if (!path.matches("[A-Za-z0-9_.]+")) {
            throw new IllegalArgumentException("Not an entity path: " + path);
        }
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        for (Join join : joins) {
            if (join.getAlias().equals(head)) {
                return path;
            }
        }
        return "e." + path;
    }
}
