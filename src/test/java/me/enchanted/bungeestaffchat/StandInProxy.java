package me.enchanted.bungeestaffchat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in proxy jar in a new folder under target/proxies with target/BungeeStaffChat.jar and the named
 * stand-in plugins in plugins/, feeds it console lines and returns what it printed.
 */
class StandInProxy {

	final Path folder;

	StandInProxy(String... standInPlugins) throws IOException {
		folder = Files.createTempDirectory(Files.createDirectories(Paths.get("target/proxies")), "proxy");
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Paths.get("target/BungeeStaffChat.jar"), folder.resolve("plugins/BungeeStaffChat.jar"));
		for (String plugin : standInPlugins) {
			Files.copy(Paths.get("stubs", plugin, "target", plugin + ".jar"), folder.resolve("plugins/" + plugin + ".jar"));
		}
	}

	/** Writes a file under the proxy's folder. */
	StandInProxy file(String path, String text) throws IOException {
		Files.createDirectories(folder.resolve(path).getParent());
		Files.write(folder.resolve(path), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	String read(String path) throws IOException {
		return new String(Files.readAllBytes(folder.resolve(path)), StandardCharsets.UTF_8);
	}

	/** Runs the proxy with these console lines, then end of input, and returns all it printed. */
	String run(String... lines) throws Exception {
		Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				new File("stubs/BungeeCord/target/BungeeCord.jar").getAbsolutePath())
				.directory(folder.toFile()).redirectErrorStream(true).start();
		try (OutputStream in = proxy.getOutputStream()) {
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream printed = proxy.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = printed.read(buffer)) != -1; ) out.write(buffer, 0, n);
		}
		if (!proxy.waitFor(60, TimeUnit.SECONDS)) proxy.destroyForcibly();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Asserts that each line was printed whole. */
	static void printed(String out, String... lines) {
		for (String line : lines) assertTrue("no line «" + line + "» in:\n" + out, ("\n" + out).contains("\n" + line + "\n"));
	}

	/** Asserts that nothing printed starts with any of these. */
	static void notPrinted(String out, String... starts) {
		for (String start : starts) assertFalse("«" + start + "» in:\n" + out, ("\n" + out).contains("\n" + start));
	}
}
