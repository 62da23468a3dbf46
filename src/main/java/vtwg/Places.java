package vtwg;

import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.IsoGameCharacter;
import zombie.entity.GameEntity;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoWorldInventoryObject;

/**
 * Pushes the position of the object an engine method works on, so Regions samples the
 * weather there while that method runs. Every push must be matched by a pop, also when
 * the engine method throws. When no position can be resolved, NaN is pushed so the
 * stack stays balanced and Regions falls back to the local player.
 * None of these methods throw.
 */
public final class Places {

    /** Unknown position marker; Regions skips NaN entries. */
    public static final float NONE = Float.NaN;

    // ---- game entities (e.g. fluid containers) ----

    public static void entity(Object entity) {
        // A throw inside the try skips the return and falls through to the NaN push, so every call
        // pushes exactly once and the caller's unconditional pop stays matched.
        try {
            if (entity instanceof GameEntity e) {
                Regions.push(e.getX(), e.getY());
                return;
            }
        } catch (Throwable ignored) {}
        // NaN keeps the depth balanced with the later pop; Regions.here treats a NaN top entry as
        // having no position.
        Regions.push(NONE, NONE);
    }

    // ---- a character's body: the owning character's position ----

    public static void bodyDamage(Object bodyDamage) {
        try {
            if (bodyDamage instanceof BodyDamage bd) {
                // A body with no owning character gets the NaN marker.
                IsoGameCharacter owner = bd.getParentChar();
                if (owner != null) {
                    Regions.push(owner.getX(), owner.getY());
                    return;
                }
            }
        } catch (Throwable ignored) {}
        Regions.push(NONE, NONE);
    }

    // ---- world objects: the centre of their square ----

    public static void object(Object worldObject) {
        try {
            if (worldObject instanceof IsoObject o) {
                IsoGridSquare sq = o.getSquare();
                if (sq != null) {
                    // Samples the middle of the square, so square (10, 20) is sampled at (10.5,
                    // 20.5).
                    Regions.push(sq.getX() + 0.5f, sq.getY() + 0.5f);
                    return;
                }
            }
        } catch (Throwable ignored) {}
        Regions.push(NONE, NONE);
    }

    // ---- items lying on the ground: the centre of their square ----

    public static void worldItem(Object inventoryItem) {
        try {
            if (inventoryItem instanceof InventoryItem item) {
                IsoWorldInventoryObject wo = item.getWorldItem();
                // An item that is not lying in the world has no world item, and the null falls
                // through to the NaN push.
                IsoGridSquare sq = wo == null ? null : wo.getSquare();
                if (sq != null) {
                    Regions.push(sq.getX() + 0.5f, sq.getY() + 0.5f);
                    return;
                }
            }
        } catch (Throwable ignored) {}
        Regions.push(NONE, NONE);
    }

    // ---- moving objects (zombies, players, animals): their own position ----

    public static void mover(Object movingObject) {
        try {
            if (movingObject instanceof IsoMovingObject m) {
                Regions.push(m.getX(), m.getY());
                return;
            }
        } catch (Throwable ignored) {}
        Regions.push(NONE, NONE);
    }

    public static void pop() {
        // Popping at depth 0 leaves the depth at 0, so an extra pop cannot drive it negative.
        try { Regions.pop(); } catch (Throwable ignored) {}
    }

    private Places() {}
}
