/*
 * Contract a session keeps: a validity check and a time refresh.
 */
package main.java.encephalon.session;

public interface SessionInterface<T> {

	public boolean isValid();

	public void updateTime();
}
