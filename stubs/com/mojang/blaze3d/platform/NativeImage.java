/*
 * Stand-in for the game: only the pixel formats GlStateManager._upload takes.
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;

public class NativeImage {

    public enum Format {
        RGBA(GL11C.GL_RGBA);

        private final int glFormat;

        Format(int glFormat) {
            this.glFormat = glFormat;
        }

        public int glFormat() {
            return glFormat;
        }
    }
}
