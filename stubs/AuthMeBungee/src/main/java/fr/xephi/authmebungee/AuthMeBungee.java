/*
 * Stand-in for the AuthMeBungee plugin, which no registry here serves: a player is logged in once
 * they have run /login. Only what BungeeStaffChat calls is here (AuthPlayer.isLogged).
 */
package fr.xephi.authmebungee;

import fr.xephi.authmebungee.data.AuthPlayer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public class AuthMeBungee extends Plugin {

	@Override
	public void onEnable() {
		getProxy().getPluginManager().registerCommand(this, new Command("login") {
			@Override
			public void execute(CommandSender sender, String[] args) {
				AuthPlayer.LOGGED.add(sender.getName().toLowerCase());
			}
		});
	}
}
