/*
 * Stand-in for the BungeeCord proxy, which no registry here serves (net.md_5.bungee.BungeeCord lives in
 * the proxy, not in bungeecord-api). It does the host's part: it loads the plugin jars in plugins/ with
 * the API's own PluginManager, then reads console lines that stand in for Minecraft clients and
 * backend servers (join, chat, quit, discord, end, or a console command); see the README.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.enchanted.bungeestaffchat.stubs.discord.StandInDiscord;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs plugins under a console loop, where real BungeeCord accepts Minecraft client connections
 * and proxies them to backend servers. main registers the instance before the plugin manager
 * detects, loads and enables the jars, then feeds each stdin line to console until the line end or
 * end of input, and finally calls onDisable on each plugin. Players, servers and the console are
 * reflection proxies whose answers read the shared players and current maps, so a player's server
 * and a server's player list always agree.
 */
public class BungeeCord extends ProxyServer {

	/** Answers a call on a java.lang.reflect.Proxy entity; a call it doesn't know throws. */
	public interface Answers {
		Object answer(Object self, String method, Object[] args) throws Exception;
	}

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Map<ProxiedPlayer, ServerInfo> current = new HashMap<>();
	private final Map<String, ServerInfo> servers = new HashMap<>();
	private final CommandSender console = answering(CommandSender.class, (self, method, args) -> {
		switch (method) {
			case "getName": return "CONSOLE";
			case "hasPermission": return true;
			case "sendMessage": System.out.println(text(args[args.length - 1])); return null;
			default: throw new UnsupportedOperationException(method);
		}
	});

	public BungeeCord() {
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
			}
			@Override
			public void flush() { }
			@Override
			public void close() { }
		});
		pluginManager = new PluginManager(this);
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
			try {
				proxy.console(line.trim());
			} catch (Exception e) {
				proxy.logger.log(java.util.logging.Level.SEVERE, "Error on console line: " + line, e);
			}
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	private void console(String line) {
		String[] words = line.split(" ");
		switch (words[0]) {
			case "join":
				join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
				break;
			case "chat":
				chat(players.get(words[1]), line.split(" ", 3)[2]);
				break;
			case "quit":
				ProxiedPlayer player = players.get(words[1]);
				pluginManager.callEvent(new PlayerDisconnectEvent(player));
				players.remove(words[1]);
				current.remove(player);
				break;
			case "discord":
				String[] post = line.split(" ", 4);
				StandInDiscord.post(post[1], post[2], post[3]);
				break;
			default:
				if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) System.out.println("Unknown command: " + line);
		}
	}

	/** First time the player joins with these permissions; later it is a switch to server. */
	private void join(String name, String server, String[] permissions) {
		ProxiedPlayer player = players.get(name);
		if (player == null) {
			Set<String> granted = new HashSet<>();
			for (String permission : permissions) granted.add(permission.toLowerCase());
			player = player(name, granted);
			players.put(name, player);
		}
		ServerInfo target = servers.computeIfAbsent(server, this::serverInfo);
		ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, ServerConnectEvent.Reason.JOIN_PROXY));
		if (!event.isCancelled()) current.put(player, event.getTarget());
	}

	/** Chat that no listener cancels runs a proxy command when it starts with /, else reaches the backend. */
	private void chat(ProxiedPlayer player, String message) {
		ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), message));
		if (event.isCancelled()) return;
		String text = event.getMessage();
		if (!(text.startsWith("/") && pluginManager.dispatchCommand(player, text.substring(1)))) {
			System.out.println("[" + current.get(player).getName() + "] <" + player.getName() + "> " + text);
		}
	}

	private ProxiedPlayer player(String name, Set<String> permissions) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		return answering(ProxiedPlayer.class, (self, method, args) -> {
			switch (method) {
				case "getName": return name;
				case "getUniqueId": return uuid;
				case "hasPermission": return permissions.contains(((String) args[0]).toLowerCase());
				case "sendMessage": System.out.println("[" + name + "] " + text(args[args.length - 1])); return null;
				case "getServer":
					ServerInfo info = current.get(self);
					return info == null ? null : answering(Server.class, (server, call, a) -> {
						if (call.equals("getInfo")) return info;
						throw new UnsupportedOperationException(call);
					});
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	private ServerInfo serverInfo(String name) {
		return answering(ServerInfo.class, (self, method, args) -> {
			switch (method) {
				case "getName": return name;
				case "getPlayers":
					Collection<ProxiedPlayer> on = new ArrayList<>();
					for (ProxiedPlayer player : players.values()) {
						if (current.get(player) == self) on.add(player);
					}
					return on;
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	/** A message as legacy text (§ codes kept), with its hover, line breaks as " | ". */
	private static String text(Object message) {
		if (message instanceof String) return (String) message;
		BaseComponent[] parts = message instanceof BaseComponent ? new BaseComponent[] { (BaseComponent) message } : (BaseComponent[]) message;
		String text = TextComponent.toLegacyText(parts);
		if (parts.length > 0 && parts[0].getHoverEvent() != null) {
			text += " {hover: " + TextComponent.toLegacyText(parts[0].getHoverEvent().getValue()).replace("\n", " | ") + "}";
		}
		return text;
	}

	/** A java.lang.reflect.Proxy of type that is equal only to itself and answers the rest with answers. */
	public static <T> T answering(Class<T> type, Answers answers) {
		return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
				case "equals": return self == args[0];
				case "hashCode": return System.identityHashCode(self);
				default: return answers.answer(self, method.getName(), args == null ? new Object[0] : args);
			}
		}));
	}

	@Override
	public PluginManager getPluginManager() { return pluginManager; }
	@Override
	public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
	@Override
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		for (ProxiedPlayer player : players.values()) {
			if (player.getUniqueId().equals(uuid)) return player;
		}
		return null;
	}
	@Override
	public File getPluginsFolder() { return new File("plugins"); }
	@Override
	public Logger getLogger() { return logger; }
	@Override
	public CommandSender getConsole() { return console; }
	/**
	 * Always empty, where real BungeeCord returns the disabled commands from its config.
	 */
	@Override
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	/**
	 * Gives back the key unchanged and ignores args, where real BungeeCord looks the key up in its
	 * message bundle and formats the arguments into it.
	 */
	@Override
	public String getTranslation(String name, Object... args) { return name; }
	/**
	 * Answers only isLogCommands, with false, and any other config getter throws, where real
	 * BungeeCord returns its loaded configuration.
	 */
	@Override
	public ProxyConfig getConfig() {
		return answering(ProxyConfig.class, (self, method, args) -> {
			if (method.equals("isLogCommands")) return false;
			throw new UnsupportedOperationException(method);
		});
	}

	// The rest of the proxy is not stood in for.
	public static <T> T unsupported() { throw new UnsupportedOperationException(); }
	@Override
	public String getName() { return unsupported(); }
	@Override
	public String getVersion() { return unsupported(); }
	@Override
	public Map<String, ServerInfo> getServers() { return unsupported(); }
	@Override
	public ServerInfo getServerInfo(String name) { return unsupported(); }
	@Override
	public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
	@Override
	public ReconnectHandler getReconnectHandler() { return unsupported(); }
	@Override
	public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
	@Override
	public void stop() { unsupported(); }
	@Override
	public void stop(String reason) { unsupported(); }
	@Override
	public void registerChannel(String channel) { unsupported(); }
	@Override
	public void unregisterChannel(String channel) { unsupported(); }
	@Override
	public Collection<String> getChannels() { return unsupported(); }
	@Override
	public String getGameVersion() { return unsupported(); }
	@Override
	public int getProtocolVersion() { return unsupported(); }
	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return unsupported(); }
	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return unsupported(); }
	@Override
	public TaskScheduler getScheduler() { return unsupported(); }
	@Override
	public int getOnlineCount() { return unsupported(); }
	@Override
	public void broadcast(String message) { unsupported(); }
	@Override
	public void broadcast(BaseComponent... message) { unsupported(); }
	@Override
	public void broadcast(BaseComponent message) { unsupported(); }
	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) { return unsupported(); }
	@Override
	public Title createTitle() { return unsupported(); }
}
