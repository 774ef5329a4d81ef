package main.java.encephalon.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This needs to be added to every class implementing the ApiCallHandler.java
 * interface.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlerInfo {

    /**
     * Both members have no default, so every use must supply schema and description.
     */
    public String schema();

    public String description();

}
