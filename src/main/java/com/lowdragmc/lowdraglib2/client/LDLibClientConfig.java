/*
 * The client settings of the library, read from config/ldlib2-client.properties under the game
 * directory. A missing file or key gives the default.
 */
package com.lowdragmc.lowdraglib2.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LDLibClientConfig {
    public static final Path FILE = Path.of("config", "ldlib2-client.properties");

    private LDLibClientConfig() {
    }

    /** Whether UI draws are batched (key uiBatching, default true); read on every call. */
    public static boolean uiBatching() {
        var properties = new Properties();
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + FILE, e);
            }
        }
        return Boolean.parseBoolean(properties.getProperty("uiBatching", "true"));
    }
}
