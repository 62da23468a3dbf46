package vtwg;

import java.util.ArrayList;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Lightning that hits players. Only the server (or singleplayer) decides strikes. Each bolt checks
 * the players: the nearest hittable player in the open within STRIKING_DISTANCE takes the bolt,
 * lethal with the sandbox death chance; other hittable players near the landing point get a side
 * flash or ground current. Hits are queued for Lua to apply. The storm tick also spawns extra
 * strikes around the players.
 */
public final class Lightning {

    /** hit kinds handed to Lua: GROUND current (within 8 tiles), SIDE flash (within 3 tiles),
     *  DIRECT bolt, KILL lethal bolt. Bystanders never get more than SIDE */
    public static final int GROUND = 0;
    /**
     * Kinds rise with severity. onStrike treats any kind at or above DIRECT as taking the bolt
     * itself.
     */
    public static final int SIDE = 1;
    public static final int DIRECT = 2;
    public static final int KILL = 3;

    static final float STRIKING_DISTANCE = 18f;
    static final float SIDE_FLASH = 3f;
    static final float GROUND_CURRENT = 8f;
    // extra strikes: spawned within EXTRA_RADIUS of each player at EXTRA_PER_SECOND * frequency,
    // the rate shared among the players inside that radius
    static final float EXTRA_RADIUS = 350f;
    static final float EXTRA_PER_SECOND = 1f / 45f;

    static volatile boolean enabled = true;
    /** set while smite fires its bolt, so onStrike leaves that strike alone */
    static volatile boolean forced = false;
    static volatile float deathChance = 0.3f;
    /** multiplier on the extra-strike rate, 0..4; 0 turns the extra strikes off */
    static volatile float frequency = 1f;
    private static long optionsAt = 0;
    private static long tickNanos = 0;
    /**
     * Seeded from nanoTime, so each run draws a different sequence.
     */
    private static long rng = 0x2545f4914f6cdd1dL ^ System.nanoTime();

    /** pairs of { IsoPlayer, Integer kind }, drained by poll() */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Object[]> STRUCK
            = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** counters, volatile for cross-thread reads */
    public static volatile int strikesSeen = 0;

    /**
     * True on a dedicated server or in singleplayer, false on a connected client.
     */
    static boolean authority() { return zombie.network.GameServer.server || !zombie.network.GameClient.client; }

    /** called as a thunder event is triggered: decides which players the strike hits and queues them.
     *  Returns the bolt point packed as (x << 32 | y) when a player took the bolt itself,
     *  Long.MIN_VALUE otherwise */
    public static long onStrike(int wx, int wy, boolean lightning) {
        // same authority check as tick(): a connected client never triggers strikes itself
        if (!lightning || forced || !authority()) return Long.MIN_VALUE;
        // options are re-read at most once a second
        options();
        if (!enabled) return Long.MIN_VALUE;
        // Counts only bolts that passed the lightning, forced, authority and enabled checks.
        strikesSeen++;
        java.util.ArrayList<zombie.characters.IsoPlayer> ps = players();
        int k = ps.size();
        if (k == 0) return Long.MIN_VALUE;
        // snapshot the players: solid = hittable, inRange = hittable, within 27 tiles and in the open
        float[] xs = new float[k], ys = new float[k];
        boolean[] inRange = new boolean[k], solid = new boolean[k];
        for (int i = 0; i < k; i++) {
            zombie.characters.IsoPlayer p = ps.get(i);
            xs[i] = p.getX(); ys[i] = p.getY();
            solid[i] = canBeHit(p);
            // 27 is a loose cut above STRIKING_DISTANCE. The && order runs the 49-square inTheOpen
            // scan only for hittable players inside that cut.
            inRange[i] = solid[i] && Math.hypot(xs[i] - wx, ys[i] - wy) <= 27.0 // generous early cut
                    && inTheOpen(p);
        }
        float[] bolt = {wx, wy};
        // One damage roll per bolt, used only by the player who takes it.
        int[] kinds = decide(wx, wy, xs, ys, inRange, solid, rand(), deathChance, bolt);
        int hits = 0;
        for (int i = 0; i < k; i++) {
            if (kinds[i] < 0) continue;
            STRUCK.add(new Object[]{ps.get(i), Integer.valueOf(kinds[i])});
            playersHit++;
            // Set only when someone took the bolt. Side-flash and ground hits alone leave the bolt
            // where it was triggered.
            hits |= kinds[i] >= DIRECT ? 1 : 0;
        }
        if (hits == 0) return Long.MIN_VALUE;
        // Packing example: a landing at (1234.7, -5.2) gives 1234 in the high word and -6 in the
        // low word. The mask stops the negative y from spilling into the high word.
        strikesLanded++;
        // bolt point: floor x in the high 32 bits, floor y in the low 32 bits
        return ((long) (int) Math.floor(bolt[0]) << 32)
             | ((int) Math.floor(bolt[1]) & 0xffffffffL);
    }

    /** the strike rule: the nearest in-range player within STRIKING_DISTANCE takes the bolt (KILL
     *  when dmgRoll < pKill, else DIRECT) and point[] gets the landing spot (the trigger point when
     *  nobody is in range). Other hittable players get SIDE within SIDE_FLASH of the landing spot,
     *  GROUND within GROUND_CURRENT. Returns one kind per player, -1 untouched */
    static int[] decide(float wx, float wy, float[] xs, float[] ys, boolean[] inRange,
                        boolean[] solid, float dmgRoll, float pKill, float[] point) {
        // xs, ys, inRange and solid must all have length k, and point must hold at least two
        // values. Nothing here reads game state.
        int k = xs.length;
        int[] kinds = new int[k];
        java.util.Arrays.fill(kinds, -1);
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < k; i++) {
            if (!inRange[i]) continue;
            float d = (float) Math.hypot(xs[i] - wx, ys[i] - wy);
            // Strict < keeps the earlier player on a distance tie.
            if (d <= STRIKING_DISTANCE && d < nearestDistance) { nearestDistance = d; nearest = i; }
        }
        float strikeX = wx, strikeY = wy;
        if (nearest >= 0) {
            strikeX = xs[nearest]; strikeY = ys[nearest];
            kinds[nearest] = dmgRoll < pKill ? KILL : DIRECT;
        }
        point[0] = strikeX; point[1] = strikeY;
        // bystanders are measured from the landing spot
        for (int i = 0; i < k; i++) {
            // Bystanders need only solid, not inRange, so a player under a tree can still get SIDE
            // or GROUND.
            if (i == nearest || !solid[i]) continue;
            float d = (float) Math.hypot(xs[i] - strikeX, ys[i] - strikeY);
            // The bounds are inclusive: exactly 3 tiles is SIDE and exactly 8 is GROUND.
            if (d <= SIDE_FLASH) kinds[i] = SIDE;
            else if (d <= GROUND_CURRENT) kinds[i] = GROUND;
        }
        return kinds;
    }

    /** could this player be struck right now (alive, outside, not in a vehicle, not god mode or invulnerable) */
    static boolean canBeHit(zombie.characters.IsoPlayer p) {
        // Any exception from the player counts as not hittable.
        try {
            return p != null && !p.isDead() && p.isOutside()
                && p.getVehicle() == null && !p.isGodMod() && !p.isInvulnerable();
        } catch (Throwable t) { return false; }
    }

    /** true when no tree, indoor square or room lies within 3 tiles on the player's level */
    static boolean inTheOpen(zombie.characters.IsoPlayer p) {
        try {
            zombie.iso.IsoCell cell = zombie.iso.IsoWorld.instance == null
                    ? null : zombie.iso.IsoWorld.instance.getCell();
            // With no world or cell nobody counts as in the open, so no one takes a direct bolt.
            if (cell == null) return false;
            int px = (int) Math.floor(p.getX()), py = (int) Math.floor(p.getY()),
                pz = (int) Math.floor(p.getZ());
            // A 7x7 block of 49 squares centred on the player.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    zombie.iso.IsoGridSquare sq = cell.getGridSquare(px + dx, py + dy, pz);
                    // Squares that are not loaded do not block.
                    if (sq == null) continue;
                    if (sq.HasTree() || sq.isOutside() == false || sq.getRoom() != null) return false;
                }
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    /** storm tick, after ThunderStorm.update, server or singleplayer only: while it storms, each
     *  living player rolls for an extra strike within EXTRA_RADIUS, skipped where regional
     *  precipitation is under 0.25. A strike near a hittable player charges them and lands after
     *  a 3.5-6 s delay; the rest land at once */
    public static void tick(Object o) {
        if (!authority() || !(o instanceof zombie.iso.weather.ThunderStorm)) return;
        long now = System.nanoTime();
        // dt is in seconds, capped at 2 so a long stall cannot flood strikes. The first tick gives
        // 0.
        float dt = tickNanos == 0 ? 0f : Math.min(2f, (now - tickNanos) * 1.0e-9f);
        tickNanos = now;
        options();
        // The first tick only starts the clock. The options were still read above.
        if (dt <= 0) return;
        zombie.iso.weather.ClimateManager cm = zombie.iso.weather.ClimateManager.getInstance();
        // Pending strikes below keep counting down and landing even after the storm stops rolling.
        boolean rolling = frequency > 0 && cm != null && cm.getIsThunderStorming();
        java.util.ArrayList<zombie.characters.IsoPlayer> ps = players();
        zombie.iso.weather.ThunderStorm storm = (zombie.iso.weather.ThunderStorm) o;
        for (int i = 0; rolling && i < ps.size(); i++) {
            zombie.characters.IsoPlayer p = ps.get(i);
            if (p == null || p.isDead()) continue;
            // players within the radius share the rate
            int near = 1;
            for (int j = 0; j < ps.size(); j++) {
                zombie.characters.IsoPlayer q = ps.get(j);
                if (j != i && q != null
                        && Math.hypot(q.getX() - p.getX(), q.getY() - p.getY()) < EXTRA_RADIUS) near++;
            }
            // Example: dt 1 s, frequency 1 and two players within the radius give each player a
            // 1/90 chance per second. Together they get about one strike per 45 s, not two.
            if (rand() >= dt * EXTRA_PER_SECOND * frequency / near) continue;
            // uniform point in the disc around the player
            float ang = rand() * 6.2831855f;
            // The sqrt spreads strikes evenly over the disc's area. Without it they would bunch
            // near the player.
            float r = EXTRA_RADIUS * (float) Math.sqrt(rand());
            float sx = p.getX() + (float) Math.cos(ang) * r;
            float sy = p.getY() + (float) Math.sin(ang) * r;
            // Skipped only while regional weather is active, using the regional precipitation at
            // the strike point.
            if (Regions.active() && Regions.precipAt(sx, sy, Regions.mapPrecip()) < 0.25f) continue;
            float delay = 3.5f + 2.5f * rand();
            // The delay handed to Lua with the charge is the same one the pending strike counts
            // down.
            if (chargeAround(sx, sy, delay, ps)) PENDING.add(new float[]{ sx, sy, delay });
            else storm.triggerThunderEvent((int) sx, (int) sy, true, true, true);
        }
        // Walks backward so remove(i) does not skip the next entry.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            float[] e = PENDING.get(i);
            e[2] -= dt;
            if (e[2] > 0) continue;
            PENDING.remove(i);
            // The delayed strike goes through triggerThunderEvent, so the onStrike patch decides
            // its hits at landing time.
            storm.triggerThunderEvent((int) e[0], (int) e[1], true, true, true);
        }
    }

    /** delayed strikes { x, y, seconds left } */
    private static final java.util.ArrayList<float[]> PENDING = new java.util.ArrayList<>();

    static void reset() { PENDING.clear(); tickNanos = 0; CHARGED.clear(); }

    /* players within this many tiles of an extra strike are charged before it lands */
    static final float CHARGE_REACH = 30f;

    /** the charge gate: hittable and within CHARGE_REACH of the strike */
    static boolean withinCharge(float px, float py, float sx, float sy, boolean hittable) {
        // The argument order is swapped at the call site; Math.hypot is symmetric, so the result
        // is the same.
        return hittable && Math.hypot(sx - px, sy - py) <= CHARGE_REACH;
    }

    /** pairs of { IsoPlayer, Float seconds }, drained by pollCharged() */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Object[]> CHARGED
            = new java.util.concurrent.ConcurrentLinkedQueue<>();
    public static volatile int charges = 0;
    /** smite intensities */
    public static final int MODE_RANDOM = 0;
    public static final int MODE_BURN = 1;
    public static final int MODE_NEAR = 2;
    public static final int MODE_KILL = 3;

    /** queues a charge of `seconds` for every hittable player within reach of (ex,ey).
     *  Returns whether any was charged */
    static boolean chargeAround(float ex, float ey, float seconds, java.util.ArrayList<zombie.characters.IsoPlayer> ps) {
        boolean any = false;
        for (int i = 0; i < ps.size(); i++) {
            zombie.characters.IsoPlayer p = ps.get(i);
            if (p == null) continue;
            if (!withinCharge(ex, ey, p.getX(), p.getY(), canBeHit(p))) continue;
            CHARGED.add(new Object[]{ p, Float.valueOf(seconds) });
            any = true;
        }
        // Counts strikes that charged anyone, not the players charged.
        if (any) charges++;
        return any;
    }

    /** drain { player, seconds } pairs into a KahluaTable */
    @SuppressWarnings("unchecked")
    public static KahluaTable pollCharged(KahluaTable out) {
        if (out == null) return null;
        // Lua arrays start at 1.
        Object[] w; int i = 1;
        while ((w = CHARGED.poll()) != null) {
            KahluaTable ev = zombie.Lua.LuaManager.platform.newTable();
            ev.rawset("player", w[0]);
            ev.rawset("seconds", (double) ((Float) w[1]).floatValue());
            out.rawset(i++, ev);
        }
        return out;
    }

    /** maps the smite intensity (MODE_*) to a hit kind: burn -> DIRECT, near -> SIDE,
     *  kill -> KILL, anything else rolls KILL or DIRECT */
    static int smiteKind(int raw, float roll, float pKill) {
        switch (raw) {
            case MODE_NEAR: return SIDE;   // near miss
            case MODE_BURN: return DIRECT; // burnt and knocked down
            case MODE_KILL: return KILL;
            default: break;
        }
        // Example: deathChance 0.3 with roll 0.2 gives KILL, roll 0.5 gives DIRECT.
        return roll < pKill ? KILL : DIRECT;
    }

    /** who else a bolt at (ex,ey) catches: SIDE within SIDE_FLASH, GROUND within GROUND_CURRENT,
     *  -1 untouched; players not marked solid are skipped */
    static int[] bystanders(float ex, float ey, float[] xs, float[] ys, boolean[] solid) {
        int k = xs.length;
        int[] kinds = new int[k];
        for (int i = 0; i < k; i++) {
            kinds[i] = -1;
            if (!solid[i]) continue;
            float d = (float) Math.hypot(xs[i] - ex, ys[i] - ey);
            if (d <= SIDE_FLASH) kinds[i] = SIDE;
            else if (d <= GROUND_CURRENT) kinds[i] = GROUND;
        }
        return kinds;
    }

    /** admin: strike one player now. Returns a result line for the admin panel; when a check
     *  fails it returns the reason without striking */
    public static String smite(zombie.characters.IsoPlayer target, int raw) {
        if (!authority()) return "Strikes are decided by the server";
        if (target == null) return "That player is not online";
        if (target.isDead()) return target.getUsername() + " is dead";
        options();
        zombie.iso.weather.ClimateManager cm = zombie.iso.weather.ClimateManager.getInstance();
        zombie.iso.weather.ThunderStorm storm = cm == null ? null : cm.getThunderStorm();
        // No hits are queued when the storm object is missing.
        if (storm == null) return "The game's thunderstorm is not ready";
        int kind = smiteKind(raw, rand(), deathChance);
        // a near miss lands 2.2 tiles off the target in a random direction
        float sx = target.getX(), sy = target.getY();
        // Only a near miss is offset. Burn and kill land on the target's own spot.
        if (kind == SIDE) {
            float ang = rand() * 6.2831855f;
            sx += (float) Math.cos(ang) * 2.2f;
            sy += (float) Math.sin(ang) * 2.2f;
        }
        // god mode: the bolt still lands but the target gets no hit
        boolean god = false;
        // An exception here counts as not in god mode.
        try { god = target.isGodMod() || target.isInvulnerable(); } catch (Throwable gt) { god = false; }
        if (!god) { STRUCK.add(new Object[]{ target, Integer.valueOf(kind) }); playersHit++; }
        // other hittable players near the landing spot are caught too
        java.util.ArrayList<zombie.characters.IsoPlayer> ps = players();
        int k = ps.size();
        float[] xs = new float[k], ys = new float[k];
        boolean[] solid = new boolean[k];
        for (int i = 0; i < k; i++) {
            zombie.characters.IsoPlayer p = ps.get(i);
            xs[i] = p.getX(); ys[i] = p.getY();
            // The target is excluded so it is never queued twice.
            solid[i] = p != target && canBeHit(p);
        }
        int[] kinds = bystanders(sx, sy, xs, ys, solid);
        int caught = 0;
        for (int i = 0; i < k; i++) {
            if (kinds[i] < 0) continue;
            STRUCK.add(new Object[]{ ps.get(i), Integer.valueOf(kinds[i]) });
            playersHit++; caught++;
        }
        // The finally clears the flag even if the trigger throws. A flag left set would make
        // onStrike skip every later bolt.
        forced = true; // onStrike skips this bolt: its hits are already queued
        try {
            // floor, unlike a plain cast, rounds negative coordinates down.
            storm.triggerThunderEvent((int) Math.floor(sx), (int) Math.floor(sy), true, true, true);
        } finally { forced = false; }
        strikesLanded++;
        String who = target.getUsername();
        String tail = god ? (who + " is in god mode: bolt only, no damage")
                : (who + (kind == KILL ? " struck and killed"
                            : kind == DIRECT ? " struck: burnt and knocked down" : " caught by a near miss"));
        // Example: two caught gives " (2 others nearby caught too)", one gives " (1 other nearby
        // caught too)".
        return tail + (caught > 0 ? " (" + caught + " other" + (caught == 1 ? "" : "s") + " nearby caught too)" : "");
    }

    /** drain { player, kind } pairs into a KahluaTable */
    @SuppressWarnings("unchecked")
    public static KahluaTable poll(KahluaTable out) {
        if (out == null) return null;
        Object[] w; int i = 1;
        while ((w = STRUCK.poll()) != null) {
            KahluaTable hit = zombie.Lua.LuaManager.platform.newTable();
            hit.rawset("player", w[0]);
            // Kinds go to Lua as doubles because Lua numbers are doubles.
            hit.rawset("kind", (double) ((Integer) w[1]).intValue());
            out.rawset(i++, hit);
        }
        return out;
    }

    /** the online players on a server, the local players otherwise; nulls skipped */
    @SuppressWarnings("unchecked")
    static ArrayList<zombie.characters.IsoPlayer> players() {
        ArrayList<zombie.characters.IsoPlayer> out = new ArrayList<zombie.characters.IsoPlayer>();
        try {
            if (zombie.network.GameServer.server) {
                ArrayList<zombie.characters.IsoPlayer> gs = zombie.network.GameServer.getPlayers();
                if (gs != null) for (zombie.characters.IsoPlayer p : gs) if (p != null) out.add(p);
            } else {
                for (zombie.characters.IsoPlayer p : zombie.characters.IsoPlayer.players) if (p != null) out.add(p);
            }
        } catch (Throwable t) {}
        return out;
    }

    private static void options() {
        long now = System.nanoTime();
        // An optionsAt of 0 means never read, so the first call always reads.
        if (optionsAt != 0 && now - optionsAt < 1_000_000_000L) return;
        optionsAt = now;
        enabled = Rules.bool("TWGameplay.LightningHitsPlayers", true);
        // The death chance is clamped to 0..1 and the frequency to 0..4.
        deathChance = Math.max(0f, Math.min(1f, Rules.num("TWGameplay.LightningDeathChance", 0.3f)));
        frequency = Math.max(0f, Math.min(4f, Rules.num("TWGameplay.LightningFrequency", 1.0f)));
    }

    /** 0..1, xorshift64 */
    static synchronized float rand() {
        rng ^= rng << 13; rng ^= rng >>> 7; rng ^= rng << 17;
        // The top 24 bits divided by 2^24 give an exact float in [0, 1); the result never reaches
        // 1.
        return (rng >>> 40) / (float) (1 << 24);
    }

    private Lightning() {}
    /** bolts that landed on a player, and hits queued */
    public static volatile int strikesLanded = 0;
    public static volatile int playersHit = 0;
}
