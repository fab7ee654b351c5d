package com.ixlevia.economy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * İşlem geçmişi GUI'sindeki tıklamaları ve kapanmayı işleyen dinleyici
 */
public class TransactionGUIListener implements Listener {
    private final YLEconomy plugin;

    public TransactionGUIListener(YLEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        TransactionGUI gui = TransactionGUI.getOpenGui(event.getWhoClicked().getUniqueId());
        if (gui == null) {
            return;
        }

        // Every click in the screen is cancelled, so no item can be taken out of it.
        event.setCancelled(true);
        if (event.getCurrentItem() == null) {
            return;
        }

        // The buttons sit in the bottom row as TransactionGUI draws them.
        int lastRow = event.getView().getTopInventory().getSize() - 9;
        if (event.getRawSlot() == lastRow + 3) {
            gui.previousPage();
        } else if (event.getRawSlot() == lastRow + 5) {
            gui.nextPage();
        } else if (event.getRawSlot() == lastRow + 8) {
            event.getWhoClicked().closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        TransactionGUI gui = TransactionGUI.getOpenGui(event.getPlayer().getUniqueId());
        if (gui != null) {
            gui.remove();
        }
    }
}
