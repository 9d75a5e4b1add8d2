/*
 * Handles the supportchat command (alias supc) on a BungeeCord proxy by joining a player's
 * arguments into one message and sending it to every online player who holds the support-chat
 * permission. For each recipient it reloads config.yml and counts the staff-permitted players on
 * the sender's server. It then looks up a prefix through LuckPerms or else UltraPermissions and
 * fills in the configured format and hover text. The instance list playernumarray is filled during
 * each recipient's pass and cleared after that recipient's message is sent.
 */
package me.enchanted.bungeestaffchat.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.bungee.UltraPermissionsBungee;
import me.enchanted.bungeestaffchat.BungeeStaffChat;

import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class supcCommand extends Command {
	
	/**
	 * Collects the staff found on the sender's server; its size becomes the {staff} count.
	 */
	ArrayList<ProxiedPlayer> playernumarray = new ArrayList<ProxiedPlayer>();

	public supcCommand() {
		// The same permission node passed here is also what recipients are checked for below.
		super("supportchat", "BungeeStaffChat.supportchat", new String[] { "supc" });
	}

	public void execute(CommandSender sender, String[] args) {
		// Senders that are not players get no reply, since the body needs the sender's server.
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (args.length == 0) {
				sender.sendMessage("§cUsage: /supc <Message>"); // Usage of Command
			} else {
				String msg = "";
				// Each argument is followed by a space, so ["need","help"] gives "need help ".
				for (int i = 0; i != args.length; ++i) {
					msg = msg + args[i] + " ";
				}
				for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
					if (all.hasPermission("BungeeStaffChat.supportchat")) {
						try {
							Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
							int staffnum = 0;
							for(ProxiedPlayer players : p.getServer().getInfo().getPlayers()) {
								if (players.hasPermission("BungeeStaffChat.staffchat")) {
									//Adding Players to the ArrayList
									playernumarray.add(players);
									// staffnum follows the list size after each add, so three
									// staff players leave it at 3.
									staffnum = playernumarray.size();
								} 
								
							}
							List<String> txt = config.getStringList("hover-text");
							String group = "";
							// LuckPerms is tried first and UltraPermissions only when LuckPerms is
							// absent; with neither loaded, group stays empty.
							if (BungeeCord.getInstance().getPluginManager().getPlugin("LuckPerms") != null) {
								ContextManager cm = BungeeStaffChat.getLPA().getContextManager(); // Getting the Context Manager
								User u = BungeeStaffChat.getLPA().getUserManager().getUser(p.getUniqueId()); // Getting The User
								// Falls back to the static query options when the user has no
								// contextual ones.
								QueryOptions queryOptions = cm.getQueryOptions(u).orElse(cm.getStaticQueryOptions()); // Getting QueryOptions
								String prefix = u.getCachedData().getMetaData(queryOptions).getPrefix(); // Getting Prefix
								group = prefix == null ? "" : prefix.replace("&", "§");
							} else if (BungeeCord.getInstance().getPluginManager().getPlugin("UltraPermissions") != null) {
								me.TechsCode.UltraPermissions.storage.objects.User u = UltraPermissionsBungee.getAPI().getUsers().uuid(p.getUniqueId());
								// Checking if the Prefix of User is Null
								if ((u.getPrefix() == null) && (u.getGroups().bestToWorst().get(0).get().getPrefix() != null)) {
									group = u.getGroups().bestToWorst().get(0).get().getPrefix();
								// Checking if the Prefix of the Best Group is Null
								}else if ((u.getGroups().bestToWorst().get(0).get().getPrefix() == null) && (u.getPrefix() != null)) {
									group = u.getPrefix();
								// Checking if there is Both Prefix used	
								}else if ((u.getPrefix() != null) && (u.getGroups().bestToWorst().get(0).get().getPrefix() != null)) {
									group = u.getPrefix();
								}else {
									group = "";
								}
							}
							// {server} becomes the matching server-colors entry followed by the
							// server name, or just the name when no entry exists; the message is
							// appended after the formatted part.
							TextComponent tc = new TextComponent(TextComponent.fromLegacyText(config.getString("support-chat-format").replace("&", "§").replace("{player}", p.getName())
									.replace("{serverupper}", p.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", p.getServer().getInfo().getName().toLowerCase())
									.replace("{server}", config.getString("server-colors." + p.getServer().getInfo().getName()) == null ? p.getServer().getInfo().getName() : config.getString("server-colors." + p.getServer().getInfo().getName()).replace("&", "§") + p.getServer().getInfo().getName())
									.replace("{group}", group) + msg.replace("&", "§")));
							// Hover lines are joined with newlines, and {players} is the total
							// player count on the sender's server.
							tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(
									String.join("\n", txt).replace("&", "§")
											.replace("{players}", "" + p.getServer().getInfo().getPlayers().size())
											.replace("{staff}", staffnum + ""))));
							all.sendMessage(tc);
							// Without this, the next recipient's scan would add to this count.
							playernumarray.clear();
						} catch (IOException e) {
							// A failed config load is printed and that recipient is skipped.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
