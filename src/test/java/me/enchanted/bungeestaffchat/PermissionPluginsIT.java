/*
 * Checks where {group} in the chat formats takes its text, from LuckPerms or UltraPermissions
 * prefixes kept in their yml files. It also checks that with AuthMeBungee loaded, a player who has
 * not run /login can neither send staff chat by # nor receive it.
 */
package me.enchanted.bungeestaffchat;

import static me.enchanted.bungeestaffchat.StandInProxy.notPrinted;
import static me.enchanted.bungeestaffchat.StandInProxy.printed;

import org.junit.Test;

/** {group} from LuckPerms or UltraPermissions and the AuthMeBungee login gate. */
public class PermissionPluginsIT {

	/**
	 * Alice may use staff and support chat, Bob only staff chat.
	 */
	static final String[] TWO = { "join Alice hub BungeeStaffChat.staffchat BungeeStaffChat.supportchat", "join Bob hub BungeeStaffChat.staffchat" };

	@Test
	public void groupIsTheLuckPermsPrefix() throws Exception {
		// With both plugins loaded, Alice's LuckPerms prefix wins over her UltraPermissions one.
		// Bob has no prefix anywhere, so {group} adds nothing for him.
		String out = new StandInProxy("LuckPerms", "UltraPermissions").file("plugins/LuckPerms/prefixes.yml", "Alice: '&c[Admin] '\n")
				.file("plugins/UltraPermissions/users.yml", "users: {Alice: {prefix: '&9[UP] ', groups: [a]}}\n")
				.run(StaffChatIT.with(TWO, "chat Alice /sc hi", "chat Alice /supc help", "chat Bob /sc yo"));
		printed(out, "[Bob] §f§c[Staff] §ahub §c[Admin] §eAlice§7: §fhi  {hover: §7Players: 2 | §7Staff: 2}",
				"[Alice] §f§9[Support] §ahub §c[Admin] §eAlice§7: §fhelp  {hover: §7Players: 2 | §7Staff: 2}",
				"[Alice] §f§c[Staff] §ahub §eBob§7: §fyo  {hover: §7Players: 2 | §7Staff: 2}");
	}

	@Test
	public void groupIsTheUltraPermissionsUsersOwnPrefixElseItsBestGroups() throws Exception {
		// Alice's own prefix beats her admin group's prefix. Bob has no prefix of his own and gets
		// [Admin], not helper's [Helper].
		String out = new StandInProxy("UltraPermissions").file("plugins/UltraPermissions/users.yml",
				"users:\n  Alice: {prefix: '&c[Own] ', groups: [admin]}\n  Bob: {groups: [admin, helper]}\n"
				+ "groups:\n  admin: {prefix: '&4[Admin] '}\n  helper: {prefix: '&2[Helper] '}\n")
				.run(StaffChatIT.with(TWO, "chat Alice /sc a", "chat Bob /sc b"));
		printed(out, "[Bob] §f§c[Staff] §ahub §c[Own] §eAlice§7: §fa  {hover: §7Players: 2 | §7Staff: 2}",
				"[Alice] §f§c[Staff] §ahub §4[Admin] §eBob§7: §fb  {hover: §7Players: 2 | §7Staff: 2}");
	}

	@Test
	public void withAuthMeOnlyLoggedInPlayersTakePart() throws Exception {
		String out = new StandInProxy("AuthMeBungee").run(StaffChatIT.with(TWO, "chat Bob # not logged in", "chat Alice /login", "chat Alice /sc hi"));
		printed(out, "[hub] <Bob> # not logged in", "[Alice] §f§c[Staff] §ahub §eAlice§7: §fhi  {hover: §7Players: 2 | §7Staff: 2}");
		notPrinted(out, "[Bob] §f");
	}
}
