/*
 * Game tests for how AssetFiles and PackAssets layer the game's assets folder over the files the
 * ldlib2 mod ships under resources/examples. Most tests build a File under LDLib2.getAssetsDir()
 * in the game folder's spelling, then check that file's existence, packed and read-only state,
 * listing, contents and stamps. Tests that write into the game folder record the folders they
 * create with missingFolders and delete them, with the written files, in finally. The tests that
 * use the shipped example_layout and button files first assert that the game folder holds no file
 * of the same name. The reload test runs in its own batch with a longer timeout.
 */
package com.lowdragmc.lowdraglib2.test.resource;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.browser.FileOps;
import com.lowdragmc.lowdraglib2.utils.AssetFiles;
import com.lowdragmc.lowdraglib2.utils.AssetMounts;
import com.lowdragmc.lowdraglib2.utils.FileUtility;
import com.lowdragmc.lowdraglib2.utils.PackAssets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// {@link AssetFiles} with the mods' layers under it.
@GameTestHolder("ldlib2")
@SuppressWarnings("unused")
public class AssetFilesTest {
    /**
     * The folder inside the ldlib2 namespace where the shipped files lie, used both to build the
     * game-folder File and as the path of the expected PackAssets.Place.
     */
    private static final String EXAMPLES = "resources/examples";
    /**
     * Passed to PackAssets.registerSuffix at the start of several tests and to foldersHolding, and
     * appended to every file name checked here.
     */
    private static final String SUFFIX = ".ui.nbt";

    /// A shipped file: read and listed, and the game folder leaves it alone.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void whatAModShipsIsReadOnlyAndListed(GameTestHelper helper) {
        // The suffix is registered before any lookup, including the foldersHolding(SUFFIX) check
        // near the end.
        PackAssets.registerSuffix(SUFFIX);
        var folder = examples();
        var file = new File(folder, "example_layout" + SUFFIX);

        try {
            // If the game folder held a file of this name it would lie over the shipped one, and
            // every assertion below would test that file instead.
            helper.assertFalse(file.exists(),
                    "The game folder holds " + file + ", the mod's cannot be tested");
            helper.assertTrue(PackAssets.namespaces().contains("ldlib2"), "Listed " + PackAssets.namespaces());
            helper.assertTrue(AssetFiles.exists(file) && AssetFiles.isFile(file) && !AssetFiles.isDirectory(file),
                    "Not a file in the layers");
            helper.assertTrue(AssetFiles.isPacked(file) && AssetFiles.isReadOnly(file),
                    "Not read-only");
            helper.assertTrue(AssetFiles.isDirectory(folder), "Its folder is not one");
            // Both the examples folder and its parent resources must report a packed file below
            // them, so the shipped file is visible from each level up.
            helper.assertTrue(AssetFiles.holdsPacked(folder) && AssetFiles.holdsPacked(folder.getParentFile()),
                    "Its folders do not hold it");
            // entriesOf keeps only the entries naming this file, so a size of exactly one shows
            // the listing neither drops it nor lists it twice across layers.
            var listed = entriesOf(folder, file);
            helper.assertTrue(listed.size() == 1 && listed.getFirst().packed() && listed.getFirst().regularFile(),
                    "Listed as " + listed);
            var tag = AssetFiles.readNbt(file);
            helper.assertTrue(tag != null && !tag.isEmpty(), "Not read");
            helper.assertTrue(AssetFiles.sourceOf(file) != null, "Read from nowhere");
            // The examples folder must be among the places offered for the suffix, under the
            // ldlib2 namespace.
            helper.assertTrue(PackAssets.foldersHolding(SUFFIX).contains(
                    new PackAssets.Place("ldlib2", EXAMPLES)),
                    "Its folder is not offered: " + PackAssets.foldersHolding(SUFFIX));
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        }
    }

    /// The game folder over the mods: one wins the name, no merging.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void aFileInTheGameFolderLiesOverTheMods(GameTestHelper helper) {
        PackAssets.registerSuffix(SUFFIX);
        var folder = examples();
        var file = new File(folder, "button" + SUFFIX);
        helper.assertFalse(file.exists(),
                "The game folder holds " + file + ", the mod's cannot be tested");
        // what a save would write creates the folders too
        var made = missingFolders(folder);

        try {
            // The shipped contents are kept so they can be compared once the game folder's copy is
            // deleted.
            var shipped = AssetFiles.readNbt(file);
            helper.assertTrue(shipped != null, "The mod's file is not read");

            var own = new CompoundTag();
            own.putString("type", "mine");
            Files.createDirectories(folder.toPath());
            // Written straight to disk with NbtIo, as a save would, so the game folder now holds a
            // file under the same name as the mod's.
            NbtIo.write(own, file.toPath());

            helper.assertFalse(AssetFiles.isPacked(file) || AssetFiles.isReadOnly(file),
                    "The game folder's is read-only");
            helper.assertTrue(own.equals(AssetFiles.readNbt(file)),
                    "The mod's is read over the game folder's");
            var listed = entriesOf(folder, file);
            // Exactly one entry, and not the packed one: the game folder's file wins the name and
            // the mod's does not show as a second entry.
            helper.assertTrue(listed.size() == 1 && !listed.getFirst().packed(),
                    "Listed as " + listed);
            // The folder still reports packed contents because the mod ships other files there,
            // such as example_layout.
            helper.assertTrue(AssetFiles.holdsPacked(folder),
                    "The folder no longer holds the mod's other files");

            // Files.delete throws if the file is already gone; once it is deleted, the shipped
            // layer must show through again with its old contents.
            Files.delete(file.toPath());
            helper.assertTrue(AssetFiles.isPacked(file) && shipped.equals(AssetFiles.readNbt(file)),
                    "Deleted, the mod's is not back");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            // File.delete returns false instead of throwing when the file is already deleted, so
            // this cleanup runs safely on both the passing and failing paths.
            file.delete();
            made.forEach(File::delete);
        }
    }

    /// A copy out of the mods.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void whatAModShipsCopiesOut(GameTestHelper helper) {
        PackAssets.registerSuffix(SUFFIX);
        var folder = examples();
        var file = new File(folder, "example_layout" + SUFFIX);
        // A scratch folder under the game path, outside the assets folder, for the plain copy.
        var beside = new File(Platform.getGamePath().toFile(), "ldlib2/gametest/pack_copy");
        var made = missingFolders(folder);
        File copy = null;
        File sibling = null;

        try {
            beside.mkdirs();
            var shipped = AssetFiles.readNbt(file);
            copy = FileOps.copyInto(file, beside);
            // The copy must be a real file whose contents equal the shipped tag, read back through
            // AssetFiles.
            helper.assertTrue(copy != null && copy.isFile() && Objects.equals(shipped, AssetFiles.readNbt(copy)),
                    "Copied to " + copy);
            // A copy into the mod's folder lands in the game folder, beside it
            sibling = FileOps.copyInto(file, folder);
            // The sibling must be a different File from the shipped name, so the copy took another
            // name instead of taking the mod file's place in the game folder.
            helper.assertTrue(sibling != null && sibling.isFile() && !sibling.equals(file),
                    "Copied into its folder as " + sibling);
            // Still packed means nothing was written under the shipped file's own name.
            helper.assertTrue(AssetFiles.isPacked(file), "The copy lies over the mod's");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            if (copy != null) copy.delete();
            if (sibling != null) sibling.delete();
            // beside is deleted only after the copy inside it, since File.delete does not remove a
            // folder that is not empty.
            beside.delete();
            made.forEach(File::delete);
        }
    }

    /// Bad names resolve nowhere and create nothing.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void badNamesAreNowhere(GameTestHelper helper) {
        // A name containing '?' under the ldlib2 namespace must resolve to nothing, with no source
        // and a stamp of 0, the same stamp a missing file gets.
        var raw = new File(new File(LDLib2.getAssetsDir(), "ldlib2"), "a?b");
        helper.assertFalse(AssetFiles.exists(raw) || AssetFiles.isFile(raw) || AssetFiles.isDirectory(raw),
                "A name no path holds is somewhere");
        helper.assertTrue(AssetFiles.sourceOf(raw) == null && AssetFiles.lastModified(raw) == 0L,
                "A name no path holds is read from somewhere");

        var path = "resources/examples/button" + SUFFIX;
        // Every spelling must open nothing and have no source, including those that would name the
        // shipped file once normalized.
        for (var bad : List.of(
                // Empty and current names
                "",
                ".",
                // Escaping
                "..",
                // Empty segments
                "resources//examples/button" + SUFFIX,
                // Escaping and coming back
                "../" + "ldlib2" + "/" + path,
                // A path that only names the file once normalized
                "resources/../" + path)) {
            helper.assertTrue(PackAssets.open("ldlib2", bad) == null && PackAssets.sourceOf("ldlib2", bad) == null,
                    "Read " + bad);
        }
        // The plain path is fine
        helper.assertTrue(PackAssets.open("ldlib2", path) != null, "The plain path is not read");
        helper.succeed();
    }

    /// A mount of the namespace hides the packs entirely.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void aMountHidesThePacks(GameTestHelper helper) {
        PackAssets.registerSuffix(SUFFIX);
        var file = new File(examples(), "example_layout" + SUFFIX);
        var path = EXAMPLES + "/example_layout" + SUFFIX;
        var beside = new File(Platform.getGamePath().toFile(), "ldlib2/gametest/pack_mounted");

        try {
            beside.mkdirs();
            // The ldlib2 namespace is mounted to an empty scratch folder, which must shut out
            // everything the packs hold for it.
            AssetMounts.mount("ldlib2", beside, "ldlib2");

            // While the mount lasts, the shipped file is not opened through the packs, the
            // namespace is not listed, and its folder is neither found nor offered.
            helper.assertTrue(PackAssets.open("ldlib2", path) == null,
                    "Read from the packs");
            helper.assertFalse(PackAssets.namespaces().contains("ldlib2"), "Listed");
            helper.assertTrue(PackAssets.folder("ldlib2", EXAMPLES) == null,
                    "Its folder is listed");
            helper.assertFalse(PackAssets.foldersHolding(SUFFIX).contains(
                    new PackAssets.Place("ldlib2", EXAMPLES)),
                    "Its folder is offered");
            // The game folder's spelling no longer finds it
            helper.assertFalse(AssetFiles.exists(file) || AssetFiles.isPacked(file),
                    "The game folder's spelling still finds it");
        } finally {
            // Unmounting comes before deleting the scratch folder, so the namespace never points
            // at a folder that is gone.
            AssetMounts.unmount("ldlib2");
            beside.delete();
        }
        // Checked after finally, so it runs only when the block above did not throw, once the
        // mount is gone.
        helper.assertTrue(AssetFiles.isPacked(file), "Unmounted, the mod's is not back");
        helper.succeed();
    }

    /// Packed files hold still: their stamps stay the same; missing ones show none.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void packedStampsHoldStill(GameTestHelper helper) {
        var file = new File(examples(), "example_layout" + SUFFIX);
        // The test requires a packed file's stamp to be below -1, which keeps it apart from the 0
        // that a missing file gets below.
        var stamp = AssetFiles.lastModified(file);
        helper.assertTrue(stamp < -1L, "Stamped " + stamp);
        // A second call must give the same value, so the stamp stays fixed between calls.
        helper.assertTrue(stamp == AssetFiles.lastModified(file), "The packs were worked out again");
        helper.assertTrue(AssetFiles.lastModified(new File(examples(), "missing" + SUFFIX)) == 0L,
                "A missing file is stamped");
        helper.succeed();
    }

    /// A pack reload rewrites the layers: the next read sees them.
    @GameTest(template = "empty", batch = "ldlib2_pack_reload", timeoutTicks = 1200)
    @PrefixGameTestTemplate(false)
    public static void aReloadIsPickedUp(GameTestHelper helper) {
        var path = EXAMPLES + "/example_layout" + SUFFIX;
        // The generation is read before the reload starts, so any increase comes from this reload.
        var before = PackAssets.generation();
        var server = helper.getLevel().getServer();
        // Reloads with the same selected packs and returns a future; the check below polls it
        // instead of blocking the server thread.
        var reload = server.reloadResources(server.getPackRepository().getSelectedIds());
        // succeedWhen runs the check each tick until it passes or the 1200-tick timeout runs out,
        // so failed assertions while the reload is still running only wait.
        helper.succeedWhen(() -> {
            helper.assertTrue(reload.isDone(), "Still reloading");
            helper.assertFalse(reload.isCompletedExceptionally(), "The reload failed");
            var after = PackAssets.generation();
            helper.assertTrue(after > before, "The new packs were not picked up");
            // A second look works nothing out again.
            helper.assertTrue(after == PackAssets.generation(),
                    "The packs were worked out again");
            helper.assertTrue(PackAssets.open("ldlib2", path) != null, "Not read after the reload");
        });
    }

    private static File examples() {
        // The game folder's spelling of the shipped folder: assets dir, then
        // ldlib2/resources/examples.
        return new File(LDLib2.getAssetsDir(), "ldlib2" + "/" + EXAMPLES);
    }

    private static List<FileUtility.DirEntry> entriesOf(File folder, File file) {
        // Entries are matched by File.equals, which compares path spellings, so the folder and
        // file must be built the same way; every caller here builds both from examples().
        return AssetFiles.list(folder).stream().filter(entry -> entry.file().equals(file)).toList();
    }

    /// The folders a save would create, bottom-up.
    private static List<File> missingFolders(File folder) {
        var missing = new ArrayList<File>();
        // Walks up from the folder and stops at the first one that exists; for example, if
        // assets/ldlib2 exists, the list is [examples, resources], and deleting in that order
        // empties each parent before it is removed.
        for (var dir = folder; dir != null && !dir.exists(); dir = dir.getParentFile()) {
            missing.add(dir);
        }
        return missing;
    }
}
