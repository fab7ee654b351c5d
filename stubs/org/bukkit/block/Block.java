// Stand-in for the Bukkit API: a block, known here by its material.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
