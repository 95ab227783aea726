package com.oracle.nashorn.objects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that implements a built-in script object; the value is the global name of its
 * constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptClass {
    /**
     * @return the name of the constructor in the global scope
     */
    String value();
}
