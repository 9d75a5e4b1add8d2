/*
 * Checks support chat. /supportchat and /supc with text reach every player with the support
 * permission, and /supc alone answers with its usage. /supct and /supctoggle switch support mode,
 * and both ? symbol chat and support mode route chat to support members.
 */
package me.enchanted.bungeestaffchat;

import static me.enchanted.bungeestaffchat.StandInProxy.notPrinted;
import static me.enchanted.bungeestaffchat.StandInProxy.printed;
import static me.enchanted.bungeestaffchat.StaffChatIT.with;

import org.junit.Test;

/** Support chat through the stand-in proxy. */
public class SupportChatIT {

	/**
	 * Alice holds only support; Bob holds support, staff and the toggle; Dan holds support and the
	 * toggle; Carol holds nothing.
	 */
	static final String[] SUPPORT = { "join Alice hub BungeeStaffChat.supportchat", "join Bob survival BungeeStaffChat.supportchat BungeeStaffChat.staffchat BungeeStaffChat.supctoggle",
			"join Dan survival BungeeStaffChat.supportchat BungeeStaffChat.supctoggle", "join Carol hub" };

	@Test
	public void supportChatReachesEverySupportMemberWithItsServerColour() throws Exception {
		String out = new StandInProxy().run(with(SUPPORT, "chat Alice /supportchat help me", "chat Dan /supc hi", "chat Alice /supc", "chat Carol /supc no"));
		for (String member : new String[] { "Alice", "Bob", "Dan" }) {
			// {staff} counts staff-permission players on the sender's server, not support members.
			// Alice's hub has Alice and Carol, neither of them staff, giving 2 | 0. Dan's survival
			// has Dan and Bob, with Bob staff, giving 2 | 1.
			printed(out, "[" + member + "] §f§9[Support] §ahub §eAlice§7: §fhelp me  {hover: §7Players: 2 | §7Staff: 0}",
					"[" + member + "] §f§9[Support] survival §eDan§7: §fhi  {hover: §7Players: 2 | §7Staff: 1}");
		}
		printed(out, "[Alice] §cUsage: /supc <Message>", "[Carol] no_permission");
		notPrinted(out, "[Carol] §f");
	}

	@Test
	public void supportToggleSwitchesModeAndTakesNoArguments() throws Exception {
		String out = new StandInProxy().run(with(SUPPORT, "chat Dan /supct", "chat Dan /supctoggle", "chat Dan /supct now"));
		printed(out, "[Dan] §9[Support] §aSupport chat mode on.", "[Dan] §9[Support] §cSupport chat mode off.", "[Dan] §cUsage: /supctoggle");
	}

	@Test
	public void supportSymbolChatReachesEverySupportMember() throws Exception {
		String out = new StandInProxy().run(with(SUPPORT, "chat Dan /supct", "chat Alice ? symbol", "chat Carol ? not support"));
		for (String member : new String[] { "Alice", "Bob", "Dan" }) {
			printed(out, "[" + member + "] §f§9[Support] §ahub §eAlice§7: §fsymbol {hover: §7Players: 2 | §7Staff: 0}");
		}
		printed(out, "[hub] <Carol> ? not support");
		notPrinted(out, "[hub] <Alice>", "[Carol] §f");
	}

	@Test
	public void supportChatModeSendsAllChatToSupport() throws Exception {
		String out = new StandInProxy().run(with(SUPPORT, "chat Dan /supct", "chat Bob /supct", "chat Dan in mode", "chat Bob # staff only"));
		printed(out, "[Alice] §f§9[Support] survival §eDan§7: §fin mode {hover: §7Players: 2 | §7Staff: 1}",
				"[Bob] §f§9[Support] survival §eDan§7: §fin mode {hover: §7Players: 2 | §7Staff: 1}");
		// Bob is in support mode, yet his # line does not show as support chat. Dan's line sent in
		// support mode never reaches survival's chat.
		notPrinted(out, "[survival] <Dan>", "[Carol] §f", "[Alice] §f§9[Support] survival §eBob");
	}
}
