package main.java.encephalon.session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SessionManager {
    
    private static HashMap<String,UserSession> sessions = new HashMap<>();
    
    private static HashMap<String,HashSet<UserSession>> index = new HashMap<>();



    /**
     * Returns the non-authorative session known for the address, or creates a new one.
     */
    public static UserSession registerUserInfo(String ipAddr) {
    	UserSession resultSession = null;
        // Every read and write of both maps happens under the lock on sessions; only getSessions
        // hands the map out without it.
        synchronized (sessions) {
            // A missing address gives a null set, so the iterator call throws and the catch makes
            // a fresh session. An empty set leaves the result null.
            final HashSet<UserSession> sessionSet = index.get(ipAddr);
        	try { 
        		Iterator<UserSession> iter = sessionSet.iterator();
        		if(iter.hasNext()){
        			UserSession session = iter.next();
        			// An address whose session has been promoted never gets that session back from
        			// here; it gets a new one, which replaces the index entry.
        			if (session.isAuthorative()) {
        				resultSession = SessionManager.renew(ipAddr); //new session
        			} else {
        				resultSession = session;
        			}
        		}
        	} catch (NullPointerException e) {
        		resultSession = SessionManager.renew(ipAddr); //new session
        	}
        }
        return resultSession;
    }

    public static UserSession renew(String ipAddr) {
        UserSession session = new UserSession(ipAddr);
        HashSet<UserSession> sessionSet = new HashSet<UserSession>();
        sessionSet.add(session);
        synchronized (sessions) {
            index.put(ipAddr, sessionSet);
            // The old session under the same address stays in sessions; only the index entry is
            // replaced by the new one-element set.
            sessions.put(session.uuid.toString(), session);
        }
        return session;
    }





    /**
     * Return a user session based on the unique identifier
     */
    public static UserSession checkSession(String uuid) {
        synchronized (sessions) {
            return sessions.get(uuid);
        }
    }
    public static UserSession getVerifySession(String ipAddr, String uuid) {
        final UserSession session = checkSession(uuid);
        // A known uuid is only honoured from the address it was created for; otherwise the caller
        // gets the address's session.
        if (session != null && session.ipAddress.equals(ipAddr)) {
        	return session;
        } else {
        	return SessionManager.registerUserInfo(ipAddr);
        }
    }
    public static void promote(UserSession session) {
        session.promote();
    }
    
	public static HashMap<String, UserSession> getSessions() {
		return sessions;
	}
	
}
