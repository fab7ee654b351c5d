// Stand-in for the Bukkit API (with Paper's sendActionBar); standin.ConsolePlayer implements it.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isOp();

    GameMode getGameMode();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void sendActionBar(Component message);
}
