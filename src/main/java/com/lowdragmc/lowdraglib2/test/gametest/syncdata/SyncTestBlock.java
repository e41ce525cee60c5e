package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Carrier block for {@link SyncTestBlockEntity}, used by the sync_data gametests.
 * 占位块，让 sync_data 测试能持有一个同步块实体。
 */
public class SyncTestBlock extends Block implements EntityBlock {

    /** The most recently constructed instance. */
    public static SyncTestBlock BLOCK;

    /**
     * Every construction overwrites BLOCK, so it refers to whichever instance was built last; the
     * destroy time of 2.0 is forced onto the given properties.
     */
    public SyncTestBlock(BlockBehaviour.Properties properties) {
        super(properties.destroyTime(2.0f));
        BLOCK = this;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets its own sync test entity; the type comes from the entity
        // constructor, not from this block.
        return new SyncTestBlockEntity(pos, state);
    }
}
