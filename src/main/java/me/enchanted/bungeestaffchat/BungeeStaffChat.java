/*
 * Relays a staff chat between proxy players and a Discord text channel. onEnable stores the
 * instance, registers commands and listeners, copies the bundled config.yml into the data folder
 * when it is absent, and then calls setupDiscord, which reads that file and, if Discord is
 * enabled, logs in and listens for Discord messages. The static fields hold state that other
 * classes read: the Discord api, the staff channel id and the toggle list. Order matters: instance
 * must be set before setupDiscord resolves the data folder through it, and the config file must
 * exist before it is loaded.
 */
package me.enchanted.bungeestaffchat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import me.enchanted.bungeestaffchat.commands.scCommand;
import me.enchanted.bungeestaffchat.commands.supcCommand;
import me.enchanted.bungeestaffchat.commands.supctoggleCommand;
import me.enchanted.bungeestaffchat.listeners.PlayerChatEvent;
import me.enchanted.bungeestaffchat.listeners.PlayerJoinQuitEvent;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.javacord.api.DiscordApi;
import org.javacord.api.DiscordApiBuilder;
import org.javacord.api.entity.channel.ServerTextChannelBuilder;
import org.javacord.api.entity.channel.TextChannel;
import org.javacord.api.entity.message.MessageAuthor;
import org.javacord.api.entity.message.embed.EmbedBuilder;
import org.javacord.api.entity.permission.PermissionType;
import org.javacord.api.entity.permission.Permissions;
import org.javacord.api.entity.permission.PermissionsBuilder;
import org.javacord.api.event.message.MessageCreateEvent;

public class BungeeStaffChat extends Plugin implements Listener {
	
	private static LuckPerms lpa;
	
	public static BungeeStaffChat instance;
	
	static HashMap<MessageAuthor, Integer> runnables = new HashMap<MessageAuthor, Integer>();
	public static HashMap<MessageAuthor, String> codes = new HashMap<MessageAuthor, String>();
	public static HashMap<MessageAuthor, String> linked = new HashMap<MessageAuthor, String>();
	/**
	 * Players whose staff chat toggle is on; scCommand adds or removes them when run with no
	 * arguments.
	 */
	public static ArrayList<ProxiedPlayer> on = new ArrayList<>();
	/**
	 * Set from a lookup by name or by /setup; while it is non-null, /setup refuses to create
	 * another channel.
	 */
	public static TextChannel bscstaffchat = null;
	static String token = "";
	public static DiscordApi api = null;
	static Configuration config = null;
	/**
	 * Id of the Discord staff channel, 0 until loaded; incoming messages are matched against it,
	 * and scCommand uses it to find where to post.
	 */
	public static long staffChannel = 0L;
	
	public void onEnable() {
	    instance = this;
	    registerCommands();
	    registerListeners();
	    registerConfig();
	    setupDiscord();
		// lpa stays null without LuckPerms, so callers of getLPA check that the plugin is present
		// first, as scCommand does.
		if(BungeeCord.getInstance().getPluginManager().getPlugin("LuckPerms") != null) {
			lpa = LuckPermsProvider.get();
		}
	}
	
	public void registerCommands() {
	    BungeeCord.getInstance().getPluginManager().registerCommand(this, new scCommand());
	    BungeeCord.getInstance().getPluginManager().registerCommand(this, new supcCommand());
	    BungeeCord.getInstance().getPluginManager().registerCommand(this, new supctoggleCommand());
	}
	
	public void registerListeners() {
	    BungeeCord.getInstance().getPluginManager().registerListener(this, new PlayerChatEvent());
	    BungeeCord.getInstance().getPluginManager().registerListener(this, new PlayerJoinQuitEvent());
	}
	
	public void registerConfig() {
		if (!getDataFolder().exists()){
	        getDataFolder().mkdir();
	    }
		File file = new File(getDataFolder(), "config.yml");
	    // The default is copied only when no file exists, so a server owner's edits survive
	    // restarts.
	    if (!file.exists()) {
	       try (InputStream in = getResourceAsStream("config.yml")) {
	    	   Files.copy(in, file.toPath()); 
	       } catch (IOException e) {
	    	   e.printStackTrace(); 
	      }
	    }
	}
	
	public static LuckPerms getLPA() {
		return lpa;
	}
	
	public static void setupDiscord() {
		try
	    {
		  config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml")); 
			
	    } catch (IOException e) {
	      e.printStackTrace();
		}
		// Read even when Discord is disabled.
		staffChannel = config.getLong("Discord.staff-chat-channel");
		if(config.getBoolean("Discord.enabled")) {
			   
			token = config.getString("Discord.token");
			// join() blocks enabling until the login completes.
			api = new DiscordApiBuilder().setToken(token).login().join();
			api.updateActivity(config.getString("Discord.activity"));

			// If several channels share this name, the last one returned wins; if none does, the
			// field stays null.
			for (TextChannel t : api.getTextChannelsByName("bsc-staff-chat")) {
				bscstaffchat = t;
			}
			
			api.addMessageCreateListener((MessageCreateEvent event) ->{
				
			    TextChannel c = event.getChannel();
			    String[] args = event.getMessageContent().split(" ");
			    
			    try {
					// Bot messages are ignored, so lines that scCommand posts through this bot are
					// not echoed back into the game.
					if(!event.getMessageAuthor().asUser().get().isBot()) {
						if(event.getMessageContent().startsWith("/help")) {
							c.sendMessage(new EmbedBuilder()
								.setTitle("BSC Help")
								.addField("Commands", config.getString("Discord.staff-chat-command")+" [Message] - Send a message in staffchat. \n/setup - Creates a text channel called bsc-staff-chat"));
							return;
						}
						if (event.getMessageContent().startsWith("/setup")) {
							
							if(event.getMessageAuthor().canCreateChannelsOnServer()) {
								
								if(bscstaffchat != null) {
									c.sendMessage("The channel bsc-staff-chat already exists!");
									return;
								}
																
								Permissions allowed = new PermissionsBuilder().setAllowed(PermissionType.READ_MESSAGES)
								        .setAllowed(PermissionType.SEND_MESSAGES).build();
								Permissions denied = new PermissionsBuilder().setDenied(PermissionType.READ_MESSAGES)
								        .setDenied(PermissionType.SEND_MESSAGES).build();
															
								// Checks the single Discord.staff-chat-role key, while the
								// overwrites below come from the Discord.staff-chat-roles list.
								if(!event.getMessage().getServer().get().getRoleById(config.getString("Discord.staff-chat-role")).isPresent()) {
									c.sendMessage("The role in the config in section Discord.staff-chat-role doesnt exist. Please create the role to continue!");
									return;
								}
								
								// Everyone is denied read and send on the new channel, and each
								// listed staff role is granted both.
								ServerTextChannelBuilder tcb = event.getMessage().getServer().get().createTextChannelBuilder()
								        .setName("bsc-staff-chat")
								        .addPermissionOverwrite(event.getMessage().getServer().get().getEveryoneRole(), denied);
								for(String roles : config.getStringList("Discord.staff-chat-roles")) {
									tcb.addPermissionOverwrite(event.getMessage().getServer().get().getRoleById(roles).get(), allowed);	
								}
								try {
									// Waits for Discord to create the channel, then writes its id
									// into config.yml so it survives restarts, and updates
									// staffChannel so relaying starts at once; any failure,
									// including a failed save, is reported as a missing
									// permission.
									bscstaffchat = tcb.create().get().asTextChannel().get();
									c.sendMessage("The channels have been setup.");
									config.set("Discord.staff-chat-channel", bscstaffchat.getId());
									ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
									staffChannel = bscstaffchat.getId();
								} catch (InterruptedException | ExecutionException | IOException ex) {
									c.sendMessage("I need the \"Manage Channels\" permission to do this.");
								}
							} else {
								c.sendMessage("You need to have the permission Manage Channels to execute this command!");
							}
							return;
						}
						// Messages in any other channel fall through to the return below and are
						// dropped.
						if(event.getMessage().getChannel().getId() == staffChannel) {
							// Relay only once, for the first configured staff role the author holds
							for(String roles : config.getStringList("Discord.staff-chat-roles")) {
			    				// Authors who lack this role are skipped; a role id that the
			    				// server does not have throws NoSuchElementException, which ends
			    				// handling of the message.
			    				if(!event.getMessageAuthor().asUser().get().getRoles(event.getMessage().getServer().get()).contains(event.getMessage().getServer().get().getRoleById(roles).get())) {
			    					continue;
			    				}
				    		   String msg = String.join(" ", args);
							   // {group} is the author's first role in the returned list, and &
							   // codes in both the format and the message become colors; with
							   // format "&c[{server}] {player}: ", server "Discord" and author
							   // "Mod", the prefix is "§c[Discord] Mod: ".
							   TextComponent tc = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', 
				    			config.getString("staff-chat-format").replace("{player}", event.getMessageAuthor().asUser().get().getName())
				    			.replace("{serverupper}", config.getString("Discord.server").toUpperCase().replace("&", "§"))
				    			.replace("{serverlower}", config.getString("Discord.server").toLowerCase().replace("&", "§"))
				    			.replace("{server}", config.getString("Discord.server").replace("&", "§"))
				    			.replace("{group}", event.getMessageAuthor().asUser().get().getRoles(event.getMessage().getServer().get()).get(0).getName())) + ChatColor.translateAlternateColorCodes('&', msg)));
					           
					           // Every online player with the staffchat permission receives it,
					           // whether or not they have toggled staff chat.
					           for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
									if (all.hasPermission("BungeeStaffChat.staffchat")) {
										all.sendMessage(tc);
									}
								}
				    		   return;
			    			}
						}
						return;
					}
				} catch (NoSuchElementException ex) {
					return;
				}
			    
			});
		}
	}
	
}
