// Stand-in for the Bukkit API: one score per entry text.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Objective {
    private final String displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot displaySlot;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    /**
     * Another objective keeps the same slot here. In Bukkit a slot shows one objective, so setting
     * it takes the slot from the other.
     */
    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    /** The entries that hold a score, highest first: the sidebar read top to bottom. */
    public List<String> getLines() {
        List<Score> set = new ArrayList<>();
        for (Score score : scores.values()) {
            if (score.isScoreSet()) {
                set.add(score);
            }
        }
        set.sort((a, b) -> Integer.compare(b.getScore(), a.getScore()));
        List<String> lines = new ArrayList<>();
        for (Score score : set) {
            lines.add(score.getEntry());
        }
        return lines;
    }
}
