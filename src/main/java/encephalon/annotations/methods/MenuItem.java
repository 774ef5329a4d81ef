package main.java.encephalon.annotations.methods;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be used in Derived classes, this indicates that a static method is to be
 * run, such as a CLI or debugging function. This should have zero arguments and
 * return nothing.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MenuItem {

    /**
     * Interface fields are implicitly static and final; this constant only supplies the default
     * for name().
     */
    String name = "UNDEFINED";

    public String name() default name;
}
