/*
 * Example, standing in for the game's part: declares three render types (batchable, batchable with
 * SdfRectBounds.DRAW_BOUNDS, plain), reads quads from a text file and draws them as one frame
 * through GameRenderer.render with batching off and once more with it on. It prints the batch plan,
 * the draw calls of each frame and whether the frames have equal pixels, and writes both as PNG.
 *
 * File format, one quad per line: <type> <x0> <y0> <x1> <y1> <colour AARRGGBB in hex>; type is
 * batched, sdf or plain; blank lines and lines starting with # are skipped.
 */
package example;

import com.lowdragmc.lowdraglib2.client.shader.LDLibShaders;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.SdfRectBounds;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIBatching;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public final class QuadsExample {
    public static final int SIZE = 128;
    public static final VertexFormat SDF_FORMAT = VertexFormat.builder()
        .add("Position", VertexFormatElement.POSITION)
        .add("Color", VertexFormatElement.COLOR)
        .add("UV0", VertexFormatElement.UV0)
        .add("SdfRadius", LDLibShaders.SDF_RADIUS)
        .add("SdfShape", LDLibShaders.SDF_SHAPE)
        .build();
    /** Corner radius of the sdf quads, in pixels. */
    static final float RADIUS = 4.0F;

    public static ShaderInstance colorShader;
    public static ShaderInstance sdfShader;
    public static final RenderType BATCHED = UIBatching.batchable(type("batched", DefaultVertexFormat.POSITION_COLOR, false));
    public static final RenderType SDF = UIBatching.batchable(type("sdf", SDF_FORMAT, true), SdfRectBounds.DRAW_BOUNDS);
    public static final RenderType PLAIN = type("plain", DefaultVertexFormat.POSITION_COLOR, false);
    static final Map<String, RenderType> TYPES = Map.of("batched", BATCHED, "sdf", SDF, "plain", PLAIN);

    private static final String COLOR_VERTEX = """
        #version 330 core
        in vec3 Position;
        in vec4 Color;
        uniform mat4 ModelViewMat;
        uniform mat4 ProjMat;
        out vec4 vertexColor;
        void main() {
            gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
            vertexColor = Color;
        }
        """;
    private static final String COLOR_FRAGMENT = """
        #version 330 core
        in vec4 vertexColor;
        uniform vec4 ColorModulator;
        out vec4 fragColor;
        void main() {
            fragColor = vertexColor * ColorModulator;
        }
        """;
    private static final String SDF_VERTEX = """
        #version 330 core
        in vec3 Position;
        in vec4 Color;
        in vec2 UV0;
        in vec4 SdfRadius;
        in vec3 SdfShape;
        uniform mat4 ModelViewMat;
        uniform mat4 ProjMat;
        out vec4 vertexColor;
        out vec2 local;
        flat out float radius;
        flat out vec2 halfSize;
        void main() {
            gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
            vertexColor = Color;
            local = UV0;
            radius = SdfRadius.x;
            halfSize = SdfShape.xy;
        }
        """;
    private static final String SDF_FRAGMENT = """
        #version 330 core
        in vec4 vertexColor;
        in vec2 local;
        flat in float radius;
        flat in vec2 halfSize;
        uniform vec4 ColorModulator;
        out vec4 fragColor;
        void main() {
            vec2 q = abs(local) - halfSize + radius;
            float distance = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
            fragColor = vec4(vertexColor.rgb, vertexColor.a * clamp(0.5 - distance, 0.0, 1.0)) * ColorModulator;
        }
        """;

    private QuadsExample() {
    }

    /** A GUI-like render type: its shader, translucent blending, no depth test. */
    static RenderType type(String name, VertexFormat format, boolean sdf) {
        return new RenderType(name, format, VertexFormat.Mode.QUADS, 256, false, false, () -> {
            RenderSystem.setShader(() -> sdf ? sdfShader : colorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }, RenderSystem::disableBlend);
    }

    /** Starts the game stand-in once: window, render target and the two shaders. */
    public static Minecraft start() {
        if (Minecraft.getInstance() == null) {
            new Minecraft(SIZE, SIZE);
            colorShader = new ShaderInstance("color", DefaultVertexFormat.POSITION_COLOR, COLOR_VERTEX, COLOR_FRAGMENT);
            sdfShader = new ShaderInstance("sdf", SDF_FORMAT, SDF_VERTEX, SDF_FRAGMENT);
        }
        return Minecraft.getInstance();
    }

    /** Draws one quad with the render type; sdf quads carry their rect's SDF values. */
    public static void quad(RenderType type, float x0, float y0, float x1, float y1, int argb) {
        var builder = new BufferBuilder(type.mode(), type.format());
        float hw = (x1 - x0) / 2.0F;
        float hh = (y1 - y0) / 2.0F;
        float[][] corners = {{x0, y0, -hw, -hh}, {x0, y1, -hw, hh}, {x1, y1, hw, hh}, {x1, y0, hw, -hh}};
        for (float[] corner : corners) {
            builder.addVertex(corner[0], corner[1], 0.0F).setColor(argb);
            if (type.format() == SDF_FORMAT) {
                builder.setUv(corner[2], corner[3])
                    .put(LDLibShaders.SDF_RADIUS, RADIUS, RADIUS, RADIUS, RADIUS)
                    .put(LDLibShaders.SDF_SHAPE, hw, hh, 0.0F);
            }
        }
        type.draw(builder.build());
    }

    /** Renders one frame with batching forced on or off and returns its RGBA pixels. */
    public static int[] frame(boolean batching, Runnable drawing) {
        var minecraft = start();
        UIDrawBatcher.setOverride(batching);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
        RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT, false);
        try {
            minecraft.gameRenderer.render(drawing);
        } finally {
            UIDrawBatcher.setOverride(null);
        }
        var buffer = MemoryUtil.memAlloc(SIZE * SIZE * 4);
        GlStateManager._readPixels(0, 0, SIZE, SIZE, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[SIZE * SIZE];
        buffer.asIntBuffer().get(pixels);
        MemoryUtil.memFree(buffer);
        return pixels;
    }

    record Quad(RenderType type, float x0, float y0, float x1, float y1, int argb) {
    }

    /** Parses the file; each malformed line is reported with its number and skipped. */
    static List<Quad> read(Path file) throws IOException {
        List<Quad> quads = new ArrayList<>();
        List<String> lines = Files.readAllLines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\s+");
            try {
                if (fields.length != 6) throw new IllegalArgumentException("expected 6 fields, found " + fields.length);
                RenderType type = TYPES.get(fields[0]);
                if (type == null) throw new IllegalArgumentException("unknown render type " + fields[0]);
                quads.add(new Quad(type, Float.parseFloat(fields[1]), Float.parseFloat(fields[2]),
                    Float.parseFloat(fields[3]), Float.parseFloat(fields[4]), Integer.parseUnsignedInt(fields[5], 16)));
            } catch (IllegalArgumentException e) {
                System.out.println("line " + (i + 1) + ": " + e.getMessage() + ", skipped: " + line);
            }
        }
        return quads;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: QuadsExample <quads file> [output directory]");
            return;
        }
        List<Quad> quads = read(Path.of(args[0]));
        Path output = Path.of(args.length > 1 ? args[1] : "target");
        Runnable drawing = () -> quads.forEach(q -> quad(q.type(), q.x0(), q.y0(), q.x1(), q.y1(), q.argb()));
        start();

        UIRenderProfiler.start(false);
        int[] off = frame(false, drawing);
        UIDrawBatcher.capturePlan(plan -> System.out.print("plan of the batched frame:\n" + plan));
        int[] on = frame(true, drawing);
        var result = UIRenderProfiler.stop();

        System.out.println("draw calls: batching off " + result.drawCalls()[0] + ", batching on " + result.drawCalls()[1]);
        System.out.println("pixels equal: " + Arrays.equals(off, on));
        Files.createDirectories(output);
        write(off, output.resolve("quads-off.png"));
        write(on, output.resolve("quads-on.png"));
        System.out.println("wrote " + output.resolve("quads-off.png") + " and " + output.resolve("quads-on.png"));
    }

    /** Writes RGBA pixels, read bottom row first, as a PNG. */
    private static void write(int[] pixels, Path file) throws IOException {
        var image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int rgba = pixels[(SIZE - 1 - y) * SIZE + x];
                // Little-endian ints hold the bytes R, G, B, A from the lowest byte up.
                int argb = (rgba & 0xFF00FF00) | (rgba & 0xFF) << 16 | (rgba >> 16) & 0xFF;
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }
}
