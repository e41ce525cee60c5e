/*
 * Stand-in for the game: one slot of a container menu.
 */
package net.minecraft.world.inventory;

public class Slot {
    public final int x;
    public final int y;
    public int index;

    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
