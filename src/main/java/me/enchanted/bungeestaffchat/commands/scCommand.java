/*
 * Handles /staffchat (alias /sc) in two modes. With arguments it builds a staff chat line from
 * config.yml, a rank prefix from LuckPerms or UltraPermissions, and a hover that counts players
 * and staff on the sender's server. It sends that line to every online player with the staffchat
 * permission, only to logged-in ones when AuthMeBungee is installed, and posts a copy without
 * color codes to the Discord channel set up by BungeeStaffChat. With no arguments it toggles the
 * sending player in BungeeStaffChat.on. config.yml is reloaded from disk on each call, so edits
 * apply without a restart.
 */
package me.enchanted.bungeestaffchat.commands;

import fr.xephi.authmebungee.data.AuthPlayer;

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
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.javacord.api.entity.channel.TextChannel;

public class scCommand extends Command {

	public scCommand() {
		// BungeeCord checks the BungeeStaffChat.staffchat permission before execute runs.
		super("staffchat", "BungeeStaffChat.staffchat", new String[] {"sc"});
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		ArrayList <ProxiedPlayer> playernumarray = new ArrayList<>();
		int staffnum = 0;
		
		if (args.length != 0){
			
			Configuration config = null;
		    try
		    {
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));   
		    } catch (IOException e1) {
				e1.printStackTrace();
			}
		    String msg = "";
		    // Each word is followed by one space, so ["hi", "all"] becomes "hi all ".
		    for(int i =0;i !=args.length;i++){      
		    	msg = msg+args[i]+" ";
		    }

		    if (sender instanceof ProxiedPlayer){
				ProxiedPlayer pl = (ProxiedPlayer) sender;
				// Only staff on the sender's own backend server are counted; for the console
				// staffnum stays 0.
				for (ProxiedPlayer staff: pl.getServer().getInfo().getPlayers()){
					if(staff.hasPermission("BungeeStaffChat.staffchat")){
						playernumarray.add(staff);
						staffnum = playernumarray.size();
					}
				}
		    }
				List <String> txt = config.getStringList("hover-text");
				TextComponent tc;
				String group = "";
			    if (sender instanceof ProxiedPlayer) {
			    	ProxiedPlayer pl = (ProxiedPlayer) sender;
					// LuckPerms takes precedence over UltraPermissions; with neither installed,
					// group stays empty.
					if(BungeeCord.getInstance().getPluginManager().getPlugin("LuckPerms") != null) {
						ContextManager cm = BungeeStaffChat.getLPA().getContextManager();
				    	User u = BungeeStaffChat.getLPA().getUserManager().getUser(pl.getUniqueId());
				    	// Context-specific query options are used when available, otherwise the
				    	// static ones.
				    	QueryOptions queryOptions = cm.getQueryOptions(u).orElse(cm.getStaticQueryOptions());
				    	if(u.getCachedData().getMetaData(queryOptions).getPrefix() == null || u.getCachedData().getMetaData(queryOptions) == null) {
				    		group = "";
				    	} else {
				    		group = u.getCachedData().getMetaData(queryOptions).getPrefix().replace("&", "§");	 
				    	}	    	
					} else if(BungeeCord.getInstance().getPluginManager().getPlugin("UltraPermissions") != null) {
						
						me.TechsCode.UltraPermissions.storage.objects.User u = UltraPermissionsBungee.getAPI().getUsers().uuid(pl.getUniqueId());
						// The user's own prefix wins over the best group's prefix: user prefix set
						// gives the user prefix, only the group prefix set gives the group prefix,
						// and neither gives an empty group.
						if(u.getPrefix() == null && u.getGroups().bestToWorst().get(0).get().getPrefix() != null) {
							group = u.getGroups().bestToWorst().get(0).get().getPrefix();
						} else if (u.getGroups().bestToWorst().get(0).get().getPrefix() == null && u.getPrefix() != null) {
							group = u.getPrefix();
						} else if (u.getPrefix() != null && u.getGroups().bestToWorst().get(0).get().getPrefix()!= null) {
							group = u.getPrefix();
						} else {
							group = "";
						}
						
					}			    			    	
			    // Server placeholders take the optional server-colors.<name> color first; for
			    // server "lobby" with server-colors.lobby "&a", {serverupper} becomes "§aLOBBY",
			    // and without that entry it is "LOBBY".
			    tc = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', 
		    	config.getString("staff-chat-format").replace("{player}", sender.getName())
		    	.replace("{serverupper}", config.getString("server-colors."+pl.getServer().getInfo().getName()) == null ? pl.getServer().getInfo().getName().toUpperCase() : config.getString("server-colors."+pl.getServer().getInfo().getName()).replace("&", "§")+pl.getServer().getInfo().getName().toUpperCase())
		    	.replace("{serverlower}", config.getString("server-colors."+pl.getServer().getInfo().getName()) == null ? pl.getServer().getInfo().getName().toLowerCase() : config.getString("server-colors."+pl.getServer().getInfo().getName()).replace("&", "§")+pl.getServer().getInfo().getName().toLowerCase())
		    	.replace("{server}", config.getString("server-colors."+pl.getServer().getInfo().getName()) == null ? pl.getServer().getInfo().getName() : config.getString("server-colors."+pl.getServer().getInfo().getName()).replace("&", "§")+pl.getServer().getInfo().getName())
		    	.replace("{group}", group)) + ChatColor.translateAlternateColorCodes('&', msg)));
			    // One hover-text entry per line. For example ["&7Players: {players}", "Staff:
			    // {staff}"] with 5 players and 2 staff becomes "&7Players: 5\nStaff: 2".
			    tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', String.join("\n", txt).replace("{players}", pl.getServer().getInfo().getPlayers().size()+"").replace("{staff}", staffnum+"")))));
				// When Discord is disabled, the && stops before api, which is then never touched.
				if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {

					TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
					// The copy for Discord drops every & followed by a letter or digit and is
					// wrapped in a ``` code block; "&c[{server}] " on lobby becomes "[lobby] ".
					bscstaffchat.sendMessage("```" + config.getString("staff-chat-format").replaceAll("&[A-Za-z0-9]", "").replace("{player}", sender.getName()).replace("{serverupper}", pl.getServer().getInfo().getName().toUpperCase()).replace("{serverlower}", pl.getServer().getInfo().getName().toLowerCase()).replace("{server}", pl.getServer().getInfo().getName()).replace("{group}", group.replaceAll("&[A-Za-z0-9]", "")).replaceAll("&[A-Za-z0-9]", "")+ msg.replaceAll("&[A-Za-z0-9]", "") + "```");

				}
			    } else {
			    	// Console messages have no hover; only "{server} " with its trailing space is
			    	// removed, and {player} becomes player-console-name.
			    	tc = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', 
			    	config.getString("staff-chat-format")
					.replace("{player}", config.getString("player-console-name"))
					.replace("{server} ", "")
					.replace("{group}", "")) + ChatColor.translateAlternateColorCodes('&', msg)));
					if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
						TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
						bscstaffchat.sendMessage("```" + config.getString("staff-chat-format").replace("{server}", "").replaceAll("&[A-Za-z0-9]", "").replace("{player}", config.getString("player-console-name").replaceAll("&[A-Za-z0-9]", "")).replace("{group}", group.replaceAll("&[A-Za-z0-9]", "")).replaceAll("&[A-Za-z0-9]", "")+ msg.replaceAll("&[A-Za-z0-9]", "") + "```");
					}
			    }
				for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()){
					if(all.hasPermission("BungeeStaffChat.staffchat")){
						// With AuthMeBungee present, a recipient who is not logged in receives
						// nothing.
						if(BungeeStaffChat.instance.getProxy().getPluginManager().getPlugin("AuthMeBungee") == null) {
							all.sendMessage(tc);
						} else {
							AuthPlayer ap = new AuthPlayer(all.getName());
							if(ap.isLogged()) {
								all.sendMessage(tc);
							}
						}
						playernumarray.clear();
					}						
				}
			return;
		}
		
		// Toggling needs a player; a console call with no arguments does nothing.
		if (!(sender instanceof ProxiedPlayer)) return;
		ProxiedPlayer pl = (ProxiedPlayer) sender;
	    try {
	      Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
	      // The status message is sent before the list changes; if the config fails to load, the
	      // toggle is left unchanged.
	      if (BungeeStaffChat.on.contains(pl)) {
	        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("staff-chat-prefix")) + " " + ChatColor.translateAlternateColorCodes('&', config.getString("disabled-staff-chat")));

	    	BungeeStaffChat.on.remove(pl);
	      } else {
	        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("staff-chat-prefix")) + " " + ChatColor.translateAlternateColorCodes('&', config.getString("enabled-staff-chat")));

	    	BungeeStaffChat.on.add(pl);
	      }
	    } catch (IOException ex) {
	    }
	}

}
