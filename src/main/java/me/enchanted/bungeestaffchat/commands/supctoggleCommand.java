package me.enchanted.bungeestaffchat.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.enchanted.bungeestaffchat.BungeeStaffChat;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Flips a player's entry in the shared toggled list, which PlayerChatEvent reads when delivering
 * messages.
 */
public class supctoggleCommand extends Command {
	
	public static ArrayList<ProxiedPlayer> toggled = new ArrayList<ProxiedPlayer>();

	public supctoggleCommand() {
		super("supctoggle", "BungeeStaffChat.supctoggle", new String[] { "supct" });
	}

	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) return;
		ProxiedPlayer p = (ProxiedPlayer) sender; 
		// Any argument only prints the usage.
		if(args.length == 0) {
			try {
				Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(BungeeStaffChat.instance.getDataFolder(), "config.yml"));
				// A listed player is removed and told support chat is disabled; an unlisted one is
				// added and told it is enabled.
				if (toggled.contains(sender)) { // Checking if SupportChat is Toggled
	    			p.sendMessage(config.getString("support-chat-prefix").replace("&", "§") + config.getString("disabled-support-chat").replace("&", "§")); // Disabled SupportChat Message
	    			toggled.remove(p); // Removing Player from the List
	    		} else {
	    			p.sendMessage(config.getString("support-chat-prefix").replace("&", "§") + config.getString("enabled-support-chat").replace("&", "§")); // Enabled SupportChat Message
	    			toggled.add(p); // Adding Player To the List 
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			sender.sendMessage("§cUsage: /supctoggle");
		}
	}

}
