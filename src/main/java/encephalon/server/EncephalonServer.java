/*
 * Routes HTTP requests to handler methods found by reflection, and holds the routing, metering and
 * locale state for the server. registerUri scans a handler's annotated methods into a tree of
 * nested maps keyed by path segment, with path parameters under a wildcard key and the target
 * method name at each leaf. invokeMethod walks that tree with the request's method and path,
 * resolves the caller's session, builds arguments from request objects, path segments, query
 * values and a JSON body, checks the port scope and calls the method. Routing maps are static and
 * shared.
 */
package main.java.encephalon.server;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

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
import main.java.encephalon.annotations.methods.QueryString;
import main.java.encephalon.exceptions.ResponseException;
import main.java.encephalon.locale.EN_US;
import main.java.encephalon.locale.JP_JP;
import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.locale.Localizer;
import main.java.encephalon.profiler.AverageMeter;
import main.java.encephalon.profiler.CountMeter;
import main.java.encephalon.profiler.Profiler;
import main.java.encephalon.profiler.RateMeter;
import main.java.encephalon.profiler.RequestCircularQueue;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.session.SessionManager;
import main.java.encephalon.session.UserSession;
import main.java.encephalon.writers.HtmlWriter;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class EncephalonServer extends Server {
  public static final String SID = "X-SID";
  public static final SimpleDateFormat ENCEPHALONDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Created eagerly when the class loads; setInstance can replace it, but code that read
   * getInstance earlier keeps the old object.
   */
  private static EncephalonServer encephalonServer = new EncephalonServer();
  protected static final Profiler profiles = new Profiler();

  protected static HashMap uriSegment = new HashMap();
  /**
   * Root of the routing tree. Registering GET with uri /api and schema /users/(id) yields keys
   * GET, then api, then users, then the wildcard ?? whose parent map also holds _PathParam mapped
   * to id; the deepest map holds _Callback mapped to the method's qualified name.
   */
  protected static HashMap<String, HashMap> uriCollection = new HashMap<>();
  /**
   * This map and the next are inverses between a qualified method name and its method-plus-schema
   * string, such as GET /api/users/(id).
   */
  protected static HashMap<String, String> methodNameToSchema = new HashMap<>();
  protected static HashMap<String, String> methodSchemaToName = new HashMap<>();
  protected static HashMap<String, Method> methodList = new HashMap<>();
  protected static HashMap<String, String> methodDescriptions = new HashMap<>();
  protected static HashMap<String, Handler> handlerList = new HashMap<>();
  protected static HashMap<String, Handler> handlerBaseList = new HashMap<>();
  /**
   * Port number to connector name, filled by addConnector; the scope check in invokeMethod and
   * isInternalPort compare these names with Scope constants.
   */
  protected static HashMap<Integer, String> portNameMap = new HashMap<>();

  /**
   * Menu label to path, kept sorted by label and passed to HtmlWriter.generateMenu after each
   * registration.
   */
  protected static SortedMap<String, String> menuItems = new TreeMap<>();

  private HashMap<String, CountMeter> countMeters = new HashMap<>();
  private HashMap<String, RateMeter> rateMeters = new HashMap<>();
  private HashMap<String, AverageMeter> averageMeters = new HashMap<>();

  public static final String ENCEPHALON_CALLBACKIDENTIFIER = "_Callback";
  public static final String ENCEPHALON_PATHPARAMIDENTIFIER = "_PathParam";
  public static final String ENCEPHALON_URI_WILDCARD = "??";
  public static final String ENCEPHALON_NAME = "Encephalon";

  public final Gson gsonRequest = new Gson();
  public RequestCircularQueue lastRequestList = new RequestCircularQueue();
  protected Object uriSubSegment;
  public final CountMeter httpServerUseCountMeter = new CountMeter();

  public Map<String, Localizer<LocaleBase>> localeList = new HashMap<>();

  protected EncephalonServer() {
    // Lookup keys are lower case, matching how getLocale lowers each Accept-Language entry before
    // the lookup.
    Map<String, Localizer<LocaleBase>> lMap = new HashMap<>();
    lMap.put("ja", new Localizer<LocaleBase>(new JP_JP()));
    lMap.put("en-us", new Localizer<LocaleBase>(new EN_US()));
    localeList = Collections.unmodifiableMap(lMap);

    // When the aftermath.bindLogger system property is true, stdout and stderr are redirected to
    // jvm.stdout.log and jvm.stderr.log in the temporary directory; the directory is printed
    // first, so it still reaches the original console.
    boolean bindLog = Boolean.parseBoolean(System.getProperty("aftermath.bindLogger"));
    String tempDir = System.getProperty("java.io.tmpdir");
    if (bindLog) {
      System.out.println("[TEMPORARY DIRECTORY]\t" + tempDir);
      try {
        System.setOut(new PrintStream(
            new BufferedOutputStream(
                new FileOutputStream(tempDir + "/jvm.stdout.log")),
            true));
        System.setErr(new PrintStream(
            new BufferedOutputStream(
                new FileOutputStream(tempDir + "/jvm.stderr.log")),
            true));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    // Registering the meter under HttpServer.Use exposes the in-progress request count kept by
    // DefaultHandler through getCountMeters.
    this.countMeters.put("HttpServer.Use", this.httpServerUseCountMeter);
  }

  public static void setInstance(EncephalonServer instance) {
    encephalonServer = instance;
  }

  public static EncephalonServer getInstance() {
    return encephalonServer;
  }

  public void registerUri(final String uri, final String callbackName, final Handler handler) throws Exception {
    // Duplicate non-empty base URIs are rejected; an empty uri is never stored, so it can be
    // registered any number of times.
    if (handlerBaseList.containsKey(uri)) {
      throw new Exception("Handler name collision on: [" + uri
          + "].  Did you register the same name twice?");
    }
    if (!uri.isEmpty()) {
      handlerBaseList.put(uri, handler);
    }
    // getMethods returns public methods, inherited ones included; only those carrying HandlerInfo
    // become routes, and each must also carry GET, PUT, POST or DELETE, or registration stops with
    // NoSuchMethodException.
    for (final Method method : handler.getClass().getMethods()) {
      final HandlerInfo hI = method.getAnnotation(HandlerInfo.class);
      if (hI != null) {
        String httpMethod = null;
        if (method.getAnnotation(GET.class) != null) {
          httpMethod = method.getAnnotation(GET.class).method();
        } else if (method.getAnnotation(PUT.class) != null) {
          httpMethod = method.getAnnotation(PUT.class).method();
        } else if (method.getAnnotation(POST.class) != null) {
          httpMethod = method.getAnnotation(POST.class).method();
        } else if (method.getAnnotation(DELETE.class) != null) {
          httpMethod = method.getAnnotation(DELETE.class).method();
        } else {
          throw new NoSuchMethodException("Handler does not have a registered method defined!");
        }
        String baseSchema = hI.schema();
        String schema = httpMethod + uri + baseSchema;
        if (method.getAnnotation(MenuItem.class) != null) {
          menuItems.put(method.getAnnotation(MenuItem.class).name(), uri + baseSchema);
        }
        Class[] params = method.getParameterTypes();
        // Looks the method up again among those declared on the handler's own class, so an
        // inherited, non-overridden annotated method makes getDeclaredMethod throw
        // NoSuchMethodException.
        final Method m = handler.getClass().getDeclaredMethod(method.getName(), params);
        final String mName = handler.getClass().getName() + "." + m.getName();

        // Build the URI tree; segments containing "(" are path parameters stored under the wildcard key
        String[] schemaArray = schema.split("/");
        this.uriSegment = uriCollection;
        for (String s : schemaArray) {
          String sMasked = s;
          int openParen = s.indexOf('(');
          // A segment containing an opening parenthesis goes under the wildcard key, so all
          // parameter names at one level share one branch; the name without its first and last
          // characters is recorded only when that branch is first created.
          if (openParen > -1) {
            sMasked = ENCEPHALON_URI_WILDCARD;
          }
          this.uriSubSegment = this.uriSegment.get(sMasked);
          if (this.uriSubSegment == null) {
            this.uriSegment.put(sMasked, new HashMap());
            if (openParen > -1) {
              this.uriSegment.put(ENCEPHALON_PATHPARAMIDENTIFIER, s.substring(1, s.length() - 1));
            }
          }
          this.uriSegment = ((HashMap) this.uriSegment.get(sMasked));
        }
        // With a one-character uri such as /, the uri is left out, so the stored schema reads
        // /status rather than //status.
        String fullSchema = (uri.length() == 1) ? baseSchema : uri + baseSchema;
        // Only the first registration of a qualified method name fills the lookup maps; a later
        // one still gets its own callback leaf in the tree.
        if (methodList.get(mName) == null) {
          methodNameToSchema.put(mName, httpMethod + " " + fullSchema);
          methodSchemaToName.put(httpMethod + " " + fullSchema, mName);

          methodList.put(mName, m);
          methodDescriptions.put(httpMethod + " " + fullSchema, m.getAnnotation(HandlerInfo.class).description());

          handlerList.put(mName, handler);
        }
        // Marks the deepest map as a route end; a second route ending at the same node overwrites
        // the earlier callback name.
        this.uriSegment.put(ENCEPHALON_CALLBACKIDENTIFIER, mName);
        System.out.println("Added Schema: " + fullSchema);
      }
    }
    HtmlWriter.generateMenu(menuItems);
  }

  public void invokeMethod(final String target, final Task parent, final Request baseRequest,
      final HttpServletRequest request, final HttpServletResponse response) throws Exception {
    UserSession session;
    // With no X-SID header a new session is registered for the remote address; otherwise the id is
    // verified against that address, and an invalid session is replaced by a renewed one.
    final String sessionId = baseRequest.getHeader(SID);
    if (sessionId == null) {
      session = SessionManager.registerUserInfo(baseRequest.getRemoteAddr());
    } else {
      session = SessionManager.getVerifySession(baseRequest.getRemoteAddr(), sessionId);
    }
    if (!session.isValid()) {
      session = SessionManager.renew(baseRequest.getRemoteAddr());
    } else {
      session.updateTime();
    }

    String uri = baseRequest.getPathInfo();
    String uriMethod = baseRequest.getMethod();
    List<String> pathParams = new ArrayList<>();

    String requestBody = null;
    // Only POST, PUT and DELETE with a content type of exactly application/json have their body
    // read, joined line by line; with a charset suffix on the content type, requestBody stays
    // null.
    if (("POST".equals(uriMethod) || "PUT".equals(uriMethod) || "DELETE".equals(uriMethod))
        && "application/json".equals(baseRequest.getContentType())) {
      requestBody = baseRequest.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
    }

    // For GET /users/5 the schema GET/users/5 splits into GET, users and 5, the same layout
    // registerUri stores in the tree.
    String schema = uriMethod + uri;
    String[] schemaArray = schema.split("/");

    StringBuilder uriName = new StringBuilder(128);
    HashMap<String, HashMap> uriSegment = uriCollection;
    Object uriSubSegment;
    // Each segment first tries an exact key, then the wildcard branch, in which case the raw
    // segment is kept as a path parameter; a level with no matching branch leaves uriSegment null
    // and ends the walk.
    for (int index = 0; index < schemaArray.length && uriSegment != null; index++) {
      String s = schemaArray[index];
      uriSubSegment = uriSegment.get(s);
      if (uriSubSegment == null) {
        uriSubSegment = uriSegment.get(ENCEPHALON_URI_WILDCARD);
        uriName.append("/" + s);
        pathParams.add(s);
      } else {
        uriName.append("/" + s);
      }
      uriSegment = (HashMap) uriSubSegment;
    }

    Object callBackIdentifier = null;
    // A walk that ended on a null level raises NullPointerException here, reported as 404 like a
    // node without a callback.
    try {
      callBackIdentifier = uriSegment.get(ENCEPHALON_CALLBACKIDENTIFIER);
    } catch (NullPointerException e) {
      throw new ResponseException(HttpServletResponse.SC_NOT_FOUND, "Not Found in uriSegment tree!", e);
    }
    if (callBackIdentifier == null) {
      throw new ResponseException(HttpServletResponse.SC_NOT_FOUND, "Not Found in uriSegment tree!");
    }
    String targetFunction = String.valueOf(callBackIdentifier);
    String name = methodNameToSchema.get(targetFunction);
    Method m = methodList.get(targetFunction);
    Handler h = handlerList.get(targetFunction);
    HandlerInfo handlerInfo = m.getAnnotation(HandlerInfo.class);
    Annotation[][] parameterAnnotations = m.getParameterAnnotations();

    Class[] parameterTypes = m.getParameterTypes();
    // Handler methods must declare at least six parameters, filled in the fixed order target,
    // locale, task, base request, request and response.
    Object[] params = new Object[parameterAnnotations.length];

    HashMap<String, String> queryMap = constructQueryStringMap(request);

    Task task = new Task(getProfiler(), session, "", parent, name, null, baseRequest);
    String locale = request.getHeader("Accept-Language");
    if (queryMap.containsKey("locale")) {
      locale = queryMap.get("locale");
    }

    params[0] = target;
    params[1] = locale;
    params[2] = task;
    params[3] = baseRequest;
    params[4] = request;
    params[5] = response;
    int stIndex = 6;
    try {
      // Path values are chosen by position after the six fixed parameters, so for parameters (...,
      // @QueryString q, String id) the id reads the second path segment, not the first.
      for (int i = stIndex; i < params.length; i++) {
        Class<?> clazz = parameterTypes[i];
        Annotation[] annotation = parameterAnnotations[i];
        if ((annotation.length > 0) && (annotation[0].annotationType() == QueryString.class)) {
          // A missing query key falls back to the annotation's default string, which is then
          // converted to the parameter's boxed type; types other than the five listed leave the
          // argument null.
          String resultValue = ((QueryString) annotation[0])._default();
          String key = ((QueryString) annotation[0]).value();
          if (queryMap.containsKey(key)) {
            resultValue = queryMap.get(key);
          }
          if (clazz == String.class) {
            params[i] = resultValue;
          } else if (clazz == Integer.class) {
            params[i] = Integer.valueOf(resultValue);
          } else if (clazz == Boolean.class) {
            params[i] = Boolean.valueOf(resultValue);
          } else if (clazz == Long.class) {
            params[i] = Long.valueOf(resultValue);
          } else if (clazz == Double.class) {
            params[i] = Double.valueOf(resultValue);
          }
        } else if (clazz == String.class) {
          params[i] = pathParams.get(i - stIndex);
        } else if (clazz == Integer.class) {
          params[i] = Integer.valueOf(pathParams.get(i - stIndex));
        } else if (clazz == Long.class) {
          params[i] = Long.valueOf(pathParams.get(i - stIndex));
        } else if (clazz == Double.class) {
          params[i] = Double.valueOf(pathParams.get(i - stIndex));
        } else {
          // Any other parameter type triggers deserializing the JSON request body into the
          // method's last parameter.
          try {
            int pos = parameterTypes.length - 1;
            params[pos] = this.gsonRequest.fromJson(requestBody, parameterTypes[pos]);
          } catch (ClassCastException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            task.end();
            this.lastRequestList.insert(task);
            throw new ResponseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Class Cast Exception", e);
          }
        }
      }
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      task.end();
      this.lastRequestList.insert(task);
      throw new ResponseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while building param list", e);
    }
    response.setHeader(SID, session.uuid.toString());
    response.setContentType("text/html; charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);
    baseRequest.setHandled(true);

    // Methods with APIScope annotations answer only on ports whose connector name matches one of
    // their scopes; any other port reports the route as not found.
    APIScope[] scopes = m.getAnnotationsByType(APIScope.class);
    if (scopes.length > 0) {
      boolean hit = false;
      for (APIScope scope : scopes) {
        if (scope.scope().name().equals(portNameMap.get(request.getLocalPort()))) {
          hit = true;
          break;
        }
      }
      if (!hit) {
        throw new ResponseException(HttpServletResponse.SC_NOT_FOUND, "(scope) Not Found");
      }
    }
    task.start();
    try {
      m.invoke(h, params);
    } catch (InvocationTargetException e) {
      // The handler's own exception is unwrapped and stored on the task before returnError reads
      // it back through getThrowable.
      task.insertException(e.getCause());
      returnError(target, task, baseRequest, request, response, m.getDeclaringClass().getName(), e.getCause());
    } catch (Throwable t) {
      task.insertException(t);
      returnError(target, task, baseRequest, request, response, m.getDeclaringClass().getName(), t);
    } finally {
      task.end();
      task.getRequest().finalize((Request) request);
      if (!task.getRequest().remoteHost.equals("127.0.0.1")) {
        System.out.println(">>\t" + uriMethod + " " + handlerInfo.schema());
        this.lastRequestList.insert(task);
      }
    }
  }

  public void returnError(final String target, final Task parent, final Request baseRequest,
      final HttpServletRequest request, final HttpServletResponse response, final String declaringClassName, Throwable t)
      throws Exception {
    String message = t.getMessage();
    Task task = new Task(getProfiler(), parent, message, baseRequest);
    response.setContentType("text/html;charset=utf-8");
    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    baseRequest.setHandled(true);

    HtmlWriter writer = new HtmlWriter(2, this);
    writer.text("500 Internal Server Error - " + escapeHtml(declaringClassName) + "</br>");
    writer.text("Message: " + escapeHtml(t.getMessage()) + "</br></br>");
    // parent.getThrowable() must already be set; invokeMethod calls insertException on the task
    // before each returnError call.
    writer.text("Task Exception: " + escapeHtml(parent.getThrowable().getMessage()) + "</br>");

    if (isInternalPort(request.getLocalPort())) {
      for (StackTraceElement ste : t.getStackTrace()) {
        writer.text(escapeHtml(ste.toString()) + "</br>");
      }
    }
    // Always rendered in the en-us locale, whatever the request asked for.
    response.getWriter().print(writer.getString("en-us"));
    task.end();
  }

  /**
   * Replaces the five HTML-sensitive characters with entities, so a<b & 'c' becomes a&lt;b &amp;
   * &#39;c&#39;; null comes back as null.
   */
  public static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public HashMap<String, Task> getProfiles() {
    return profiles.getProfiles();
  }

  public HashMap<String, Method> getMethodList() {
    return methodList;
  }

  public HashMap<String, String> getMethodDescriptions() {
    return methodDescriptions;
  }

  public HashMap<String, Handler> getHandlerList() {
    return handlerList;
  }

  public HashMap<String, String> getSchemaFromNameMap() {
    return methodNameToSchema;
  }

  public HashMap<String, String> getNameFromSchemaMap() {
    return methodSchemaToName;
  }

  public HashMap<String, Handler> getHandlerBaseList() {
    return handlerBaseList;
  }

  public HashMap<String, HashMap> getUriCollection() {
    return uriCollection;
  }

  public Profiler getProfiler() {
    return profiles;
  }

  /**
   * Returns the first value for key; a pair with nothing after = is skipped, so for a=1&b= and key
   * b the default comes back. Only the text between the first and second = is used, so x=a=b gives
   * a.
   */
  public static String getOptionalQueryParamString(HttpServletRequest request, String key, String _default) {
    String queryString = request.getQueryString();
    if (queryString != null) {
      for (String s : queryString.split("&")) {
        String[] set = s.split("=");
        if (set[0].equals(key) && set.length > 1) {
          return set[1];
        }
      }
      return _default;
    }
    return _default;
  }

  public HashMap<String, CountMeter> getCountMeters() {
    return this.countMeters;
  }

  public HashMap<String, RateMeter> getRateMeters() {
    return this.rateMeters;
  }

  public HashMap<String, AverageMeter> getAverageMeters() {
    return this.averageMeters;
  }

  /**
   * Keeps every key that has a value; a repeated key keeps its last value, so a=1&a=2 maps a to 2,
   * and a missing query string gives an empty map.
   */
  public HashMap<String, String> constructQueryStringMap(HttpServletRequest request) {
    HashMap<String, String> queryMap = new HashMap<>();
    String queryString = request.getQueryString();
    if (queryString != null) {
      for (String s : queryString.split("&")) {
        String[] set = s.split("=");
        if (set.length > 1) {
          queryMap.put(set[0], set[1]);
        }
      }
      return queryMap;
    }
    return queryMap;
  }

  /**
   * Tries each comma-separated Accept-Language entry in order, dropping any ;q= part and lowering
   * it, so en-US,ja;q=0.8 picks en-us. Regional forms such as ja-JP match no key, and a string
   * with no supported entry throws.
   */
  public LocaleBase getLocale(String string) throws Exception {
    String[] presplit = string.split(",");

    for (int i = 0; i < presplit.length; i++) {
      String[] locales = presplit[i].split(";");
      Localizer<LocaleBase> loc = this.localeList.get(locales[0].toLowerCase());
      if (loc != null) {
        return loc.getLocale();
      }
    }
    throw new Exception("Unable to find Localizer");
  }

  /**
   * Error pages show stack traces only to requests on the private and debug ports.
   */
  public boolean isInternalPort(int port) {
    // A port with no registered connector name yields null and counts as external.
    String name = portNameMap.get(port);
    return Scope.privatePort.name().equals(name) || Scope.debugPort.name().equals(name);
  }

  public void addConnector(ServerConnector connector) {
    // Recording the port before Jetty adds the connector lets scope checks map requests on this
    // port to its connector name.
    portNameMap.put(connector.getPort(), connector.getName());
    super.addConnector(connector);
  }

  public SortedMap<String, String> getMenuItems() {
    return menuItems;
  }
}
