/*
 * Receives every request Jetty hands over and passes it to the shared EncephalonServer, which
 * matches the path to a registered handler method and calls it. Around that call it raises the
 * server's in-use counter and opens a root profiling task, both closed in the finally block. A
 * ResponseException becomes a 404 HTML page and any other exception a 500 page, both built by
 * returnResponseError. The page includes the exception text and stack trace only for requests on
 * the private or debug port.
 */
package main.java.encephalon.server;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.exceptions.ResponseException;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.writers.HtmlWriter;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class DefaultHandler extends AbstractHandler {
  /**
   * Read once when this handler is constructed, so an instance installed later through
   * EncephalonServer.setInstance is not seen here, although returnResponseError fetches the
   * instance again.
   */
  private EncephalonServer es = EncephalonServer.getInstance();
  private volatile Handler[] _handlers;
  String pathInfo;
  String resource;

  public Handler[] getHandlers() {
    return _handlers;
  }

  @Override
  public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException {
    // Root task for the whole request; invokeMethod receives it as the parent of its own task, and
    // it is ended in the finally block.
    Task task = new Task(this.es.getProfiler(), null, "HttpServer.Handle", null);
    try {
      // Counts requests in progress; the matching decrement in the finally block runs on success
      // and on every failure path.
      this.es.httpServerUseCountMeter.increment();
      this.es.invokeMethod(target, task, baseRequest, request, response);
    } catch (final ResponseException e) {
      Date date = new Date(System.currentTimeMillis());
      task.insertException(e.getCause());
      try {
        // The last argument enables the stack-trace section of the page, and is true only for the
        // private and debug ports.
        returnResponseError(target, task, baseRequest, request, response, e, this.es.isInternalPort(request.getLocalPort()));
        System.out.println(EncephalonServer.ENCEPHALONDATEFORMAT.format(date) + "[NOT FOUND] -- URI Not Found! "
            + baseRequest.getRequestURI());
      } catch (Exception e2) {
        System.err.println(EncephalonServer.ENCEPHALONDATEFORMAT.format(date) + "[EXCEPTION] -- NotFound-NF Exception! "
            + baseRequest.getRequestURI());
        e2.printStackTrace();
      }
    } catch (final Exception e) {
      Date date = new Date(System.currentTimeMillis());
      task.insertException(e.getCause());
      try {
        System.err.println(EncephalonServer.ENCEPHALONDATEFORMAT.format(date) + "[EXCEPTION] -- First Exception!: "
            + baseRequest.getRequestURI());
        returnResponseError(target, task, baseRequest, request, response, e, this.es.isInternalPort(request.getLocalPort()));
        e.printStackTrace();
      } catch (Exception e2) {
        System.err.println(EncephalonServer.ENCEPHALONDATEFORMAT.format(date) + "[EXCEPTION] -- Second Exception! "
            + baseRequest.getRequestURI());
        e2.printStackTrace();
      }
    } finally {
      this.es.httpServerUseCountMeter.decrement();
      task.end();
    }
  }

  public void returnResponseError(final String target, final Task parent, final Request baseRequest,
      final HttpServletRequest request, final HttpServletResponse response, Exception e, boolean debug)
      throws Exception {
    Task task = new Task(this.es.getProfiler(), null, e.getMessage(), baseRequest);
    response.setContentType("text/html;charset=utf-8");
    // Any ResponseException maps to 404 here, whatever status code it was built with; every other
    // exception gives 500.
    response.setStatus(e instanceof ResponseException ? HttpServletResponse.SC_NOT_FOUND
        : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    baseRequest.setHandled(true);
    HtmlWriter writer = new HtmlWriter(2, EncephalonServer.getInstance());
    writer.writeln(EncephalonServer.escapeHtml(e.getMessage()), 0);
    writer.writeln("The requested URI: " + EncephalonServer.escapeHtml(baseRequest.getRequestURI())
        + " was not found.", 0);
    writer.writeln("", 0);
    if (debug) {
      writer.writeln(EncephalonServer.escapeHtml(e.toString()), 0);
      for (StackTraceElement stackElement : e.getStackTrace()) {
        writer.writeln(EncephalonServer.escapeHtml(stackElement.toString()), 0);
      }
    }
    // Without an Accept-Language header the page is rendered in the en-us locale; otherwise the
    // raw header value is passed to the writer.
    if (request.getHeader("Accept-Language") == null) {
      response.getWriter().print(writer.getString("en-us"));
    } else {
      response.getWriter().print(writer.getString(request.getHeader("Accept-Language")));
    }
    task.end();
  }
}
