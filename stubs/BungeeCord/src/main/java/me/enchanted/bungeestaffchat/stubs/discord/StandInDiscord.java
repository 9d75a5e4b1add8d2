/*
 * Stand-in Discord, which can't be reached from here: the implementation of javacord-api that its
 * DelegateFactory finds with ServiceLoader (META-INF/services). It keeps one Discord server in memory,
 * read from discord.yml in the proxy's folder at login, calls the bot's listeners at once for each
 * `discord <member> <channel> <text>` console line, and prints what the bot does. Its entities are
 * java.lang.reflect.Proxy objects that answer only the members the plugin calls.
 */
package me.enchanted.bungeestaffchat.stubs.discord;

import static net.md_5.bungee.BungeeCord.answering;
import static net.md_5.bungee.BungeeCord.unsupported;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.javacord.api.DiscordApi;
import org.javacord.api.entity.channel.GroupChannel;
import org.javacord.api.entity.channel.ServerChannel;
import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.channel.ServerTextChannelBuilder;
import org.javacord.api.entity.channel.ServerVoiceChannel;
import org.javacord.api.entity.channel.internal.ChannelCategoryBuilderDelegate;
import org.javacord.api.entity.channel.internal.GroupChannelUpdaterDelegate;
import org.javacord.api.entity.channel.internal.ServerChannelUpdaterDelegate;
import org.javacord.api.entity.channel.internal.ServerTextChannelBuilderDelegate;
import org.javacord.api.entity.channel.internal.ServerTextChannelUpdaterDelegate;
import org.javacord.api.entity.channel.internal.ServerVoiceChannelBuilderDelegate;
import org.javacord.api.entity.channel.internal.ServerVoiceChannelUpdaterDelegate;
import org.javacord.api.entity.emoji.KnownCustomEmoji;
import org.javacord.api.entity.emoji.internal.CustomEmojiBuilderDelegate;
import org.javacord.api.entity.emoji.internal.CustomEmojiUpdaterDelegate;
import org.javacord.api.entity.message.Message;
import org.javacord.api.entity.message.MessageAuthor;
import org.javacord.api.entity.message.embed.EmbedBuilder;
import org.javacord.api.entity.message.embed.internal.EmbedBuilderDelegate;
import org.javacord.api.entity.message.internal.MessageBuilderDelegate;
import org.javacord.api.entity.message.mention.internal.AllowedMentionsBuilderDelegate;
import org.javacord.api.entity.permission.PermissionState;
import org.javacord.api.entity.permission.PermissionType;
import org.javacord.api.entity.permission.Permissions;
import org.javacord.api.entity.permission.Role;
import org.javacord.api.entity.permission.internal.PermissionsBuilderDelegate;
import org.javacord.api.entity.permission.internal.RoleBuilderDelegate;
import org.javacord.api.entity.permission.internal.RoleUpdaterDelegate;
import org.javacord.api.entity.server.Server;
import org.javacord.api.entity.server.internal.ServerBuilderDelegate;
import org.javacord.api.entity.server.internal.ServerUpdaterDelegate;
import org.javacord.api.entity.server.invite.internal.InviteBuilderDelegate;
import org.javacord.api.entity.user.User;
import org.javacord.api.entity.webhook.Webhook;
import org.javacord.api.entity.webhook.internal.WebhookBuilderDelegate;
import org.javacord.api.entity.webhook.internal.WebhookUpdaterDelegate;
import org.javacord.api.event.message.MessageCreateEvent;
import org.javacord.api.internal.AccountUpdaterDelegate;
import org.javacord.api.internal.DiscordApiBuilderDelegate;
import org.javacord.api.listener.message.MessageCreateListener;
import org.javacord.api.util.exception.DiscordExceptionValidator;
import org.javacord.api.util.internal.DelegateFactoryDelegate;
import org.javacord.api.util.logging.internal.ExceptionLoggerDelegate;

public class StandInDiscord implements DelegateFactoryDelegate {

	private static final Map<Long, Role> roles = new LinkedHashMap<>();
	private static final Map<Long, ServerTextChannel> channels = new LinkedHashMap<>();
	private static final List<MessageCreateListener> listeners = new ArrayList<>();
	private static Configuration world;
	private static Server server;
	private static DiscordApi api;

	/** A member's post: every listener of the bot sees it at once. */
	public static void post(String member, String channelName, String content) {
		ServerTextChannel channel = null;
		for (ServerTextChannel c : channels.values()) {
			if (c.getName().equals(channelName)) channel = c;
		}
		if (api == null || channel == null) {
			System.out.println("[discord] no bot logged in or no #" + channelName);
			return;
		}
		Configuration data = world.getSection("users." + member);
		List<Role> memberRoles = new ArrayList<>();
		for (String id : data.getStringList("roles")) {
			if (roles.containsKey(id(id))) memberRoles.add(roles.get(id(id)));
		}
		User user = answering(User.class, (self, method, args) -> {
			switch (method) {
				case "getName": return member;
				case "isBot": return data.getBoolean("bot");
				case "getRoles": return memberRoles;
				default: throw new UnsupportedOperationException(method);
			}
		});
		MessageAuthor author = answering(MessageAuthor.class, (self, method, args) -> {
			switch (method) {
				case "asUser": return Optional.of(user);
				// Read straight from the member's manage-channels flag in discord.yml, whereas
				// Javacord works it out from the member's roles and permissions on the server.
				case "canCreateChannelsOnServer": return data.getBoolean("manage-channels");
				default: throw new UnsupportedOperationException(method);
			}
		});
		ServerTextChannel in = channel;
		Message message = answering(Message.class, (self, method, args) -> {
			switch (method) {
				case "getServer": return Optional.of(server);
				case "getChannel": return in;
				default: throw new UnsupportedOperationException(method);
			}
		});
		MessageCreateEvent event = answering(MessageCreateEvent.class, (self, method, args) -> {
			switch (method) {
				case "getChannel": return in;
				case "getMessage": return message;
				case "getMessageContent": return content;
				case "getMessageAuthor": return author;
				default: throw new UnsupportedOperationException(method);
			}
		});
		// Listeners run at once on the thread that handles the console line, in the order they
		// were added. Javacord instead hands events to its own threads, so here anything the
		// listeners print comes before output from later console lines.
		for (MessageCreateListener listener : new ArrayList<>(listeners)) {
			listener.onMessageCreate(event);
		}
	}

	/** An id as Discord takes it, a number or its text; text that is no number finds nothing. */
	private static long id(Object id) {
		try {
			return id instanceof Long ? (Long) id : Long.parseLong((String) id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static DiscordApi login() throws IOException {
		File file = new File("discord.yml");
		world = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
		roles.put(0L, role("@everyone"));
		for (String id : world.getSection("roles").getKeys()) {
			roles.put(id(id), role(world.getString("roles." + id)));
		}
		for (String id : world.getSection("channels").getKeys()) {
			channel(id(id), world.getString("channels." + id));
		}
		server = answering(Server.class, (self, method, args) -> {
			switch (method) {
				case "getRoleById": return Optional.ofNullable(roles.get(id(args[0])));
				case "getEveryoneRole": return roles.get(0L);
				case "createTextChannelBuilder": return new ServerTextChannelBuilder((Server) self);
				default: throw new UnsupportedOperationException(method);
			}
		});
		api = answering(DiscordApi.class, (self, method, args) -> {
			switch (method) {
				// Only prints the activity; Javacord would set the bot's presence on Discord.
				case "updateActivity": System.out.println("[discord] activity: " + args[0]); return null;
				case "getTextChannelById": return Optional.ofNullable(channels.get(id(args[0])));
				case "getTextChannelsByName":
					List<ServerTextChannel> named = new ArrayList<>();
					for (ServerTextChannel channel : channels.values()) {
						if (channel.getName().equals(args[0])) named.add(channel);
					}
					return named;
				case "addMessageCreateListener": listeners.add((MessageCreateListener) args[0]); return null;
				default: throw new UnsupportedOperationException(method);
			}
		});
		System.out.println("[discord] logged in");
		return api;
	}

	private static Role role(String name) {
		return answering(Role.class, (self, method, args) -> {
			if (method.equals("getName")) return name;
			throw new UnsupportedOperationException(method);
		});
	}

	private static ServerTextChannel channel(long id, String name) {
		ServerTextChannel channel = answering(ServerTextChannel.class, (self, method, args) -> {
			switch (method) {
				case "getId": return id;
				case "getName": return name;
				case "asTextChannel": return Optional.of(self);
				// Prints the text, or for an embed its title and fields, and completes at once
				// with null. Javacord sends the message to Discord and completes with the sent
				// Message.
				case "sendMessage":
					Object message = args[0] instanceof EmbedBuilder ? "embed " + ((EmbedBuilder) args[0]).getDelegate() : args[0];
					System.out.println("[discord #" + name + "] " + message);
					return CompletableFuture.completedFuture(null);
				default: throw new UnsupportedOperationException(method);
			}
		});
		channels.put(id, channel);
		return channel;
	}

	@Override
	public DiscordApiBuilderDelegate createDiscordApiBuilderDelegate() {
		String[] token = { "" };
		return answering(DiscordApiBuilderDelegate.class, (self, method, args) -> {
			switch (method) {
				case "setToken": token[0] = (String) args[0]; return null;
				case "login":
					CompletableFuture<DiscordApi> login = new CompletableFuture<>();
					if (token[0] == null || token[0].isEmpty()) {
						login.completeExceptionally(new IllegalStateException("401: Unauthorized, the token is empty"));
					} else {
						login.complete(login());
					}
					return login;
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	@Override
	public EmbedBuilderDelegate createEmbedBuilderDelegate() {
		String[] title = { "" };
		StringBuilder fields = new StringBuilder();
		return answering(EmbedBuilderDelegate.class, (self, method, args) -> {
			switch (method) {
				case "setTitle": title[0] = (String) args[0]; return null;
				case "addField": fields.append(" | ").append(args[0]).append(": ").append(args[1]); return null;
				case "toString": return title[0] + fields;
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	@Override
	public PermissionsBuilderDelegate createPermissionsBuilderDelegate() {
		Map<PermissionType, PermissionState> states = new EnumMap<>(PermissionType.class);
		return answering(PermissionsBuilderDelegate.class, (self, method, args) -> {
			switch (method) {
				case "setState": states.put((PermissionType) args[0], (PermissionState) args[1]); return null;
				case "build":
					String built = states.toString();
					return answering(Permissions.class, (permissions, call, a) -> {
						if (call.equals("toString")) return built;
						throw new UnsupportedOperationException(call);
					});
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	@Override
	public ServerTextChannelBuilderDelegate createServerTextChannelBuilderDelegate(Server on) {
		String[] name = { "" };
		Map<String, Permissions> overwrites = new LinkedHashMap<>();
		return answering(ServerTextChannelBuilderDelegate.class, (self, method, args) -> {
			switch (method) {
				case "setName": name[0] = (String) args[0]; return null;
				case "addPermissionOverwrite": overwrites.put(((Role) args[0]).getName(), (Permissions) args[1]); return null;
				case "create":
					// Takes one above the highest channel id so far, so with only channel 1 from
					// discord.yml the new channel gets 2. Discord gives new channels snowflake ids
					// instead.
					long id = channels.isEmpty() ? 1 : Collections.max(channels.keySet()) + 1;
					System.out.println("[discord] created #" + name[0] + " " + overwrites);
					return CompletableFuture.completedFuture(channel(id, name[0]));
				default: throw new UnsupportedOperationException(method);
			}
		});
	}

	// DelegateFactory asks for these two when it loads; neither is used here.
	@Override
	public ExceptionLoggerDelegate createExceptionLoggerDelegate() { return null; }
	@Override
	public DiscordExceptionValidator createDiscordExceptionValidator() { return null; }

	// The rest of Discord is not stood in for.
	@Override
	public AllowedMentionsBuilderDelegate createAllowedMentionsBuilderDelegate() { return unsupported(); }
	@Override
	public MessageBuilderDelegate createMessageBuilderDelegate() { return unsupported(); }
	@Override
	public PermissionsBuilderDelegate createPermissionsBuilderDelegate(Permissions permissions) { return unsupported(); }
	@Override
	public ChannelCategoryBuilderDelegate createChannelCategoryBuilderDelegate(Server on) { return unsupported(); }
	@Override
	public ServerVoiceChannelBuilderDelegate createServerVoiceChannelBuilderDelegate(Server on) { return unsupported(); }
	@Override
	public CustomEmojiBuilderDelegate createCustomEmojiBuilderDelegate(Server on) { return unsupported(); }
	@Override
	public WebhookBuilderDelegate createWebhookBuilderDelegate(ServerTextChannel channel) { return unsupported(); }
	@Override
	public ServerBuilderDelegate createServerBuilderDelegate(DiscordApi discord) { return unsupported(); }
	@Override
	public RoleBuilderDelegate createRoleBuilderDelegate(Server on) { return unsupported(); }
	@Override
	public InviteBuilderDelegate createInviteBuilderDelegate(ServerChannel channel) { return unsupported(); }
	@Override
	public AccountUpdaterDelegate createAccountUpdaterDelegate(DiscordApi discord) { return unsupported(); }
	@Override
	public GroupChannelUpdaterDelegate createGroupChannelUpdaterDelegate(GroupChannel channel) { return unsupported(); }
	@Override
	public ServerChannelUpdaterDelegate createServerChannelUpdaterDelegate(ServerChannel channel) { return unsupported(); }
	@Override
	public ServerTextChannelUpdaterDelegate createServerTextChannelUpdaterDelegate(ServerTextChannel channel) { return unsupported(); }
	@Override
	public ServerVoiceChannelUpdaterDelegate createServerVoiceChannelUpdaterDelegate(ServerVoiceChannel channel) { return unsupported(); }
	@Override
	public CustomEmojiUpdaterDelegate createCustomEmojiUpdaterDelegate(KnownCustomEmoji emoji) { return unsupported(); }
	@Override
	public RoleUpdaterDelegate createRoleUpdaterDelegate(Role role) { return unsupported(); }
	@Override
	public ServerUpdaterDelegate createServerUpdaterDelegate(Server on) { return unsupported(); }
	@Override
	public WebhookUpdaterDelegate createWebhookUpdaterDelegate(Webhook webhook) { return unsupported(); }
}
