/*
 * Represents one timed unit of work that can also act as an aggregate record for other tasks. A
 * constructor captures wall-clock and nanosecond start times. end stamps the stop time and hands
 * the task to the profiler's addUpdateProfile at most once. update folds another finished task's
 * latency into this one's count, total, minimum and maximum, together with the query or context
 * that produced them. Parent links build a name path joined by an HTML line-break delimiter, and a
 * shared atomic counter numbers the tasks.
 */
package main.java.encephalon.profiler;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.encephalon.dto.RequestContainerDto;
import main.java.encephalon.session.UserSession;

import org.eclipse.jetty.server.Request;

public class Task{
	private static String TASK_DELIMITER = "<br/>+&nbsp;";
	private static final AtomicInteger global_taskId = new AtomicInteger();
	private final UserSession session;
	private long taskId;
	private Profiler profiler;
	private Task parent;
	private String name;
	private String context;
	private Long startTime;
	private Long captureStartTime;
	private Long captureEndTime;
	private RequestContainerDto request;
	private String minContext, maxContext;
	private Throwable throwable;

	private long count = 0;
	/**
	 * minLatency starts at -1 as a no-sample marker, which update checks.
	 */
	private float minLatency, maxLatency, totalLatency;

	/**
	 * コンテキスト無でTaskをstartします。	
	 * @param profiler
	 * @param parent
	 * @param name
	 */

	public Task(Profiler profiler, Task parent, String name, Request request){
		this(profiler, "", parent, name, null, request);
	}
	/**
	 * コンテキスト付きでTaskをstartします。
	 * @param profiler
	 * @param context
	 * @param parent
	 * @param name
	 */
	public Task(Profiler profiler, String context, Task parent, String name, Request request){
		this(profiler, context, parent, name, null, request);
	}

	/**
	 * コンテキスト無でTaskをstartします。例外発生時に直接呼び出すために別コンテキストを呼び出します。
	 * @param profiler
	 * @param parent
	 * @param name
	 * @param t
	 * @param request
	 */
	public Task(Profiler profiler, Task parent, String name, Throwable t, Request request){
		this(profiler, "", parent, name, t, request);
	}
	/**
	 * コンテキスト付きでTaskをstartします。例外発生時に直接呼び出すために別コンテキストを呼び出します。
	 * @param profiler
	 * @param context
	 * @param parent
	 * @param name
	 * @param t
	 * @param request
	 */
	public Task(Profiler profiler, String context, Task parent, String name, Throwable t, Request request){
		this(profiler, null, context, parent, name, t, request);
	}

	public Task(Profiler profiler, UserSession session, String context, Task parent, String name, Throwable t, Request request){
		// Atomic, so tasks created on several threads at once still get distinct ids.
		this.taskId = global_taskId.getAndIncrement();
		this.parent = parent;
		this.session = session;
		this.name = name;
		this.profiler = profiler;
		this.context = context;
		this.throwable = t;
		// A null request leaves getRequest null, and update then falls back to the aggregate's own
		// context for annotations.
		this.request = request == null ? null : new RequestContainerDto(request);
		minLatency = -1f;
		maxLatency = 0;
		minContext = null;
		maxContext = null;
		totalLatency = 0;
		// Timing begins at construction, and calling start again later resets both start stamps.
		start();
	}
	/**
	 * Taskの登録・終了を同時に行います。
	 * @param profiler
	 * @param parent
	 * @param name
	 * @param request
	 */
	public static void entry(Profiler profiler, Task parent, String name, Request request){
		// Start and end run back to back, so the reported latency is close to zero and the call
		// mainly records that the event occurred.
		new Task(profiler, parent, name, request).end();
	}
	public void start(){
		startTime = System.currentTimeMillis();
		captureStartTime = System.nanoTime();
	}

	public void end(){
		// Clearing profiler after reporting means a second end, or an end after cancel, reports
		// nothing and leaves captureEndTime unchanged.
		if(profiler == null){
			return;
		}
		captureEndTime = System.nanoTime();
		profiler.addUpdateProfile(this);
		profiler = null;
	}

	public void cancel(){
		profiler = null;
	}
	public void setName(String name){
		this.name = name;
	}

	public void update(Task profile){
		float latency = profile.getLatency();
		// Because of the -1 marker, the first sample always becomes the minimum. For latencies 5,
		// 3 and 8 this gives min 3, max 8, total 16 and count 3.
		if(latency < minLatency || minLatency == -1){
			// The annotation is the sample's query if the sample had a request; otherwise it is
			// this aggregate's own context, not the sample's.
			minContext = profile.getRequest() == null ? this.context : profile.getRequest().query;
			minLatency = latency;
		}
		if(latency > maxLatency){
			maxContext = profile.getRequest() == null ? this.context : profile.getRequest().query;
			maxLatency = latency;
		}
		totalLatency += latency;
		count++;
	}
	/**
	 * 任意のコンテキストを設定し、最大・最小値に注釈します。
	 * @param context
	 */
	public void setContext(String context){
		this.context = context;
	}
	/**
	 * タスクにCatchされた例外を挿入します。
	 * @param t
	 */
	public void insertException(Throwable t){
		throwable = t;
	}

	public long getTaskId(){return taskId;}
	public String getName(){return name;}
	/**
	 * Lists only the ancestors' names and leaves out this task's own name; a root task gives an
	 * empty string. For root A with child B and grandchild C, C gives A, then the delimiter, then
	 * B.
	 */
	public String getHierarchyNameTree(){
		if(parent == null){
			return "";
		}
		return parent.getParentHierarchyNameTree();
	}
	public String getParentHierarchyNameTree(){
		if(parent == null){
			return name;
		}
		return parent.getParentHierarchyNameTree() + TASK_DELIMITER + name;
	}
	public float getLatency(){
		// Milliseconds with their fraction: 2,900,000 ns gives 2.9. Throws if end was never called,
		// because captureEndTime stays null.
		return (captureEndTime - captureStartTime)/1000000f;
	}

	public float getLatencyMinimum(){
		return minLatency;
	}
	public String getMinContext(){
		return minContext == null ? "" : minContext;
	}
	public float getLatencyMaximum(){
		return maxLatency;
	}
	public String getMaxContext(){
		return maxContext == null ? "" : maxContext;
	}
	public float getLatencyTotal(){
		return totalLatency;
	}
	public long getCount(){
		return count;
	}

	public RequestContainerDto getRequest(){
		return request;
	}
	public Long getStartTime(){
		return startTime;
	}
	public String getStartTimeFormatted(){
		// Timestamp text separates date and time with a space, and replacing it with T gives a
		// form like 2000-01-01T12:00:00.0.
		return new Timestamp(startTime).toString().replace(" ", "T");
	}
	public UserSession getSession(){
		return session;
	}
	public String getSessionID(){
		// Requires a session, but tasks built through the shorter constructors get a null one.
		return session.uuid.toString();
	}
	public Throwable getThrowable() {
		return throwable;
	}
}
