// Stand-in for the game server (Bukkit/Paper with Vault), driven from a console. It loads the plug-in
// named by the plugin.yml on the class path, enables it, then reads lines from stdin until "stop" or
// the end of input, running one scheduler tick after each line. See README.md for the console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, ConsolePlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final File userCache;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // The console holds every node here, even one declared with default: false, which the
            // server's console sender, an operator under the default rules, does not hold.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public ConsoleServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.pluginManager = new PluginManager(this::log);
        this.scheduler = new BukkitScheduler(this::log);
        this.userCache = new File(folder, "usercache.txt");
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // one line, one tick
        }
        server.stop();
    }

    void print(String line) {
        out.println(line);
        out.flush();
    }

    private void log(String message) {
        print("[server] " + message);
    }

    /** Loads the plug-in from the plugin.yml on the class path, with the Vault stand-in beside it. */
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        Bukkit.setServer(this);
        folder.mkdirs();
        if (userCache.exists()) {
            for (String name : Files.readAllLines(userCache.toPath())) {
                if (!name.isBlank()) {
                    player(name).playedBefore = true;
                }
            }
        }
        ClassLoader loader = ConsoleServer.class.getClassLoader();
        Map<String, Object> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml on the class path");
            }
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        Map<String, Object> declared = (Map<String, Object>) yaml.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> entry : declared.entrySet()) {
            Map<String, Object> options = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : Map.of();
            List<String> aliases = options.get("aliases") instanceof List ? (List<String>) options.get("aliases") : List.of();
            PluginCommand command = new PluginCommand(entry.getKey(), (String) options.get("usage"));
            // Only the bare name and its aliases are registered, so the '<plugin>:<command>' form
            // the server also accepts is unknown here. The command's permission and
            // permission-message keys are never read, so no permission check runs before the
            // executor.
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
        Map<String, Object> permissions = (Map<String, Object>) yaml.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Object> entry : permissions.entrySet()) {
            // A node counts as default only when its default is true. The server also honours op,
            // not op and false, treats a node without a default as op, and grants children; none
            // of this is read here.
            if (entry.getValue() instanceof Map && "true".equals(String.valueOf(((Map<String, Object>) entry.getValue()).get("default")))) {
                defaultPermissions.add(entry.getKey());
            }
        }
        pluginManager.addPlugin(new Vault());
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot load " + description.getMain(), e);
        }
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()),
                name -> commands.get(name.toLowerCase(Locale.ROOT)), out);
        pluginManager.addPlugin(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        pluginManager.enablePlugin(plugin);
    }

    public void stop() {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.disablePlugin(plugin);
        }
        log("Stopped");
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    boolean isDefaultPermission(String node) {
        return defaultPermissions.contains(node);
    }

    private ConsolePlayer player(String name) {
        // Each uuid comes from the offline-mode scheme, as on a server with online-mode off; an
        // online-mode server gives the account's uuid instead.
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConsolePlayer(this, name, ConsolePlayer.offlineUuid(name)));
    }

    private ConsolePlayer online(String name) {
        ConsolePlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) {
            log(name + " is not online");
            return null;
        }
        return player;
    }

    /** Runs one console line, then one tick. Returns false once the line was "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "stop":
                    return false;
                case "tick":
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        scheduler.tick();
                    }
                    return true;
                case "join":
                    join(words[1], words.length > 2 && words[2].equals("op"));
                    break;
                case "quit":
                    quit(words[1]);
                    break;
                case "perm":
                    boolean deny = words[2].startsWith("-");
                    player(words[1]).permissions.put(deny ? words[2].substring(1) : words[2], !deny);
                    break;
                case "gamemode":
                    player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
                    break;
                case "tab":
                    tab(words[1], line.substring(line.indexOf('/') + 1));
                    break;
                case "break":
                case "harvest":
                case "kill":
                case "fish":
                    gameEvent(words[0], words[1], words[2].toUpperCase(Locale.ROOT));
                    break;
                case "click":
                    click(words[1], Integer.parseInt(words[2]));
                    break;
                case "close":
                    ConsolePlayer closing = online(words[1]);
                    if (closing != null) {
                        closing.closeInventory();
                    }
                    break;
                case "look":
                    look(words[1]);
                    break;
                case "vault":
                    vault(words[1], words[2], words.length > 3 ? words[3] : null);
                    break;
                default:
                    if (words[0].startsWith("/")) {
                        dispatch(console, line.trim().substring(1));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        ConsolePlayer sender = online(words[0]);
                        if (sender != null) {
                            // typing a command opens the chat, which closes the open screen
                            sender.closeInventory();
                            dispatch(sender, line.trim().substring(line.trim().indexOf('/') + 1));
                        }
                    } else {
                        log("Unknown console line: " + line);
                    }
            }
        } catch (RuntimeException e) {
            log("Cannot run '" + line + "': " + e);
        }
        scheduler.tick();
        return true;
    }

    private void join(String name, boolean op) {
        ConsolePlayer player = player(name);
        player.online = true;
        player.op = player.op || op;
        log(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        if (!player.playedBefore) {
            player.playedBefore = true;
            try {
                Files.writeString(userCache.toPath(), player.getName() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log("Cannot write " + userCache + ": " + e);
            }
        }
    }

    /**
     * No PlayerQuitEvent is called here, though the server fires one when a player leaves.
     */
    private void quit(String name) {
        ConsolePlayer player = online(name);
        if (player != null) {
            player.closeInventory();
            player.online = false;
            log(player.getName() + " left the game");
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            CommandExecutor executor = command.getExecutor();
            // With no executor set, the plug-in's own onCommand is never called here, unlike the
            // server, whose command falls back to the owning plug-in as its executor.
            if ((executor == null || !executor.onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length)))
                    && command.getUsage() != null) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            log("Unhandled exception executing command '" + text + "' in plugin " + plugin.getName() + ": " + e);
            e.printStackTrace();
        }
    }

    /** Prints the completions for the text after '/', where a trailing space starts an empty argument. */
    private void tab(String who, String text) {
        CommandSender sender = who.equals("console") ? console : online(who);
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (sender == null || command == null) {
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter ? (TabCompleter) command.getExecutor() : null;
        List<String> completions = completer != null ? completer.onTabComplete(sender, command, parts[0], args) : null;
        // The fallback keeps join order and skips any visibility check. The server's default
        // completion lists only players the sender can see, sorted case-insensitively, and with no
        // completer set it first asks the plug-in's own onTabComplete.
        if (completions == null) {
            completions = new ArrayList<>();
            for (Player player : getOnlinePlayers()) {
                if (args.length > 0 && player.getName().toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) {
                    completions.add(player.getName());
                }
            }
        }
        print("[tab] " + String.join(", ", completions));
    }

    /** break / harvest a block, kill a mob, fish an item (a material) or an entity ("entity:cod"). */
    private void gameEvent(String kind, String name, String what) {
        ConsolePlayer player = players.get(name.toLowerCase(Locale.ROOT));
        boolean isOnline = player != null && player.online;
        if (kind.equals("kill")) {
            EntityType type = EntityType.valueOf(what);
            Player killer = isOnline ? player : null;
            UUID id = UUID.randomUUID();
            pluginManager.callEvent(new EntityDeathEvent(new LivingEntity() {
                @Override
                public Player getKiller() {
                    return killer;
                }

                @Override
                public EntityType getType() {
                    return type;
                }

                @Override
                public UUID getUniqueId() {
                    return id;
                }
            }));
            return;
        }
        if (!isOnline) {
            log(name + " is not online");
            return;
        }
        if (kind.equals("fish")) {
            Entity caught;
            if (what.startsWith("ENTITY:")) {
                EntityType type = EntityType.valueOf(what.substring(7));
                caught = entity(type);
                pluginManager.callEvent(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_ENTITY));
            } else {
                ItemStack stack = new ItemStack(Material.valueOf(what));
                UUID id = UUID.randomUUID();
                caught = new Item() {
                    @Override
                    public ItemStack getItemStack() {
                        return stack;
                    }

                    @Override
                    public EntityType getType() {
                        return EntityType.ITEM;
                    }

                    @Override
                    public UUID getUniqueId() {
                        return id;
                    }
                };
                pluginManager.callEvent(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH));
            }
            return;
        }
        Material material = Material.valueOf(what);
        if (kind.equals("break")) {
            pluginManager.callEvent(new BlockBreakEvent(() -> material, player));
        } else {
            pluginManager.callEvent(new PlayerHarvestBlockEvent(player, () -> material));
        }
    }

    private static Entity entity(EntityType type) {
        UUID id = UUID.randomUUID();
        return new Entity() {
            @Override
            public EntityType getType() {
                return type;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    /** A click that no listener cancels takes the item out of the slot, as a hand would. */
    private void click(String name, int slot) {
        ConsolePlayer player = online(name);
        InventoryView view = player == null ? null : player.getOpenInventory();
        if (view == null) {
            log(name + " has no open inventory");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            log("click cancelled");
        } else if (slot >= 0 && slot < view.getTopInventory().getSize() && view.getTopInventory().getItem(slot) != null) {
            log(player.getName() + " took " + view.getTopInventory().getItem(slot).getType() + " from slot " + slot);
            view.getTopInventory().setItem(slot, null);
        }
    }

    private void look(String name) {
        ConsolePlayer player = online(name);
        if (player == null) {
            return;
        }
        String prefix = "[" + player.getName() + " look] ";
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            print(prefix + ChatColor.stripColor(view.getTitle()));
            Inventory inventory = view.getTopInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    StringBuilder text = new StringBuilder(prefix + "slot " + slot + " " + item.getType());
                    if (item.getItemMeta().getDisplayName() != null) {
                        text.append(": ").append(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
                    }
                    if (item.getItemMeta().getLore() != null) {
                        for (String lore : item.getItemMeta().getLore()) {
                            text.append(" | ").append(ChatColor.stripColor(lore));
                        }
                    }
                    print(text.toString());
                }
            }
        }
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            print("[" + player.getName() + " sidebar] " + ChatColor.stripColor(sidebar.getDisplayName()));
            for (String entry : sidebar.getLines()) {
                print("[" + player.getName() + " sidebar] " + ChatColor.stripColor(entry));
            }
        }
    }

    /** Calls the Economy service as a consumer plug-in would, resolving it from the services manager. */
    private void vault(String method, String name, String amount) {
        Economy economy = servicesManager.load(Economy.class);
        if (economy == null) {
            log("no Economy service registered");
            return;
        }
        OfflinePlayer player = getOfflinePlayer(name);
        Object answer;
        switch (method) {
            case "getBalance":
                answer = economy.getBalance(player);
                break;
            case "has":
                answer = economy.has(player, Double.parseDouble(amount));
                break;
            case "depositPlayer":
                answer = economy.depositPlayer(player, Double.parseDouble(amount));
                break;
            case "withdrawPlayer":
                answer = economy.withdrawPlayer(player, Double.parseDouble(amount));
                break;
            case "format":
                answer = economy.format(Double.parseDouble(name));
                break;
            case "createPlayerAccount":
                answer = economy.createPlayerAccount(player);
                break;
            default:
                log("Unknown Economy method: " + method);
                return;
        }
        if (answer instanceof EconomyResponse) {
            EconomyResponse response = (EconomyResponse) answer;
            answer = response.type + " amount=" + response.amount + " balance=" + response.balance
                    + (response.errorMessage != null ? " error=" + response.errorMessage : "");
        }
        print("[vault] " + answer);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A fresh list is built on each call, so later joins and quits do not show in it and
        // callers may change it. The server returns a live view that cannot be changed.
        List<Player> online = new ArrayList<>();
        for (ConsolePlayer player : players.values()) {
            if (player.online) {
                online.add(player);
            }
        }
        return online;
    }

    /** The player of that name; one that never joined has hasPlayedBefore() false. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    /** A uuid the server has never seen gives a player whose name is null. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (ConsolePlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid) && (player.playedBefore || player.online)) {
                return player;
            }
        }
        return new ConsolePlayer(this, null, uuid);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The holder and the chest-size rule are ignored here. The server checks that size is a
        // multiple of nine from 9 to 54 and gives the holder back from the inventory.
        return new Inventory(size, title);
    }

    @Override
    public String getIp() {
        // This is always empty here, while the server gives its configured server-ip, which is
        // empty when none is set.
        return "";
    }

    @Override
    public int getPort() {
        // This is always 25565 here, the default port, while the server gives the port it is
        // configured to use.
        return 25565;
    }
}
