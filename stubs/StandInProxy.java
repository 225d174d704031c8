/*
 * Stand-in for the BungeeCord proxy, which no registry serves; not the real proxy. It loads the
 * plugin jar with the API's own PluginManager, then reads its console from standard input:
 * "login <uuid> <protocol>" fires a LoginEvent on a network thread chosen by the UUID, any other
 * line is a console command, run once the logins before it are done.
 * Usage: StandInProxy <plugin jar> [plugins folder, default plugins]
 */
import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

	public static void main(String[] args) throws Exception {
		File plugins = new File(args.length > 1 ? args[1] : "plugins");
		plugins.mkdirs();
		File jar = new File(args[0]);
		Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		ProxyServer proxy = mock(ProxyServer.class);
		when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
		// Every setting of this mocked config reads as null, 0 or false, unlike the real proxy's
		// loaded config.
		when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
		when(proxy.getPluginsFolder()).thenReturn(plugins);
		PluginManager pluginManager = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(pluginManager);
		ProxyServer.setInstance(proxy);
		pluginManager.detectPlugins(plugins);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
		
		CommandSender console = mock(CommandSender.class, invocation -> {
			if(invocation.getMethod().getName().equals("sendMessage")) {
				StringBuilder text = new StringBuilder();
				for(Object part : invocation.getArguments()) {
					text.append(part instanceof BaseComponent ? ((BaseComponent) part).toLegacyText() : part);
				}
				System.out.println(text);
			}
			return RETURNS_DEFAULTS.answer(invocation);
		});
		
		ExecutorService[] network = new ExecutorService[4];
		for(int i=0;i<network.length;i++) {
			network[i] = Executors.newSingleThreadExecutor();
		}
		List<Future<?>> logins = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ");
			if(words[0].equals("login") && words.length == 3) {
				PendingConnection connection = mock(PendingConnection.class);
				when(connection.getUniqueId()).thenReturn(UUID.fromString(words[1]));
				when(connection.getVersion()).thenReturn(Integer.parseInt(words[2]));
				ExecutorService thread = network[Math.floorMod(words[1].hashCode(), network.length)];
				// This callback ignores the result; in BungeeCord it finishes or refuses the
				// login.
				logins.add(thread.submit(() -> pluginManager.callEvent(new LoginEvent(connection, (result, error) -> {}))));
				continue;
			}
			for(Future<?> login : logins) {
				login.get();
			}
			logins.clear();
			if(!pluginManager.dispatchCommand(console, line.trim())) {
				System.out.println("Unknown command: " + line);
			}
		}
		for(ExecutorService thread : network) {
			thread.shutdown();
		}
	}

}
