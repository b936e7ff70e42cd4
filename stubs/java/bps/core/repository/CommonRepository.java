// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository;

import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The platform's one repository over JPA. Each call runs in its own transaction unless the caller
 * has one.
 */
@Repository
@Transactional(rollbackFor = Exception.class)
public class CommonRepository {

    @PersistenceContext
    private EntityManager entityManager;

    public <T> T get(Class<T> entityClass, Long id) {
        return id == null ? null : entityManager.find(entityClass, id);
    }

    /**
     * Loads the entity with the named (dotted) paths initialised, so they can be read after the
     * transaction.
     */
    public <T> T getStateful(Class<T> entityClass, Long id, String... paths) {
        T entity = get(entityClass, id);
        initialize(entity, paths);
        return entity;
    }

    public <T> T acquireLock(Class<T> entityClass, Long id) {
        return entityManager.find(entityClass, id, LockModeType.PESSIMISTIC_WRITE);
    }

    public <T> List<T> all(Class<T> entityClass) {
        return all(entityClass, new Filter());
    }

    public <T> List<T> all(Class<T> entityClass, Filter filter, String... paths) {
        List<T> result = query(entityClass, filter, null, true).getResultList();
        for (T entity : result) {
            initialize(entity, paths);
        }
        return result;
    }

    public <T> List<T> all(Class<T> entityClass, Filter filter, String order, boolean asc) {
        return query(entityClass, filter, order, asc).getResultList();
    }

    public <T> T find(Class<T> entityClass, Filter filter) {
        return find(entityClass, filter, null, true);
    }

    public <T> T find(Class<T> entityClass, Filter filter, String order, boolean asc) {
        List<T> result = query(entityClass, filter, order, asc).setMaxResults(1).getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    public long count(Class<?> entityClass) {
        return entityManager.createQuery("select count(e) from " + entityName(entityClass) + " e", Long.class)
                .getSingleResult();
    }

    /**
     * Total count, then the Table's page in the Table's order.
     */
    public <T> void list(Class<T> entityClass, Table<T> table, Filter filter) {
        table.setTotal(query(Long.class, "count(" + (filter.isDistinct() ? "distinct " : "") + "e)",
                entityClass, filter, null, true).getSingleResult());
        TypedQuery<T> query = query(entityClass, filter, table.getOrder(), table.isAsc());
        if (table.getSize() > 0) {
            query.setFirstResult(Math.max(0, table.getPage() - 1) * table.getSize()).setMaxResults(table.getSize());
        }
        table.setItems(query.getResultList());
    }

    public <T> T save(T entity) {
        if (entity instanceof DBEntity && ((DBEntity) entity).isNew()) {
            entityManager.persist(entity);
            return entity;
        }
        return entityManager.merge(entity);
    }

    public <T> T save(T entity, User user) {
        return save(entity);
    }

    public void saveBulk(Collection<?> entities) {
        for (Object entity : entities) {
            save(entity);
        }
    }

    public void delete(Class<?> entityClass, Long id) {
        remove(get(entityClass, id));
    }

    public void delete(Class<?> entityClass, Long id, User user) {
        delete(entityClass, id);
    }

    /**
     * Deletes the stored entity with this one's id; null does nothing.
     */
    public void delete(DBEntity entity) {
        if (entity != null) {
            delete(Hibernate.getClass(entity), entity.getId());
        }
    }

    private void remove(Object entity) {
        if (entity instanceof DBPermanentEntity) {
            ((DBPermanentEntity) entity).setDeleted(true);
        } else if (entity != null) {
            unlinkFromParents(entity);
            entityManager.remove(entity);
        }
    }

    /**
     * Takes the entity out of the loaded collections that own it (mappedBy its @ManyToOne fields),
     * so their cascade does not save it again.
     */
    private void unlinkFromParents(Object entity) {
        BeanWrapperImpl child = new BeanWrapperImpl(entity);
        for (Class<?> c = entity.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Object parent = field.isAnnotationPresent(ManyToOne.class) ? child.getPropertyValue(field.getName()) : null;
                if (parent == null) {
                    continue;
                }
                for (Field parentField : Hibernate.getClass(parent).getDeclaredFields()) {
                    OneToMany oneToMany = parentField.getAnnotation(OneToMany.class);
                    if (oneToMany != null && oneToMany.mappedBy().equals(field.getName())) {
                        Object children = new BeanWrapperImpl(parent).getPropertyValue(parentField.getName());
                        if (children instanceof Collection) {
                            ((Collection<?>) children).remove(entity);
                        }
                    }
                }
            }
        }
    }

    private <T> TypedQuery<T> query(Class<T> entityClass, Filter filter, String order, boolean asc) {
        return query(entityClass, (filter.isDistinct() ? "distinct " : "") + "e", entityClass, filter, order, asc);
    }

    /**
     * "select {select} from Entity e ... [order by ...]" with the filter's values as parameters.
     */
    private <R> TypedQuery<R> query(Class<R> resultClass, String select, Class<?> entityClass, Filter filter,
                                    String order, boolean asc) {
        Map<String, Object> params = new HashMap<>();
        String jpql = "select " + select + filter.toJpql(entityName(entityClass), params);
        if (order != null && !order.isEmpty()) {
            jpql += " order by " + filter.qualify(order) + (asc ? " asc" : " desc");
        }
        TypedQuery<R> query = entityManager.createQuery(jpql, resultClass);
        params.forEach(query::setParameter);
        return query;
    }

    private String entityName(Class<?> entityClass) {
        return entityManager.getMetamodel().entity(entityClass).getName();
    }

    private void initialize(Object entity, String... paths) {
        for (String path : paths) {
            initialize(entity, path);
        }
    }

    private void initialize(Object entity, String path) {
        if (entity == null) {
            return;
        }
        int dot = path.indexOf('.');
        Object value = new BeanWrapperImpl(entity).getPropertyValue(dot < 0 ? path : path.substring(0, dot));
        Hibernate.initialize(value);
        if (dot >= 0 && value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                initialize(element, path.substring(dot + 1));
            }
        } else if (dot >= 0) {
            initialize(value, path.substring(dot + 1));
        }
    }
}
