package main.java.encephalon.annotations.methods;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a handler method as answering the HTTP PUT method; registerUri reads method() to build the
 * URI tree.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PUT {

    /**
     * Changing this default changes which request method the annotated handler answers.
     */
    public String method() default "PUT";
}
