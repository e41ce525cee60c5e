/*
 * Stand-in for the game: one source of sprites for a texture atlas.
 */
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
}
