/*
 * Stand-in for the UltraPermissions plugin, which no registry here serves. Users and groups come from
 * plugins/UltraPermissions/users.yml, read on each lookup:
 *   users: <player>: prefix, groups (best first)
 *   groups: <group>: prefix
 * Only what BungeeStaffChat calls is here: getAPI().getUsers().uuid(uuid), served by the plugin itself.
 */
package me.TechsCode.UltraPermissions.bungee;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.User;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class UltraPermissionsBungee extends Plugin {

	private static UltraPermissionsBungee instance;

	@Override
	public void onEnable() {
		instance = this;
	}

	public static UltraPermissionsBungee getAPI() {
		return instance;
	}

	public UltraPermissionsBungee getUsers() {
		return this;
	}

	public User uuid(UUID uuid) {
		try {
			Configuration data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "users.yml"));
			Configuration user = data.getSection("users." + getProxy().getPlayer(uuid).getName());
			List<Group> groups = new ArrayList<>();
			for (String group : user.getStringList("groups")) {
				groups.add(new Group(data.getString("groups." + group + ".prefix", null)));
			}
			return new User(user.getString("prefix", null), groups);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
