package vtwg;

/**
 * Deep snow slows walking and running.
 *
 * Depth is set from Lua through the API. The walk-speed patch runs after the character computes
 * its move speed (calculateWalkSpeed) and scales the WalkSpeed/RunSpeed variables.
 */
public final class DeepSnow {

    /** singleplayer and client: one global depth, set by Lua */
    static volatile float depth = 0;

    /**
     * on a server: a depth per player, set by Lua. Keyed by online id; entries are pruned after
     * 600 s without an update
     */
    private static final java.util.concurrent.ConcurrentHashMap<Integer, float[]> BY_PLAYER
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static long pruneAt = 0;

    static void depthFor(int id, float d) {
        // Timestamp in seconds, kept below 4e6 s so the float stays within half a second, which is
        // ample against the 600 s prune.
        float now = (System.nanoTime() % (4000000000000000L)) * 1.0e-9f;
        float[] e = BY_PLAYER.get(id);
        // The array is { depth, seconds of last update }. Existing entries are updated in place.
        if (e == null) BY_PLAYER.put(id, new float[]{ d, now });
        else { e[0] = d; e[1] = now; }
        // Prune at most once a minute (60e9 ns), dropping players not updated for over 600 s.
        if (System.nanoTime() - pruneAt > 60000000000L) {
            pruneAt = System.nanoTime();
            BY_PLAYER.entrySet().removeIf(en -> now - en.getValue()[1] > 600f);
        }
    }

    static float depthOf(zombie.characters.IsoPlayer p) {
        if (!zombie.network.GameServer.server) return depth; // solo + MP client: single global
        // A player with no stored depth gets 0, which means no slowdown.
        float[] e = BY_PLAYER.get((int) p.getOnlineID());
        return e == null ? 0 : e[0];
    }

    static float depthStored(int id) {
        float[] e = BY_PLAYER.get(id);
        return e == null ? 0 : e[0];
    }

    static void reset() { depth = 0; factor = 1; BY_PLAYER.clear(); }

    static volatile boolean enabled = true;
    /** 0..0.85: fraction of movement speed lost in full deep snow */
    static volatile float slowdown = 0.45f;

    private static long optionsAt = 0;

    /** smoothstep of v between lo and hi, 0..1 */
    static float smooth(float lo, float hi, float v) {
        // Example: lo 0.15, hi 0.85, v 0.5 gives t 0.5 and a result of 0.5. Depths outside the
        // band clamp to 0 or 1.
        float t = Math.max(0, Math.min(1, (v - lo) / (hi - lo)));
        return t * t * (3 - 2 * t);
    }

    /** returns the walk-speed factor for this depth: 1 = no effect */
    static float factorFor(float d, float slowdown, boolean enabled) {
        if (!enabled || d <= 0) return 1f;
        // With slowdown 0.45: d 0.5 gives 1 - 0.45 * 0.5 = 0.775, d 0.85 or more gives 0.55, and d
        // 0.15 or less gives 1. The 0.85 cap keeps the factor at 0.15 or more.
        return 1f - Math.max(0f, Math.min(0.85f, slowdown)) * smooth(0.15f, 0.85f, d);
    }

    /** the local player's movement factor from the last walk-speed update */
    public static volatile float factor = 1f;

    private static void options() {
        long now = System.nanoTime();
        // The sandbox options are re-read at most every 5 s.
        if (now - optionsAt < 5_000_000_000L) return;
        optionsAt = now;
        enabled = Rules.bool("TWGameplay.DeepSnowSlows", true);
        slowdown = Math.max(0, Math.min(0.85f, Rules.num("TWGameplay.DeepSnowSlowdown", 0.45f)));
    }

    /** method target, called from the IsoGameCharacter.calculateWalkSpeed exit patch */
    public static void walkSpeed(Object target) {
        if (!(target instanceof zombie.characters.IsoPlayer)) return;
        zombie.characters.IsoPlayer p = (zombie.characters.IsoPlayer) target;
        options();
        float base = 1f;
        float d = depthOf(p); // per player on a server; global otherwise
        // Only on foot, outdoors and at ground level (z under 0.5).
        if (enabled && d > 0 && p.getVehicle() == null && p.getZ() < 0.5f && p.isOutside()) {
            base = factorFor(d, slowdown, true);
        }
        // Set before the early return, so Lua sees 1 again once the snow stops slowing.
        if (p.isLocalPlayer()) factor = base;
        // A factor this close to 1 leaves the speed variables untouched.
        if (base >= 0.999f) return;
        // scale the WalkSpeed/RunSpeed variables
        p.setVariable("WalkSpeed", p.getVariableFloat("WalkSpeed", 1f) * base);
        p.setVariable("RunSpeed", p.getVariableFloat("RunSpeed", 1f) * base);
    }

    private DeepSnow() {}
}
