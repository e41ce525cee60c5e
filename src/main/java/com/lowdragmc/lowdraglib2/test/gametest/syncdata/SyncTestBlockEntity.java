package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.CommonProxy;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ConditionalSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.LazyManaged;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.annotation.RPCMethod;
import com.lowdragmc.lowdraglib2.syncdata.annotation.UpdateListener;
import com.lowdragmc.lowdraglib2.syncdata.holder.blockentity.ISyncPersistRPCBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;
import com.lowdragmc.lowdraglib2.syncdata.storage.FieldManagedStorage;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A test block entity exercising the sync-data features: {@code @Persisted}, {@code @DescSynced},
 * {@link ManagedCodec} (codec only, codec with stream codec, {@code @Nullable}), {@link UpdateListener},
 * {@link ConditionalSynced}, {@link LazyManaged}, {@link RPCMethod}, and collections/maps of {@link BlockPos} and
 * ItemStack.
 * 一个同步测试块实体，覆盖 sync-data 的多数功能点：{@code @Persisted}、{@code @DescSynced}、
 * {@link ManagedCodec}、{@link UpdateListener}、{@link RPCMethod}、BlockPos 集合与 ItemStack。
 * <p>The methods bound by the annotations are looked up by name, so they may be {@code private}.
 */
public class SyncTestBlockEntity extends BlockEntity implements ISyncPersistRPCBlockEntity {

    /**
     * The storage is built with this entity, so every managed field below is read from and written
     * to this instance.
     */
    @Getter
    private final FieldManagedStorage syncStorage = new FieldManagedStorage(this);

    // codec only, no stream codec given
    @Persisted
    @DescSynced
    @ManagedCodec("anchorCodec")
    public BlockPos anchor = BlockPos.ZERO;

    // both a codec and a stream codec
    // 同时提供 codec 与 stream codec
    @Persisted
    @DescSynced
    @ManagedCodec(value = "labelCodec", streamCodec = "labelStream")
    public String label = "";

    // explicit codec for a collection
    // 显式 codec = 集合容器
    @Persisted
    @DescSynced
    @ManagedCodec("tagsCodec")
    public List<String> codecTags = new ArrayList<>();

    // nullable field sharing the anchor codec
    @Persisted
    @DescSynced
    @ManagedCodec("anchorCodec")
    @Nullable
    public BlockPos maybeAnchor;

    // UpdateListener: onCounterChanged(oldValue, newValue) is called when the value changes
    @Persisted
    @DescSynced
    @UpdateListener(methodName = "onCounterChanged")
    public int counter;

    /**
     * No ManagedCodec here: stack, positions and scores rely on the library's own handling for
     * ItemStack, lists and maps.
     */
    @Persisted
    @DescSynced
    public ItemStack stack = ItemStack.EMPTY;

    @Persisted
    @DescSynced
    public List<BlockPos> positions = new ArrayList<>();

    @Persisted
    @DescSynced
    public Map<String, Integer> scores = new HashMap<>();

    // ConditionalSynced: only synced to clients when shouldSyncGated(gated) is true
    // ConditionalSynced：仅当 shouldSyncGated(gated) 为 true 时才同步到客户端
    @DescSynced
    @ConditionalSynced(methodName = "shouldSyncGated")
    public int gated;

    // desc-synced field managed lazily
    @DescSynced
    @LazyManaged
    public int lazyValue;

    // Server-only field: persisted but not desc-synced, so the client never receives it.
    // 服务端专属字段：不 desc-synced，客户端永远不会收到。
    @Persisted
    public int serverOnly;

    /** Records every counter change observed (as old->new). */
    public final List<String> counterChanges = new ArrayList<>();

    /** Set by {@link #rpcPing}: the caller and the message. */
    public String lastRpc = "";

    /**
     * The type supplier must already be registered when an entity is built, or get() has nothing
     * to return.
     */
    public SyncTestBlockEntity(BlockPos pos, BlockState blockState) {
        super(CommonProxy.SYNC_TEST_BE_TYPE.get(), pos, blockState);
    }

    // ---- ManagedCodec providers (looked up by name from @ManagedCodec) ----

    protected Codec<BlockPos> anchorCodec() {
        // The position is stored as its packed long, so an anchor and its codec round-trip through
        // BlockPos.asLong and BlockPos.of.
        return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
    }

    private static Codec<String> labelCodec() {
        return Codec.STRING;
    }

    // the stream codec upper-cases the label on decode
    private static StreamCodec<ByteBuf, String> labelStream() {
        // Encoding writes the string unchanged but decoding upper-cases it, so a client receiving
        // "abc" over the stream holds "ABC" while the saved form keeps "abc".
        return ByteBufCodecs.STRING_UTF8.map(s -> s.toUpperCase(Locale.ROOT), s -> s);
    }

    private static Codec<List<String>> tagsCodec() {
        // The decoded list is copied into an ArrayList so the field stays mutable after loading;
        // encoding passes the list through as is.
        return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
    }

    // ---- annotation-bound callbacks ----

    @SuppressWarnings("unused")
    private void onCounterChanged(int oldValue, int newValue) {
        // Each change is kept in order, so setting counter from 0 to 3 then to 5 leaves ["0->3",
        // "3->5"].
        counterChanges.add(oldValue + "->" + newValue);
    }

    @SuppressWarnings("unused")
    private boolean shouldSyncGated(int value) {
        // Zero and negative values of gated are held back from clients; only positive values are
        // sent.
        return value > 0;
    }

    // ---- RPC ----

    /**
     * Records the sender's player name (or "server" when no player sent it) together with the message.
     */
    @RPCMethod
    public void rpcPing(RPCSender sender, String message) {
        ServerPlayer player = sender.asPlayer();
        // A sender with no player is recorded as "server", so a ping "hi" from the server gives
        // "server:hi".
        this.lastRpc = (player == null ? "server" : player.getGameProfile().name()) + ":" + message;
    }

    /** Formats the synced fields to a stable string so a client gametest compares server vs client. */
    // 格式化同步字段为字符串，便于比较服务端与客户端
    public String describeSynced() {
        // Scores go through a TreeMap so the keys print sorted and the string matches on both
        // sides whatever the HashMap order; label, gated, lazyValue and serverOnly are left out of
        // this string.
        return "anchor=" + anchor.toShortString()
                + " tags=" + codecTags
                + " maybeAnchor=" + (maybeAnchor == null ? "null" : maybeAnchor.toShortString())
                + " counter=" + counter
                + " stack=" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount()
                + " positions=" + positions.stream().map(p -> p.toShortString()).toList()
                + " scores=" + new TreeMap<>(scores);
    }
}
