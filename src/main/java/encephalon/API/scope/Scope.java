package main.java.encephalon.API.scope;

/**
 * Contains all constants for the port "scopes", which are the contexts in which
 * APIs can be specified to run when requested.
 *
 */
public enum Scope {
    /**
     * Each constant names one server port context; the existing trailing comments mark which ports
     * are optional.
     */
    publicPort,         //Main Server Port 
    privatePort,        //Alternative Server Port (Optional) 
    debugPort,          //Debug Server Port (Optional) 
    publicSSLPort,      //Main Server SSL Port (Optional)
    privateSSLPort,     //Secondary Server SSL Port (Optional)
    debugSSLPort,       //Debug Server SSL Port (Optional)
}
