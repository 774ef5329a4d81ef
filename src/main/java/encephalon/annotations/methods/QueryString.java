package main.java.encephalon.annotations.methods;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a handler argument filled from the query string key value; _default is used when the
 * request does not carry that key.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryString {

    public String value();

    /**
     * Also used when the key appears with no value, as in "?method&x=1".
     */
    public String _default();
}
