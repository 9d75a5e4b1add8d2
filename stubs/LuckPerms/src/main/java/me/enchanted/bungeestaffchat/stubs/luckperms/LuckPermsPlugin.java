/*
 * Stand-in for the LuckPerms plugin, which no registry here serves (its API, net.luckperms:api, is
 * served and bundled here, as LuckPerms does). On enable it registers a LuckPerms with
 * LuckPermsProvider; prefixes come from plugins/LuckPerms/prefixes.yml (player name: prefix), read on
 * each lookup. Its objects are java.lang.reflect.Proxy objects that answer only the calls
 * BungeeStaffChat makes.
 */
package me.enchanted.bungeestaffchat.stubs.luckperms;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class LuckPermsPlugin extends Plugin {

	@Override
	public void onEnable() {
		try {
			Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
			register.setAccessible(true);
			register.invoke(null, answering(LuckPerms.class, null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An API object of type; player is the one a user, its cached data and meta data belong to. */
	private <T> T answering(Class<T> type, String player) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
				case "getContextManager": return answering(ContextManager.class, null);
				case "getUserManager": return answering(UserManager.class, null);
				case "getQueryOptions": return Optional.of(answering(QueryOptions.class, null));
				case "getStaticQueryOptions": return answering(QueryOptions.class, null);
				case "getUser":
					ProxiedPlayer online = getProxy().getPlayer((UUID) args[0]);
					return online == null ? null : answering(User.class, online.getName());
				case "getCachedData": return answering(CachedDataManager.class, player);
				case "getMetaData": return answering(CachedMetaData.class, player);
				case "getPrefix":
					File prefixes = new File(getDataFolder(), "prefixes.yml");
					return prefixes.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(prefixes).getString(player, null) : null;
				case "equals": return self == args[0];
				case "hashCode": return System.identityHashCode(self);
				default: throw new UnsupportedOperationException(method.getName());
			}
		}));
	}
}
