/*
 * Stand-in for AuthMeBungee's player data (see fr.xephi.authmebungee.AuthMeBungee).
 */
package fr.xephi.authmebungee.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AuthPlayer {

	/** Lower-case names of the players who have run /login. */
	public static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

	private final String name;

	public AuthPlayer(String name) {
		this.name = name.toLowerCase();
	}

	public boolean isLogged() {
		return LOGGED.contains(name);
	}
}
