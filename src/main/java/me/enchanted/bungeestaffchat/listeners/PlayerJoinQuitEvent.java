/*
 * Announces staff movement across the proxy: when a player with the staffchat permission connects
 * to a server or disconnects, a configurable message goes to every online staff player and, when
 * enabled, to a Discord channel. lastServer remembers each player's most recent target server.
 * That lets onJoin tell a first join from a switch, and it supplies {from} and the quit message's
 * {server}.
 */
package me.enchanted.bungeestaffchat.listeners;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.enchanted.bungeestaffchat.BungeeStaffChat;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import org.javacord.api.entity.channel.TextChannel;

public class PlayerJoinQuitEvent implements Listener {
	
	/**
	 * Maps each player to the name of the server they last connected to; it is written for every
	 * player, not only staff, and the entry is removed on disconnect.
	 */
	private Map<ProxiedPlayer, String> lastServer = new ConcurrentHashMap<>();

	@SuppressWarnings("deprecation")
	@EventHandler
	 public void onJoin(ServerConnectEvent e) {
	  ProxiedPlayer p = e.getPlayer();
	  if (p.hasPermission("bungeestaffchat.staffchat")) {
		  try {
			  // A stored entry means the player was already on a server, so this connection is a
			  // switch and uses the playerswitch format, with {from} as the previous server.
			  if(lastServer.containsKey(p)) {
					// The config is reloaded from disk per event; any exception in this block is
					// printed, and the server is still recorded afterwards.
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
					if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
						TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
						// For Discord, & codes are translated and then stripped, leaving plain
						// text inside a code block.
						bscstaffchat.sendMessage("```" + ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config.getString("playerswitch").replace("{player}", p.getName()).replace("{server}", e.getTarget().getName()).replace("{from}", lastServer.get(p)))) + "```");
					}
			        for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.staffchat")) {
							// In game, translation runs before placeholder substitution, so an &
							// inside a player or server name stays literal.
							all.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("playerswitch")).replace("{player}", p.getName()).replace("{server}", e.getTarget().getName()).replace("{from}", lastServer.get(p)));
						}
					}
			    } else {
			    	Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
			    	if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
						TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
						bscstaffchat.sendMessage("```" + ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config.getString("playerjoin").replace("{player}", p.getName()).replace("{server}", e.getTarget().getName()))) + "```");
			    	}
					  for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						if (all.hasPermission("BungeeStaffChat.staffchat")) {
							all.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("playerjoin")).replace("{player}", p.getName()).replace("{server}", e.getTarget().getName()));
						}
					}
			    }
		  } catch (Exception ex) { ex.printStackTrace(); }
	  }
	  // Recorded after the announcement so that {from} above still held the previous server;
	  // moving from lobby to survival announces "from lobby", then stores survival.
	  lastServer.put(p, e.getTarget().getName());
	}

	@EventHandler
	public void onLeave(PlayerDisconnectEvent e) {
	  ProxiedPlayer p = e.getPlayer();
	  if (p.hasPermission("bungeestaffchat.staffchat")) {
		  try {
			  Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
			  if(config.getBoolean("Discord.enabled") && BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).isPresent()) {
					TextChannel bscstaffchat = BungeeStaffChat.api.getTextChannelById(BungeeStaffChat.staffChannel).get();
					// {server} comes from lastServer, the last target server seen in onJoin.
					bscstaffchat.sendMessage("```" + ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config.getString("playerquit").replace("{player}", p.getName()).replace("{server}", lastServer.get(p)))) + "```");
			  }
			  for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
					if (all.hasPermission("BungeeStaffChat.staffchat")) {
						all.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("playerquit")).replace("{player}", p.getName()).replace("{server}", lastServer.get(p)));
					}
			  }
		  } catch (IOException ex) { 
			  ex.printStackTrace();
		  }
	  }
	  // Forget the last server so a later reconnect is announced as a join, not a switch
	  lastServer.remove(p);
	}
	
}
