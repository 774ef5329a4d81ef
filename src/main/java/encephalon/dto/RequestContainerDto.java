package main.java.encephalon.dto;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class RequestContainerDto {

    public final String method;
    public final String uri;
    public final String query;
    public final String userAgent;
    public final HttpFields fields;
    public final int contentLength;
    public final String remoteHost;

    //Values below this line are "final value" and need the finalize(Request request)
    //method called before they are filled in
    private boolean isWritten;
    private int statusCode;
    private long responseLength;

    public RequestContainerDto(Request request) {
        this.method = request.getMethod();
        this.uri = request.getHttpURI().getPath();
        // A missing query is stored as a placeholder so the field is never null; pages escape it.
        this.query = request.getHttpURI().getQuery() == null ? "<<Null>>" : request.getHttpURI().getQuery();
        this.fields = request.getHttpFields();
        this.userAgent = request.getHeader("User-Agent");
        this.contentLength = request.getContentLength();
        this.remoteHost = request.getRemoteHost();

        // Status and length stay 0 until finalize(Request) copies them from the response.
        this.statusCode = 0;
        this.responseLength = 0;
    }

    /**
     * Call only after the handler has written the response, or the status and byte count will be
     * incomplete.
     */
    public void finalize(Request request) {
        Response response = request.getResponse();
        this.statusCode = response.getStatus();
        // Bytes written so far through the response output stream.
        this.responseLength = response.getHttpOutput().getWritten();
        this.isWritten = response.getHttpOutput().isWritten();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getResponseLength() {
        return responseLength;
    }

    public boolean getIsWritten() {
        return isWritten;
    }

}
