// Stand-in for the game server's player: one object per name, both OfflinePlayer and Player.
// What reaches the player is printed as "[<name>] text" with colour codes stripped.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.scoreboard.Scoreboard;

public class ConsolePlayer implements Player {
    private final ConsoleServer server;
    private final String name;
    private final UUID uuid;
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean online;
    boolean op;
    boolean playedBefore;
    GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard = new Scoreboard();
    private InventoryView view;

    ConsolePlayer(ConsoleServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** An explicit grant or denial wins; otherwise operators hold all, others the default-true nodes. */
    @Override
    public boolean hasPermission(String node) {
        // An operator holds every node here, even one declared with default: false, which the
        // server denies to operators unless it is granted.
        Boolean set = permissions.get(node);
        return set != null ? set : op || server.isDefaultPermission(node);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " action bar] " + plain(message));
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).content() : "");
        for (Component child : component.children()) {
            text.append(plain(child));
        }
        return text.toString();
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Opening a screen closes the one already open, with its close event. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(this, inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            InventoryView closing = view;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
            if (view == closing) {
                view = null;
            }
        }
    }
}
