package com.oracle.nashorn.objects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the static method that is the constructor of a {@link ScriptClass}. The method takes
 * {@code (boolean isNew, Object self, ...)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Constructor {
    /**
     * @return the constructor's {@code length}, or -1 to take it from the method's parameters
     */
    int arity() default -1;
}
