/*
 * Stand-in for the game: the shape of the fog RenderSystem passes to shaders.
 */
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
