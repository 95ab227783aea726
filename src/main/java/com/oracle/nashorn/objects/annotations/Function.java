package com.oracle.nashorn.objects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a built-in function taking {@code (Object self, ...)}. A static method becomes a property
 * of the constructor, an instance method a property of the prototype.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Function {
    /**
     * @return the property flags ({@code Property.NOT_WRITABLE/NOT_ENUMERABLE/NOT_CONFIGURABLE})
     */
    int attributes() default 0;

    /**
     * @return the function's {@code length}, or -1 to take it from the method's parameters
     */
    int arity() default -1;
}
