/*
 * Serves the server's own diagnostic and admin pages: request echo, JVM and thread state,
 * connectors, profiling data, registered API methods, count meters, recent requests, stored
 * throwables and session actions. Every public handler carries an HTTP-method annotation and a
 * @HandlerInfo schema, and takes the same leading arguments: target, locale, the current Task, the
 * Jetty Request and the servlet request and response. Most handlers fill an HtmlWriter with a
 * table and print writer.getString(locale). The session list and session promotion print JSON
 * instead. State comes from the shared EncephalonServer instance, SessionManager and two static
 * number formats.
 */
package main.java.encephalon.handlers;

import java.io.BufferedReader;
import java.lang.annotation.Annotation;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.API.scope.Scope;
import main.java.encephalon.annotations.APIScope;
import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.DELETE;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.MenuItem;
import main.java.encephalon.annotations.methods.POST;
import main.java.encephalon.annotations.methods.PUT;
import main.java.encephalon.annotations.methods.QueryParam;
import main.java.encephalon.annotations.methods.QueryString;
import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.profiler.CountMeter;
import main.java.encephalon.profiler.RequestCircularQueue;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;
import main.java.encephalon.session.SessionManager;
import main.java.encephalon.session.UserSession;
import main.java.encephalon.writers.HtmlWriter;
import main.java.encephalon.writers.JsonWriter;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;

public class EncephalonSystemHandler extends DefaultHandler {

	/**
	 * Source of nearly all displayed data: locale list, Jetty server, profiles, schema-to-function
	 * maps, method list, count meters and the recent-request queue.
	 */
	private final EncephalonServer es;
	/**
	 * Static, so one instance of each format serves every handler instance. "#0.0" keeps at least
	 * one integer digit and exactly one decimal, e.g. 12.345 becomes "12.3". Under HALF_EVEN, 0.25
	 * becomes "0.2".
	 */
	private static DecimalFormat DECIMAL_1 = new DecimalFormat("#0.0");
	/**
	 * Two decimals, used only for the free-memory percentage; under HALF_EVEN, 0.125 becomes
	 * "0.12".
	 */
	private static DecimalFormat DECIMAL_2 = new DecimalFormat("#0.00");

	public EncephalonSystemHandler(EncephalonServer instance) {
		// The rounding mode is set on the shared static formats, so every construction affects all
		// users of DECIMAL_1 and DECIMAL_2.
		DECIMAL_1.setRoundingMode(RoundingMode.HALF_EVEN);
		DECIMAL_2.setRoundingMode(RoundingMode.HALF_EVEN);
		es = instance;
	}

	@POST
	@HandlerInfo(schema = "/debug", description = "Details not defined yet because the programmer was lazy.")
	public void debugPost(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// POST on /debug renders exactly the same request dump as the GET handler, including any
		// body that was sent.
		this.debug(target, locale, parent, baseRequest, request, response);
	}

	@GET
	@MenuItem(name = "Debug/Locales")
	@HandlerInfo(schema = "/debug/locale", description = "Details not defined yet because the programmer was lazy.")
	public void getSetLocale(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// One row per key of es.localeList; only the locale names are listed, not their contents.
		Iterator<String> localeIter = es.localeList.keySet().iterator();
		HtmlWriter writer = new HtmlWriter(2, es);
		writer.table_Start();
		while (localeIter.hasNext()) {
			String oLocale = localeIter.next();
			writer.tr_Start();
			writer.td(oLocale);
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@MenuItem(name = "Session/Renew")
	@HandlerInfo(schema = "/session/new", description = "Get a new session")
	@APIScope(scope = Scope.privatePort)
	public void newSession(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The renewed session is tied to the caller's remote address. Its uuid is returned only in
		// the response header named by EncephalonServer.SID, and no body is written.
		UserSession session = SessionManager.renew(baseRequest.getRemoteAddr());
		response.setHeader(EncephalonServer.SID, session.uuid.toString());
		response.setContentType("text/html; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
	}

	@GET
	@MenuItem(name = "Debug")
	@HandlerInfo(schema = "/debug", description = "Details not defined yet because the programmer was lazy.")
	@APIScope(scope = Scope.publicSSLPort)
	public void debug(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The localizer supplies the row labels, so the key column follows the requested locale.
		LocaleBase localizer = es.getLocale(locale);
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// Marks the Jetty request as handled so later handlers in the chain do not process it
		// again.
		baseRequest.setHandled(true);
		HtmlWriter writer = new HtmlWriter(2, es);
		// A HashMap, so row order follows hashing, not the order of the put calls. A later put
		// with the same key replaces the earlier value, so when two headers share a name only the
		// last one shown survives.
		Map<String, String> debugListItems = new HashMap<String, String>();
		debugListItems.put(localizer.REQUEST_LOCAL_NAME, baseRequest.getLocalName());
		debugListItems.put(localizer.REQUEST_REMOTE_HOST, baseRequest.getRemoteHost());
		debugListItems.put(localizer.REQUEST_REMOTE_ADDR, baseRequest.getRemoteAddr());
		debugListItems.put(localizer.REQUEST_SERVER_NAME, baseRequest.getServerName());
		// substring(0) turns the StringBuffer from getRequestURL into a String.
		debugListItems.put(localizer.REQUEST_REQUEST_URL, baseRequest.getRequestURL().substring(0));
		debugListItems.put(localizer.REQUEST_LOCAL_PORT, String.valueOf(baseRequest.getLocalPort()));
		debugListItems.put(localizer.REQUEST_QUERYSTRING, baseRequest.getQueryString());
		debugListItems.put(localizer.REQUEST_METHOD, baseRequest.getMethod());
		debugListItems.put(localizer.REQUEST_PATH_TRANSLATED, baseRequest.getPathTranslated());
		// getContentLength is -1 when the request declares no length.
		debugListItems.put(localizer.REQUEST_CONTENT_LENGTH, String.valueOf(baseRequest.getContentLength()));
		debugListItems.put(localizer.REQUEST_CONTEXTPATH, baseRequest.getContextPath());
		debugListItems.put(localizer.REQUEST_PROTOCOL, baseRequest.getProtocol());
		debugListItems.put(localizer.REQUEST_PATH_INFO, baseRequest.getPathInfo());
		debugListItems.put(localizer.REQUEST_PATH_TRANSLATED, baseRequest.getPathTranslated());
		debugListItems.put(localizer.REQUEST_SCHEME, baseRequest.getScheme());
		// Literal label, not localized, holding the session ID the current Task carries.
		debugListItems.put("Session", parent.getSessionID());
		HttpFields fields = baseRequest.getHttpFields();
		for (HttpField field : fields) {
			// Header names are escaped here because keys are later written without escaping. The
			// arrow is already an entity so it renders as text.
			debugListItems.put(localizer.REQUEST_HEADER + " -&gt; " + EncephalonServer.escapeHtml(field.getName()), field.getValue());
		}
		// The body is only read when a length is declared, so a body with length -1 (for example a
		// chunked one) is not shown. The builder's capacity is only a size hint; reading stops at
		// end of stream, not after that many characters.
		if (baseRequest.getContentLength() > -1) {
			BufferedReader br = baseRequest.getReader();
			StringBuilder sb = new StringBuilder(baseRequest.getContentLength());
			int i;
			while ((i = br.read()) != -1) {
				sb.append((char) i);
			}
			debugListItems.put("Body", sb.toString());
		}

		Iterator<Entry<String, String>> it = debugListItems.entrySet().iterator();
		writer.table_Start(null, null, "sortable");
		writer.th(localizer.KV_KEY);
		writer.th(localizer.KV_VALUE);
		while (it.hasNext()) {
			Entry<String, String> kvPair = it.next();
			writer.tr_Start();
			// Keys go out as they stand and only values are escaped, which is why header names
			// were escaped when their keys were built.
			writer.td(kvPair.getKey());
			writer.td(EncephalonServer.escapeHtml(kvPair.getValue()));
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/jvm", description = "Details not defined yet because the programmer was lazy.")
	public void getJvmMetrics(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
		HtmlWriter writer = new HtmlWriter(2, es);
		writer.table_Start();
		/* GC */
		writer.tr_Start();
		writer.td("Name");
		writer.td("Count");
		writer.tr_End();
		// One row per garbage collector, with its cumulative collection count as reported by the
		// JVM.
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			writer.tr_Start();
			writer.td(bean.getName());
			writer.td(Long.toString(bean.getCollectionCount()));
			writer.tr_End();
		}
		writer.table_End();
		/* MEMORY */
		writer.table_Start();
		Runtime runtime = Runtime.getRuntime();
		writer.tr_Start();
		// Free heap as a share of the currently allocated total, not of the maximum heap. For
		// example, 64 MiB free of 256 MiB total gives 25.0, shown as "Free: (25.00)".
		double freeperc = ((double) runtime.freeMemory() / (double) runtime.totalMemory()) * 100;
		writer.td("Free: (" + DECIMAL_2.format(freeperc) + ")");
		writer.td(String.valueOf(runtime.freeMemory()));
		writer.tr_End();

		writer.tr_Start();
		writer.td("Total: ");
		writer.td(String.valueOf(runtime.totalMemory()));
		writer.tr_End();
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/connectors", description = "Details not defined yet because the programmer was lazy.")
	public void getConnectors(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Lists each Jetty connector by name only.
		Connector[] connections = es.getServer().getConnectors();
		HtmlWriter writer = new HtmlWriter(2, es);
		writer.table_Start();
		for (Connector c : connections) {
			writer.tr_Start();
			writer.td_Start();
			writer.text(c.getName());
			writer.td_End();
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/threadinfo", description = "Details not defined yet because the programmer was lazy.")
	public void getThreadInfo(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);

		HtmlWriter writer = new HtmlWriter(2, es);
		writer.table_Start(null, null, "sortable");
		writer.tr_Start();
		writer.th("Name");
		writer.th("State");
		writer.th("Stacktrace");
		writer.tr_End();
		// Threads come from a snapshot of live threads, but each row's stack is taken fresh by
		// t.getStackTrace(), so it can differ from the trace captured in the snapshot.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			writer.tr_Start();
			writer.td_Start();
			writer.text(t.getName());
			writer.td_End();
			writer.td_Start();
			writer.text(t.getState().toString());
			writer.td_End();
			writer.td_Start();
			for (StackTraceElement ste : t.getStackTrace()) {
				// Each frame becomes Class.method(File:line) followed by a break tag, so frames
				// stack vertically in one cell.
				writer.text(ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":"
						+ ste.getLineNumber() + ")" + "</br>");
			}
			writer.td_End();
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@MenuItem(name = "Debug/Historical Profiles")
	@HandlerInfo(schema = "/historicalprofiles", description = "Details not defined yet because the programmer was lazy.")
	public void historicalProfiles(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);

		HtmlWriter writer = new HtmlWriter(2, es);
		// Profiles map a task name to an aggregated Task holding count and latency statistics.
		HashMap<String, Task> profiles = es.getProfiles();
		Iterator<Entry<String, Task>> iter = profiles.entrySet().iterator();
		writer.table_Start(null, "HistoricalProfiles", "sortable");
		writer.tr_Start();
		writer.th("Name");
		writer.th("Count");
		writer.th("Latency");
		writer.th("Min");
		writer.th("Avg");
		writer.th("Max");
		writer.th("Total");
		writer.th("MinContext");
		writer.th("MaxContext");
		writer.th("Tree");
		while (iter.hasNext()) {
			Entry<String, Task> kvPair = iter.next();
			writer.tr_Start();
			writer.td(kvPair.getKey());
			writer.td(String.valueOf(kvPair.getValue().getCount()));
			writer.td(DECIMAL_1.format(kvPair.getValue().getLatency()));
			writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyMinimum()));
			// Avg is not read from the task but derived as total latency divided by count; for
			// example, a total of 30 over a count of 3 gives "10.0".
			writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyTotal() / kvPair.getValue().getCount()));
			writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyMaximum()));
			writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyTotal()));
			// The min and max contexts are escaped, but the hierarchy tree in the last column is
			// written as it stands.
			writer.td(EncephalonServer.escapeHtml(kvPair.getValue().getMinContext()));
			writer.td(EncephalonServer.escapeHtml(kvPair.getValue().getMaxContext()));
			writer.td(kvPair.getValue().getHierarchyNameTree());
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/methods", description = "Show details and information about all API's")
	public void methodsList(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HtmlWriter writer = new HtmlWriter(2, es);
		// Keys are schema strings, such as the "GET /" default used by methodInfo, and values are
		// handler function names. Descriptions are looked up by the same schema key, so a schema
		// without a description gives a null cell.
		HashMap<String, String> uriCollection = es.getNameFromSchemaMap();
		HashMap<String, String> methodDescriptions = es.getMethodDescriptions();
		Iterator<Entry<String, String>> iter = uriCollection.entrySet().iterator();
		writer.table_Start("baseMethodContainer", null, "sortable");
		writer.tr_Start();
		writer.th("Scope");
		writer.th("Method");
		writer.th("Function");
		writer.th("Description");
		writer.tr_End();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			writer.tr_Start();
			writer.td("[PH]");
			// The link carries the raw schema key. methodInfo URL-decodes the parameter before
			// looking it up, so the key round-trips to the same map entry.
			writer.td("<a href=\"" + "/system/method?method=" + entry.getKey() + "\">" + entry.getKey() + "</a>");
			writer.td(entry.getValue());
			String description = methodDescriptions.get(entry.getKey());
			writer.td(description);
			writer.tr_End();
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/method", description = "Details not defined yet because the programmer was lazy.")
	public void methodInfo(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, @QueryString(value = "method", _default = "GET /") String methodName)
			throws Exception {
		HtmlWriter writer = new HtmlWriter(2, es);
		// Two lookups: the decoded schema string gives a function name, and that name gives the
		// reflective Method. With no parameter, the default "GET /" is used.
		String methodFunctionName = es.getNameFromSchemaMap().get(URLDecoder.decode(methodName, "utf-8"));
		Method m = es.getMethodList().get(methodFunctionName);
		// An unknown schema or function name ends with 404 and a heading only, and no parameter
		// tables are written.
		if (m == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writer.h1("Method Not Found");
			response.getWriter().print(writer.getString(locale));
			return;
		}
		// Both arrays are indexed by parameter position, so annotations[i] describes the parameter
		// whose type is paramTypes[i].
		Annotation[][] annotations = m.getParameterAnnotations();
		Class[] paramTypes = m.getParameterTypes();
		writer.h1("Query Params");
		writer.table_Start("queryParams", null, "sortable");
		writer.tr_Start();
		writer.th("Name");
		writer.th("Type");
		writer.tr_End();
		writer.tr_Start();
		for (int i = 0; i < annotations.length; i += 1) {
			for (Annotation annotation : annotations[i]) {
				// Only @QueryParam parameters are listed here; these are the path-bound values,
				// such as requestId in "/task/throwable/(requestId)".
				if (annotation.annotationType() == QueryParam.class) {
					QueryParam qA = (QueryParam) annotation;
					writer.tr_Start();
					writer.td(qA.value());
					writer.td(paramTypes[i].getSimpleName());
					writer.tr_End();
				}
			}
		}
		writer.tr_End();
		writer.table_End();

		writer.h1("QueryString Params");
		writer.table_Start("queryStringParams", null, "sortable");
		writer.tr_Start();
		writer.th("Name");
		writer.th("Type");
		writer.th("Default");
		writer.tr_End();
		writer.tr_Start();
		for (int i = 0; i < annotations.length; i += 1) {
			for (Annotation annotation : annotations[i]) {
				// @QueryString parameters are listed separately because they also carry a default
				// value, shown in the third column.
				if (annotation.annotationType() == QueryString.class) {
					QueryString qA = (QueryString) annotation;
					writer.tr_Start();
					writer.td(qA.value());
					writer.td(paramTypes[i].getSimpleName());
					writer.td(qA._default());
					writer.tr_End();
				}
			}
		}
		writer.tr_End();
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/countmeters", description = "Details not defined yet because the programmer was lazy.")
	public void getCountMeters(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HtmlWriter writer = new HtmlWriter(2, es);
		writer.table_Start(null, null, "sortable");
		writer.tHead_Start();
		writer.tr_Start();
		writer.th("Name");
		writer.th("Count");
		writer.th("Max");
		writer.th("MaxTime");
		writer.tr_End();
		writer.tHead_End();
		writer.tBody_Start();
		// One row per registered count meter, keyed by meter name.
		Iterator<Entry<String, CountMeter>> iter = es.getCountMeters().entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, CountMeter> entry = iter.next();
			writer.tr_Start();
			writer.td(entry.getKey());
			writer.td(String.valueOf(entry.getValue().getCount()));
			writer.td(String.valueOf(entry.getValue().getMax()));
			writer.td(entry.getValue().getMaxTimeFormatted());
			writer.tr_End();
		}
		writer.tBody_End();
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/throw", description = "Details not defined yet because the programmer was lazy.")
	public void throwException(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Always throws a checked Exception with a fixed message, so nothing is written and the
		// request ends in whatever handles exceptions thrown by handlers.
		throw new Exception("Throw API Called");
	}

	@GET
	@MenuItem(name = "Debug/Last Requests")
	@APIScope.List({ @APIScope(scope = Scope.publicSSLPort), @APIScope(scope = Scope.privatePort) })
	@HandlerInfo(schema = "/lastrequest", description = "Details not defined yet because the programmer was lazy.")
	public void lastRequestList(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HtmlWriter writer = new HtmlWriter(2, es);
		// The queue returned by dump() is drained with push(), which yields one Task per call
		// until it returns null.
		RequestCircularQueue requestList = es.lastRequestList.dump();
		Task t;
		writer.table_Start(null, null, "sortable");
		writer.tr_Start();
		writer.th("Time");
		writer.th("SID");
		writer.th("TaskID");
		writer.th("Host");
		writer.th("StatusCode");
		writer.th("Throwable");
		writer.th("Method");
		writer.th("Task Name");
		writer.th("Uri");
		writer.th("Query");
		writer.th("Latency");
		writer.th("Request Length");
		writer.th("Response Length");
		writer.th("Written");
		writer.th("User Agent");
		writer.th("Task Chain");
		writer.tr_End();
		// The loop ends when push() returns null or when a NullPointerException breaks out below.
		while ((t = requestList.push()) != null) {
			try {
				Date date = new Date(t.getStartTime());
				writer.tr_Start();
				writer.td(EncephalonServer.ENCEPHALONDATEFORMAT.format(date));
				writer.td(t.getSessionID());
				writer.td(String.valueOf(t.getTaskId()));
				writer.td(t.getRequest().remoteHost);
				writer.td(String.valueOf(t.getRequest().getStatusCode()));
				if (t.getThrowable() == null) {
					writer.td("&nbsp;");
				} else {
					// The link index is the dumped queue's pointer minus one, read right after
					// push() returned t. getThrowable passes that number to
					// lastRequestList.getTask.
					int ptr = requestList.getPointer() - 1;
					writer.td("<a href=\"" + "/system/task/throwable/" + ptr + "\">"
							+ EncephalonServer.escapeHtml(t.getThrowable().getMessage()) + "</a>");
				}
				writer.td(t.getRequest().method);
				writer.td(t.getName());
				writer.td(EncephalonServer.escapeHtml(t.getRequest().uri));
				writer.td(EncephalonServer.escapeHtml(t.getRequest().query));
				writer.td(DECIMAL_1.format(t.getLatency()));
				writer.td(String.valueOf(t.getRequest().contentLength));
				writer.td(String.valueOf(t.getRequest().getResponseLength()));
				writer.td(String.valueOf(t.getRequest().getIsWritten()));
				writer.td(EncephalonServer.escapeHtml(t.getRequest().userAgent));
				writer.td(t.getHierarchyNameTree());
			} catch (NullPointerException e) {
				break;
			} finally {
				writer.tr_End();
			}
		}
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/task/throwable/(requestId)", description = "Details not defined yet because the programmer was lazy.")
	public void getThrowable(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, @QueryParam("requestId") Integer requestId) throws Exception {
		HtmlWriter writer = new HtmlWriter(2, es);
		// requestId is bound from the path segment. The task's throwable message fills the first
		// row and every stack frame is written on its own line in the second row.
		Task t = es.lastRequestList.getTask(requestId);
		writer.table_Start(null, null, "sortable");
		writer.tr_Start();
		writer.td(EncephalonServer.escapeHtml(t.getThrowable().getMessage()));
		writer.tr_End();
		writer.tr_Start();
		writer.td_Start();
		for (StackTraceElement ste : t.getThrowable().getStackTrace()) {
			writer.writeln(ste.toString(), 0);
		}
		writer.td_End();
		writer.tr_End();
		writer.table_End();
		response.getWriter().print(writer.getString(locale));
	}

	@GET
	@HandlerInfo(schema = "/debug/echo", description = "Details not defined yet because the programmer was lazy.")
	public void systemGetDebugEcho(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// GET, POST, PUT and DELETE on /debug/echo all delegate to debug, so each returns the same
		// request dump, with the body when a length is declared.
		this.debug(target, locale, parent, baseRequest, request, response);
	}

	@POST
	@HandlerInfo(schema = "/debug/echo", description = "Details not defined yet because the programmer was lazy.")
	public void systemPostDebugEcho(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.debug(target, locale, parent, baseRequest, request, response);
	}

	@PUT
	@HandlerInfo(schema = "/debug/echo", description = "Details not defined yet because the programmer was lazy.")
	public void systemPutDebugEcho(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.debug(target, locale, parent, baseRequest, request, response);
	}

	@DELETE
	@HandlerInfo(schema = "/debug/echo", description = "Details not defined yet because the programmer was lazy.")
	public void systemDeleteDebugEcho(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.debug(target, locale, parent, baseRequest, request, response);
	}

	@GET
	@MenuItem(name = "Session/List")
	@HandlerInfo(schema = "/session", description = "Details not defined yet because the programmer was lazy.")
	public void systemSessions(String target, String locale, Task parent, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The whole session map is serialized as one JSON object through JsonWriter.
		HashMap<String, UserSession> sessions = SessionManager.getSessions();
		JsonWriter jw = new JsonWriter(sessions);
		response.setContentType("application/json");
		response.getWriter().print(jw.toString());
	}

	@GET
	@MenuItem(name = "Session/Promote")
	@HandlerInfo(schema = "/session/promote", description = "Details not defined yet because the programmer was lazy.")
	public void promoteSession(String target, String locale, Task parent, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Promotes the session attached to the current request in place, then returns that session
		// as JSON.
		UserSession session = parent.getSession();
		session.promote();
		JsonWriter jw = new JsonWriter(session);
		response.setContentType("application/json");
		response.getWriter().print(jw.toString());
	}

	// Recursively walks the nested schema map, writing a row for each callback it reaches.
	private void uriCollectionDiver(String name, HashMap uriCollection, HtmlWriter writer, int depth) {
		// The marker keys below are compared with ==, by identity with the EncephalonServer
		// constants, not by string content.
		Iterator<Entry> iter = uriCollection.entrySet().iterator();
		while (iter.hasNext()) {
			Entry kvPair = iter.next();
			String key = (String) kvPair.getKey();
			// The path-parameter entry is not a child level; its value is only read to label a
			// wildcard sibling.
			if (key == EncephalonServer.ENCEPHALON_PATHPARAMIDENTIFIER) {
				continue;
			} else if (key == EncephalonServer.ENCEPHALON_CALLBACKIDENTIFIER) {
				writer.tr_Start();
				writer.td("<a href=\"" + "/system/method?method=" + name + "\">" + name + "/</a>");
				writer.td((String) kvPair.getValue());
				writer.tr_End();
				continue;
			} else if (key == EncephalonServer.ENCEPHALON_URI_WILDCARD) {
				// A wildcard level is labelled with the sibling path-parameter name in
				// parentheses, e.g. "(requestId)".
				key = "(" + uriCollection.get(EncephalonServer.ENCEPHALON_PATHPARAMIDENTIFIER) + ")";
			}
			// Depth 0 keys get a trailing space and deeper keys are joined with "/". For example,
			// "GET" then "task", "throwable" and a wildcard named requestId build "GET
			// /task/throwable/(requestId)".
			String newName = (depth > 0) ? name + "/" + key : (key + " ");
			// Every entry that is not a marker is treated as a nested map and walked one level
			// deeper.
			uriCollectionDiver(newName, (HashMap) kvPair.getValue(), writer, depth + 1);
		}
	}
}
