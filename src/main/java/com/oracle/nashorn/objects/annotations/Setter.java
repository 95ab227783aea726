package com.oracle.nashorn.objects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the setter {@code (Object self, Object value)} of an accessor property on the prototype;
 * the property is named after the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Setter {
    /**
     * @return the property flags
     */
    int attributes() default 0;
}
