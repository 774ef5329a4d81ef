/*
 * Serves two health-check pages, each rendered through an HtmlWriter built with the server
 * instance and turned into text for the request's locale. The plain /healthCheck route writes only
 * the server name. The typed route first echoes the path's type segment, then writes the name.
 */
package main.java.encephalon.handlers;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.QueryParam;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;
import main.java.encephalon.writers.HtmlWriter;

import org.eclipse.jetty.server.Request;

public class HealthCheckHandler extends DefaultHandler {

    private final EncephalonServer es;

    public HealthCheckHandler(final EncephalonServer instance) {
        super();

        es = instance;
    }

    @GET
    @HandlerInfo(schema = "/(type)/healthCheck", description = "Details not defined yet because the programmer was lazy.")
    public void typeChk(String target, final String locale, Task parent, Request baseRequest, HttpServletRequest request, HttpServletResponse response,
            @QueryParam("type") String type) throws Exception {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Status, content type and the handled flag are all set before the body is written.
        baseRequest.setHandled(true);

        final HtmlWriter writer = new HtmlWriter(2, es);
        // The type text comes straight from the request path, so it is HTML-escaped before it goes
        // into the page.
        writer.writeln(EncephalonServer.escapeHtml(type), 0);
        writer.writeln(EncephalonServer.ENCEPHALON_NAME, 0);

        response.getWriter().print(writer.getString(locale));
    }

    @GET
    @HandlerInfo(schema = "/healthCheck", description = "Details not defined yet because the programmer was lazy.")
    public void healthCheck(String target, final String locale, Task parent, Request baseRequest, HttpServletRequest request, HttpServletResponse response, HashMap<String, String> paramMap)
            throws Exception {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);

        final HtmlWriter writer = new HtmlWriter(2, es);
        writer.writeln(EncephalonServer.ENCEPHALON_NAME, 0);

        response.getWriter().print(writer.getString(locale));
    }
}
