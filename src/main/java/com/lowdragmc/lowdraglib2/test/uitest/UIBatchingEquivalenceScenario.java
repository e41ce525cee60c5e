/*
 * Builds a development-only scenario from groups of steps, each of which opens a UI and asks
 * whether drawing it through the UI batcher changes any pixel. Each group runs in a fixed order:
 * its factory builds the UI, opaqueBackdrop paints the root, frames pass, then compare (or legacy
 * or readBack) switches UIDrawBatcher's override, grabs frames and hands pairs to expectSame. The
 * steps share static state. grab records width and height for expectSame and write. freezeClock
 * and thawClock own the saved clock. Draw callbacks write lastReadBack, recordedInScene and
 * sceneScissor, which later steps read back. The teardown resets the override and clock and
 * releases the test textures and the depth copy.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.client.shader.LDLibRenderTypes;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.SceneEditor;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.BlockModelObject;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIBatching;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.styletemplate.MCSprites;
import com.lowdragmc.lowdraglib2.gui.ui.styletemplate.Sprites;
import com.lowdragmc.lowdraglib2.math.Size;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.test.ui.TestScene;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.uitest.capture.FrameCapture;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.TimeSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.neoforge.client.GlStateBackup;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11.GL_FILL;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK;
import static org.lwjgl.opengl.GL11.GL_LINE;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glPolygonMode;
import static org.lwjgl.opengl.GL11.glReadPixels;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;

/// Checks, by reading pixels back, that batching the UI does not change the image:
/// each scene is captured twice immediately and twice batched, and every pixel of the
/// four frames must agree. A difference writes the frames and an amplified diff image
/// and fails, with a count of differing pixels, the largest channel change and where.
///
/// Covered here:
///
/// - the library's demo scenes, the widget gallery under each stylesheet and a list;
/// - items, rotated and scaled cards, opacity groups, nested clipping, z-index,
///   colour tints and the colour picker;
/// - SDF shapes and tiled sprites;
/// - [#thirdPartyScene]: third-party render types, blits, raw GL state changes,
///   [UIBatching#drawImmediately], uploaded and swapped textures;
/// - the tracked test world drawn inside a [Scene] in perspective, orthographic, through a
///   framebuffer and inside a [SceneEditor] with a gizmo, each with a foreign draw inside
///   the scene pass, plus a perspective draw inside a UI texture;
/// - reading colour and depth back in the middle of the frame, inside a scene and inside
///   the UI, raw through GL, through `GlStateManager`, after [UIBatching#flush] and through
///   a copied depth attachment;
/// - every example of the component gallery on its own;
/// - the new SDF and sprite code against their legacy implementations.
@LDLRegisterClient(name = UIBatchingEquivalenceScenario.NAME, group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class UIBatchingEquivalenceScenario implements UIScenario {

    /**
     * Also the registration name in the class annotation, so changing it changes the name the
     * scenario is registered under.
     */
    static final String NAME = "ui_batching_equivalence";
    /// Frames drawn after switching the pipeline before a capture.
    private static final int SETTLE_FRAMES = 3;
    /// The flat backdrop behind every capture, so content that stops drawing cannot pass
    /// as transparent.
    private static final int OPAQUE = 0xFF2B2D30;
    /// The real clock while it is frozen, null otherwise.
    private static TimeSource.NanoTimeSource liveClock;

    /// The component gallery examples, each shown through its toggle and compared on its own.
    static final List<String> EXAMPLES = List.of(
            "button", "label", "text-area", "progress-bar", "item-fluid-slots",
            "toggle", "switch", "selector", "scroller",
            "text-field", "tag-field", "structured-tag-editor", "tree-list", "code-editor",
            "scene", "search-component", "color-selector",
            "tab-view", "scroller-view", "graph-view", "split-view");

    /// Dimensions of the last capture, used to map pixel indices to coordinates.
    private static int width;
    /**
     * Written by every grab and read by expectSame and write, which map a flat pixel index to x
     * and y with them; all arrays compared after a grab are assumed to have that capture's size.
     */
    private static int height;

    @Override
    public void configure(ScenarioOptions options) {
        // Each step may wait up to 60 000 ms and starts with no settle delay; the whole scenario
        // may run 15 * 60 000 = 900 000 ms, fifteen minutes, which the many four-capture groups
        // need.
        options.tags("rendering", "visual")
                .defaultSettleMs(0)
                .defaultTimeoutMs(60_000)
                .scenarioTimeoutMs(15 * 60_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The library's own demo scenes.
        scene(s, "editor", UIRenderBenchScenario::editorScene, UIRenderBenchScenario::showDesign);
        // ctx -> {} is the no-op setup for scenes whose factory already builds everything.
        scene(s, "code", UIRenderBenchScenario::codeScene, ctx -> {});
        scene(s, "graph", UIRenderBenchScenario::graphScene, ctx -> {});

        // The widget gallery under each stylesheet, and a list.
        scene(s, "widgets_modern", ctx -> UIRenderBenchScenario.widgetScene(ctx, StylesheetManager.MODERN), ctx -> {});
        scene(s, "widgets_gdp", ctx -> UIRenderBenchScenario.widgetScene(ctx, StylesheetManager.GDP), ctx -> {});
        scene(s, "widgets_mc", ctx -> UIRenderBenchScenario.widgetScene(ctx, StylesheetManager.MC), ctx -> {});
        scene(s, "list", UIRenderBenchScenario::listScene, ctx -> {});

        // Items, transforms, clip chains and the picker.
        scene(s, "items", UIBatchingEquivalenceScenario::itemScene, ctx -> {});
        scene(s, "transforms", UIBatchingEquivalenceScenario::transformScene, ctx -> {});
        scene(s, "layers", UIBatchingEquivalenceScenario::layerScene, ctx -> {});

        // SDF shapes and sprites.
        scene(s, "sdf_shapes", ctx -> sdfScene(ctx, false), ctx -> {});
        scene(s, "sprites", ctx -> UIRenderBenchScenario.spriteScene(ctx, false), ctx -> {});

        // Arbitrary GUI draws, raw GL state and user geometry.
        scene(s, "third_party", UIBatchingEquivalenceScenario::thirdPartyScene, ctx -> {
            // Runs after the first five frames, so checkDrawVertices only judges the counters
            // gathered from here on through the comparison.
            ThirdPartyRenderTypes.PROBLEMS.clear();
            ThirdPartyRenderTypes.probes = 0;
        }, UIBatchingEquivalenceScenario::checkDrawVertices);

        // The tracked test world drawn between UI elements, in perspective, orthographic,
        // through a framebuffer, and in the scene editor with a transform gizmo.
        worldScene(s, "scene_perspective", ctx -> worldScene(ctx, false, false, true));
        // The flags are fbo, ortho and cache: the perspective scene above uses the cache buffer,
        // this one only the orthographic camera, the next one only the offscreen framebuffer.
        worldScene(s, "scene_ortho", ctx -> worldScene(ctx, false, true, false));
        worldScene(s, "scene_fbo", ctx -> worldScene(ctx, true, false, false));
        worldScene(s, "scene_editor_gizmo", UIBatchingEquivalenceScenario::gizmoScene);

        // A perspective draw with its own projection and model-view matrices inside a UI
        // texture.
        scene(s, "perspective_overlay", UIBatchingEquivalenceScenario::perspectiveScene, ctx -> {});

        // Reading the drawn pixels back while the frame is drawn - inside a world scene and
        // inside the UI.
        readBack(s, "readback_scene_perspective", ctx -> samplingScene(ctx, false), true);
        readBack(s, "readback_scene_ortho", ctx -> samplingScene(ctx, true), true);
        // false here: inside the UI the raw GL reads are only logged, while GlStateManager,
        // flushed and copied reads must still match.
        readBack(s, "readback_ui", UIBatchingEquivalenceScenario::samplingUi, false);

        // The component gallery, one example at a time.
        s.group("component examples", g -> {
            // Waits for the right-hand container before any toggle is looked up, since the example
            // toggles are found by selector inside the open screen.
            g.openScreenTest("component_examples")
                    .awaitScreen(ModularUIScreen.class)
                    .awaitModularUI()
                    .awaitElement("#right_container")
                    // This is what keeps transparent components comparable: see [#opaqueBackdrop].
                    .step("opaque backdrop", UIBatchingEquivalenceScenario::opaqueBackdrop);
            // Each example is switched on with its toggle and given ten frames before its four
            // captures; nothing here switches an earlier example off again.
            for (var example : EXAMPLES) {
                // The selector is built from the name, so "color-selector" looks up
                // #example-color-selector.
                g.step("show " + example, ctx -> ctx.el("#example-" + example).as(Toggle.class)
                                .setValue(true, true))
                        .frames(10);
                // The prefix keeps file names apart from the scene groups, for example
                // example_button_first_diff.png.
                compare(g, "example_" + example);
            }
            g.closeScreen();
        });

        // The new SDF and sprite code must draw what the legacy implementations drew,
        // immediately and batched.
        legacy(s, "legacy sdf rect", "sdf", ctx -> sdfScene(ctx, true), UIBatchingEquivalenceScenario::useSdf);
        // Each factory builds the legacy variant first; the consumer later swaps the same elements
        // between implementations, so all three captures share one layout.
        legacy(s, "legacy tiled sprite", "sprite", ctx -> UIRenderBenchScenario.spriteScene(ctx, true),
                UIRenderBenchScenario::useSprites);

        // Restore the default pipeline and the live clock, and release the test textures.
        s.teardown("default pipeline, live clock and test textures", ctx -> {
            UIDrawBatcher.setOverride(null);
            // Also needed after a step that failed between freezeClock and its own thawClock.
            thawClock();
            var textures = Minecraft.getInstance().getTextureManager();
            // Released without a check, as no field holds the swapped texture; each swapped draw
            // also releases it itself.
            textures.release(SWAPPED);
            // Cleared after release, so a later run of uploaded creates and registers a fresh
            // texture.
            if (dynamic != null) {
                textures.release(DYNAMIC);
                dynamic = null;
            }
            // Cleared so that ensureDepthCopy allocates a new copy on the next run.
            if (depthCopy != null) {
                depthCopy.destroyBuffers();
                depthCopy = null;
            }
        });
    }

    /// Replaces Minecraft's nanosecond clock with one that always returns the moment it
    /// was frozen, so animations and carets look the same in every capture.
    /// Does nothing if the clock is already frozen.
    static void freezeClock() {
        // A second freeze keeps the first frozen moment; overwriting liveClock would lose the real
        // clock for good.
        if (liveClock != null) return;
        liveClock = Util.timeSource;
        // Read once here, so the lambda returns this single value on every call.
        long now = liveClock.getAsLong();
        Util.timeSource = () -> now;
    }

    /// Restores the live clock if it was frozen.
    static void thawClock() {
        // Returns without touching Util.timeSource when nothing is frozen, so every cleanup path
        // can call it unconditionally.
        if (liveClock == null) return;
        Util.timeSource = liveClock;
        liveClock = null;
    }

    /// Opens `name`, captures it drawn by the legacy implementation with batching off,
    /// then drawn by the new implementation immediately and batched, and requires both
    /// to match the legacy capture.
    private static void legacy(ScenarioBuilder s, String group, String name,
                               Function<TestContext, ModularUI> factory,
                               BiConsumer<TestContext, Boolean> use) {
        // Order matters: ten frames, freeze and force immediate drawing with the legacy code,
        // capture the reference, switch to the new code, compare, then switch batching on and
        // compare again against the same reference.
        s.group(group, g -> g.openModularUI(name + "_legacy", factory)
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                .step("opaque backdrop", UIBatchingEquivalenceScenario::opaqueBackdrop)
                .frames(10)
                .step("immediate, legacy " + name, ctx -> {
                    // Freeze the clock so animations do not move between captures.
                    freezeClock();
                    // Batching off, so the reference frame is the legacy code drawn immediately.
                    UIDrawBatcher.setOverride(false);
                    // true selects the legacy implementation; the new code is chosen two steps
                    // later with false.
                    use.accept(ctx, true);
                }).frames(SETTLE_FRAMES)
                .step("capture legacy " + name, ctx -> ctx.put("legacy_ref", grab()))
                // The new code drawn immediately must reproduce the legacy image.
                .step("immediate, new " + name, ctx -> use.accept(ctx, false)).frames(SETTLE_FRAMES)
                .step("new " + name + " matches legacy drawn immediately", ctx -> {
                    // The stored reference is the raw int[] from grab, compared against a fresh
                    // capture taken after the settle frames.
                    expectSame(ctx, name + "_legacy_vs_new_immediate", (int[]) ctx.get("legacy_ref"), grab());
                })
                // ...and batching the same new code must not change that.
                .step("batched, new " + name, ctx -> UIDrawBatcher.setOverride(true)).frames(SETTLE_FRAMES)
                .step("batched " + name + " matches legacy", ctx -> {
                    expectSame(ctx, name + "_legacy_vs_new_batched", (int[]) ctx.get("legacy_ref"), grab());
                })
                .step("release", ctx -> {
                    // Drops the reference image and hands pipeline and clock back for the
                    // following groups.
                    ctx.state().remove("legacy_ref");
                    UIDrawBatcher.setOverride(null);
                    thawClock();
                })
                .closeScreen());
    }

    /// Opens `name`, runs `setup`, and compares the UI drawn immediately and batched.
    static void scene(ScenarioBuilder s, String name, Function<TestContext, ModularUI> factory,
                      Consumer<TestContext> setup) {
        // No verify step, so only the pixel comparison decides.
        scene(s, name, factory, setup, null);
    }

    /**
     * Five frames before setup give the opened UI a first layout; the thirty frames after the
     * backdrop let it settle before compare freezes the clock.
     */
    private static void scene(ScenarioBuilder s, String name, Function<TestContext, ModularUI> factory,
                              Consumer<TestContext> setup, @Nullable Consumer<TestContext> verify) {
        s.group(name, g -> {
            // The factory's name doubles as the group name and as the prefix of every capture
            // label.
            g.openModularUI(name, factory)
                    .awaitScreen(ModularUIScreen.class).awaitModularUI()
                    .frames(5)
                    .step("set up " + name, setup)
                    // Without it a transparent root shows whatever was behind the UI.
                    .step("opaque backdrop", UIBatchingEquivalenceScenario::opaqueBackdrop)
                    .frames(30);
            compare(g, name);
            // Scene-specific checks after the comparison.
            if (verify != null) g.step("verify " + name, verify);
            // Closing the screen ends the group, so the next group opens its own UI.
            g.closeScreen();
        });
    }

    /**
     * Reads counters that the ThirdPartyRenderTypes draws accumulated since the setup step reset
     * them, across both immediate and batched frames.
     */
    private static void checkDrawVertices(TestContext ctx) {
        int probes = ThirdPartyRenderTypes.probes;
        List<String> problems = ThirdPartyRenderTypes.PROBLEMS;
        // probes counts how often a custom DrawBounds was asked; zero would mean the bounded paths
        // were never exercised.
        ctx.check("third_party: a custom DrawBounds was consulted", probes > 0, "> 0", probes);
        // The detail gives the problem count and at most three distinct messages, so one repeated
        // problem shows once.
        ctx.check("third_party: DrawVertices kept its contract", problems.isEmpty(), "no problems",
                problems.size() + " " + problems.stream().distinct().limit(3).toList());
        // Short-circuits: with no probes, keptViewRefused is not asked at all.
        ctx.check("third_party: DrawVertices refuses reads once DrawBounds#compute returned",
                probes > 0 && ThirdPartyRenderTypes.keptViewRefused());
    }

    /// Like [#scene], for a UI holding a 3D scene: waits for the scene to compile, and
    /// requires that nothing was recorded into a batch while the scene drew.
    private static void worldScene(ScenarioBuilder s, String name, Function<TestContext, ModularUI> factory) {
        // Like scene, but with a readiness wait instead of a setup step and a check on
        // recordedInScene after the comparison.
        s.group(name, g -> {
            g.openModularUI(name, factory)
                    .awaitScreen(ModularUIScreen.class).awaitModularUI()
                    .step("opaque backdrop", UIBatchingEquivalenceScenario::opaqueBackdrop)
                    .waitUntil("the scene is ready", ctx -> {
                        // The factory stored the Scene under SCENE; a missing renderer or one
                        // still compiling keeps the wait going.
                        var scene = (Scene) ctx.get(SCENE);
                        return scene.getRenderer() != null && !scene.getRenderer().isCompiling();
                    })
                    .frames(30)
                    .step("forget earlier frames", ctx -> recordedInScene = false);
            compare(g, name);
            g.check(name + ": nothing was recorded while the 3D scene drew", ctx -> !recordedInScene)
                    .step("release", ctx -> {
                        // sceneScissor holds whatever the last foreignScenePass wrote, or its
                        // initial text if the scene never drew.
                        ctx.log("%s: %s inside the scene".formatted(name, sceneScissor));
                        // Removes the scene so a later group's readiness wait does not find this
                        // one.
                        ctx.state().remove(SCENE);
                    })
                    .closeScreen();
        });
    }

    /// Opens `name`, whose UI reads the framebuffer back while it is drawn, and requires
    /// the batched reads to return what the immediate reads returned. The raw GL reads only
    /// have to match when `rawMustMatch` is set.
    private static void readBack(ScenarioBuilder s, String name, Function<TestContext, ModularUI> factory,
                                 boolean rawMustMatch) {
        // The read-back comparison runs first and the full pixel comparison afterwards on the same
        // UI.
        s.group(name, g -> {
            g.openModularUI(name, factory)
                    .awaitScreen(ModularUIScreen.class).awaitModularUI()
                    .step("opaque backdrop", UIBatchingEquivalenceScenario::opaqueBackdrop)
                    .waitUntil("the content is ready", ctx -> {
                        // Only samplingScene stores a scene; samplingUi stores none, and a missing
                        // scene counts as ready at once.
                        var scene = ctx.state().containsKey(SCENE) ? (Scene) ctx.get(SCENE) : null;
                        return scene == null || scene.getRenderer() != null && !scene.getRenderer().isCompiling();
                    })
                    .frames(30)
                    .step(name + ": immediate", ctx -> {
                        freezeClock();
                        UIDrawBatcher.setOverride(false);
                        // Cleared, so any value found after the settle frames was written while
                        // drawing immediately.
                        lastReadBack = null;
                    }).frames(SETTLE_FRAMES)
                    .step(name + ": keep the immediate read-back", ctx -> ctx.put(name + "_off", lastReadBack))
                    .step(name + ": batched", ctx -> {
                        UIDrawBatcher.setOverride(true);
                        // Cleared again, so the value read next must come from a batched frame.
                        lastReadBack = null;
                    }).frames(SETTLE_FRAMES)
                    .step(name + ": batched read-back equals immediate", ctx -> {
                        try {
                            var off = (ReadBack) ctx.get(name + "_off");
                            var on = lastReadBack;
                            // A null on either side means the read callback never ran in that
                            // mode, and comparing the arrays would be meaningless.
                            ctx.require(name + ": both modes read the framebuffer back", off != null && on != null);
                            // For the scene, covered counts pixels changed by the scene content;
                            // for the UI, pixels unlike the first one read.
                            ctx.check(name + ": the read covers what was drawn just before it", off.covered() > 0,
                                    "> 0", off.covered());
                            // Each count is the number of differing samples out of 4096; a depth
                            // copy missing in only one mode counts as all differing.
                            int stateColor = differing(off.stateColor(), on.stateColor());
                            int stateDepth = differing(off.stateDepth(), on.stateDepth());
                            int copiedDepth = differing(off.copiedDepth(), on.copiedDepth());
                            int rawColor = differing(off.rawColor(), on.rawColor());
                            int rawDepth = differing(off.rawDepth(), on.rawDepth());
                            int flushedColor = differing(off.flushedColor(), on.flushedColor());
                            ctx.log("%s: differing samples of %d - GlStateManager colour %d, depth %d; depth copied through RenderTarget %d; raw GL colour %d, depth %d; raw GL colour after UIBatching.flush %d"
                                    .formatted(name, off.rawColor().length, stateColor, stateDepth, copiedDepth,
                                            rawColor, rawDepth, flushedColor));
                            // Checked in both read-back groups, unlike the raw reads before the
                            // flush.
                            ctx.check(name + ": raw GL colour read after UIBatching.flush", flushedColor == 0,
                                    0, flushedColor);
                            ctx.check(name + ": colour read through GlStateManager", stateColor == 0, 0, stateColor);
                            ctx.check(name + ": depth read through GlStateManager", stateDepth == 0, 0, stateDepth);
                            ctx.check(name + ": depth copied through RenderTarget", copiedDepth == 0, 0, copiedDepth);
                            if (rawMustMatch) {
                                ctx.check(name + ": colour read with raw GL", rawColor == 0, 0, rawColor);
                                ctx.check(name + ": depth read with raw GL", rawDepth == 0, 0, rawDepth);
                            }
                        } finally {
                            // Cleans up even when require fails, so the next group starts with the
                            // default pipeline and a live clock.
                            ctx.state().remove(name + "_off");
                            UIDrawBatcher.setOverride(null);
                            thawClock();
                        }
                    });
            // The pixel comparison runs only after the read-back checks; the UI keeps reading back
            // during these frames too.
            compare(g, name);
            // SCENE is removed even when samplingUi stored none.
            g.step("release", ctx -> ctx.state().remove(SCENE)).closeScreen();
        });
    }

    /// Gives the open UI an opaque backdrop, see [#opaqueBackdrop(ModularUI)].
    static void opaqueBackdrop(TestContext ctx) {
        // Fails through requireUI when no modular UI is open.
        opaqueBackdrop(ctx.requireUI());
    }

    /// Gives the root element an opaque background unless it already has one, so
    /// transparent content is compared against a fixed colour.
    static void opaqueBackdrop(ModularUI ui) {
        var root = ui.ui.rootElement;
        // Compared by identity with EMPTY, so any other background, even a transparent one, is
        // left alone.
        if (root.getStyle().backgroundTexture() == IGuiTexture.EMPTY) {
            // One fixed colour, so two frames where the content vanished do not both show the same
            // transparent gap.
            root.style(style -> style.backgroundTexture(new ColorRectTexture(OPAQUE)));
        }
    }

    /// What one phase cost, measured from the draws the scenario actually issued.
    private record Counts(double draws, double commands, double batches) {
        /**
         * Averages the per-frame statistics the profiler recorded over the settle frames into
         * three means.
         */
        static Counts of(UIRenderProfiler.Result result) {
            return new Counts(UIRenderProfiler.Result.stats(result.drawCalls()).mean(),
                    UIRenderProfiler.Result.stats(result.batchedCommands()).mean(),
                    UIRenderProfiler.Result.stats(result.batches()).mean());
        }
    }

    /// Grabs the frame with batching off, on, off again and on again, and requires all
    /// four to be the same image.
    ///
    /// The two immediate frames must match each other, so a difference between an
    /// immediate and a batched frame can only come from batching.
    static void compare(ScenarioBuilder g, String name) {
        // State keys are prefixed with the group name, so groups never read each other's frames.
        String off1 = name + "_off1";
        String off2 = name + "_off2";
        String on1 = name + "_on1";
        g.step(name + ": immediate", ctx -> {
            // Animations must not move between captures.
            freezeClock();
            UIDrawBatcher.setOverride(false);
            // Profiling spans the settle frames and stops at the capture step, so Counts averages
            // exactly those frames.
            UIRenderProfiler.start(false);
        }).frames(SETTLE_FRAMES)
                .step(name + ": capture immediate", ctx -> {
                    // Stops the profiler before the grab, so the capture is not counted.
                    ctx.put(name + "_off_counts", Counts.of(UIRenderProfiler.stop()));
                    ctx.put(off1, grab());
                })
                .step(name + ": batched", ctx -> {
                    UIDrawBatcher.setOverride(true);
                    // A second profiling window for the batched frames; the second pair of
                    // captures is not profiled.
                    UIRenderProfiler.start(false);
                }).frames(SETTLE_FRAMES)
                .step(name + ": capture batched", ctx -> {
                    ctx.put(name + "_on_counts", Counts.of(UIRenderProfiler.stop()));
                    ctx.put(on1, grab());
                })
                .step(name + ": immediate again", ctx -> {
                    // Back to immediate: a second immediate frame that differs from the first
                    // points at unstable content rather than batching.
                    UIDrawBatcher.setOverride(false);
                }).frames(SETTLE_FRAMES)
                .step(name + ": capture immediate again", ctx -> {
                    ctx.put(off2, grab());
                })
                .step(name + ": batched again", ctx -> {
                    UIDrawBatcher.setOverride(true);
                }).frames(SETTLE_FRAMES)
                .step(name + ": batched frames equal immediate frames", ctx -> {
                    int[] a1 = (int[]) ctx.get(off1);
                    int[] b1 = (int[]) ctx.get(on1);
                    int[] a2 = (int[]) ctx.get(off2);
                    // The fourth frame is grabbed in this step, after the settle frames of the
                    // batched-again step.
                    int[] b2 = grab();
                    try {
                        // Whatever batching does, the same frame renders the same.
                        expectSame(ctx, name + "_still", a1, a2);
                        // The leak check: batched frames must look like immediate ones.
                        expectSame(ctx, name + "_first", a1, b1);
                        expectSame(ctx, name + "_second", a2, b2);
                        // The batched frames must actually have been batched.
                        var off = (Counts) ctx.get(name + "_off_counts");
                        var on = (Counts) ctx.get(name + "_on_counts");
                        ctx.log("%s: draw calls %.1f immediate -> %.1f batched (%.1f draws recorded into %.1f batches)"
                                .formatted(name, off.draws(), on.draws(), on.commands(), on.batches()));
                        // Only commands are required; equal draw call counts in both modes are
                        // logged, not failed.
                        ctx.check(name + ": the batched frames recorded draws", on.commands() > 0);
                    } finally {
                        // The finally clears state, override and clock even when a check throws.
                        ctx.state().remove(off1);
                        ctx.state().remove(on1);
                        ctx.state().remove(off2);
                        ctx.state().remove(name + "_off_counts");
                        ctx.state().remove(name + "_on_counts");
                        UIDrawBatcher.setOverride(null);
                        thawClock();
                    }
                });
    }

    /// Captures the frame as RGBA pixels and keeps its size, since the image is closed
    /// before returning.
    static int[] grab() {
        // Reads the current frame; the image is closed whatever happens, so its pixels are copied
        // out before return.
        var image = FrameCapture.grab();
        try {
            width = image.getWidth();
            height = image.getHeight();
            // Returned as packed ints; only equality and per-byte differences are used, so the
            // channel order does not matter here.
            return image.getPixelsRGBA();
        } finally {
            FrameCapture.closeQuietly(image);
        }
    }

    private static void expectSame(TestContext ctx, String label, int[] expected, int[] actual) {
        // Uses the running scenario's name as the screenshot subfolder.
        expectSame(ctx, ctx.scenarioName(), label, expected, actual);
    }

    /// Fails when `actual` differs from `expected`, and writes the two frames and an
    /// amplified diff so the difference can be seen instead of described.
    static void expectSame(TestContext ctx, String scenario, String label, int[] expected, int[] actual) {
        // Same length is all that is checked; both arrays are assumed to share the last capture's
        // width.
        ctx.require(label + ": frames have the same size", expected.length == actual.length);
        int changed = 0;
        int maxDelta = 0;
        // The box starts inverted, MAX_VALUE against -1, so the first differing pixel sets all
        // four bounds.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = -1;
        int y1 = -1;
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] == actual[i]) continue;
            changed++;
            // The largest change of any channel.
            for (int shift = 0; shift < 32; shift += 8) {
                // Compares each of the four bytes; 0xFF102030 against 0xFF10203A gives a largest
                // delta of 10 in the lowest byte.
                maxDelta = Math.max(maxDelta, Math.abs((expected[i] >>> shift & 0xFF) - (actual[i] >>> shift & 0xFF)));
            }
            // Row-major: with a width of 854, index 1000 is x = 146, y = 1.
            int x = i % width;
            int y = i / width;
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
        }
        // Files are written only on failure; a passing comparison leaves no images.
        if (changed > 0) {
            Path dir = ctx.outDir().resolve("screenshots").resolve(scenario);
            write(dir.resolve(label + "_expected.png"), expected, null);
            write(dir.resolve(label + "_actual.png"), actual, null);
            // expected as the first argument, so the diff shows the expected frame darkened under
            // the red marks.
            write(dir.resolve(label + "_diff.png"), expected, actual);
            // Attaches the diff, not the two frames, to the result.
            ctx.attach(label + "_diff", dir.resolve(label + "_diff.png").toString());
            ctx.log("%s: %d pixels differ, max channel delta %d, within x=[%d,%d] y=[%d,%d]"
                    .formatted(label, changed, maxDelta, x0, x1, y0, y1));
        }
        // The detail gives the number of differing pixels; any nonzero count fails.
        ctx.check(label + ": identical pixels", changed == 0, 0, changed);
    }

    /// Writes `pixels` as an image, or, when `other` is given, a diff: red where the two
    /// differ and the darkened first image elsewhere.
    private static void write(Path path, int[] pixels, int[] other) {
        // Sized from the last grab, as are the arrays passed in.
        var image = new NativeImage(width, height, false);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    int p = pixels[i];
                    if (other != null) {
                        // 0xFF0000FF is red with NativeImage's ABGR order. Otherwise each channel
                        // is quartered and alpha forced opaque: 0xFF8040C0 shifts to 0xFFE01030
                        // and the mask keeps 0x201030, which gives 0xFF201030.
                        p = other[i] != p ? 0xFF0000FF : 0xFF000000 | (p >> 2) & 0x3F3F3F;
                    }
                    image.setPixelRGBA(x, y, p);
                }
            }
            // An IOException becomes an unchecked exception carrying the path, which fails the
            // step.
            FrameCapture.write(image, path);
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + path, e);
        } finally {
            // Closes the native image even when writing fails.
            image.close();
        }
    }

    /**
     * Thirty-six stacks, some with counts above one (64, 12, 32, 7, 3); itemScene copies them
     * before any change.
     */
    private static final List<ItemStack> STATIC_ITEMS = List.of(
            new ItemStack(Items.STONE),
            new ItemStack(Items.GRANITE),
            new ItemStack(Items.OAK_PLANKS),
            new ItemStack(Items.OAK_LOG),
            new ItemStack(Items.BRICKS),
            new ItemStack(Items.BOOKSHELF),
            new ItemStack(Items.GLASS),
            new ItemStack(Items.OAK_LEAVES),
            new ItemStack(Items.GRASS_BLOCK),
            new ItemStack(Items.CRAFTING_TABLE),
            new ItemStack(Items.FURNACE),
            new ItemStack(Items.CHEST),
            new ItemStack(Items.DIAMOND, 64),
            new ItemStack(Items.IRON_INGOT, 12),
            new ItemStack(Items.GOLD_INGOT, 1),
            new ItemStack(Items.EMERALD, 1),
            new ItemStack(Items.STICK, 3),
            new ItemStack(Items.APPLE, 1),
            new ItemStack(Items.BREAD, 1),
            new ItemStack(Items.IRON_SWORD, 1),
            new ItemStack(Items.DIAMOND_PICKAXE, 1),
            new ItemStack(Items.BOW, 1),
            new ItemStack(Items.ARROW, 32),
            new ItemStack(Items.BOOK, 1),
            new ItemStack(Items.REDSTONE, 1),
            new ItemStack(Items.COAL, 7),
            new ItemStack(Items.OAK_DOOR, 1),
            new ItemStack(Items.TORCH, 1),
            new ItemStack(Items.RED_WOOL, 1),
            new ItemStack(Items.WHITE_STAINED_GLASS, 1),
            new ItemStack(Items.ICE, 1),
            new ItemStack(Items.SLIME_BLOCK, 1),
            new ItemStack(Items.SHIELD, 1),
            new ItemStack(Items.WATER_BUCKET, 1),
            new ItemStack(Items.TNT, 1),
            new ItemStack(Items.ANVIL, 1));

    /// Many [ItemStackTexture]s with names, over two kinds of background.
    private static ModularUI itemScene(TestContext ctx) {
        // Wrapping rows of 56 by 30 cells, each an item icon and its name.
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(2)
                .gapAll(2));
        // 96 cells cycle through the 36 stacks: all of them twice, then the first 24 a third time.
        for (int i = 0; i < 96; i++) {
            // Copied, so the shared stacks are not changed.
            var stack = STATIC_ITEMS.get(i % STATIC_ITEMS.size()).copy();
            // Some damaged tools, so damage bars are drawn too.
            if (i % 7 == 3 && stack.isDamageableItem()) {
                // A third of the maximum damage, rounded down by integer division.
                stack.setDamageValue(stack.getMaxDamage() / 3);
            }
            var cell = new UIElement();
            // Alternates the border sprite with an SDF rect, so cells switch background kind one
            // after another.
            IGuiTexture background = i % 2 == 0 ? Sprites.BORDER : SDFRectTexture.of(0xFF3C3F41);
            cell.layout(layout -> layout.width(56).height(30).paddingAll(2));
            cell.style(style -> style.backgroundTexture(background));
            var icon = new UIElement();
            icon.layout(layout -> layout.width(16).height(16));
            // Each icon gets its own texture over its own copied stack.
            icon.style(style -> style.backgroundTexture(new ItemStackTexture(stack)));
            // The label shows the hover name as plain text.
            cell.addChildren(icon, new Label().setText(stack.getHoverName().getString()));
            root.addChild(cell);
        }
        // Hands the root to the shared themed wrapper that the bench scenario's scenes also use.
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /**
     * A 110 wide column of label, button, toggle and progress bar; the index picks the background
     * and the progress.
     */
    private static UIElement card(int index) {
        var card = new UIElement();
        card.layout(layout -> layout
                .width(110)
                .paddingAll(4)
                .gapAll(2));
        // Even cards use a rounded SDF rect with a one-unit border, odd cards the border sprite.
        card.style(style -> style.backgroundTexture(index % 2 == 0
                ? new SDFRectTexture()
                .setColor(0xE0404650)
                .setRadius(5)
                .setStroke(1)
                .setBorderColor(0xFF8090A0)
                : Sprites.BORDER));
        card.addChildren(
                new Label().setText("Card " + index),
                new Button().setText("Press " + index),
                new Toggle().setText("toggle"),
                new ProgressBar().setProgress((index % 5) / 5f));
        return card;
    }

    /// Cards under rotation, scaling and negative margins.
    static ModularUI transformScene(TestContext ctx) {
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(20)
                .gapAll(6));
        // Eight rotations and five scales; since 8 and 5 share no factor, each of the 40 cards
        // gets a different pair.
        float[] rotations = {0, 15, 45, 90, -30, 180, 7.5f, -60};
        float[] scales = {1, 0.75f, 1.25f, 0.5f, 1.5f};
        for (int i = 0; i < 40; i++) {
            var card = card(i);
            float rotation = rotations[i % rotations.length];
            float scale = scales[i % scales.length];
            // rotation and scale are fresh locals per iteration, which the lambda captures.
            card.style(style -> style.transform2D(new Transform2D().rotation(rotation).scale(scale)));
            // Pulled over their neighbour.
            if (i % 4 == 1) card.layout(layout -> layout.marginLeft(-40));
            root.addChild(card);
        }
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /// Stacking contexts: mixed opacity, nested overflow clipping, z-index, colour tints
    /// and the colour picker.
    static ModularUI layerScene(TestContext ctx) {
        // Four sections share one wrapping row: opacity groups, nested clips, a z-indexed stack
        // and tinted cards, then the picker and a text field.
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(10)
                .gapAll(10));

        // Opacity groups.
        for (int i = 0; i < 6; i++) {
            var group = new UIElement();
            group.layout(layout -> layout.width(150).paddingAll(4).gapAll(3));
            // Opacity rises by 0.1 per group, from 0.3 to 0.8 at i = 5.
            float opacity = 0.3f + 0.1f * i;
            group.style(style -> style.opacity(opacity).backgroundTexture(SDFRectTexture.of(0xFF506070)));
            // Card indices overlap between groups, so group 0 holds cards 0 and 1 and group 1
            // cards 1 and 2; the pairs are separate element objects.
            group.addChildren(card(i), card(i + 1));
            root.addChild(group);
        }

        // Nested overflow clipping - content clipped by an element that is itself
        // clipped by another.
        for (int i = 0; i < 6; i++) {
            var outer = new UIElement();
            outer.layout(layout -> layout.width(120).height(90).paddingAll(4));
            outer.style(style -> style.overflowVisible(false).backgroundTexture(Sprites.BORDER));
            var inner = new UIElement();
            // shift grows by 12; at i = 5 it is 60, so the inner box sits 30 left and 20 up of its
            // place.
            int shift = i * 12;
            // Negative margins push the inner box out of the outer one.
            inner.layout(layout -> layout
                    .width(140)
                    .height(120)
                    .marginLeft(-shift / 2f)
                    .marginTop(-shift / 3f)
                    .paddingAll(3));
            // The inner box is 140 by 120 inside a 120 by 90 outer box, so it overflows even at
            // shift 0 and both clips apply.
            inner.style(style -> style.overflowVisible(false).backgroundTexture(SDFRectTexture.of(0xFF2F3F4F)));
            inner.addChildren(card(10 + i),
                    new Label().setText("clipped text that runs well past the edge " + i));
            outer.addChild(inner);
            root.addChild(outer);
        }

        // z-index among absolutely positioned cards.
        var stack = new UIElement();
        stack.layout(layout -> layout.width(300).height(200));
        stack.style(style -> style.backgroundTexture(SDFRectTexture.of(0xFF202830)));
        // The z-index order differs from the child order, and the card with -1 is added fourth.
        int[] zIndices = {0, 2, 1, -1, 3};
        for (int i = 0; i < zIndices.length; i++) {
            var card = card(20 + i);
            int z = zIndices[i];
            int offset = i * 30;
            // Offsets step 30 across and 15 down: left 0, 30, 60, 90, 120 and top 0, 15, 30, 45,
            // 60, so the cards overlap.
            card.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(offset).top(offset / 2f));
            card.style(style -> style.zIndex(z));
            stack.addChild(card);
        }
        root.addChild(stack);

        // Colour tints.
        for (int i = 0; i < 4; i++) {
            var c = card(30 + i);
            // The third tint has alpha 0x80, so it tests a translucent tint as well as colour.
            int color = new int[]{0xFFFF8080, 0xFF80FF80, 0x808080FF, 0xFFFFFFFF}[i];
            c.style(style -> style.color(color));
            root.addChild(c);
        }

        // The colour picker.
        var picker = new ColorSelector();
        picker.layout(layout -> layout.width(200).height(160));
        // Set before the picker is added to the tree.
        picker.setColor(0xFF3A7BD5);
        root.addChild(picker);
        root.addChild(new TextField().setText("a text field"));
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /// One shape, drawn by both the new and the legacy implementation from exactly the
    /// same numbers.
    private record SdfSpec(int color, int border, float stroke, Vector4f radius, float width, float height,
                           float rotation) {}

    /**
     * 72 shapes built only from the arrays below, so the new and legacy passes get identical
     * inputs.
     */
    private static List<SdfSpec> sdfSpecs() {
        var specs = new ArrayList<SdfSpec>();
        // Includes translucent colours such as 0x80FFFFFF and 0x40000000.
        int[] colors = {0xFFE06C75, 0x80FFFFFF, 0xFF61AFEF, 0x40000000, 0xFF98C379, 0xC0C678DD};
        // Fractional strokes as well as none.
        float[] strokes = {0, 0.5f, 1, 2.5f};
        // Uniform, per-corner and over-half-the-side radii.
        Vector4f[] radii = {
                new Vector4f(0, 0, 0, 0),
                new Vector4f(3, 3, 3, 3),
                new Vector4f(8, 8, 8, 8),
                new Vector4f(40, 40, 40, 40),
                new Vector4f(0, 6, 0, 6),
                new Vector4f(2, 4, 8, 16)};
        // Rotation index (i / 3) % 6, so shapes 9 to 11 turn 30 degrees and 15 to 17 turn -45.
        float[] rotations = {0, 0, 0, 30, 0, -45};
        // Border 0xFF000000 | (i * 0x1F3D5B) & 0xFFFFFF gives 0xFF3E7AB6 at i = 2; radii step
        // every two shapes; shape 3 is 18 + 3 * 7.25 = 39.75 wide and 10 + 3 * 5.5 = 26.5 high, so
        // the 40 radius exceeds half of every side.
        for (int i = 0; i < 72; i++) {
            // Sizes off whole pixels.
            specs.add(new SdfSpec(
                    colors[i % colors.length],
                    0xFF000000 | (i * 0x1F3D5B) & 0xFFFFFF,
                    strokes[i % strokes.length],
                    radii[(i / 2) % radii.length],
                    18 + (i % 5) * 7.25f,
                    10 + (i % 4) * 5.5f,
                    rotations[(i / 3) % rotations.length]));
        }
        return specs;
    }

    /// A panel of SDF rectangles with varied colours, strokes, radii, sizes and rotations,
    /// drawn by the legacy or the new implementation.
    private static ModularUI sdfScene(TestContext ctx, boolean legacy) {
        // The root padding of 6.5 keeps every shape off whole pixels too.
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(6.5f));
        // Built once, and kept in state together with the elements so useSdf can swap textures
        // later without a rebuild.
        var specs = sdfSpecs();
        var elements = new ArrayList<UIElement>();
        for (int i = 0; i < specs.size(); i++) {
            var spec = specs.get(i);
            var element = new UIElement();
            // A fractional margin on most shapes.
            float margin = i % 3 == 0 ? 0 : 1.5f;
            // Shapes with i % 3 == 0 get no margin, the rest 1.5.
            element.layout(layout -> layout.width(spec.width()).height(spec.height()).marginAll(margin));
            // Shapes with rotation 0 get no transform at all, not a zero rotation.
            if (spec.rotation() != 0) {
                element.style(style -> style.transform2D(new Transform2D().rotation(spec.rotation())));
            }
            // The index label lets a diff image be matched back to its spec.
            element.addChild(new Label().setText(Integer.toString(i)));
            elements.add(element);
            root.addChild(element);
        }
        // useSdf reads these two keys, so it must run after this factory in the same context.
        ctx.put("sdf_elements", elements);
        ctx.put("sdf_specs", specs);
        // Applies the first implementation before the UI is returned, so the first frame already
        // draws it.
        useSdf(ctx, legacy);
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /// Puts the same shapes, drawn by the chosen implementation, behind the same elements.
    private static void useSdf(TestContext ctx, boolean legacy) {
        // Unchecked casts of what sdfScene stored; both lists share the same indices.
        var elements = (List<UIElement>) ctx.get("sdf_elements");
        var specs = (List<SdfSpec>) ctx.get("sdf_specs");
        for (int i = 0; i < elements.size(); i++) {
            var spec = specs.get(i);
            // Each texture gets its own Vector4f copy of the spec's radius, so neither
            // implementation holds the spec's vector.
            IGuiTexture texture = legacy
                    ? new LegacySdfRectTexture(spec.color(), spec.border(), spec.stroke(), new Vector4f(spec.radius()))
                    : new SDFRectTexture()
                    .setColor(spec.color())
                    .setBorderColor(spec.border())
                    .setStroke(spec.stroke())
                    .setRadius(new Vector4f(spec.radius()));
            // texture is a fresh local per iteration, so each element keeps its own shape.
            elements.get(i).style(style -> style.backgroundTexture(texture));
        }
    }

    /// A texture whose pixels are rewritten and uploaded between two draws.
    private static final ResourceLocation DYNAMIC = LDLib2.id("uitest/batching_dynamic");
    /// A location re-registered with another texture between two draws.
    private static final ResourceLocation SWAPPED = LDLib2.id("uitest/batching_swapped");
    /**
     * Created lazily by the first uploaded draw and kept until the teardown releases it.
     */
    private static DynamicTexture dynamic;

    /// State key of the scene under test.
    private static final String SCENE = "equivalence_scene";

    /// Third-party render types, a blit, raw shader colour and colour-mask changes,
    /// [UIBatching#drawImmediately] nested, uploaded and swapped textures, and tiled
    /// sprites, on overlapping cells.
    private static ModularUI thirdPartyScene(TestContext ctx) {
        // Sixty overlapping cells, each drawing its background through one of twelve third-party
        // paths.
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(6)
                .gapAll(4));
        // A 16 by 16 region at (0, 48) of the MC sprite sheet with a two-unit border, repeated
        // over the cell.
        var tiled = SpriteTexture.of(MCSprites.MC)
                .setSprite(0, 48, 16, 16).setBorder(2).setWrapMode(SpriteTexture.WrapMode.REPEAT);
        // i % 12 picks the path, so each of the twelve kinds appears five times.
        for (int i = 0; i < 60; i++) {
            // The colour varies per cell with full alpha; i = 1 gives 0xFF3C6EF3.
            int color = 0xFF000000 | (i * 0x3C6EF3) & 0xFFFFFF;
            IGuiTexture texture = switch (i % 12) {
                // Quads written straight into third-party render types; the unbounded one
                // translucent.
                case 0 -> quad(ThirdPartyRenderTypes.UNMARKED, color);
                case 1 -> quad(ThirdPartyRenderTypes.MARKED, color);
                // Masking with 0xA0FFFFFF lowers the opaque alpha to 0xA0 while the RGB stays.
                case 2 -> quad(ThirdPartyRenderTypes.UNBOUNDED, color & 0xA0FFFFFF);
                case 3 -> quad(ThirdPartyRenderTypes.PADDED, color);
                // A blit and text through GuiGraphics.
                case 4 -> (context, mx, my, x, y, w, h, pt) -> {
                    // Copies a cell-sized region from the top-left of the sprite sheet, declared
                    // as 128 by 128.
                    context.blit(MCSprites.MC, (int) x, (int) y, 0f, 0f, (int) w, (int) h, 128, 128);
                    context.drawString(Minecraft.getInstance().font, "blit", (int) x + 2, (int) y + 2, 0xFFFFFF00);
                };
                // A shader colour set and restored around a flushed fill.
                case 5 -> (context, mx, my, x, y, w, h, pt) -> {
                    // Flushes before the shader colour changes, so earlier pending draws are not
                    // tinted, and again after the fill so it is drawn with the tint before it is
                    // reset.
                    context.flush();
                    RenderSystem.setShaderColor(1, 0.6f, 0.3f, 1);
                    context.fill((int) x, (int) y, (int) (x + w), (int) (y + h), 0xFFFFFFFF);
                    context.flush();
                    // Restores white, so later draws are not tinted.
                    RenderSystem.setShaderColor(1, 1, 1, 1);
                };
                case 6 -> uploaded(color);
                // The legacy tiled sprite path.
                case 7 -> LegacySpriteTexture.of(tiled);
                // A colour-mask change boxed in UIBatching#drawImmediately.
                case 8 -> (context, mx, my, x, y, w, h, pt) -> {
                    context.flush();
                    // The split point in integer GUI units; each half gets one fill.
                    int split = (int) (x + w / 2);
                    UIBatching.drawImmediately(() -> {
                        // Only red and alpha are written while the mask is set.
                        GL11.glColorMask(true, false, false, true);
                        // Nested: its flush lands while the mask is set.
                        UIBatching.drawImmediately(() -> {
                            // Left half drawn inside the nested block; the flush lands while the
                            // mask is set.
                            context.fill((int) x, (int) y, split, (int) (y + h), 0xFFFFFFFF);
                            context.flush();
                        });
                        // Right half drawn in the outer block, after the nested one returned.
                        context.fill(split, (int) y, (int) (x + w), (int) (y + h), 0xFFFFFFFF);
                        context.flush();
                        // Restores all four channels before leaving the block, so later draws
                        // write every channel.
                        GL11.glColorMask(true, true, true, true);
                    });
                };
                case 9 -> quad(ThirdPartyRenderTypes.LAZY, color);
                // The same location re-registered with another texture between two draws.
                case 10 -> swapped(color);
                // The twelfth kind, i % 12 == 11: a tinted copy, so the shared tiled texture keeps
                // its colour.
                default -> tiled.copy().setColor(color);
            };
            var cell = new UIElement();
            cell.layout(layout -> layout.width(70).height(34));
            // A negative margin overlaps the neighbour.
            if (i % 5 == 4) cell.layout(layout -> layout.marginLeft(-18));
            // texture is chosen per iteration, so each cell keeps its own draw.
            cell.style(style -> style.backgroundTexture(texture));
            // A label on top of every cell, so text is mixed with each draw path.
            cell.addChild(new Label().setText("tp " + i));
            root.addChild(cell);
        }
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /**
     * Writes one quad of the given colour into the buffer source under the render type and leaves
     * ending the batch to later code.
     */
    private static IGuiTexture quad(RenderType type, int color) {
        return (context, mx, my, x, y, w, h, pt) -> {
            // The current pose carries the element's transform, so the quad follows the layout.
            var matrix = context.pose().last().pose();
            var buffer = context.bufferSource().getBuffer(type);
            // Corners go bottom-left, bottom-right, top-right, top-left in GUI coordinates.
            buffer.addVertex(matrix, x, y + h, 0).setColor(color);
            buffer.addVertex(matrix, x + w, y + h, 0).setColor(color);
            buffer.addVertex(matrix, x + w, y, 0).setColor(color);
            buffer.addVertex(matrix, x, y, 0).setColor(color);
        };
    }

    /**
     * Creates the 4 by 4 texture on first use and registers it under DYNAMIC; later cells reuse
     * it.
     */
    private static IGuiTexture uploaded(int color) {
        return (context, mx, my, x, y, w, h, pt) -> {
            if (dynamic == null) {
                dynamic = new DynamicTexture(4, 4, false);
                Minecraft.getInstance().getTextureManager().register(DYNAMIC, dynamic);
            }
            // Two halves, each drawn right after its own upload of the same texture.
            float half = w / 2;
            // Left half in the cell colour.
            uploadAndDraw(context, color, x, y, half, h);
            // Right half in the inverted RGB: 0xFF3C6EF3 becomes 0xFFC3910C, so the two uploads
            // always differ.
            uploadAndDraw(context, ~color | 0xFF000000, x + half, y, half, h);
        };
    }

    /**
     * Packs the colour for NativeImage by swapping red and blue, so 0xFF3C6EF3 is stored as
     * 0xFFF36E3C, then uploads and draws at once.
     */
    private static void uploadAndDraw(GuiGraphics context, int color, float x, float y, float w, float h) {
        // NativeImage stores ABGR.
        dynamic.getPixels().fillRect(0, 0, 4, 4,
                0xFF000000 | (color & 0xFF) << 16 | color & 0xFF00 | color >> 16 & 0xFF);
        // The upload must land before this half is drawn; the next call rewrites the same texture.
        dynamic.upload();
        drawTexture(context, DYNAMIC, x, y, w, h);
    }

    /// The same location turned into another texture between the two halves, and released
    /// afterwards - each half must show the texture registered when it was drawn.
    private static IGuiTexture swapped(int color) {
        // Registers two solid textures in turn under SWAPPED and releases the location after the
        // second half.
        return (context, mx, my, x, y, w, h, pt) -> {
            // Both textures are created anew on every draw.
            var first = solid(color);
            var second = solid(~color | 0xFF000000);
            var textures = Minecraft.getInstance().getTextureManager();
            float half = w / 2;
            // Each draw has to be ended before the next register, which drawTexture does.
            textures.register(SWAPPED, first);
            drawTexture(context, SWAPPED, x, y, half, h);
            textures.register(SWAPPED, second);
            drawTexture(context, SWAPPED, x + half, y, half, h);
            // Releasing here means each frame starts with nothing registered under SWAPPED.
            textures.release(SWAPPED);
        };
    }

    /**
     * Same ABGR packing as uploadAndDraw: red and blue swapped, alpha forced opaque.
     */
    private static DynamicTexture solid(int color) {
        var image = new NativeImage(4, 4, false);
        image.fillRect(0, 0, 4, 4, 0xFF000000 | (color & 0xFF) << 16 | color & 0xFF00 | color >> 16 & 0xFF);
        return new DynamicTexture(image);
    }

    /**
     * Draws the whole texture, UV 0 to 1, over the given box in white, so the texture's own colour
     * shows unchanged.
     */
    private static void drawTexture(GuiGraphics context, ResourceLocation texture,
                                    float x, float y, float w, float h) {
        // The render type alone decides the texture; the batch is ended right away.
        var type = LDLibRenderTypes.guiTexture(texture);
        // The current pose is used, as in quad.
        var matrix = context.pose().last().pose();
        var buffer = context.bufferSource().getBuffer(type);
        buffer.addVertex(matrix, x, y + h, 0).setUv(0, 1).setColor(0xFFFFFFFF);
        buffer.addVertex(matrix, x + w, y + h, 0).setUv(1, 1).setColor(0xFFFFFFFF);
        buffer.addVertex(matrix, x + w, y, 0).setUv(1, 0).setColor(0xFFFFFFFF);
        buffer.addVertex(matrix, x, y, 0).setUv(0, 0).setColor(0xFFFFFFFF);
        // Uploaded and swapped change the texture under the same location between halves, so each
        // half must be drawn before the next change.
        context.bufferSource().endBatch(type);
    }

    /// GL state captured inside the scene pass, to report the scissor the scene ran under.
    private static final GlStateBackup SCISSOR_PROBE = new GlStateBackup();
    /// Whether the UI batcher was recording while a 3D scene drew.
    private static boolean recordedInScene;
    /// Whether the scissor was enabled inside the scene, as read through
    /// [GlStateManager#_backupGlState].
    private static String sceneScissor = "scene not drawn";

    /// The tracked test world with three signs, drawn through a [Scene] between cards,
    /// with a foreign draw after the world.
    private static ModularUI worldScene(TestContext ctx, boolean fbo, boolean ortho, boolean cache) {
        // The cast is needed for placeSign and getFilledBlocks on the tracked world.
        var world = (TrackedDummyWorld) TestScene.createTestScene();
        // Two plain signs and one glowing sign, at heights 1 and 3.
        placeSign(world, new BlockPos(0, 1, 1), false);
        // One sign with glowing text.
        placeSign(world, new BlockPos(2, 1, 1), true);
        placeSign(world, new BlockPos(1, 3, 0), false);
        // The camera centre, also the anchor of the foreign draw.
        Vector3f center = new Vector3f(1.5f, 1.5f, 0);

        var scene = new Scene();
        scene.layout(layout -> layout.width(360).height(230));
        if (fbo) {
            // The offscreen size 540 by 345 is 1.5 times the 360 by 230 layout size in each
            // direction.
            scene.createScene(world, true, Size.of(540, 345));
        } else {
            scene.createScene(world);
        }
        // No world ticks, so frames stay the same; the rendered core is every filled block of the
        // test world.
        scene.setTickWorld(false).setRenderedCore(world.getFilledBlocks().longStream().mapToObj(BlockPos::of).toList());
        if (cache) scene.useCacheBuffer();
        if (ortho) scene.useOrtho();
        scene.setCenter(center);
        scene.setCameraYawAndPitch(70, 25);
        // The foreign draw runs after the world, inside the scene pass, anchored at the scene
        // centre.
        scene.setAfterWorldRender(s -> foreignScenePass(center));
        // Stored for the readiness wait and removed by worldScene's release step.
        ctx.put(SCENE, scene);
        return UIRenderBenchScenario.themed(ctx, sceneFrame(scene));
    }

    /// The scene editor over the player's surroundings, with a block model object under a
    /// rotation gizmo, and a foreign draw after the world.
    private static ModularUI gizmoScene(TestContext ctx) {
        // Fails through requirePlayer when no player is present.
        var player = ctx.requirePlayer();
        var origin = player.getOnPos();
        // Half a block in from the block corner and 1.5 above the block the player stands on.
        var center = new Vector3f(origin.getX() + 0.5f, origin.getY() + 1.5f, origin.getZ() + 0.5f);
        // An anonymous subclass adds the foreign draw after the editor's own after-world
        // rendering.
        var editor = new SceneEditor() {
            @Override
            protected void renderAfterWorld(MultiBufferSource bufferSource, float partialTicks) {
                super.renderAfterWorld(bufferSource, partialTicks);
                // Runs after super, so the gizmo and scene objects are already drawn.
                foreignScenePass(center);
            }
        };
        editor.layout(layout -> layout.width(360).height(230));
        // The live level, not ticked, with a rendered core of the standing block and its four
        // horizontal neighbours.
        editor.scene.createScene(player.level()).setTickWorld(false)
                .setRenderedCore(List.of(origin, origin.offset(1, 0, 0), origin.offset(-1, 0, 0),
                        origin.offset(0, 0, 1), origin.offset(0, 0, -1)));
        var target = new BlockModelObject();
        target.transform().position(center);
        editor.addSceneObject(target);
        editor.setTransformGizmoTarget(target.transform());
        // Rotate mode puts the rotation gizmo around the model.
        editor.setTransformGizmoMode(TransformGizmo.Mode.ROTATE);
        editor.scene.setCameraYawAndPitch(35, 30);
        // Zoom and camera angles are fixed, so every capture sees the same view.
        editor.scene.setZoom(5);
        editor.scene.setCenter(center);
        // Stores the editor's scene, which the readiness wait checks for compiling.
        ctx.put(SCENE, editor.scene);
        return UIRenderBenchScenario.themed(ctx, sceneFrame(editor));
    }

    /// A perspective draw inside a UI texture, with its own projection and model-view
    /// matrices set and restored around it.
    private static ModularUI perspectiveScene(TestContext ctx) {
        // One element whose background draw switches to a perspective projection and back.
        var preview = new UIElement();
        preview.layout(layout -> layout.width(360).height(230));
        preview.style(style -> style.backgroundTexture((context, mx, my, x, y, w, h, pt) -> {
            // Pending UI draws must go out under the UI projection before it is replaced.
            context.flush();
            RenderSystem.backupProjectionMatrix();
            // 60 degree field of view, aspect from the window, for example 1920 / 1080 = 1.78,
            // near 0.05 and far 100.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setPerspective((float) Math.toRadians(60),
                            (float) Minecraft.getInstance().getWindow().getWidth()
                                    / Minecraft.getInstance().getWindow().getHeight(), 0.05f, 100), VertexSorting.DISTANCE_TO_ORIGIN);
            // Pushed so the model-view matrix can be popped back below.
            var stack = RenderSystem.getModelViewStack();
            stack.pushMatrix();
            // Rotated, so the camera axes are not the world axes.
            stack.identity().translate(0, -0.5f, -4).rotateY(0.6f);
            // Applies the changed model-view stack to the shaders before drawing.
            RenderSystem.applyModelViewMatrix();
            // The finally restores both matrices even if the foreign draw throws, so the rest of
            // the UI keeps its own.
            try {
                foreignScenePass(new Vector3f(0, 0, 0));
            } finally {
                // Pop and apply again, so the restored matrix reaches the shaders before the
                // projection is restored.
                stack.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.restoreProjectionMatrix();
            }
        }));
        return UIRenderBenchScenario.themed(ctx, sceneFrame(preview));
    }

    /// One read-back of a square around a point: colour and depth read with raw GL,
    /// colour read with raw GL after [UIBatching#flush], colour and depth read through
    /// `GlStateManager`, depth read from a copy made through [TextureTarget#copyDepthFrom],
    /// and how many pixels of the read the content covered.
    private record ReadBack(
            int[] rawColor,
            float[] rawDepth,
            int[] flushedColor,
            int[] stateColor,
            float[] stateDepth,
            float[] copiedDepth,
            int covered) {}

    /**
     * Side of the read square: 64 * 64 = 4096 samples, 16 384 bytes per read.
     */
    private static final int READ_SIZE = 64;
    /**
     * A TextureTarget sized to the surface's target; rebuilt when the size changes.
     */
    private static TextureTarget depthCopy;
    /**
     * Written inside draw callbacks during a frame, read by readBack's later steps.
     */
    private static ReadBack lastReadBack;

    private static ModularUI samplingScene(TestContext ctx, boolean ortho) {
        // Allocated while the UI is built, so the first frame's read can already copy depth.
        ensureDepthCopy();
        var world = (TrackedDummyWorld) TestScene.createTestScene();
        // One sign, on the far side of the content quad from the camera centre.
        placeSign(world, new BlockPos(1, 1, 1), false);
        Vector3f center = new Vector3f(1.5f, 1.5f, 0);
        var scene = new Scene();
        scene.layout(layout -> layout.width(360).height(230));
        scene.createScene(world);
        scene.setTickWorld(false).setRenderedCore(world.getFilledBlocks().longStream().mapToObj(BlockPos::of).toList());
        if (ortho) scene.useOrtho();
        scene.setCenter(center);
        scene.setCameraYawAndPitch(70, 25);
        // Sample the viewport centre before and after the scene content is drawn.
        scene.setAfterWorldRender(s -> {
            // Viewport centre in framebuffer pixels: a viewport at x = 100 and 540 wide gives
            // centerX = 370.
            int centerX = GlStateManager.Viewport.x() + GlStateManager.Viewport.width() / 2;
            int centerY = GlStateManager.Viewport.y() + GlStateManager.Viewport.height() / 2;
            // Colour before the content, so covered counts the pixels the content changed.
            int[] before = rawColor(centerX, centerY);
            sceneContent(center);
            // Stored statically for the comparison step; each frame overwrites the previous value.
            lastReadBack = readBack(centerX, centerY, before);
        });
        ctx.put(SCENE, scene);
        return UIRenderBenchScenario.themed(ctx, sceneFrame(scene));
    }

    /// Reads the framebuffer back from inside a UI element's draw, over cards.
    private static ModularUI samplingUi(TestContext ctx) {
        // As in samplingScene, the copy is prepared while the UI is built.
        ensureDepthCopy();
        var root = new UIElement();
        root.layout(layout -> layout
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
                .paddingAll(8)
                .gapAll(4));
        // Twelve cards under the sampler give it content to read.
        for (int i = 0; i < 12; i++) root.addChild(card(i));
        var sampler = new UIElement();
        // Absolutely positioned, 40 by 40 at (60, 30), so it sits over the cards.
        sampler.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(60).top(30).width(40).height(40));
        sampler.style(style -> style.backgroundTexture((context, mx, my, x, y, w, h, pt) -> {
            var surface = UISurface.current();
            // The element's centre through the current pose, in GUI units.
            var at = context.pose().last().pose().transformPosition(x + w / 2, y + h / 2, 0, new Vector3f());
            // GUI units times the scale give framebuffer pixels.
            int centerX = (int) (at.x * surface.guiScale());
            // GL counts rows from the bottom: a framebuffer 1080 high, centre y 100 and scale 2
            // give 1080 - 200 = 880.
            int centerY = surface.framebufferHeight() - (int) (at.y * surface.guiScale());
            // With no earlier read, covered counts pixels that differ from the first sample.
            lastReadBack = readBack(centerX, centerY, null);
        }));
        root.addChild(sampler);
        return UIRenderBenchScenario.themed(ctx, root);
    }

    /**
     * A green quad and an orange no-depth triangle, each ended at once so both are drawn before
     * the read that follows.
     */
    private static void sceneContent(Vector3f at) {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // RenderType.gui from the game's buffer source, not from the UI's.
        var quad = buffers.getBuffer(RenderType.gui());
        float x = at.x;
        float y = at.y;
        // The quad sits 0.8 in front of the anchor along z.
        float z = at.z + 0.8f;
        // Both windings, so culling cannot hide it.
        for (int side = 0; side < 2; side++) {
            float[][] corners = {{x - 0.5f, y - 0.5f}, {x + 0.5f, y - 0.5f}, {x + 0.5f, y + 0.5f}, {x - 0.5f, y + 0.5f}};
            for (int i = 0; i < 4; i++) {
                // The second pass walks the corners backwards.
                var c = corners[side == 0 ? i : 3 - i];
                quad.addVertex(c[0], c[1], z).setColor(0.2f, 0.8f, 0.3f, 1);
            }
        }
        // Ended here, so the quad is drawn before the triangle is begun and read.
        buffers.endBatch(RenderType.gui());
        // A second render type, drawn without depth.
        var overlay = buffers.getBuffer(LDLibRenderTypes.positionColorNoDepth());
        float[][] tri = {{x - 0.3f, y - 0.2f}, {x + 0.3f, y - 0.2f}, {x, y + 0.35f}};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                var c = tri[side == 0 ? i : 2 - i];
                // 0.1 beyond the quad, with alpha 0.8 so it blends.
                overlay.addVertex(c[0], c[1], z + 0.1f).setColor(1, 0.5f, 0, 0.8f);
            }
        }
        // Ended at once, so the triangle is drawn before readBack samples.
        buffers.endBatch(LDLibRenderTypes.positionColorNoDepth());
    }

    /**
     * Keeps the copy while its size matches the surface target and rebuilds it on resize.
     */
    private static void ensureDepthCopy() {
        var target = UISurface.current().target();
        if (depthCopy != null && depthCopy.width == target.width && depthCopy.height == target.height) return;
        // The old buffers are freed before replacement.
        if (depthCopy != null) depthCopy.destroyBuffers();
        // Receives the target's depth through copyDepthFrom.
        depthCopy = new TextureTarget(target.width, target.height, true, Minecraft.ON_OSX);
        // Binds the surface target for writing again after the copy was created, so the following
        // draws go to the surface.
        target.bindWrite(true);
    }

    /**
     * A 64 by 64 square centred on the point, read from the currently bound read framebuffer;
     * centerX 370 reads columns 338 to 401.
     */
    private static int[] rawColor(int centerX, int centerY) {
        int n = READ_SIZE * READ_SIZE;
        var buffer = MemoryUtil.memAlloc(n * 4);
        try {
            glReadPixels(centerX - READ_SIZE / 2, centerY - READ_SIZE / 2, READ_SIZE, READ_SIZE,
                    GL_RGBA, GL_UNSIGNED_BYTE, buffer);
            var out = new int[n];
            // The bytes are read back as ints in the buffer's byte order; the comparisons only
            // test equality.
            buffer.asIntBuffer().get(out);
            return out;
        } finally {
            // Freed in finally, so a GL error cannot leak the native buffer.
            MemoryUtil.memFree(buffer);
        }
    }

    /**
     * The order is part of the test: raw colour and depth first, then a flush, raw colour again,
     * GlStateManager colour and depth, then the depth copy.
     */
    private static ReadBack readBack(int centerX, int centerY, int[] before) {
        int x = centerX - READ_SIZE / 2;
        int y = centerY - READ_SIZE / 2;
        int n = READ_SIZE * READ_SIZE;
        // The surface target is both the copy's source and the framebuffer bound again afterwards.
        var target = UISurface.current().target();
        var buffer = MemoryUtil.memAlloc(n * 4);
        try {
            // What a caller that reaches for OpenGL directly gets.
            int[] rawColor = rawColor(centerX, centerY);
            // The same for depth.
            glReadPixels(x, y, READ_SIZE, READ_SIZE, GL_DEPTH_COMPONENT, GL_FLOAT, buffer);
            // floats reads from position 0 and never moves the buffer's position, so the buffer is
            // reused by each read.
            float[] rawDepth = floats(buffer, n);
            // What it gets after [UIBatching#flush].
            UIBatching.flush();
            int[] flushedColor = rawColor(centerX, centerY);
            // What it gets through GlStateManager.
            GlStateManager._readPixels(x, y, READ_SIZE, READ_SIZE, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
            var stateColor = new int[n];
            buffer.asIntBuffer().get(stateColor);
            GlStateManager._readPixels(x, y, READ_SIZE, READ_SIZE, GL_DEPTH_COMPONENT, GL_FLOAT, buffer);
            float[] stateDepth = floats(buffer, n);
            // Depth copied through RenderTarget#copyDepthFrom and read from the copy.
            float[] copiedDepth = new float[0];
            // Without a matching copy the array stays empty; differing then counts 0 when both
            // modes lack it and 4096 when only one does.
            if (depthCopy != null && depthCopy.width == target.width && depthCopy.height == target.height) {
                depthCopy.copyDepthFrom(target);
                // Reads from the copy's framebuffer instead of the surface.
                GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, depthCopy.frameBufferId);
                GlStateManager._readPixels(x, y, READ_SIZE, READ_SIZE, GL_DEPTH_COMPONENT, GL_FLOAT, buffer);
                copiedDepth = floats(buffer, n);
                // Binds the surface target again, without resetting the viewport, so drawing
                // continues on it.
                target.bindWrite(false);
            }
            // Against the colour before the content when there is one, otherwise against the first
            // sample.
            int covered = before != null ? differing(before, stateColor) : varied(stateColor);
            return new ReadBack(rawColor, rawDepth, flushedColor, stateColor, stateDepth, copiedDepth, covered);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    /**
     * The view uses the buffer's byte order, and memAlloc buffers are native order, as GL wrote
     * them.
     */
    private static float[] floats(ByteBuffer buffer, int n) {
        var out = new float[n];
        buffer.asFloatBuffer().get(out);
        return out;
    }

    /**
     * Counts pixels unlike the first one; a uniform square gives 0.
     */
    private static int varied(int[] pixels) {
        int count = 0;
        for (int p : pixels) if (p != pixels[0]) count++;
        return count;
    }

    /**
     * A length mismatch counts as all differing: 0 against 4096 samples gives 4096.
     */
    private static int differing(int[] a, int[] b) {
        if (a.length != b.length) return Math.max(a.length, b.length);
        int count = 0;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) count++;
        return count;
    }

    private static int differing(float[] a, float[] b) {
        if (a.length != b.length) return Math.max(a.length, b.length);
        int count = 0;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so bit-level
        // changes count.
        for (int i = 0; i < a.length; i++) if (Float.compare(a[i], b[i]) != 0) count++;
        return count;
    }

    /// Cards around the scene, with absolutely positioned cards overlapping it.
    private static UIElement sceneFrame(UIElement scene) {
        // Card 0 above and card 4 below the holder, so UI is drawn before and after the scene.
        var root = new UIElement();
        root.layout(layout -> layout.paddingAll(8).gapAll(4));
        root.addChild(card(0));
        var holder = new UIElement();
        holder.addChild(scene);
        // Added after the scene, so they are drawn over it.
        for (int i = 0; i < 3; i++) {
            var card = card(i + 1);
            int offset = i * 8;
            // Offsets 0, 8 and 16 give left 4, 12, 20 and top 4, 60, 116.
            card.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(4 + offset).top(4 + offset * 7));
            holder.addChild(card);
        }
        root.addChild(holder);
        root.addChild(card(4));
        return root;
    }

    /// Places an oak sign with two lines of text, glowing lime or plain black.
    private static void placeSign(TrackedDummyWorld world, BlockPos pos, boolean glowing) {
        world.setBlockAndUpdate(pos, Blocks.OAK_SIGN.defaultBlockState());
        // Skips the text if no sign entity ended up at the position.
        if (world.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            // Writes two lines on the front side, with the colour and glow chosen by the flag.
            sign.setText(sign.getFrontText()
                    .setMessage(0, Component.literal("UI"))
                    .setMessage(1, Component.literal("batching"))
                    .setColor(glowing ? DyeColor.LIME : DyeColor.BLACK)
                    .setHasGlowingText(glowing), true);
        }
    }

    /// A draw from outside the UI inside a 3D scene pass: notes whether the UI batcher was
    /// recording and whether the scissor was enabled, then draws a translucent triangle
    /// through the game's buffer source and a wireframe triangle through the Tesselator.
    private static void foreignScenePass(Vector3f position) {
        // Ored in, so one recording pass in any frame since the reset is enough to fail the check.
        recordedInScene |= UIDrawBatcher.isRecording();
        // Copies the current GL state into the shared probe, of which only the scissor flag is
        // read.
        GlStateManager._backupGlState(SCISSOR_PROBE);
        sceneScissor = "cached scissor " + SCISSOR_PROBE.scissorEnabled;
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // The game's buffer source and a render type drawn without depth.
        var overlay = buffers.getBuffer(LDLibRenderTypes.positionColorNoDepth());
        float x = position.x;
        // The triangle starts 0.4 above the given position.
        float y = position.y + 0.4f;
        float z = position.z;
        overlay.addVertex(x - 0.7f, y, z).setColor(1, 0.5f, 0f, 0.8f);
        overlay.addVertex(x + 0.7f, y, z).setColor(1, 0.5f, 0f, 0.8f);
        overlay.addVertex(x, y + 0.9f, z).setColor(1, 0.5f, 0f, 0.8f);
        // The other winding, so culling cannot hide it.
        overlay.addVertex(x + 0.7f, y, z).setColor(1, 0.5f, 0f, 0.8f);
        overlay.addVertex(x - 0.7f, y, z).setColor(1, 0.5f, 0f, 0.8f);
        overlay.addVertex(x, y + 0.9f, z).setColor(1, 0.5f, 0f, 0.8f);
        // Ended here, so the triangle draws inside the scene pass before the wireframe.
        buffers.endBatch(LDLibRenderTypes.positionColorNoDepth());
        // A wireframe triangle drawn straight through the Tesselator with raw polygon mode.
        glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
        // The finally puts the polygon mode back to fill even if drawing fails; otherwise later
        // draws would come out as lines.
        try {
            // The position-colour shader matches the vertex format begun on the next line.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            var wire = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            wire.addVertex(x - 0.5f, y - 1.2f, z + 0.6f).setColor(0, 1, 1, 1);
            wire.addVertex(x + 0.5f, y - 1.2f, z + 0.6f).setColor(0, 1, 1, 1);
            wire.addVertex(x, y - 0.4f, z + 0.6f).setColor(0, 1, 1, 1);
            // Builds and draws at once, outside any buffer source.
            BufferUploader.drawWithShader(wire.buildOrThrow());
        } finally {
            glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
        }
    }
}
