/*
 * Batching on or off: the override wins over the system property, which wins over the client
 * config file, whose default is on.
 */
package com.lowdragmc.lowdraglib2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;

import example.QuadsExample;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BatchingSwitchTest {

    /**
     * Writes the whole properties file at the relative config path, creating the config directory
     * first so the write cannot fail on a fresh working directory.
     */
    static void config(String text) throws IOException {
        Files.createDirectories(LDLibClientConfig.FILE.getParent());
        Files.writeString(LDLibClientConfig.FILE, text);
    }

    /**
     * Clears the override, the system property and the file after each test, so every test starts
     * from the config file's default of true.
     */
    @AfterEach
    void reset() throws IOException {
        UIDrawBatcher.setOverride(null);
        System.clearProperty(UIDrawBatcher.PROPERTY);
        Files.deleteIfExists(LDLibClientConfig.FILE);
    }

    @Test
    void theConfigSwitchesFramesOff() throws IOException {
        // With no file left by an earlier test, the key falls back to its default.
        assertTrue(LDLibClientConfig.uiBatching());
        config("uiBatching=false\n");
        UIRenderProfiler.start(false);
        // uiBatching rereads the file on every call, so rewriting it between two renders switches
        // batching for the next frame.
        QuadsExample.start().gameRenderer.render(() -> QuadsExample.quad(QuadsExample.BATCHED, 0, 0, 10, 10, -1));
        config("uiBatching=true\n");
        QuadsExample.start().gameRenderer.render(() -> QuadsExample.quad(QuadsExample.BATCHED, 0, 0, 10, 10, -1));
        var result = UIRenderProfiler.stop();
        // Frame one ran with batching off and recorded nothing; frame two recorded the single
        // quad.
        assertEquals(0, result.recordedDraws()[0]);
        assertEquals(1, result.recordedDraws()[1]);
    }

    @Test
    void overrideThenPropertyThenConfig() throws IOException {
        config("uiBatching=false\n");
        assertFalse(UIDrawBatcher.isEnabled());
        System.setProperty(UIDrawBatcher.PROPERTY, "true");
        assertTrue(UIDrawBatcher.isEnabled());
        UIDrawBatcher.setOverride(false);
        assertFalse(UIDrawBatcher.isEnabled());
        UIDrawBatcher.setOverride(null);
        // A property value other than true reads as false here; the file also says false at this
        // point.
        System.setProperty(UIDrawBatcher.PROPERTY, "yes");
        assertFalse(UIDrawBatcher.isEnabled());
        // A file without the key gives the default true once the property is gone.
        config("# no key\n");
        System.clearProperty(UIDrawBatcher.PROPERTY);
        assertTrue(UIDrawBatcher.isEnabled());
    }
}
