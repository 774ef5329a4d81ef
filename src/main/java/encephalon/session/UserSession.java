/*
 * Holds one client's session: the address it was created for, a random UUID as its key, and the
 * time of its last request. It counts as valid while less than timeout milliseconds have passed
 * since creation or the last updateTime call, and promote marks it authorative for good.
 */
package main.java.encephalon.session;

import java.util.UUID;

import main.java.encephalon.locale.LocaleBase;

public class UserSession implements SessionInterface<LocaleBase> {
	
	private boolean authorative = false;
	public final String ipAddress;
	public final UUID uuid;
    private long lastRequestTime;
    private long maxAge;
    private long timeout;
	
	public UserSession(String ipAddr) {
		this(ipAddr, 86400000, 300000); // 24 Hours, 5 Minutes
	}
	public UserSession(String ipAddr, long maxAge, long timeout) {
		this.ipAddress = ipAddr;
		this.uuid = UUID.randomUUID();
		this.lastRequestTime = System.currentTimeMillis();
		this.maxAge = maxAge;
		this.timeout = timeout;
	}
	
	
	@Override
    public boolean isValid() {
		final long currentTime = System.currentTimeMillis();
		// Example: with the default 300,000 ms timeout, a request 299,999 ms after the last one is
		// still valid and one at 300,000 ms is not.
		final long diffTime = currentTime - lastRequestTime;
		if (diffTime < timeout) {
			return true;
		}
		return false;
    }
	@Override
	public void updateTime() {
		lastRequestTime = System.currentTimeMillis();
	}

    public void promote() {
    	this.authorative = true;
    }
    
    public boolean isAuthorative() {
    	return this.authorative;
    }
}
