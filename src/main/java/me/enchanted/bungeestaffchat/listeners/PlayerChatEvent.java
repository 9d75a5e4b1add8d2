/*
 * Routes proxy chat into a staff channel or a support channel instead of letting it reach the
 * backend server. onChat first resolves the sender's prefix from LuckPerms or, failing that,
 * UltraPermissions. It then stops for senders not logged in through AuthMeBungee (when that plugin
 * is present) and for commands, and reloads config.yml. A message starting with the staff or
 * support symbol and a space, or any message from a sender in BungeeStaffChat.on or
 * supctoggleCommand.toggled, is formatted with placeholders and hover text, sent to online players
 * holding the matching permission, and the original event is cancelled. Staff messages are also
 * mirrored to a Discord channel when that is enabled.
 */
package me.enchanted.bungeestaffchat.listeners;

import fr.xephi.authmebungee.data.AuthPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.bungee.UltraPermissionsBungee;
import me.enchanted.bungeestaffchat.BungeeStaffChat;
import me.enchanted.bungeestaffchat.commands.supctoggleCommand;

import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import org.javacord.api.entity.channel.TextChannel;

public class PlayerChatEvent implements Listener {
	
	/**
	 * Scratch list used only to count staff-permission players on the sender's server for the
	 * {staff} hover placeholder. It is filled and then cleared once per recipient, so each count
	 * starts from zero. The field belongs to the listener instance and is shared across every chat
	 * event it handles.
	 */
	ArrayList<ProxiedPlayer> playernumarray = new ArrayList<>();
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onChat(ChatEvent e) throws IOException {
		// The sender is cast straight to ProxiedPlayer; every later step reads its UUID, name and
		// current server.
		ProxiedPlayer player = (ProxiedPlayer) e.getSender();
		String group = "";
		// LuckPerms is consulted first, and UltraPermissions only when LuckPerms is not loaded;
		// with neither, group stays empty so {group} renders as nothing.
		if(BungeeCord.getInstance().getPluginManager().getPlugin("LuckPerms") != null) {
	        ContextManager cm = BungeeStaffChat.getLPA().getContextManager(); 
	        User u = BungeeStaffChat.getLPA().getUserManager().getUser(player.getUniqueId());
	        // Uses the player's current context options when LuckPerms can supply them, otherwise
	        // the static options, so the prefix resolved can depend on the player's context.
	        QueryOptions queryOptions = cm.getQueryOptions(u).orElse(cm.getStaticQueryOptions());
	    
	        if (u.getCachedData().getMetaData(queryOptions).getPrefix() == null || u.getCachedData().getMetaData(queryOptions) == null) {
	            group = "";
	        } else {
	        // & colour codes in the prefix become § here, so the in-game format shows them
	        // coloured.
	        group = u.getCachedData().getMetaData(queryOptions).getPrefix().replace("&", "§");
	        }
		} else if (BungeeCord.getInstance().getPluginManager().getPlugin("UltraPermissions") != null) {
			    me.TechsCode.UltraPermissions.storage.objects.User u = UltraPermissionsBungee.getAPI().getUsers().uuid(player.getUniqueId());
	            // Prefix choice uses the first group of bestToWorst. The user's own prefix wins
	            // whenever it is set, the group prefix is used only when the user has none, and
	            // both null gives an empty group. For example, user prefix null and top group
	            // prefix "[Mod]" yields "[Mod]".
	            if(u.getPrefix() == null && u.getGroups().bestToWorst().get(0).get().getPrefix() != null) {
	            	group = u.getGroups().bestToWorst().get(0).get().getPrefix();
	            } else if (u.getGroups().bestToWorst().get(0).get().getPrefix() == null && u.getPrefix() != null) {
	            	group = u.getPrefix();
	            } else if (u.getPrefix() != null && u.getGroups().bestToWorst().get(0).get().getPrefix() != null) {
	            	group = u.getPrefix();
	            } else {
	            	group = "";
	            }
		    }
		
		// With AuthMeBungee installed, a sender who is not logged in returns here with the event
		// untouched, so their chat passes on normally.
		if(BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") != null) {
			AuthPlayer ap = new AuthPlayer(player.getName());
			if(!ap.isLogged()) return;
		}
		
		// Commands are never routed; the prefix lookup above has already run by this point.
		if(e.getMessage().startsWith("/")) return;
		
				// config.yml is read from the plugin data folder on every chat event, so edits
				// apply without a restart; a read failure propagates as IOException out of onChat.
				Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
		
				    // The marker is the configured symbol followed by a space: with "#", "# hello"
				    // matches, while "#hello" falls through to the toggle checks.
				    if(e.getMessage().startsWith(config.getString("staff-chat-symbol") + " ")) {
					// Without the staff permission, the sender's marked message is left as
					// ordinary chat, marker included.
					if(!player.hasPermission("BungeeStaffChat.staffchat")) return;
					String msg = e.getMessage();
					// String.replace removes every occurrence of symbol-plus-space, not only the
					// leading one, so "# a # b" becomes "a b".
					msg = msg.replace(config.getString("staff-chat-symbol") + " ", "");
					e.setMessage(msg);
					// Each online player with the staff permission, the sender included, receives
					// a separately built component.
					for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.staffchat")) {
							// Counts staff-permission players on the sender's server, not the
							// recipient's; with three such players, staffnum ends at 3.
							int staffnum = 0;
							for(ProxiedPlayer staff : player.getServer().getInfo().getPlayers()) {
								if(staff.hasPermission("BungeeStaffChat.staffchat")) {
									playernumarray.add(staff);
									staffnum = playernumarray.size();
								}
							}
							List<String> txt = config.getStringList("hover-text");
							// {player} is the sender's name and {group} the resolved prefix.
							// {server}, {serverupper} and {serverlower} are the sender's server
							// name, prefixed by the colour string under server-colors.<name> when
							// that key exists: for server "lobby" with server-colors.lobby "&a",
							// {serverupper} becomes "§aLOBBY". The message is appended after the
							// format without & translation.
							TextComponent tc = new TextComponent(TextComponent.fromLegacyText((config.getString("staff-chat-format").replace("&", "§").replace("{player}", player.getName())).replace("{serverupper}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toUpperCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toLowerCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toLowerCase()).replace("{server}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName()).replace("{group}", group) + e.getMessage()));
							// Each hover-text entry is one line, so ["A {players}", "B {staff}"]
							// shows as two lines.
							tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", player.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
							// When AuthMeBungee is present, recipients who are not logged in are
							// skipped.
							if (BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") == null) {
								all.sendMessage(tc);
							} else {
								AuthPlayer ap = new AuthPlayer(all.getName());
								if (ap.isLogged())
									all.sendMessage(tc);
							}
							// Clearing here keeps the next recipient's count from adding to this
							// one.
							playernumarray.clear();
							// Cancelling stops the original message reaching the backend server.
							// It happens only inside the loop, so a message is cancelled only if
							// some online player holds the permission.
							e.setCancelled(true);
						}
					}
					// The Discord copy is sent only if it is enabled and the channel id resolves
					// to a text channel.
					if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
					TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
					// The Discord text drops &-plus-letter-or-digit pairs from the format, group
					// and message, uses the bare server name without server-colors, and wraps
					// everything in a triple-backtick code block.
					bscstaffchat.sendMessage("```" + (config.getString("staff-chat-format").replaceAll("&[A-Za-z0-9]", "").replace("{player}", player.getName()).replace("{serverupper}", player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", player.getServer().getInfo().getName().toLowerCase()).replace("{server}", player.getServer().getInfo().getName()).replace("{group}", group.replaceAll("&[A-Za-z0-9]", ""))).replaceAll("&[A-Za-z0-9]", "") + e.getMessage().replaceAll("&[A-Za-z0-9]", "") + "```");
					}
					// Returning keeps a marked staff message from also running the toggle branches
					// below.
					return;
				} else if(e.getMessage().startsWith(config.getString("support-chat-symbol") + " ")) {
					if(!player.hasPermission("BungeeStaffChat.supportchat")) return;
					String msg = e.getMessage();
					msg = msg.replace(config.getString("support-chat-symbol") + " ", "");
					e.setMessage(msg);
					for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.supportchat")) {	
							int staffnum = 0;
							// The {staff} count here still checks the staffchat permission, not
							// supportchat.
							for(ProxiedPlayer players : player.getServer().getInfo().getPlayers()) {
								if(players.hasPermission("BungeeStaffChat.staffchat")) {
									playernumarray.add(players);
									staffnum = playernumarray.size();
								}
							}
							List<String> txt = config.getStringList("hover-text");
							// Unlike the staff format, the appended message has & translated to §,
							// so support messages keep colour codes typed by the sender.
							TextComponent tc = new TextComponent(TextComponent.fromLegacyText((config.getString("support-chat-format").replace("&", "§").replace("{player}", player.getName())).replace("{serverupper}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toUpperCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toLowerCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toLowerCase()).replace("{server}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName()).replace("{group}", group) + e.getMessage().replace("&", "§")));
							tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", player.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
							// Recipients in supctoggleCommand.toggled get the message with no
							// AuthMe login check, and the loop then moves on to the next player.
							if (supctoggleCommand.toggled.contains(all)) {
								all.sendMessage(tc);
								playernumarray.clear();
								e.setCancelled(true);
								continue;
							}
							if ((BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") == null)) {
								all.sendMessage(tc);
							} else {
								AuthPlayer ap = new AuthPlayer(all.getName());
								if (ap.isLogged())
									all.sendMessage(tc);
							}
							playernumarray.clear();
							e.setCancelled(true);
						}
					}
					return;
				}
			
				// Without a marker, a sender in BungeeStaffChat.on has every plain message sent as
				// staff chat, with the same format, recipients and Discord mirror as the marked
				// path.
				if(BungeeStaffChat.on.contains(player)) {
					for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.staffchat")) {
							int staffnum = 0;
							for(ProxiedPlayer staff : player.getServer().getInfo().getPlayers()) {
								if(staff.hasPermission("BungeeStaffChat.staffchat")) {
									playernumarray.add(staff);
									staffnum = playernumarray.size();
								}
							}
							List<String> txt = config.getStringList("hover-text");
							TextComponent tc = new TextComponent(TextComponent.fromLegacyText((config.getString("staff-chat-format").replace("&", "§").replace("{player}", player.getName())).replace("{serverupper}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toUpperCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toLowerCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toLowerCase()).replace("{server}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName()).replace("{group}", group) + e.getMessage()));
							tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", player.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
							if (BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") == null) {
								all.sendMessage(tc);
							} else {
								AuthPlayer ap = new AuthPlayer(all.getName());
								if (ap.isLogged())
									all.sendMessage(tc);
							}
							playernumarray.clear();
							e.setCancelled(true);
						}
					}
					if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
					TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
					bscstaffchat.sendMessage("```" + (config.getString("staff-chat-format").replaceAll("&[A-Za-z0-9]", "").replace("{player}", player.getName()).replace("{serverupper}", player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", player.getServer().getInfo().getName().toLowerCase()).replace("{server}", player.getServer().getInfo().getName()).replace("{group}", group.replaceAll("&[A-Za-z0-9]", ""))).replaceAll("&[A-Za-z0-9]", "") + e.getMessage().replaceAll("&[A-Za-z0-9]", "") + "```");
					}
				} else if(supctoggleCommand.toggled.contains(player)) {
					for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.supportchat")) {
							int staffnum = 0;
							for(ProxiedPlayer players : player.getServer().getInfo().getPlayers()) {
								if(players.hasPermission("BungeeStaffChat.staffchat")) {
									playernumarray.add(players);
									staffnum = playernumarray.size();
								}
							}
							List<String> txt = config.getStringList("hover-text");
							TextComponent tc = new TextComponent(TextComponent.fromLegacyText((config.getString("support-chat-format").replace("&", "§").replace("{player}", player.getName())).replace("{serverupper}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toUpperCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName().toLowerCase() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName().toLowerCase()).replace("{server}", config.getString("server-colors." + player.getServer().getInfo().getName()) == null ? player.getServer().getInfo().getName() : config.getString("server-colors." + player.getServer().getInfo().getName()).replace("&", "§") + player.getServer().getInfo().getName()).replace("{group}", group) + e.getMessage().replace("&", "§")));
							tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", player.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
							// Toggled recipients again bypass the AuthMe check; others need to be
							// logged in when AuthMeBungee is present.
							if (supctoggleCommand.toggled.contains(all)) {
								all.sendMessage(tc);
							} else {
								if ((BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") == null)) {
									all.sendMessage(tc);
								} else {
									AuthPlayer ap = new AuthPlayer(all.getName());
									if (ap.isLogged())
										all.sendMessage(tc);
								}
							}
							playernumarray.clear();
							e.setCancelled(true);
						}
					}
				}
	
	}

}
