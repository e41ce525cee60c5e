/*
 * Scripts a two-client multiplayer test in which server steps change one block entity at a fixed
 * position and client steps read each client's own copy of it. Small static helpers get the server
 * instance, the nullable client copy, a readable dump of the synced fields, and a teleport, and
 * every stage in define uses them. The stages run in the chained order and share state through the
 * server block entity. Later checks, such as A still holding the tracking rpc or B's reload
 * showing 6/8, hold only because of the values earlier stages left behind. Teardown clears the
 * block and moves both players to x 0.5, z 0.5.
 */
package com.lowdragmc.lowdraglib2.test.uitest.mp;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlockEntity;
import com.lowdragmc.lowdraglib2.uitest.ServerContext;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenario;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioOptions;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/// The whole sync-data surface of a [SyncTestBlockEntity], observed on each client's own copy.
/// A placed block entity syncs its way to both clients; fields change (where they can, in place)
/// and the changes follow; a change past a conditional gate or a lazy field is held back and
/// let through later; [SyncTestBlockEntity#rpcToServer], [SyncTestBlockEntity#rpcToTracking] and
/// [SyncTestBlockEntity#rpcToPlayer] reach the server, the trackers, and one player; moving one
/// client out of range drops its chunk and the reload brings the current state back through the
/// codec.
@LDLRegister(name = "mp_block_entity_sync", group = "ldlib2", registry = "ldlib2:mp_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class MPBlockEntitySyncScenario implements MPScenario {

    /**
     * Every helper, teleport and check uses this one position, and players are moved to its Y as
     * well, so they stand level with the block.
     */
    private static final BlockPos POS = new BlockPos(4, -60, 2);

    @Override
    public void configure(MPScenarioOptions options) {
        // These names are the ones later passed to client, sync and sc.player, so renaming one
        // means renaming every such call.
        options.clients("A", "B").tags("mp", "sync");
    }

    private static SyncTestBlockEntity onServer(ServerContext sc) {
        return sc.blockEntity(POS, SyncTestBlockEntity.class);
    }

    /// The client's copy of the block entity, if its chunk has been delivered.
    @Nullable
    private static SyncTestBlockEntity onClient(TestContext ctx) {
        return ctx.clientBlockEntity(POS, SyncTestBlockEntity.class);
    }

    /// The client's copy at a point every condition already guaranteed exists.
    private static SyncTestBlockEntity clientCopy(TestContext ctx) {
        var blockEntity = onClient(ctx);
        // Fails the step with the position in the message, rather than letting a null copy surface
        // later as a NullPointerException inside a check.
        if (blockEntity == null) throw new IllegalStateException("No SyncTestBlockEntity at " + POS + " on this client");
        return blockEntity;
    }

    @Nullable
    private static String describe(@Nullable SyncTestBlockEntity blockEntity) {
        // A missing copy gives null instead of throwing, so sync conditions can be polled before
        // the chunk has reached the client.
        return blockEntity == null ? null : blockEntity.describeSynced();
    }

    private static boolean receivedRpc(TestContext ctx, String expected) {
        var blockEntity = onClient(ctx);
        // Returns false while the copy is absent. The match is exact, so the expected text must
        // include the sender prefix, such as server: for calls made from the server side.
        return blockEntity != null && blockEntity.lastRpc.equals(expected);
    }

    /// Every synced field reported nothing more to send.
    private static boolean sentEverything(ServerContext sc) {
        // Reads the dirty flag of each sync field on the server instance; with no fields the
        // stream is empty and noneMatch returns true.
        return Arrays.stream(onServer(sc).getSyncStorage().getSyncFields()).noneMatch(IRef::isSyncDirty);
    }

    private static void moveTo(ServerContext sc, ServerPlayer player, double x, double z) {
        // Set.of() means no relative flags, so x and z are absolute. Yaw 180 faces north, toward
        // smaller Z, which is where the block sits when players stand at POS.getZ() + 3.5.
        player.teleportTo(sc.server().overworld(), x, POS.getY(), z, Set.of(), 180f, 0f, true);
    }

    @Override
    public void define(MPScenarioBuilder s) {
        s.server("place the block and seed every field", sc -> {
            var level = sc.server().overworld();
            // Puts stone under POS before placing the block itself; teardown puts grass back on
            // that spot.
            level.setBlockAndUpdate(POS.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(POS, SyncTestBlock.BLOCK.defaultBlockState());
            // Looked up only after the line above has set the block state, since the block entity
            // comes into being with that block.
            var be = onServer(sc);
            be.anchor = new BlockPos(1, 2, 3);
            // Seeded in upper case, so the first-sync check holds whichever codec delivers it: the
            // stream codec upper-cases (alex arrives as ALEX below), while the reload keeps case
            // (bob stays bob on B).
            be.label = "STEVE";
            be.codecTags.add("a");
            be.counter = 1;
            be.stack = new ItemStack(Items.DIAMOND, 3);
            be.positions.add(POS);
            be.scores.put("a", 1);
            be.gated = 5;
            be.lazyValue = 7;
            // A nonzero value lets the first client check, which expects 0, show that this field
            // never left the server.
            be.serverOnly = 99;
            // a lazy field goes out only once it is marked dirty
            be.markDirty("lazyValue");
            // bring the players within tracking range of the block
            for (var player : sc.players()) moveTo(sc, player, POS.getX() + 0.5, POS.getZ() + 3.5);
        })
                .syncAll("every synced field reaches both clients",
                        sc -> onServer(sc).describeSynced(), ctx -> describe(onClient(ctx)))
        .allClients("the first sync carries every synced field", b -> b
                .waitUntil("gated and lazyValue arrived", ctx -> {
                    var be = onClient(ctx);
                    // Polls until the chunk has arrived and the conditional and lazy fields show
                    // their seeded 5 and 7, before the one-shot checks below run.
                    return be != null && be.gated == 5 && be.lazyValue == 7;
                })
                .step("check the client copy", ctx -> {
                    var be = clientCopy(ctx);
                    ctx.check("label", be.label.equals("STEVE"), "STEVE", be.label);
                    ctx.check("a field that is only persisted is not synced",
                            be.serverOnly == 0, 0, be.serverOnly);
                }))
                .serverWaitUntil("the first sync went out", MPBlockEntitySyncScenario::sentEverything)
                .server("change every field, in place where it can be", sc -> {
                    // Runs only after the first sync has drained, so these edits travel as their
                    // own update rather than being folded into the initial one.
                    var be = onServer(sc);
                    be.anchor = new BlockPos(-4, 5, -6);
                    be.label = "alex";
                    be.codecTags.add("b");
                    be.maybeAnchor = new BlockPos(7, 8, 9);
                    // counter has an @UpdateListener
                    be.counter = 2;
                    // the item and the containers change in place
                    be.stack.grow(1);
                    be.positions.add(POS.above());
                    be.scores.put("b", 2);
                    // The client is expected to keep 5 after this, while the later value 6 gets
                    // through.
                    be.gated = 0;
                    // Set without markDirty, so the client is expected to stay at 7 until a later
                    // step marks the field.
                    be.lazyValue = 8;
                })
                .syncAll("the changes reach both clients", sc -> onServer(sc).describeSynced(),
                        ctx -> describe(onClient(ctx)))
                // a few ticks after the sync, so a held-back field would have had time to arrive
                .serverSettle(10)
        .allClients("check what each feature let through", b -> b
                .step("check the client copy", ctx -> {
                    var be = clientCopy(ctx);
                    // The server set alex and the client is expected to read ALEX, showing that
                    // the incremental update went through the stream codec.
                    ctx.check("a change travels through the stream codec",
                            be.label.equals("ALEX"), "ALEX", be.label);
                    ctx.check("@ConditionalSynced held back gated=0",
                            be.gated == 5, 5, be.gated);
                    ctx.check("@LazyManaged held back lazyValue=8",
                            be.lazyValue == 7, 7, be.lazyValue);
                    var changes = be.counterChanges;
                    // Checks for emptiness first because getLast throws on an empty list. Only the
                    // last entry is compared, so any earlier listener entries do not affect the
                    // result.
                    ctx.check("@UpdateListener saw counter 1->2",
                            !changes.isEmpty() && changes.getLast().equals("1->2"),
                            "[..., 1->2]", changes);
                })
        )
                .server("let the held-back fields through", sc -> {
                    var be = onServer(sc);
                    // After this and the markDirty below, both clients are expected to end at 6/8
                    // in the sync that follows.
                    be.gated = 6;
                    // marking the lazy field dirty lets its change go out
                    be.markDirty("lazyValue");
                })
                .syncAll("gated and lazyValue reach both clients",
                        sc -> onServer(sc).gated + "/" + onServer(sc).lazyValue,
                        ctx -> {
                            var be = onClient(ctx);
                            // Joins the two values as gated/lazyValue, for example 6/8, and gives
                            // null while the copy is absent.
                            return be == null ? null : be.gated + "/" + be.lazyValue;
                        })

        .client("A", "rpc to the server",
                b -> b.step("call rpcPing", ctx -> clientCopy(ctx).rpcToServer("rpcPing", "hello from A")))
                .serverWaitUntil("the server received A's rpc",
                        sc -> onServer(sc).lastRpc.equals("LDTestA:hello from A"))

                .server("rpc to every tracking client",
                        sc -> onServer(sc).rpcToTracking("rpcPing", "to everyone"))
                .allClients("every client received it",
                        b -> b.waitUntil("rpcPing arrived",
                                ctx -> receivedRpc(ctx, "server:to everyone")))

                .server("rpc to B only",
                        sc -> onServer(sc).rpcToPlayer(sc.player("B"), "rpcPing", "only to B"))
                .client("B", "B received it",
                        b -> b.waitUntil("rpcPing arrived",
                                ctx -> receivedRpc(ctx, "server:only to B")))
                .client("A", "A did not", b -> b.step("check lastRpc", ctx -> {
                    var lastRpc = clientCopy(ctx).lastRpc;
                    // A still holding the message from the tracking rpc shows that the call aimed
                    // at B did not reach it. This check reads once instead of polling.
                    ctx.check("A kept the previous rpc", lastRpc.equals("server:to everyone"),
                            "server:to everyone", lastRpc);
                }))

        .server("send B out of range", sc ->
                moveTo(sc, sc.player("B"), POS.getX() + 1000.5, POS.getZ() + 1000.5))
                .client("B", "B drops the block's chunk", b -> b
                        .timeoutMs(30_000L)
                        .waitUntil("the block entity is gone", ctx -> onClient(ctx) == null))

                .server("change fields while B is away", sc -> {
                    // These edits land while B has no copy. They cover cleared collections, a null
                    // anchor and an empty stack, so the reload below must carry empty and null
                    // values.
                    var be = onServer(sc);
                    be.label = "bob";
                    be.counter = 3;
                    be.codecTags.clear();
                    be.maybeAnchor = null;
                    // Replaces the reference instead of changing it in place, unlike the earlier
                    // grow(1).
                    be.stack = ItemStack.EMPTY;
                    be.positions.clear();
                    be.scores.clear();
                })
                .sync("A follows along", "A", sc -> onServer(sc).describeSynced(),
                        ctx -> describe(onClient(ctx)))
                .client("A", "check A's copy", b -> b.step("check the label", ctx -> {
                    var label = clientCopy(ctx).label;
                    // A stayed in range, so it gets the incremental update, which the stream codec
                    // upper-cases.
                    ctx.check("the change came through the stream codec",
                            label.equals("BOB"), "BOB", label);
                }))

                // B comes back and its chunk loads again; the reload carries the current state
                // through the codec
                .server("bring B back", sc -> moveTo(sc, sc.player("B"), POS.getX() + 0.5, POS.getZ() + 3.5))
                .sync("B is current once the chunk loads again", "B",
                        sc -> onServer(sc).describeSynced(), ctx -> describe(onClient(ctx)))
                .client("B", "check B's fresh copy", b -> b.step("check the client copy", ctx -> {
                    var be = clientCopy(ctx);
                    // The same edit reaches B through a full reload and arrives as bob, not BOB,
                    // which tells the two codec paths apart.
                    ctx.check("the reload delivered the label through the codec",
                            be.label.equals("bob"), "bob", be.label);
                    // The copy is rebuilt from the reload alone, so gated 6 and lazyValue 8 must
                    // come from that data, not from the earlier updates.
                    ctx.check("the reload carries the held-back fields",
                            be.gated == 6 && be.lazyValue == 8, "6/8", be.gated + "/" + be.lazyValue);
                }))

        .teardownServer("remove the block and gather the players", sc -> {
            var level = sc.server().overworld();
            // Clears the block, and with it its block entity, before the stone below is turned
            // back to grass.
            level.setBlockAndUpdate(POS, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(POS.below(), Blocks.GRASS_BLOCK.defaultBlockState());
            // Both players end at x 0.5, z 0.5 on the block's level.
            for (var player : sc.players()) moveTo(sc, player, 0.5, 0.5);
        });
    }
}
