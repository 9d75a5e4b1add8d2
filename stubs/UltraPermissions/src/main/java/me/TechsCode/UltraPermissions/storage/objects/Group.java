/*
 * Stand-in for an UltraPermissions group (see UltraPermissionsBungee).
 */
package me.TechsCode.UltraPermissions.storage.objects;

public class Group {

	private final String prefix;

	public Group(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
