package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server's console, the host's part: it loads one plug-in jar (or classes
 * folder) as the server would, from plugin.yml, enables it and runs console lines against it.
 * "lbs top 5" runs as the console (op, every permission); "as Steve lbs lastseen" runs as player
 * Steve (not op, holding only the permissions plugin.yml declares "default: true"). Each message
 * a sender gets is printed with the sender's name. "stop" or the end of input disables the plug-in.
 * Started as: java -jar stubs.jar plugin.jar, in the folder that holds plugins/.
 */
public class Console {
	private final PrintStream out;
	private final Server server = new Server();
	private final JavaPlugin plugin;
	private final Map<String, String> commands = new HashMap<>();
	private final Set<String> defaultPermissions = new HashSet<>();
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Console console = new Console(new File(args[0]), out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			console.run(line);
		}
		console.stop();
	}

	/** Loads the plug-in, sets its data folder to plugins/<name> and enables it. */
	@SuppressWarnings("unchecked")
	public Console(File pluginJar, PrintStream out) throws Exception {
		this.out = out;
		URLClassLoader jar = new URLClassLoader(new URL[] { pluginJar.toURI().toURL() },
				Console.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = jar.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
			commands.put(command.getKey().toLowerCase(), command.getKey());
			Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
			for (Object alias : aliases instanceof List ? (List<Object>) aliases : Collections.singletonList(aliases)) {
				if (alias != null) {
					commands.put(alias.toString().toLowerCase(), command.getKey());
				}
			}
		}
		Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
		for (Map.Entry<String, Map<String, Object>> permission : permissions.entrySet()) {
			if ("true".equals(String.valueOf(permission.getValue().get("default")))) {
				defaultPermissions.add(permission.getKey());
			}
		}
		String name = description.get("name").toString();
		plugin = (JavaPlugin) jar.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
		plugin.init(server, new File("plugins", name), jar);
		Bukkit.setServer(server);
		plugin.setEnabled(true);
	}

	public JavaPlugin getPlugin() {
		return plugin;
	}

	/** Runs one console line and returns the messages its senders got, once its async tasks are done. */
	public List<String> run(String line) throws InterruptedException {
		messages.clear();
		if (line.isBlank()) {
			return new ArrayList<>();
		}
		List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
		CommandSender sender = new Sender("CONSOLE", true);
		if (words.size() > 2 && words.get(0).equals("as")) {
			sender = new Sender(words.get(1), false);
			words = words.subList(2, words.size());
		}
		String label = words.get(0);
		String[] args = words.subList(1, words.size()).toArray(new String[0]);
		String command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + label);
		} else if (!plugin.isEnabled()) {
			sender.sendMessage("Plugin " + plugin.getDataFolder().getName() + " is disabled.");
		} else {
			plugin.onCommand(sender, new Command(command), label, args);
			server.getScheduler().awaitAsyncTasks();
		}
		return new ArrayList<>(messages);
	}

	/** Disables the plug-in, as the server does when it stops. */
	public void stop() {
		server.getPluginManager().disablePlugin(plugin);
	}

	private class Sender implements CommandSender {
		private final String name;
		private final boolean op;

		Sender(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		public void sendMessage(String message) {
			messages.add(message);
			out.println("[" + name + "] " + message);
		}

		public boolean hasPermission(String permission) {
			return op || defaultPermissions.contains(permission);
		}

		public boolean isOp() {
			return op;
		}

		public String getName() {
			return name;
		}
	}
}
