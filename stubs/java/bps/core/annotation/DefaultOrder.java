// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default order of a Table handler argument when the request names none.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultOrder {
    String order() default "id";

    boolean asc() default true;

    String name() default "table";
}
