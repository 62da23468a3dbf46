package vtwg;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.vm.KahluaTable;

@Exposer.LuaClass(name = "VTWG")
public final class Api {

    /** mod version */
    public static String version() { return Main.VERSION; }

    /* ---- the Regions service, read from Lua ---- */

    /** whether regional weather is active */
    public static Boolean regional() { return Regions.active(); }

    /** refreshes the region options and returns whether regional weather is enabled */
    public static Boolean regionalOn() { Regions.refresh(); return Regions.enabled; }

    /** precipitation at a world position, from the map's raw precipitation */
    public static Double precipAt(Object x, Object y) {
        // Refresh first so the lookup uses current options and the current map precipitation.
        Regions.refresh();
        return (double) Regions.precipAt((float) num(x), (float) num(y), Regions.rawPrecip);
    }

    /** fog strength at a world position, from the map's raw fog */
    public static Double fogAt(Object x, Object y) {
        Regions.refresh();
        return (double) Regions.fogAt((float) num(x), (float) num(y), Regions.rawFog);
    }

    /** pushes a world position to Regions */
    public static void push(Object x, Object y) { Regions.push((float) num(x), (float) num(y)); }

    /** pops the last pushed position */
    public static void pop() { Regions.pop(); }

    /** drain the players struck by lightning into the given table */
    public static KahluaTable pollStruck(KahluaTable out) { return Lightning.poll(out); }

    /** global snow depth, clamped to 0..1 */
    public static void setSnowDepth(Object d) {
        // Input that is not a number, or text that does not parse, reads as 0 and clears the
        // depth. Out-of-range values are clamped: 1.7 gives 1, -0.2 gives 0.
        DeepSnow.depth = (float) Math.max(0.0, Math.min(1.0, num(d)));
    }

    /** snow depth for one player by online id, clamped to 0..1 */
    public static void setSnowDepthFor(Object id, Object d) {
        // The id is truncated by the int cast, so 3.9 is stored under 3.
        DeepSnow.depthFor((int) num(id), (float) Math.max(0.0, Math.min(1.0, num(d))));
    }

    /** clears the lightning and deep-snow state */
    public static void reset() { Lightning.reset(); DeepSnow.reset(); }

    /** the local player's current walk-speed factor from deep snow (1 = no effect) */
    public static double snowSlowFactor() { return DeepSnow.factor; }

    /** drain the players charged by nearby strikes into the given table */
    public static KahluaTable pollCharged(KahluaTable out) { return Lightning.pollCharged(out); }

    /** admin: strike a specific player right now (intensity 0 random, 1 burn, 2 near miss, 3 kill).
     *  returns a result line for the admin panel */
    public static String smite(Object player, Object intensity) {
        // Null, a username string or any other non-player gets this line and no strike.
        if (!(player instanceof zombie.characters.IsoPlayer)) return "That player is not online";
        return Lightning.smite((zombie.characters.IsoPlayer) player, (int) num(intensity));
    }

    /** fills the table with the regional weather state: enabled, mode (1 precip, 2 fog, 3 showers),
     *  map baselines, coverage for the mode, fog-gap flag, and whether an admin override is forcing
     *  the weather */
    @SuppressWarnings("unchecked")
    public static Boolean getState(KahluaTable t) {
        // A null table returns false before any refresh.
        if (t == null) return false;
        Regions.refresh();
        t.rawset("enabled", Regions.enabled);
        t.rawset("mode", (double) Regions.mode);
        t.rawset("mapPrecip", (double) Regions.rawPrecip);
        t.rawset("mapFog", (double) Regions.rawFog);
        // Any mode outside 1..3 reports coverage 0.
        t.rawset("coverage", (double) (Regions.mode == 1 ? Regions.covPrecip
                : Regions.mode == 2 ? Regions.covFog : Regions.mode == 3 ? Regions.covShowers : 0));
        t.rawset("fogGaps", Regions.fogGaps);
        t.rawset("forced", Regions.adminPrecip || Regions.adminFog);
        return true;
    }

    /**
     * Numbers pass through and anything else is parsed from its text. Null or unparsable text
     * gives 0, so a bad Lua argument never throws back into Lua: "2.5" gives 2.5, "abc" gives 0.
     */
    private static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return o == null ? 0 : Double.parseDouble(o.toString()); } catch (Throwable t) { return 0; }
    }

    private Api() {}
}
