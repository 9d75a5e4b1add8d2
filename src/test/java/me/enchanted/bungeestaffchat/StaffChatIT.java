/*
 * Checks start-up and in-game staff chat. The default config is copied only when no config exists,
 * and /sc, /staffchat, the console's staffchat, staff mode, # symbol chat, and join, move and quit
 * notices reach only players with the staff permission. Each test builds its console input from a
 * shared player list with with().
 */
package me.enchanted.bungeestaffchat;

import static me.enchanted.bungeestaffchat.StandInProxy.notPrinted;
import static me.enchanted.bungeestaffchat.StandInProxy.printed;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Start, staff chat and staff notices through the stand-in proxy. */
public class StaffChatIT {

	/**
	 * Alice on hub and Bob on survival hold the staff permission. Carol on hub holds none, so she
	 * may neither send nor receive staff messages.
	 */
	static final String[] STAFF = { "join Alice hub BungeeStaffChat.staffchat", "join Bob survival BungeeStaffChat.staffchat", "join Carol hub" };

	/**
	 * Returns a new array holding first's lines followed by more's, so shared arrays such as STAFF
	 * are never changed.
	 */
	static String[] with(String[] first, String... more) {
		String[] lines = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, lines, first.length, more.length);
		return lines;
	}

	@Test
	public void startCopiesTheDefaultConfigAndStaffChatWorks() throws Exception {
		StandInProxy proxy = new StandInProxy();
		String out = proxy.run("join Alice hub BungeeStaffChat.staffchat", "chat Alice /sc hi");
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), "UTF-8"), proxy.read("plugins/BungeeStaffChat/config.yml"));
		printed(out, "[INFO] Enabled plugin BungeeStaffChat version 1.0 by Enchanted", "[Alice] §f§c[Staff] §ahub §eAlice§7: §fhi  {hover: §7Players: 1 | §7Staff: 1}");
	}

	@Test
	public void startLeavesAnExistingConfig() throws Exception {
		// Only the format key is set, and missing keys are not filled in from the default, so the
		// hover comes out as §f alone.
		String config = "staff-chat-format: '&6<{player}> '\n";
		StandInProxy proxy = new StandInProxy().file("plugins/BungeeStaffChat/config.yml", config);
		String out = proxy.run("join Alice hub BungeeStaffChat.staffchat", "chat Alice /sc hi");
		assertEquals(config, proxy.read("plugins/BungeeStaffChat/config.yml"));
		printed(out, "[Alice] §f§6<Alice> hi  {hover: §f}");
	}

	@Test
	public void staffChatFillsThePlaceholdersForEveryStaffMember() throws Exception {
		String out = new StandInProxy().file("plugins/BungeeStaffChat/config.yml",
				"staff-chat-format: '{serverupper}|{serverlower}|{server} {group}{player}: '\n"
				+ "hover-text: ['P {players}', 'S {staff}']\nserver-colors: {hub: '&a'}\n")
				.run(with(STAFF, "chat Alice /staffchat hello", "chat Bob /sc hey", "chat Carol /sc no"));
		// {players} and {staff} count the sender's server. Alice's hub holds Alice and Carol, one
		// of them staff, giving P 2 | S 1. Bob's survival holds only Bob, giving P 1 | S 1.
		printed(out, "[Alice] §f§aHUB|§ahub|§ahub Alice: hello  {hover: §fP 2 | S 1}",
				"[Bob] §f§aHUB|§ahub|§ahub Alice: hello  {hover: §fP 2 | S 1}",
				"[Alice] §f§fSURVIVAL|survival|survival Bob: hey  {hover: §fP 1 | S 1}",
				"[Carol] no_permission");
		notPrinted(out, "[Carol] §f", "[Alice] §f§aHUB|§ahub|§ahub Carol");
	}

	@Test
	public void staffChatFromTheConsole() throws Exception {
		String out = new StandInProxy().run(with(STAFF, "staffchat from console"));
		printed(out, "[Alice] §f§c[Staff] §4Console§7: §ffrom console ", "[Bob] §f§c[Staff] §4Console§7: §ffrom console ");
		notPrinted(out, "[Carol] §f");
	}

	@Test
	public void staffChatAloneTogglesStaffChatMode() throws Exception {
		String out = new StandInProxy().run(with(STAFF, "chat Alice /sc", "chat Alice /staffchat"));
		printed(out, "[Alice] §c[Staff] §aStaff chat mode on.", "[Alice] §c[Staff] §cStaff chat mode off.");
	}

	@Test
	public void staffChatModeSendsAllChatToStaffUntilToggledOff() throws Exception {
		// /sc alone turns staff mode on and then off again. In between, plain chat goes to staff
		// instead of to the hub server's chat.
		String out = new StandInProxy().run(with(STAFF, "chat Alice /sc", "chat Alice in mode", "chat Alice /sc", "chat Alice out of mode"));
		printed(out, "[Alice] §f§c[Staff] §ahub §eAlice§7: §fin mode {hover: §7Players: 2 | §7Staff: 1}",
				"[Bob] §f§c[Staff] §ahub §eAlice§7: §fin mode {hover: §7Players: 2 | §7Staff: 1}",
				"[hub] <Alice> out of mode");
		notPrinted(out, "[hub] <Alice> in mode", "[Carol] §f");
	}

	@Test
	public void staffSymbolChatGoesToStaffAndStaysChatWithoutThePermission() throws Exception {
		// Only # followed by a space marks staff chat, so #not stays ordinary chat. Carol's #
		// line, sent without the permission, passes through as normal chat.
		String out = new StandInProxy().run(with(STAFF, "chat Bob # to staff", "chat Bob #not symbol", "chat Carol # not staff"));
		printed(out, "[Alice] §f§c[Staff] survival §eBob§7: §fto staff {hover: §7Players: 1 | §7Staff: 1}",
				"[Bob] §f§c[Staff] survival §eBob§7: §fto staff {hover: §7Players: 1 | §7Staff: 1}",
				"[survival] <Bob> #not symbol", "[hub] <Carol> # not staff");
		notPrinted(out, "[survival] <Bob> # to staff", "[Carol] §f");
	}

	@Test
	public void staffJoinSwitchAndQuitAreAnnouncedToStaff() throws Exception {
		// Bob joining hub while he is on survival counts as a move. Carol's joins and quits are
		// not announced, since she lacks the permission.
		String out = new StandInProxy().run(with(STAFF, "join Bob hub", "quit Bob", "join Carol survival", "quit Carol"));
		printed(out, "[Alice] §c[Staff] §eBob §7joined §esurvival", "[Alice] §c[Staff] §eBob §7moved from §esurvival §7to §ehub",
				"[Alice] §c[Staff] §eBob §7left from §ehub");
		notPrinted(out, "[Carol] §c[Staff]", "[Alice] §c[Staff] §eCarol");
	}
}
