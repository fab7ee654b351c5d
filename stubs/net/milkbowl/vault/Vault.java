// Stand-in for the Vault plug-in: present under the name "Vault" so that dependants find it.
package net.milkbowl.vault;

import org.bukkit.plugin.Plugin;

public class Vault implements Plugin {
    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
