package main.java.encephalon.annotations.methods;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be used in Abstract classes, this indicates that a method should be
 * overridden, providing an example API call, or implementing an interface.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodToBeOverridden {
    //Nothing in here, as it's a non-input-taking, non-output-giving notation
}
