package main.java.encephalon.annotations.methods;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a handler argument filled from a path parameter, such as "(resource)" in the schema; value
 * names that parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryParam {

    /**
     * Must match the parameter name used in the route schema exactly.
     */
    public String value();
}
