package main.java.encephalon.profiler;

import java.util.HashMap;

/**
 * Keeps one aggregate task per task name; every ended task is folded into it through Task.update.
 */
public class Profiler {
	private final HashMap<String, Task> profiles = new HashMap<>();

	/**
	 * Called by Task.end. The first ended task of a name becomes that name's aggregate, so the
	 * aggregate always has an ended latency of its own.
	 */
	public void addUpdateProfile(Task task) {
		synchronized (profiles) {
			Task profile = profiles.get(task.getName());
			if (profile == null) {
				profile = task;
				profiles.put(task.getName(), profile);
			}
			// Runs for the first task too, when profile and task are the same object.
			profile.update(task);
		}
	}

	/**
	 * This is the live map; addUpdateProfile changes it under its own lock.
	 */
	public HashMap<String, Task> getProfiles() {
		return profiles;
	}
}
