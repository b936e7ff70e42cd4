// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.component;

import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.IdLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.stereotype.Component;

/**
 * Entity choices for selects, and the way back: a posted id becomes the stored entity when a form
 * binds an entity field or list.
 */
@Component
public class UniversalFieldTransformer implements ConditionalGenericConverter {
    private static final String[] LABEL_PROPERTIES = {"title", "nameLF", "name"};

    @Autowired
    private CommonRepository commonRepository;

    public List<IdLabel> getLabels(Class<?> entityClass) {
        Filter filter = new Filter();
        if (DBPermanentEntity.class.isAssignableFrom(entityClass)) {
            filter.where(Condition.equal("deleted", false));
        }
        List<IdLabel> labels = new ArrayList<>();
        for (Object entity : commonRepository.all(entityClass, filter)) {
            BeanWrapperImpl wrapper = new BeanWrapperImpl(entity);
            Object label = entity.toString();
            for (String property : LABEL_PROPERTIES) {
                if (wrapper.isReadableProperty(property)) {
                    label = wrapper.getPropertyValue(property);
                    break;
                }
            }
            labels.add(new IdLabel(String.valueOf(wrapper.getPropertyValue("id")), String.valueOf(label)));
        }
        return labels;
    }

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Collections.singleton(new ConvertiblePair(String.class, DBEntity.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return DBEntity.class.isAssignableFrom(targetType.getType());
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        String id = (String) source;
        if (id.trim().isEmpty()) {
            return null;
        }
        return commonRepository.get(targetType.getType(), Long.valueOf(id.trim()));
    }
}
