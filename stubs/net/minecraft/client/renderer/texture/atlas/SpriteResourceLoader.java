/*
 * Stand-in for the game: the sprite sources an atlas is loaded from.
 */
package net.minecraft.client.renderer.texture.atlas;

import java.util.List;

public class SpriteResourceLoader {
    private final List<SpriteSource> sources;

    public SpriteResourceLoader(List<SpriteSource> sources) {
        this.sources = sources;
    }
}
