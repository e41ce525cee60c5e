/*
 * Stand-in for the game: keeps the loaded font sets by name.
 */
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class FontManager {
    private final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();

    public void load(FontSet fontSet) {
        fontSets.put(fontSet.name(), fontSet);
    }
}
