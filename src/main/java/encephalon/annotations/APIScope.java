package main.java.encephalon.annotations;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import main.java.encephalon.API.scope.Scope;

/**
 * A scope is a category of context where you either don't trust the caller to
 * do the right thing, or you simply don't need to share all functions between
 * different servers. For example, you may have a private callback server where
 * you don't want connections to be opened from the public port, in which case
 * adding privatePort as an APIScope would do the trick.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(APIScope.List.class)
public @interface APIScope {
    
    /**
     * The single port context this annotation grants; repeat the annotation to allow several.
     */
    public Scope scope();
    
    /**
     * The container of repeated scopes; getAnnotationsByType finds them through it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface List {
        APIScope[] value();
    }
    
}
