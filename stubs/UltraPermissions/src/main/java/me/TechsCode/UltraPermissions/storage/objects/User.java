/*
 * Stand-in for an UltraPermissions user (see UltraPermissionsBungee).
 */
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class User {

	private final String prefix;
	private final List<Supplier<Group>> groups = new ArrayList<>();

	public User(String prefix, List<Group> bestToWorst) {
		this.prefix = prefix;
		for (Group group : bestToWorst) {
			groups.add(() -> group);
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public Groups getGroups() {
		return new Groups();
	}

	/** The user's groups, best first. */
	public class Groups {
		public List<Supplier<Group>> bestToWorst() {
			return groups;
		}
	}
}
