/*
 * Runs in-world game tests that check how the sync-data system resolves and uses the codecs,
 * stream codecs and accessors named by @ManagedCodec. registerFunctions binds each path constant
 * to a static test method, and register creates one game test per path, so each path string pairs
 * a function with a test of the same name. The nested holder classes are fixtures. Tests
 * round-trip them through tag output and input, through a byte buffer, or through a pair of
 * SyncedHolder objects, where the server side captures its sync packet data and hands it straight
 * to the client side. Each test stops at the first failed check and otherwise calls succeed.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.ManagedFieldUtils;
import com.lowdragmc.lowdraglib2.syncdata.accessor.IAccessor;
import com.lowdragmc.lowdraglib2.syncdata.accessor.direct.CustomDirectAccessor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.holder.IPersistManagedHolder;
import com.lowdragmc.lowdraglib2.syncdata.holder.ISyncMangedHolder;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.syncdata.storage.FieldManagedStorage;
import com.lowdragmc.lowdraglib2.syncdata.storage.IManagedStorage;
import com.lowdragmc.lowdraglib2.utils.ByteBufUtil;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * In-world tests for {@link ManagedCodec}, the annotation that lets a synced or
 * persisted field be read and written through a {@link Codec}/{@link
 * StreamCodec} or a named {@link IAccessor}.
 */
public final class ManagedCodecGameTest {
    /**
     * Each path is used both as the registered function name and as the test name, so changing one
     * constant renames both together.
     */
    private static final String CODEC_SHAPES_SAVED_VALUE_PATH = "managed_codec_codec_shapes_saved_value";
    private static final String STORAGE_SYNCS_THROUGH_CODECS_PATH = "managed_codec_storage_syncs_through_codecs";
    private static final String STORAGE_PERSISTS_THROUGH_CODEC_PATH = "managed_codec_storage_persists_through_codec";
    private static final String SUBCLASS_OVERRIDES_STREAM_CODEC_PATH = "managed_codec_subclass_overrides_stream_codec";
    private static final String STREAM_CODEC_SYNCS_VALUE_PATH = "managed_codec_stream_codec_syncs_value";
    private static final String SUBCLASS_OVERRIDES_CODEC_PATH = "managed_codec_subclass_overrides_codec";
    private static final String CODEC_FIELD_NOTICES_IN_PLACE_CHANGE_PATH = "managed_codec_codec_field_notices_in_place_change";
    private static final String BAD_REFERENCE_FAILS_LOUDLY_PATH = "managed_codec_bad_reference_fails_loudly";
    private static final String CODEC_METHOD_MAY_RESOLVE_ANOTHER_CODEC_PATH = "managed_codec_codec_method_may_resolve_another_codec";

    private ManagedCodecGameTest() {
    }

    /**
     * Binds every path to its test method; register builds its tests from the function keys of
     * these same paths.
     */
    static void registerFunctions() {
        SyncDataGameTests.registerFunction(CODEC_SHAPES_SAVED_VALUE_PATH, ManagedCodecGameTest::codecShapesSavedValue);
        SyncDataGameTests.registerFunction(STORAGE_SYNCS_THROUGH_CODECS_PATH, ManagedCodecGameTest::storageSyncsThroughCodecs);
        SyncDataGameTests.registerFunction(STORAGE_PERSISTS_THROUGH_CODEC_PATH, ManagedCodecGameTest::storagePersistsThroughCodec);
        SyncDataGameTests.registerFunction(SUBCLASS_OVERRIDES_STREAM_CODEC_PATH, ManagedCodecGameTest::subclassOverridesStreamCodec);
        SyncDataGameTests.registerFunction(STREAM_CODEC_SYNCS_VALUE_PATH, ManagedCodecGameTest::streamCodecSyncsValue);
        SyncDataGameTests.registerFunction(SUBCLASS_OVERRIDES_CODEC_PATH, ManagedCodecGameTest::subclassOverridesCodec);
        SyncDataGameTests.registerFunction(CODEC_FIELD_NOTICES_IN_PLACE_CHANGE_PATH, ManagedCodecGameTest::codecFieldNoticesInPlaceChange);
        SyncDataGameTests.registerFunction(BAD_REFERENCE_FAILS_LOUDLY_PATH, ManagedCodecGameTest::badReferenceFailsLoudly);
        SyncDataGameTests.registerFunction(CODEC_METHOD_MAY_RESOLVE_ANOTHER_CODEC_PATH, ManagedCodecGameTest::codecMethodMayResolveAnotherCodec);
    }

    /**
     * All nine tests share one test data object, built from the given environment with the "empty"
     * structure.
     */
    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, CODEC_SHAPES_SAVED_VALUE_PATH, SyncDataGameTests.functionKey(CODEC_SHAPES_SAVED_VALUE_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, STORAGE_SYNCS_THROUGH_CODECS_PATH, SyncDataGameTests.functionKey(STORAGE_SYNCS_THROUGH_CODECS_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, STORAGE_PERSISTS_THROUGH_CODEC_PATH, SyncDataGameTests.functionKey(STORAGE_PERSISTS_THROUGH_CODEC_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, SUBCLASS_OVERRIDES_STREAM_CODEC_PATH, SyncDataGameTests.functionKey(SUBCLASS_OVERRIDES_STREAM_CODEC_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, STREAM_CODEC_SYNCS_VALUE_PATH, SyncDataGameTests.functionKey(STREAM_CODEC_SYNCS_VALUE_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, SUBCLASS_OVERRIDES_CODEC_PATH, SyncDataGameTests.functionKey(SUBCLASS_OVERRIDES_CODEC_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CODEC_FIELD_NOTICES_IN_PLACE_CHANGE_PATH, SyncDataGameTests.functionKey(CODEC_FIELD_NOTICES_IN_PLACE_CHANGE_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, BAD_REFERENCE_FAILS_LOUDLY_PATH, SyncDataGameTests.functionKey(BAD_REFERENCE_FAILS_LOUDLY_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CODEC_METHOD_MAY_RESOLVE_ANOTHER_CODEC_PATH, SyncDataGameTests.functionKey(CODEC_METHOD_MAY_RESOLVE_ANOTHER_CODEC_PATH), testData);
    }

    /**
     * Supplies codecs and accessors referenced by name through the {@code owner}
     * of {@link ManagedCodec}.
     */
    public static final class Codecs {
        /** {@code ()}: a plain persistence codec. */
        static Codec<String> name() {
            // The plain string codec, so CodecHolder.name is saved as a string tag holding the
            // value unchanged.
            return Codec.STRING;
        }

        /** {@code ()}: a stream codec, reachable only through {@code streamCodec}. */
        static StreamCodec<ByteBuf, String> shoutStream() {
            // StreamCodec.map applies its first function on decode and its second on encode, so
            // "steve" is written as is and read back as "STEVE", which is what
            // streamCodecSyncsValue checks.
            return ByteBufCodecs.STRING_UTF8.map(s -> s.toUpperCase(Locale.ROOT), s -> s);
        }

        /** {@code ()}: a ready-made accessor, reachable only through {@code value}. */
        static IAccessor<Integer> intAsString() {
            // Saving goes through Codec.STRING.xmap, so 42 is stored as the string "42" and parsed
            // back with Integer.parseInt; the network side uses a VarInt instead.
            return CustomDirectAccessor.builder(Integer.class)
                    .codec(Codec.STRING.xmap(Integer::parseInt, String::valueOf))
                    .streamCodec(ByteBufCodecs.VAR_INT)
                    .build();
        }

        /** {@code ()} that is not {@code static}: rejected when referenced through {@code owner}. */
        Codec<Integer> instanceCodec() {
            // Referenced by BrokenHolder.ownerInstanceMethod, which expects resolution to fail
            // with an IllegalArgumentException.
            return Codec.INT;
        }

    }

    /**
     * One holder using the shapes {@link ManagedCodec} accepts: a codec method on
     * the holder, a codec and a stream codec on an owner class, a named accessor,
     * and the same codec method on a configurable field. {@code plainPos} uses no codec.
     */
    public static class CodecHolder implements IPersistedSerializable {
        /**
         * Uses the holder's own posCodec, so the saved tag is a LongTag equal to pos.asLong().
         */
        @Persisted
        @ManagedCodec("posCodec")
        public BlockPos pos = BlockPos.ZERO;
        @Persisted
        public BlockPos plainPos = BlockPos.ZERO;
        /**
         * The value codec is used for saving and the stream codec for buffers, so the saved name
         * keeps its case while a buffer round trip upper-cases it.
         */
        @Persisted
        @ManagedCodec(owner = Codecs.class, value = "name", streamCodec = "shoutStream")
        public String name = "";
        /**
         * Points at a private static method on the holder itself, so codecShapesSavedValue shows
         * that such a method is accepted.
         */
        @Persisted
        @ManagedCodec("tagsCodec")
        public List<String> tags = new ArrayList<>();
        /**
         * A primitive int field read and written through the named accessor; filled sets it to 42,
         * which is saved as "42".
         */
        @Persisted
        @ManagedCodec(owner = Codecs.class, value = "intAsString")
        public int count;
        @Configurable
        @ManagedCodec("posCodec")
        public BlockPos configured = BlockPos.ZERO;

        /**
         * Packs the position into one long with asLong and unpacks it with BlockPos.of. The method
         * is protected so SubCodecHolder can override it.
         */
        protected Codec<BlockPos> posCodec() {
            return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
        }

        /**
         * Decoded lists are copied into a new ArrayList; encoding passes the list through
         * unchanged.
         */
        private static Codec<List<String>> tagsCodec() {
            return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
        }
    }

    /** Overrides {@code posCodec()}; the override must win for this class and below. */
    public static class SubCodecHolder extends CodecHolder {
        /**
         * subclassOverridesCodec expects this override to give an IntArrayTag for SubCodecHolder
         * while CodecHolder keeps its LongTag, whichever class is saved first.
         */
        @Override
        protected Codec<BlockPos> posCodec() {
            return BlockPos.CODEC;
        }
    }

    /** Each field references a codec that cannot be used. */
    public static class BrokenHolder {
        /**
         * Names a method that does not exist on the class.
         */
        @Persisted
        @ManagedCodec("missing")
        public int missing;
        /**
         * Names a method that takes a parameter.
         */
        @Persisted
        @ManagedCodec("needsArgument")
        public int needsArgument;
        /**
         * Names a method whose return value is a String, not a codec.
         */
        @Persisted
        @ManagedCodec("notACodec")
        public int wrongKind;
        /**
         * Combines a named accessor in value with a streamCodec.
         */
        @Persisted
        @ManagedCodec(owner = Codecs.class, value = "intAsString", streamCodec = "shoutStream")
        public int accessorWithStream;
        /**
         * Names a method on the owner class that is not static.
         */
        @Persisted
        @ManagedCodec(owner = Codecs.class, value = "instanceCodec")
        public int ownerInstanceMethod;
        /**
         * Names a method that throws; the test expects that IllegalStateException as the cause.
         */
        @Persisted
        @ManagedCodec("throwing")
        public int throwing;
        /**
         * Names a method that returns null.
         */
        @Persisted
        @ManagedCodec("returnsNull")
        public int returnsNull;

        /**
         * Each of these is the target of one BrokenHolder field above; badReferenceFailsLoudly
         * requires every one of them to make resolution fail.
         */
        Codec<Integer> needsArgument(int unused) { return Codec.INT; }
        String notACodec() { return ""; }
        Codec<Integer> throwing() { throw new IllegalStateException("codec unavailable"); }
        @Nullable
        Codec<Integer> returnsNull() { return null; }
    }

    /** Resolved from inside the codec method of {@link ReentrantHolder}. */
    public static class InnerHolder {
        /**
         * Resolved only from inside ReentrantHolder.outerCodec, never directly by a test.
         */
        @Persisted
        @ManagedCodec("innerCodec")
        public int value;

        private static Codec<Integer> innerCodec() { return Codec.INT; }
    }

    /** {@code outerCodec()} resolves a managed field of {@link InnerHolder} in passing. */
    public static class ReentrantHolder {
        /**
         * Resolving this field runs outerCodec, which in turn resolves InnerHolder.value before
         * returning its codec.
         */
        @Persisted
        @ManagedCodec("outerCodec")
        public int value;

        private static Codec<Integer> outerCodec() {
            // Builds a key and a reference for another class's managed field while this field's
            // own codec is still being resolved. codecMethodMayResolveAnotherCodec requires this
            // nested resolution to finish without an exception.
            ManagedFieldUtils.createKey(field(InnerHolder.class, "value")).createRef(new InnerHolder());
            return Codec.INT;
        }
    }

    /**
     * Sets every CodecHolder field to a value different from its default. tags is appended to, so
     * a fresh holder ends with [a, b]. The holder is returned under its own type, so
     * SubCodecHolder can be filled too.
     */
    private static <T extends CodecHolder> T filled(T holder) {
        // A negative y checks that the packed-long codec handles signed coordinates.
        holder.pos = new BlockPos(1, -2, 3);
        holder.plainPos = new BlockPos(1, -2, 3);
        holder.name = "steve";
        holder.tags.addAll(List.of("a", "b"));
        holder.count = 42;
        holder.configured = new BlockPos(4, 5, 6);
        return holder;
    }

    /**
     * One class plays both roles: tests create a server instance and a client instance, and syncTo
     * moves changes from one to the other. Its single storage serves as both the sync storage and
     * the root storage.
     */
    public static class SyncedHolder implements IManaged, ISyncMangedHolder, IPersistManagedHolder {
        /**
         * The tracking position; chunk coordinates of 2,000,000 correspond to block coordinates of
         * 32,000,000 (times 16).
         */
        private static final ChunkPos BEYOND_WORLD_BORDER = new ChunkPos(2_000_000, 2_000_000);
        private final FieldManagedStorage storage = new FieldManagedStorage(this);
        private final ServerLevel level;
        /**
         * Both fields are set only by createSyncPacket. syncTo clears sentData first, so a null
         * value afterwards means no packet was built.
         */
        @Nullable
        private BitSet sentChanged;
        private byte[] sentData;

        /**
         * Incremental sync uses posStream. subclassOverridesStreamCodec shows that initial data
         * goes through posCodec instead.
         */
        @Persisted @DescSynced
        @ManagedCodec(value = "posCodec", streamCodec = "posStream")
        public BlockPos pos = BlockPos.ZERO;
        /**
         * Synced but not persisted: storagePersistsThroughCodec expects it to be absent from saved
         * data and empty after loading.
         */
        @DescSynced
        @ManagedCodec("tagsCodec")
        public List<String> tags = new ArrayList<>();
        /**
         * Has a codec but no stream codec, and may be null; both sync and persistence tests check
         * that null round-trips.
         */
        @Persisted @DescSynced
        @ManagedCodec("posCodec")
        @Nullable
        public BlockPos maybePos = null;

        public SyncedHolder(ServerLevel level) {
            this.level = level;
        }

        protected Codec<BlockPos> posCodec() {
            return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
        }

        /**
         * Writes the same packed long as posCodec, encoded as a VarLong.
         */
        protected StreamCodec<ByteBuf, BlockPos> posStream() {
            return ByteBufCodecs.VAR_LONG.map(BlockPos::of, BlockPos::asLong);
        }

        private static Codec<List<String>> tagsCodec() {
            return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
        }

        @Override
        public IManagedStorage getSyncStorage() {
            return storage;
        }

        @Override
        public IManagedStorage getRootStorage() {
            return storage;
        }

        @Override
        public ServerLevel getServerLevel() {
            return level;
        }

        @Override
        public ChunkPos getTrackingPos() {
            return BEYOND_WORLD_BORDER;
        }

        /**
         * Does nothing, since no persistence test depends on change notifications.
         */
        @Override
        public void notifyPersistence() {
        }

        /**
         * Keeps the changed-field bits and the encoded bytes so syncTo can pass them to a client.
         * The returned payload is empty and is never sent.
         */
        @Override
        public CustomPacketPayload createSyncPacket(BitSet changed, byte[] data, CompoundTag extra) {
            this.sentChanged = changed;
            this.sentData = data;
            return new CapturedSync();
        }

        /**
         * Returns false when sync(false) never reached createSyncPacket. Otherwise the client
         * applies the captured bits and bytes using this level's registry access and an empty
         * extra tag, and true is returned.
         */
        boolean syncTo(SyncedHolder client) {
            this.sentData = null;
            sync(false);
            if (sentData == null) {
                return false;
            }
            client.handleSyncPacket(level.registryAccess(), sentChanged, sentData, new CompoundTag());
            return true;
        }
    }

    /** Reads one block above everything: proves a subclass's stream codec is reached through {@code posStream()}. */
    public static class ShiftedSyncedHolder extends SyncedHolder {
        public ShiftedSyncedHolder(ServerLevel level) {
            super(level);
        }

        @Override
        protected StreamCodec<ByteBuf, BlockPos> posStream() {
            // Decoding adds one block of height, so (6, 6, 7) sent from the server arrives as (6,
            // 7, 7); encoding is the same as in the base class.
            return ByteBufCodecs.VAR_LONG.map(value -> BlockPos.of(value).above(), BlockPos::asLong);
        }
    }

    /**
     * An empty payload whose only job is to satisfy createSyncPacket's return type.
     */
    private record CapturedSync() implements CustomPacketPayload {
        /**
         * Type id under the library's namespace.
         */
        private static final CustomPacketPayload.Type<CapturedSync> TYPE = new CustomPacketPayload.Type<>(LDLib2.id("managed_codec_test"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Values go in the tag their codec serializes them as, and read back into a fresh instance. */
    private static void codecShapesSavedValue(GameTestHelper helper) {
        // Registry access from the test level supplies the lookup provider for tag output and
        // input.
        var provider = helper.getLevel().registryAccess();
        var src = filled(new CodecHolder());
        var nbt = save(src, provider);

        // Pattern matching checks both the tag type and its exact value; a missing key gives null,
        // which fails the instanceof test.
        check(helper, nbt.get("pos") instanceof LongTag longTag && longTag.value() == src.pos.asLong(), "pos saved as long: " + nbt.get("pos"));
        check(helper, nbt.get("plainPos") instanceof IntArrayTag, "plainPos keeps its accessor's format: " + nbt.get("plainPos"));
        check(helper, nbt.get("count") instanceof StringTag stringTag && stringTag.value().equals("42"), "count saved by its accessor: " + nbt.get("count"));
        // Only the tag type is checked here; the value is confirmed by reading it back below.
        check(helper, nbt.get("configured") instanceof LongTag, "@Configurable field saved with its codec: " + nbt.get("configured"));

        var dst = new CodecHolder();
        load(dst, provider, nbt);
        check(helper, src.pos.equals(dst.pos), "pos read back: " + dst.pos);
        check(helper, src.plainPos.equals(dst.plainPos), "plainPos read back: " + dst.plainPos);
        // A lower-case result shows loading used the plain string codec; the stream codec would
        // have upper-cased it.
        check(helper, dst.name.equals("steve"), "name read back with the codec, not the stream codec: " + dst.name);
        check(helper, dst.tags.equals(List.of("a", "b")), "tags read back: " + dst.tags);
        check(helper, dst.count == 42, "count read back: " + dst.count);
        check(helper, src.configured.equals(dst.configured), "configured read back: " + dst.configured);
        helper.succeed();
    }

    /** Fields sync through their codecs, including in-place list changes and nulling. */
    private static void storageSyncsThroughCodecs(GameTestHelper helper) {
        // Both holders share one level and registry access. The client starts from a full
        // initial-data copy before any incremental sync.
        var level = helper.getLevel();
        var access = level.registryAccess();

        var server = new SyncedHolder(level);
        server.pos = new BlockPos(5, 6, 7);
        server.tags.add("a");
        var client = new SyncedHolder(level);
        client.deserializeInitialData(access, server.serializeInitialData(access));
        check(helper, client.pos.equals(server.pos), "initial pos: " + client.pos);
        check(helper, client.tags.equals(List.of("a")), "initial tags: " + client.tags);
        check(helper, client.maybePos == null, "initial null pos: " + client.maybePos);

        server.pos = new BlockPos(-1, 2, -3);
        server.tags.add("b");
        // Three fields change at once (pos, tags and maybePos), so exactly three bits are expected
        // below.
        server.maybePos = new BlockPos(9, 9, 9);
        check(helper, server.syncTo(client), "changes were not synced");
        check(helper, server.sentChanged != null && server.sentChanged.cardinality() == 3, "changed fields: " + server.sentChanged);
        check(helper, client.pos.equals(server.pos), "synced pos: " + client.pos);
        check(helper, client.tags.equals(List.of("a", "b")), "synced tags: " + client.tags);
        check(helper, server.maybePos.equals(client.maybePos), "synced maybePos: " + client.maybePos);

        // Changing only the list's contents must still be synced.
        server.tags.add("c");
        // The field still holds the same list object, so the change shows only in its contents.
        check(helper, server.syncTo(client), "adding to the list in place was not synced");
        // Only tags changed, so one bit is expected; pos and maybePos must not be resent.
        check(helper, server.sentChanged != null && server.sentChanged.cardinality() == 1, "only tags changed: " + server.sentChanged);
        check(helper, client.tags.equals(List.of("a", "b", "c")), "synced in-place tags: " + client.tags);

        server.maybePos = null;
        check(helper, server.syncTo(client), "nulling a field was not synced");
        check(helper, client.maybePos == null, "maybePos synced back to null: " + client.maybePos);

        // With nothing changed since the last sync, no packet may be built.
        check(helper, !server.syncTo(client), "unchanged fields were synced again");
        helper.succeed();
    }

    /** Persisted fields survive the disk through their codecs, and only them. */
    private static void storagePersistsThroughCodec(GameTestHelper helper) {
        // The persisted-data counterpart of the sync test: pos and maybePos are @Persisted, while
        // tags is not.
        var level = helper.getLevel();
        var access = level.registryAccess();

        var src = new SyncedHolder(level);
        src.pos = new BlockPos(5, 6, 7);
        src.tags.add("a");
        src.maybePos = new BlockPos(1, 1, 1);

        var tag = savePersistent(src, access);
        // The managed fields are read under "managed". getCompoundOrEmpty returns an empty tag
        // when that key is absent, so the checks below fail with a message instead of throwing.
        var managed = tag.getCompoundOrEmpty("managed");
        check(helper, managed.get("pos") instanceof LongTag, "pos saved with its codec: " + managed.get("pos"));
        check(helper, !managed.contains("tags"), "a @DescSynced-only field was saved");

        var dst = new SyncedHolder(level);
        loadPersistent(dst, access, tag);
        check(helper, src.pos.equals(dst.pos), "pos loaded: " + dst.pos);
        check(helper, src.maybePos.equals(dst.maybePos), "maybePos loaded: " + dst.maybePos);
        check(helper, dst.tags.isEmpty(), "tags loaded though never saved: " + dst.tags);

        // A null value must also round-trip.
        src.maybePos = null;
        // dst still holds (1, 1, 1) from the first load, so a null here shows the second load
        // overwrote it with null.
        tag = savePersistent(src, access);
        loadPersistent(dst, access, tag);
        check(helper, dst.maybePos == null, "null maybePos loaded: " + dst.maybePos);
        helper.succeed();
    }

    /** Overriding {@code posStream()} changes what this class syncs, not what the base class does. */
    private static void subclassOverridesStreamCodec(GameTestHelper helper) {
        // The subclass is exercised before the base class, so a stream codec cached from the
        // subclass would show up as a wrong base-class result.
        var level = helper.getLevel();
        var access = level.registryAccess();
        var pos = new BlockPos(5, 6, 7);

        var shiftedServer = new ShiftedSyncedHolder(level);
        shiftedServer.pos = pos;
        var shiftedClient = new ShiftedSyncedHolder(level);
        shiftedClient.deserializeInitialData(access, shiftedServer.serializeInitialData(access));
        // Initial data goes through posCodec, which the subclass does not override, so the
        // position arrives unshifted.
        check(helper, shiftedClient.pos.equals(pos), "initial sync goes through the codec, not the stream codec: " + shiftedClient.pos);

        shiftedServer.pos = pos.east();
        check(helper, shiftedServer.syncTo(shiftedClient), "subclass change was not synced");
        // pos.east() is (6, 6, 7); the subclass stream codec delivers it as (6, 7, 7).
        check(helper, shiftedClient.pos.equals(pos.east().above()), "subclass syncs with its own stream codec: " + shiftedClient.pos);

        var server = new SyncedHolder(level);
        var client = new SyncedHolder(level);
        client.deserializeInitialData(access, server.serializeInitialData(access));
        // The same change on the base class must arrive unshifted.
        server.pos = pos.east();
        check(helper, server.syncTo(client), "base class change was not synced");
        check(helper, client.pos.equals(pos.east()), "base class picked up the subclass's stream codec: " + client.pos);
        helper.succeed();
    }

    /** Writing to and reading from a buffer carries the values through their codecs and stream codecs. */
    private static void streamCodecSyncsValue(GameTestHelper helper) {
        // writeToBuff and readFromBuff carry the whole holder through a byte buffer using the
        // registry access.
        var provider = helper.getLevel().registryAccess();
        var src = filled(new CodecHolder());
        var bytes = ByteBufUtil.writeCustomData(src::writeToBuff, provider);
        var dst = new CodecHolder();
        ByteBufUtil.readCustomData(bytes, dst::readFromBuff, provider);
        check(helper, src.pos.equals(dst.pos), "pos synced through its codec: " + dst.pos);
        // The upper-case result shows the buffer path uses shoutStream rather than the plain
        // codec.
        check(helper, dst.name.equals("STEVE"), "name synced through its stream codec: " + dst.name);
        check(helper, dst.tags.equals(List.of("a", "b")), "tags synced: " + dst.tags);
        check(helper, dst.count == 42, "count synced: " + dst.count);
        helper.succeed();
    }

    /** Overriding a codec method changes only its class, in both directions. */
    private static void subclassOverridesCodec(GameTestHelper helper) {
        // The base class is saved before and after the subclass, so the override must not leak
        // into the base class in either order.
        var provider = helper.getLevel().registryAccess();
        var base = filled(new CodecHolder());
        var sub = filled(new SubCodecHolder());
        check(helper, save(base, provider).get("pos") instanceof LongTag, "base class saves pos with its own codec");
        var subNbt = save(sub, provider);
        check(helper, subNbt.get("pos") instanceof IntArrayTag, "subclass saves pos with its override: " + subNbt.get("pos"));
        check(helper, save(base, provider).get("pos") instanceof LongTag, "base class picked up the subclass's codec");
        var dst = new SubCodecHolder();
        load(dst, provider, subNbt);
        check(helper, sub.pos.equals(dst.pos), "subclass pos read back: " + dst.pos);
        helper.succeed();
    }

    /** Mutating a value in place must still mark it dirty. */
    private static void codecFieldNoticesInPlaceChange(GameTestHelper helper) {
        // Works on a single field reference directly, with no storage or level.
        var holder = new CodecHolder();
        var ref = ManagedFieldUtils.createKey(field(CodecHolder.class, "tags")).createRef(holder);

        // The first update sets the starting point, so an unchanged list must not count as dirty.
        ref.update();
        check(helper, !ref.isPersistedDirty(), "unchanged list marked dirty");

        holder.tags.add("c");
        ref.update();
        check(helper, ref.isPersistedDirty(), "adding to the list was not noticed");
        helper.succeed();
    }

    /** Every unusable reference fails with an exception naming the annotation. */
    private static void badReferenceFailsLoudly(GameTestHelper helper) {
        // Each name is resolved in turn, and every one must throw an IllegalArgumentException
        // whose message mentions @ManagedCodec. helper.fail throws an exception that is not an
        // IllegalArgumentException, so a reference that resolves escapes the catch and fails the
        // test.
        var holder = new BrokenHolder();
        for (var name : List.of("missing", "needsArgument", "wrongKind", "accessorWithStream",
                "ownerInstanceMethod", "throwing", "returnsNull")) {
            try {
                ManagedFieldUtils.createKey(field(BrokenHolder.class, name)).createRef(holder);
                helper.fail(name + " resolved an accessor");
            } catch (IllegalArgumentException e) {
                check(helper, e.getMessage().contains("@ManagedCodec"), name + " failed with: " + e.getMessage());
                // Only the throwing method has its own exception, which must be kept as the cause
                // with its message unchanged.
                if (name.equals("throwing")) {
                    check(helper, e.getCause() instanceof IllegalStateException cause
                            && cause.getMessage().equals("codec unavailable"),
                        "the method's own exception is not the cause: " + e.getCause());
                }
            }
        }
        helper.succeed();
    }

    /** A codec method may resolve a reference to another managed field while it runs. */
    private static void codecMethodMayResolveAnotherCodec(GameTestHelper helper) {
        // Passes if building the reference returns at all; any exception from the nested
        // resolution would end the test before succeed.
        ManagedFieldUtils.createKey(field(ReentrantHolder.class, "value")).createRef(new ReentrantHolder());
        helper.succeed();
    }

    /**
     * Problems are sent to a discarding reporter, so the tests see only the resulting tag.
     */
    private static CompoundTag save(IPersistedSerializable holder, HolderLookup.Provider provider) {
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, provider);
        holder.serialize(output);
        return output.buildResult();
    }

    private static void load(IPersistedSerializable holder, HolderLookup.Provider provider, CompoundTag tag) {
        holder.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, provider, tag));
    }

    /**
     * Writes only the managed persistent data, which appears under the "managed" key that
     * storagePersistsThroughCodec reads.
     */
    private static CompoundTag savePersistent(IPersistManagedHolder holder, HolderLookup.Provider provider) {
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, provider);
        holder.saveManagedPersistentData(output, false);
        return output.buildResult();
    }

    private static void loadPersistent(IPersistManagedHolder holder, HolderLookup.Provider provider, CompoundTag tag) {
        holder.loadManagedPersistentData(TagValueInput.create(ProblemReporter.DISCARDING, provider, tag));
    }

    /**
     * getDeclaredField finds only fields declared on the given class itself, not inherited ones. A
     * wrong name becomes an unchecked exception, which ends the test.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            return owner.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * helper.fail throws, so the first false condition ends the test with its message.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
