/*
 * Runs the plugin in a StandInProxy whose config turns Discord on and whose discord.yml describes
 * one Discord server, then feeds console lines and matches whole printed lines. A line of the form
 * discord member channel text posts as that member, and the bot's own posts print as [discord
 * #channel] lines, so both directions are checked: Discord posts reaching in-game staff, and
 * in-game staff chat and notices copied to the staff channel.
 */
package me.enchanted.bungeestaffchat;

import static me.enchanted.bungeestaffchat.StandInProxy.notPrinted;
import static me.enchanted.bungeestaffchat.StandInProxy.printed;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The Discord bot through the stand-in Discord: login, /help, /setup, the relay into the game and the copies of staff chat. */
public class DiscordIT {

	/**
	 * Bob holds role 100 and may manage channels, Eve holds only role 200, and Robo holds role 100
	 * but is a bot. Each test appends its own channels map to this text.
	 */
	static final String WORLD = "roles: {'100': Staff, '200': Member}\n"
			+ "users:\n  Bob: {roles: ['100'], manage-channels: true}\n  Eve: {roles: ['200']}\n  Robo: {roles: ['100'], bot: true}\n";

	/** The default config with Discord on, staff role 100 and the given staff channel. */
	static StandInProxy discord(String channels, String role, long staffChannel) throws Exception {
		// Each replace must match the shipped default text exactly; where it does not, that
		// setting silently keeps its default. The role argument fills staff-chat-role only, while
		// staff-chat-roles is always ['100'], and the tests pass a staffChannel of 0 when no staff
		// channel is configured.
		String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), "UTF-8")
				.replace("enabled: false", "enabled: true").replace("token: ''", "token: 'secret'")
				.replace("staff-chat-role: ''", "staff-chat-role: '" + role + "'").replace("staff-chat-roles: []", "staff-chat-roles: ['100']")
				.replace("staff-chat-channel: 0", "staff-chat-channel: " + staffChannel);
		return new StandInProxy().file("plugins/BungeeStaffChat/config.yml", config).file("discord.yml", WORLD + "channels: {" + channels + "}\n");
	}

	@Test
	public void botLogsInAndAnswersHelp() throws Exception {
		String out = discord("'1': general", "100", 0).run("discord Eve general /help");
		printed(out, "[discord] logged in", "[discord] activity: Staff chat",
				"[discord #general] embed BSC Help | Commands: #bsc-staff-chat [Message] - Send a message in staffchat. ");
	}

	@Test
	public void setupCreatesTheStaffChannelAndKeepsItAcrossRestarts() throws Exception {
		StandInProxy proxy = discord("'1': general", "100", 0);
		// The first /setup creates bsc-staff-chat as id 2, one above the only existing channel 1,
		// and saves that id to the config. The second /setup finds the name taken and refuses.
		String out = proxy.run("discord Bob general /setup", "discord Bob general /setup");
		printed(out, "[discord] created #bsc-staff-chat {@everyone={READ_MESSAGES=DENIED, SEND_MESSAGES=DENIED}, Staff={READ_MESSAGES=ALLOWED, SEND_MESSAGES=ALLOWED}}",
				"[discord #general] The channels have been setup.", "[discord #general] The channel bsc-staff-chat already exists!");
		assertTrue(proxy.read("plugins/BungeeStaffChat/config.yml").contains("staff-chat-channel: 2"));
		// A new process, given a discord.yml that now lists channel 2, acts as the restart; the id
		// saved by /setup makes Alice's staff chat copy into that channel.
		out = proxy.file("discord.yml", WORLD + "channels: {'1': general, '2': bsc-staff-chat}\n").run("join Alice hub BungeeStaffChat.staffchat", "chat Alice /sc after restart");
		printed(out, "[discord #bsc-staff-chat] ```[Staff] hub Alice: after restart ```", "[Alice] §f§c[Staff] §ahub §eAlice§7: §fafter restart  {hover: §7Players: 1 | §7Staff: 1}");
	}

	@Test
	public void setupIsRefusedWithoutManageChannelsOrTheStaffRole() throws Exception {
		// Role 999 is not among discord.yml's roles. Eve lacks manage-channels and gets the
		// permission message, while Bob has it and gets the missing-role message instead.
		String out = discord("'1': general", "999", 0).run("discord Eve general /setup", "discord Bob general /setup");
		printed(out, "[discord #general] You need to have the permission Manage Channels to execute this command!",
				"[discord #general] The role in the config in section Discord.staff-chat-role doesnt exist. Please create the role to continue!");
		notPrinted(out, "[discord] created");
	}

	@Test
	public void withoutTheStaffChannelStaffChatAndNoticesStillReachInGameStaff() throws Exception {
		String out = discord("'1': general", "100", 0).run("join Alice hub BungeeStaffChat.staffchat", "join Dan hub BungeeStaffChat.staffchat",
				"chat Alice /sc hi", "staffchat from console", "quit Dan");
		printed(out, "[Alice] §c[Staff] §eDan §7joined §ehub", "[Dan] §f§c[Staff] §ahub §eAlice§7: §fhi  {hover: §7Players: 2 | §7Staff: 2}",
				"[Dan] §f§c[Staff] §4Console§7: §ffrom console ", "[Alice] §c[Staff] §eDan §7left from §ehub");
	}

	@Test
	public void staffChannelPostsOfStaffReachInGameStaff() throws Exception {
		// Only Bob's post in staff channel 5 should reach the game: Eve lacks role 100, Robo is a
		// bot, and the last post is in general. Carol lacks the staff permission, so she gets
		// nothing.
		String out = discord("'1': general, '5': bsc-staff-chat", "100", 5).run("join Alice hub BungeeStaffChat.staffchat", "join Carol hub",
				"discord Bob bsc-staff-chat hello game", "discord Eve bsc-staff-chat no role", "discord Robo bsc-staff-chat a bot", "discord Bob general elsewhere");
		printed(out, "[Alice] §f§c[Staff] Discord §7Staff§eBob§7: §fhello game");
		notPrinted(out, "[Carol] §f", "[Alice] §f§c[Staff] Discord §7Member", "[Alice] §f§c[Staff] Discord §7Staff§eRobo", "[Alice] §f§c[Staff] Discord §7Staff§eBob§7: §felsewhere");
	}

	@Test
	public void staffChatIsCopiedToTheStaffChannel() throws Exception {
		// The copies drop colour codes (&ahi arrives as hi), and the console line has no server,
		// hence the two spaces after [Staff]. Joining survival while Alice is on hub counts as a
		// move, so the quit after it names survival.
		String out = discord("'5': bsc-staff-chat", "100", 5).run("join Alice hub BungeeStaffChat.staffchat", "chat Alice /sc &ahi", "staffchat from console",
				"chat Alice # symbol", "chat Alice /sc", "chat Alice mode", "join Alice survival", "quit Alice");
		printed(out, "[discord #bsc-staff-chat] ```[Staff] hub Alice: hi ```", "[discord #bsc-staff-chat] ```[Staff]  Console: from console ```",
				"[discord #bsc-staff-chat] ```[Staff] hub Alice: symbol```", "[discord #bsc-staff-chat] ```[Staff] hub Alice: mode```",
				"[discord #bsc-staff-chat] ```[Staff] Alice joined hub```", "[discord #bsc-staff-chat] ```[Staff] Alice moved from hub to survival```",
				"[discord #bsc-staff-chat] ```[Staff] Alice left from survival```");
	}
}
