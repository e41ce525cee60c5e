/*
 * Stand-in for the game (NeoForge): the GL state GlStateManager._backupGlState copies out and
 * _restoreGlState writes back.
 */
package net.neoforged.neoforge.client;

public final class GlStateBackup {
    public boolean blendEnabled;
    public int blendSrcRgb;
    public int blendDestRgb;
    public int blendSrcAlpha;
    public int blendDestAlpha;
    public boolean depthEnabled;
    public boolean depthMask;
    public int depthFunc;
    public boolean cullEnabled;
    public boolean scissorEnabled;
    public boolean colorMaskRed;
    public boolean colorMaskGreen;
    public boolean colorMaskBlue;
    public boolean colorMaskAlpha;
}
