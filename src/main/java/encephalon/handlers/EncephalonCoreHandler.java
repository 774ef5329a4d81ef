/*
 * Answers the server's fixed GET routes: files from the directory named by the
 * aftermath.map.resource system property, a robots.txt that shuts out every crawler, an empty
 * favicon reply and an empty root page. Each method carries its path schema in @HandlerInfo and
 * receives the locale, a profiler Task, the Jetty request and the servlet request and response.
 */
package main.java.encephalon.handlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.MethodToBeOverridden;
import main.java.encephalon.annotations.methods.QueryParam;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;
import main.java.encephalon.writers.TextWriter;

import org.eclipse.jetty.server.Request;

public class EncephalonCoreHandler extends DefaultHandler {

    private final EncephalonServer es;
    /**
     * Read once when the class loads, so changing the property later has no effect on served
     * files.
     */
    private static final String RESOURCE = System.getProperty("aftermath.map.resource");

    public EncephalonCoreHandler(final EncephalonServer instance) {
        super();

        es = instance;
    }

    @GET
    @HandlerInfo(schema = "/resource/(resource)", description = "Details not defined yet because the programmer was lazy.")
    public void getResource(final String target, final String locale, final Task parent, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response,
            @QueryParam("resource") final String resource) throws Exception {
        // The schema's (resource) placeholder and the @QueryParam share the name "resource", and
        // this value is resolved against the base directory.
        final File file = new File(RESOURCE, resource);
        // Only serve files that lie inside the resource directory
        final Path basePath = new File(String.valueOf(RESOURCE)).getCanonicalFile().toPath();
        // Canonical paths resolve ".." segments and symbolic links, so a name such as "../x" that
        // leaves the directory fails this prefix test and gets 403 with no body.
        if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        final Path filePath = file.toPath();
        // The whole file is read into memory before anything is written, so a read failure throws
        // before any output is sent.
        final byte[] bytes = Files.readAllBytes(filePath);
        // The MIME type is guessed from the file by the platform's detectors rather than taken
        // from the request.
        final String type = Files.probeContentType(filePath);
        response.setContentType(type);
        response.getOutputStream().write(bytes);
    }

    @GET
    @HandlerInfo(schema = "/robots.txt", description = "The robots file to tell the Google Spider to leave me alone.")
    public void getRobots(String target, final String locale, Task parent, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Marking the Jetty request handled tells Jetty that no later handler needs to process it.
        baseRequest.setHandled(true);

        final TextWriter writer = new TextWriter();
        writer.writeln("User-Agent: *", 0);
        writer.writeln("Disallow: /", 0);

        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/favicon.ico", description = "Icon")
    public void getFavIcon(String target, final String locale, Task parent, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The browser may reuse this empty answer for 86400 seconds, which is one day, before
        // asking again.
        response.setHeader("Cache-Control", "public, max-age=86400");
        response.setContentType("text/plain;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        baseRequest.setHandled(true);
    }

    @MethodToBeOverridden
    @GET
    @HandlerInfo(schema = "/", description = "Details not defined yet because the programmer was lazy.")
    public void getEncephalonBase(String target, final String locale, Task parent, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        baseRequest.setHandled(true);
    }
}
