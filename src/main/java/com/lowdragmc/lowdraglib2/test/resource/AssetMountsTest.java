/*
 * Game tests for AssetMounts, which point a namespace at a folder under the game path, and for how
 * FilePath, ResourceInstance, FileResourceProvider and the browser's ResourceBehaviorCache find
 * files through a mount. Each test starts from a freshly emptied scratch folder made by
 * makeDirectory and writes color resources into it as NBT tags with writeResource. It then mounts
 * a namespace of its own, checks the result, and unmounts and deletes everything in finally, so no
 * mount or file leaks into the next test. File comparisons go through sameFile, which normalizes
 * both sides. Reads through the shared ColorsResource instance go through instance(), which clears
 * its cache first.
 */
package com.lowdragmc.lowdraglib2.test.resource;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.ColorsResource;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.resource.FileResourceProvider;
import com.lowdragmc.lowdraglib2.editor.resource.IResourceProvider;
import com.lowdragmc.lowdraglib2.editor.resource.ResourceInstance;
import com.lowdragmc.lowdraglib2.editor.ui.browser.ResourceBehaviorCache;
import com.lowdragmc.lowdraglib2.utils.AssetMounts;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// The [com.lowdragmc.lowdraglib2.utils.AssetMounts] and everything that reads the assets folders
/// through them. Nothing here ships a resource of its own: the namespaces are invented and the
/// values written to them are read back.
@GameTestHolder("ldlib2")
@SuppressWarnings("unused")
public class AssetMountsTest {
    /**
     * A second namespace used only for mounts that must be refused; the home test unmounts it in
     * finally in case one was made.
     */
    private static final String OTHER = "ldlib2_mount_other";

    /// A color under a mounted namespace reads back, and spells its reference back.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void referencesResolveThroughTheMount(GameTestHelper helper) {
        var namespace = "ldlib2_mount_resolve";
        var dir = makeDirectory("mount_resolve");
        try {
            AssetMounts.mount(namespace, dir, namespace);
            // The reference spells the file as if it lay in the assets folder, although the mount
            // puts it in the scratch folder under ldlib2/gametest.
            var path = "./ldlib2/assets/" + namespace + "/sub/sample.color.nbt";
            var file = new File(dir, "sub/sample.color.nbt");
            writeResource(file, 0x123456);

            var filePath = new FilePath(path);
            // Compared through sameFile because the resolved File may be relative or spelled
            // differently while naming the same place.
            helper.assertTrue(sameFile(filePath.file, file), "Resolved to " + filePath.file + ", not " + file);
            helper.assertTrue(ResourceLocation.fromNamespaceAndPath(namespace, "sub/sample.color.nbt")
                            .equals(filePath.getLocation()),
                    "Located at " + filePath.getLocation());
            // The file spells its reference back, relative or absolute.
            helper.assertTrue(path.equals(new FilePath(file).getPath()),
                    "Spelled " + new FilePath(file).getPath());
            helper.assertTrue(path.equals(new FilePath(file.getAbsoluteFile()).getPath()),
                    "Spelled " + new FilePath(file.getAbsoluteFile()).getPath() + " from the absolute file");
            // And takes the game-relative path that names it.
            var gameRelative = "./" + Platform.getGamePath().toAbsolutePath().normalize()
                    .relativize(file.toPath().toAbsolutePath().normalize())
                    .toString().replace('\\', '/');
            helper.assertTrue(path.equals(FilePath.toGameRelative(gameRelative)),
                    "Spelled " + FilePath.toGameRelative(gameRelative) + " from " + gameRelative);

            // instance() drops the shared cache first, so the value comes from the file just
            // written; its data tag holds 0x123456.
            var read = instance().getResource(filePath);
            helper.assertTrue(Objects.equals(read, 0x123456), "Read " + read + " through the reference");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            AssetMounts.unmount(namespace);
            deleteRecursively(dir);
        }
    }

    /// A mount is its namespace's folder while it lasts, and unmounting lets the game folder's
    /// own copy back.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void aMountedNamespaceHasOneHome(GameTestHelper helper) {
        var namespace = "ldlib2_mount_home";
        var dir = makeDirectory("mount_home");
        var hidden = new File(LDLib2.getAssetsDir(), namespace);
        try {
            // Written in the game folder's own assets namespace before the mount, so both places
            // hold a file of the same name.
            writeResource(new File(hidden, "sample.color.nbt"), 1);
            AssetMounts.mount(namespace, dir, namespace);

            var path = new FilePath("./ldlib2/assets/" + namespace + "/sample.color.nbt");
            // While mounted, the reference resolves into the mount and not to the game folder's
            // copy.
            helper.assertTrue(sameFile(path.file, new File(dir, "sample.color.nbt")),
                    "Resolved to " + path.file + " beside the mount");

            // Unmounted, the game folder's copy is back.
            AssetMounts.unmount(namespace);
            var back = new FilePath("./ldlib2/assets/" + namespace + "/sample.color.nbt");
            helper.assertTrue(sameFile(back.file, new File(hidden, "sample.color.nbt")),
                    "Unmounted, the namespace is not back in the game folder: " + back.file);
            helper.assertTrue(Objects.equals(instance().getResource(back), 1),
                    "Not read from the game folder");

            // A mount never lies under or around ldlib2/assets.
            helper.assertTrue(refused(namespace, new File(LDLib2.getAssetsDir(), "elsewhere")),
                    "A mount under ldlib2/assets was made");
            helper.assertTrue(refused(namespace, Platform.getGamePath().toFile()),
                    "A mount around ldlib2/assets was made");
            // Nor in or around another mount.
            AssetMounts.mount(namespace, dir, namespace);
            helper.assertTrue(refused(OTHER, new File(dir, "inner")),
                    "A mount in another was made");
            helper.assertTrue(refused(OTHER, dir.getParentFile()),
                    "A mount around another was made");
            // A namespace may move into a folder inside its own mount.
            AssetMounts.mount(namespace, new File(dir, "inner"), namespace);
            // The move must leave the namespace mounted at dir/inner.
            helper.assertTrue(AssetMounts.get(namespace) != null
                            && sameFile(AssetMounts.get(namespace).getDirectory(), new File(dir, "inner")),
                    "A namespace could not move into its own folder");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            AssetMounts.unmount(namespace);
            AssetMounts.unmount(OTHER);
            deleteRecursively(dir);
            deleteRecursively(hidden);
        }
    }

    /**
     * Returns false when the mount succeeds, which leaves that mount in place; finally unmounts
     * both namespaces for that case.
     */
    private static boolean refused(String namespace, File dir) {
        try {
            AssetMounts.mount(namespace, dir, namespace);
            return false;
        } catch (IllegalArgumentException overlap) {
            return true;
        }
    }

    /// The browser offers a mount's resources where they live, under every folder that holds them.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void aMountsFoldersAreProviders(GameTestHelper helper) {
        var namespace = "ldlib2_mount_folders";
        var dir = makeDirectory("mount_folders");
        try {
            // Resources sit at two depths while the mount's root holds none directly, so only the
            // folders that hold resources should get providers.
            writeResource(new File(dir, "sub/a.color.nbt"), 1);
            writeResource(new File(dir, "deeper/inner/b.color.nbt"), 2);
            // A folder holding only folders and files of another type has nothing to offer.
            java.nio.file.Files.createDirectories(new File(dir, "other").toPath());
            java.nio.file.Files.writeString(new File(dir, "other/notes.txt").toPath(), "");

            // The third argument shows up as the prefix of the provider names checked below, such
            // as Folders/sub.
            AssetMounts.mount(namespace, dir, "Folders");
            ResourceInstance<Integer> owner = new ResourceInstance<>(ColorsResource.INSTANCE);
            var folders = new HashSet<String>();
            FileResourceProvider<?> sub = null;
            for (var provider : owner.getBuiltinProviders().getOrDefault(FileResourceProvider.TYPE, List.of())) {
                if (!(provider instanceof FileResourceProvider<?> fileProvider)) continue;
                // Only providers whose folder lies in this test's mount are counted, so providers
                // from other places do not affect the set.
                var mount = AssetMounts.containing(fileProvider.resourceLocation);
                if (mount == null || !namespace.equals(mount.getNamespace())) continue;
                folders.add(fileProvider.getName());
                // The provider the browser should share for sub/
                if (fileProvider.getName().equals("Folders/sub")) {
                    sub = fileProvider;
                }
            }
            // Exactly the two folders holding color files: not the root, not other/ with its text
            // file, and not deeper/, which holds only a folder.
            helper.assertTrue(folders.equals(Set.of("Folders/sub", "Folders/deeper/inner")),
                    "Providers named " + folders);

            var covering = (IResourceProvider<?>) ResourceBehaviorCache.findFileProvider(owner, new File(dir, "sub"));
            // Compared with ==, so the browser must hand back the very provider the owner built,
            // not a new one over the same folder.
            helper.assertTrue(covering == sub, "The browser would not share the folder's provider");
            // Its folder takes new resources and edits like any other.
            var path = new FilePath("./ldlib2/assets/" + namespace + "/sub/a.color.nbt");
            // sub is checked for null first, since the loop sets it only when a provider named
            // Folders/sub is found.
            helper.assertTrue(sub != null && sub.supportAdd() && sub.canEdit(path), "A mount's folder is not writable");
            helper.assertTrue(owner.listAllResources().stream().anyMatch(entry -> entry.getKey().equals(path)),
                    "The mount's resource is not listed");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            AssetMounts.unmount(namespace);
            deleteRecursively(dir);
        }
    }

    /// A folder provider saved over a mount comes back over the same folder; one a builtin
    /// provider already covers does not come back as a custom one.
    @GameTest(template = "empty")
    @PrefixGameTestTemplate(false)
    public static void aProviderOverAMountComesBackToIt(GameTestHelper helper) {
        var namespace = "ldlib2_mount_saved";
        var dir = makeDirectory("mount_saved");
        var empty = new File(dir, "empty");
        var full = new File(dir, "full");
        try {
            // `empty` is only a folder; `full` holds a resource, so the mount offers a builtin provider for it.
            java.nio.file.Files.createDirectories(empty.toPath());
            writeResource(new File(full, "a.color.nbt"), 1);
            AssetMounts.mount(namespace, dir, namespace);

            ResourceInstance<Integer> owner = new ResourceInstance<>(ColorsResource.INSTANCE);
            var byHand = new FileResourceProvider<>(owner, empty);
            // The saved location is the assets spelling of the folder, not its path under the
            // scratch folder.
            var saved = byHand.serializeNBT();
            helper.assertTrue(("./ldlib2/assets/" + namespace + "/empty").equals(saved.getString("location")),
                    "Saved as " + saved.getString("location"));
            // A provider loaded back from the saved location is that folder.
            var restored = FileResourceProvider.fromNBT(owner, saved);
            // Loading from that location must land on the same folder again.
            helper.assertTrue(sameFile(restored.resourceLocation, empty),
                    "Restored over " + restored.resourceLocation + ", not " + empty);

            // Through the owner: a custom provider over a folder a builtin one covers is not kept.
            owner.addCustomProvider(byHand);
            owner.addCustomProvider(new FileResourceProvider<>(owner, full));
            var data = owner.serializeNBT(Platform.getFrozenRegistry());
            ResourceInstance<Integer> restoredOwner = new ResourceInstance<>(ColorsResource.INSTANCE);
            restoredOwner.deserializeNBT(Platform.getFrozenRegistry(), data);

            var folders = new HashSet<String>();
            // Only restored custom providers whose folder lies inside a mount are counted, keyed
            // by folder name.
            for (var provider : restoredOwner.getCustomProviders()
                    .getOrDefault(FileResourceProvider.TYPE, List.of())) {
                if (provider instanceof FileResourceProvider<?> fileProvider
                        && AssetMounts.containing(fileProvider.resourceLocation) != null) {
                    folders.add(fileProvider.resourceLocation.getName());
                }
            }
            helper.assertTrue(folders.equals(Set.of("empty")),
                    "Restored by hand over the mount's " + folders + ", the builtin one covering full/");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO failure: " + e);
        } finally {
            AssetMounts.unmount(namespace);
            deleteRecursively(dir);
        }
    }

    /**
     * Returns the instance ColorsResource itself holds, not a new ResourceInstance like the ones
     * the provider tests build.
     */
    private static ResourceInstance<Integer> instance() {
        // shared instance, so the cache must drop around every case
        var owner = ColorsResource.INSTANCE.getResourceInstance();
        owner.clearCache();
        return owner;
    }

    private static File makeDirectory(String name) {
        var dir = new File(Platform.getGamePath().toFile(), "ldlib2/gametest/" + name);
        // Leftovers from an earlier run are removed before the folder is made, so each test starts
        // from an empty folder.
        deleteRecursively(dir);
        dir.mkdirs();
        return dir;
    }

    private static void writeResource(File file, int value) throws IOException {
        // Parent folders are created first, so nested paths such as deeper/inner/b.color.nbt can
        // be written in one call.
        java.nio.file.Files.createDirectories(file.getParentFile().toPath());
        var tag = new CompoundTag();
        tag.putString("type", "color");
        tag.put("data", IntTag.valueOf(value));
        NbtIo.write(tag, file.toPath());
    }

    private static boolean sameFile(File left, File right) {
        // Both sides are made absolute and normalized, so relative spellings and ones with dot
        // segments compare equal when they name the same place.
        return left.toPath().toAbsolutePath().normalize().equals(right.toPath().toAbsolutePath().normalize());
    }

    private static void deleteRecursively(File file) {
        // A symbolic link is deleted as a link and never followed, so cleanup cannot reach into
        // the folder it points to; listFiles may return null, which is checked below.
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            var children = file.listFiles();
            if (children != null) {
                for (var child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
