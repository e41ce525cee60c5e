/*
 * Checks that vanilla pack precedence and `ResourceHelper.packsTopFirst` pick the same pack. It
 * builds two temporary folder packs that hold the same resource path with the texts "low" and
 * "high", and passes them to a `MultiPackResourceManager` in low-then-high order. It then compares
 * the text vanilla lookup reads with the text of the first pack the helper yields that holds the
 * path. `packFolder` writes each folder and `pack` wraps it as `PackResources`. The `finally`
 * block deletes both folders whether the test passed, failed or threw.
 */
package com.lowdragmc.lowdraglib2.test.resource;

import com.lowdragmc.lowdraglib2.utils.ResourceHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks the precedence {@code packsTopFirst} assumes: vanilla's
 * {@code MultiPackResourceManager} reads a resource from the last pack it was given, and
 * {@link ResourceHelper#packsTopFirst} finds the same pack first.
 */
@GameTestHolder("ldlib2")
public class PackOrderTest {

    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void theTopmostPackWins(GameTestHelper helper) {
        var location = ResourceLocation.fromNamespaceAndPath("ldlib2_pack_order", "sample.txt");

        // Both paths start as null so the finally block can skip a folder that was never created,
        // since `deleteRecursively` returns early on null.
        Path low = null;
        Path high = null;
        try {
            low = packFolder("low", location);
            // If creating the second folder throws, `low` is already set and still gets deleted in
            // finally.
            high = packFolder("high", location);

            // List order is the point of the test: "low" is given first and "high" last. The
            // try-with-resources closes the manager before the finally block deletes the folders.
            try (var manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                    List.of(pack("low", low), pack("high", high)))) {
                // `orElseThrow` raises `NoSuchElementException`, which is not an `IOException`, so
                // a missing resource escapes the catch below rather than becoming an IO failure.
                String vanilla;
                try (var stream = manager.getResource(location).orElseThrow().open()) {
                    vanilla = read(stream.readAllBytes());
                }
                // Null when no pack in the helper's order reports the resource. Then
                // `vanilla.equals(first)` is false and the message shows "null".
                String first = firstHolding(manager, location);

                // Each file's text equals its pack id, so reading "high" means the pack given last
                // won.
                helper.assertTrue("high".equals(vanilla), "Vanilla read " + vanilla);
                helper.assertTrue(vanilla.equals(first),
                        "The pack tier read " + first + ", vanilla " + vanilla);
            }
            // Reached only when both assertions held.
            helper.succeed();
        } catch (IOException e) {
            // IO errors from writing the folders or reading a resource turn into a test failure
            // instead of an exception.
            helper.fail("IO failure: " + e);
        } finally {
            deleteRecursively(low);
            deleteRecursively(high);
        }
    }

    /**
     * The content of the resource in the topmost pack carrying it, as found through
     * {@link ResourceHelper#packsTopFirst}.
     */
    private static String firstHolding(ResourceManager manager, ResourceLocation location) throws IOException {
        // The result depends only on iteration order: the first pack whose `getResource` is
        // non-null decides the returned text.
        for (PackResources pack : ResourceHelper.packsTopFirst(manager)) {
            // `getResource` here returns an `IoSupplier` for the stream, or null when this pack
            // lacks the file.
            var resource = pack.getResource(PackType.CLIENT_RESOURCES, location);
            if (resource != null) {
                // The stream is opened and closed inside this block, so no handle stays open on
                // the temp folder.
                try (var stream = resource.get()) {
                    return read(stream.readAllBytes());
                }
            }
        }
        // No pack held the resource.
        return null;
    }

    /** A one-file resource pack rooted in a temp folder. */
    private static Path packFolder(String content, ResourceLocation location) throws IOException {
        // The content string doubles as the pack id and as the folder prefix.
        Path root = Files.createTempDirectory("ldlib2_pack_order_" + content);
        // For "ldlib2_pack_order:sample.txt" this yields root/assets/ldlib2_pack_order/sample.txt,
        // the layout client-resource packs are read from.
        Path file = root.resolve("assets").resolve(location.getNamespace()).resolve(location.getPath());
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
        return root;
    }

    /**
     * The id serves as both pack id and display name, with the default source and no known-pack
     * info.
     */
    private static PackResources pack(String id, Path root) {
        return new PathPackResources(
                new PackLocationInfo(id, Component.literal(id), PackSource.DEFAULT, Optional.empty()),
                root);
    }

    private static String read(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void deleteRecursively(Path root) {
        if (root == null) {
            return;
        }
        try (var paths = Files.walk(root)) {
            // Reverse path order puts children before their parents, so files are deleted before
            // their folders. Failed deletes and walk errors are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }

}
