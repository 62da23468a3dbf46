package vtwg;

import java.util.Arrays;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.WeatherPeriod;
import zombie.network.GameServer;

/**
 * Regional weather: storm, fog and shower cells drift across the map, and the engine's
 * global precipitation, fog and cloud intensities are reshaped by the cell field at the
 * sampled position.
 *
 * Design:
 *   - A three-octave value noise in (x, y, world time) is sampled on a 64-tile grid and
 *     interpolated between grid nodes.
 *   - The field is shifted by a drift offset: each in-game day has a direction drawn from
 *     a hash of the day number, and the offset is the sum of the previous days' travel
 *     plus the travel so far today, at DRIFT tiles per hour.
 *   - The global climate selects the mode (precipitation, fog, showers or passthrough) and
 *     the coverage; the coverage is turned into a noise threshold through a precomputed
 *     quantile table of the field.
 *   - Admin-forced precipitation or fog is passed through unchanged.
 */
public final class Regions {

    // ---- inputs / state (written on refresh) ----
    static volatile boolean enabled = true;
    /**
     * Clamped to 0.4..2.5 on refresh. Changing it clears the node cache, because cached values
     * depend on the span.
     */
    static volatile float size = 1f;             // storm size multiplier
    static volatile float rawPrecip, rawFog, rawCloud, humidity, wind;
    static volatile boolean snow, adminPrecip, adminFog, stormPeriod;
    /** 0 = passthrough, 1 = precip cells, 2 = fog cells, 3 = showers. */
    public static volatile int mode = 0;
    static volatile boolean fogGaps;
    static volatile float covPrecip, covFog, covShowers;
    static volatile float thPrecip, thFog;
    static volatile float thShowers;                 // showers threshold (mode 3)
    static volatile double tau, offX, offY;   // world age in hours, current drift offset

    /**
     * Zero means never read, which forces the first read regardless of the interval.
     */
    private static long refreshedAt, optionsAt;

    // ---- global values ----
    /** Global precipitation intensity 0..1 (unforced). */
    public static float mapPrecip() { refresh(); return rawPrecip; }
    /** Global fog intensity 0..1 (unforced). */
    public static float mapFog() { refresh(); return rawFog; }
    /** Whether precipitation falls as snow. */
    public static boolean snowing() { refresh(); return snow; }
    /** Current day's drift direction in radians. */
    public static float driftAngle() { refresh(); return (float) dayAngle((long) Math.floor(tau / DAY)); }
    /** Whether Regional Weather reshapes weather (enabled and a cell mode is active). */
    public static boolean active() { refresh(); return enabled && mode != 0; }

    /** Regional precipitation intensity 0..1 for the given global value. */
    public static float precipAt(float x, float y, float g) {
        refresh();
        if (!enabled || adminPrecip) return g;
        if (mode == 1) { float f = sample(x, y, 0);
            // Deep inside a cell the factor is 1.25, so a global 0.5 becomes 0.625. Exactly on the
            // threshold it is 0.5 × 0.6 = 0.3, so 0.5 becomes 0.15. Outside a cell it is 0.
            return clamp01(g * smooth(thPrecip - EDGE, thPrecip + EDGE, f)
                    * (0.6f + 0.65f * smooth(thPrecip, thPrecip + 0.12f, f))); }
        if (mode == 3) { float f = sample(x, y, 2);
            // A shower adds at most 0.35 and never goes below the global value.
            return Math.max(g, smooth(thShowers - EDGE, thShowers + EDGE, f)
                    * (0.1f + 0.25f * smooth(thShowers, thShowers + 0.1f, f))); }
        return g;
    }

    /** Regional fog intensity 0..1 for the given global value. */
    public static float fogAt(float x, float y, float g) {
        refresh();
        if (!enabled || adminFog) return g;
        if (mode == 2) { float f = smooth(thFog - EDGE, thFog + EDGE, sample(x, y, 1));
            // With rawFog 0.5, w = min(1, 0.575 + 0.1) = 0.675. The rawFog × 0.12 floor leaves a
            // light haze outside the cells.
            float w = Math.min(1f, rawFog * 1.15f + 0.1f);
            return Math.max(rawFog * 0.12f, w * f); }
        if (mode == 1 && fogGaps) {
            // fog fills the spaces between the rain cells and is shut off under the rain
            float f = smooth(thFog - EDGE, thFog + EDGE, sample(x, y, 1));
            // in is 1 clear of rain and falls to 0 as the precipitation field reaches its
            // threshold.
            float in = 1f - smooth(thPrecip - 0.12f, thPrecip, sample(x, y, 0));
            return Math.max(g, 0.75f * f * in);
        }
        return g;
    }

    /** Regional cloud coverage 0..1 for the given global value (thinned outside, raised over precip cells). */
    public static float cloudAt(float x, float y, float g) {
        refresh();
        if (!enabled || adminPrecip || mode != 1) return g;
        float f = smooth(thPrecip - 0.12f, thPrecip, sample(x, y, 0));
        // Outside cells the cloud cover is halved, and over cells it is at least 0.92. A global
        // 0.4 gives 0.2 outside and 0.92 inside.
        return clamp01(lerp(g * 0.5f, Math.max(g, 0.92f), f));
    }

    // ---- position context (set by vtwg.Places around engine methods) ----
    // A ThreadLocal float[33]: [0] = depth, then (x,y) pairs. Up to 16 positions
    // are stored; deeper pushes are only counted.
    private static final ThreadLocal<float[]> CTX = ThreadLocal.withInitial(() -> new float[33]);

    /** Push the position the weather getters should sample on this thread. */
    public static void push(float x, float y) {
        float[] c = CTX.get();
        int d = (int) c[0];
        // Only the first 16 positions are stored. Deeper pushes still raise the depth so the pops
        // balance, and here() sees the depth above 16.
        if (d < 16) { c[1 + 2 * d] = x; c[2 + 2 * d] = y; }
        c[0] = d + 1;
    }

    /** Pop the position pushed with push(float,float). */
    public static void pop() {
        float[] c = CTX.get();
        // Depth never goes below 0, so a pop without a push is harmless.
        if (c[0] > 0) c[0] = c[0] - 1;
    }

    /** The position to sample: the top pushed position, else the first local player.
     *  False when there is no usable position (the pushed one is NaN and this is a
     *  server, or there is no player); the getters then keep the global value. */
    static boolean here(float[] out) {
        float[] c = CTX.get();
        int d = (int) c[0];
        // Resetting drops every position pushed on this thread. The pending pops then stop at 0.
        if (d > 16) { c[0] = 0; d = 0; }   // unbalanced pushes: self-heal
        if (d > 0 && d <= 16) {
            float x = c[1 + 2 * (d - 1)], y = c[2 + 2 * (d - 1)];
            // x == x is false only for NaN, so an unresolved position falls through to the player.
            if (x == x && y == y) { out[0] = x; out[1] = y; return true; }
        }
        // A server has no meaningful local player, so an unresolved position keeps the global
        // value.
        if (GameServer.server) return false;
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null) return false;
        out[0] = p.getX();
        out[1] = p.getY();
        return true;
    }

    // Reused per-thread scratch for the sampled position, so the getters don't allocate.
    private static final ThreadLocal<float[]> POS = ThreadLocal.withInitial(() -> new float[2]);
    // While set, refresh() keeps the last inputs.
    static volatile boolean frozen;

    /** Regional value of the engine's precipitation intensity at the sampled position. */
    public static float precipHere(float global) {
        // While refresh runs on this thread the inputs are being rewritten, so the global value
        // passes through.
        if (BUSY.get()[0] || !enabled) return global;
        float[] p = POS.get();
        return here(p) ? precipAt(p[0], p[1], global) : global;
    }

    /** Regional value of the engine's fog intensity at the sampled position. */
    public static float fogHere(float global) {
        if (BUSY.get()[0] || !enabled) return global;
        float[] p = POS.get();
        return here(p) ? fogAt(p[0], p[1], global) : global;
    }

    /** Regional value of the engine's cloud coverage at the sampled position. */
    public static float cloudHere(float global) {
        if (BUSY.get()[0] || !enabled) return global;
        float[] p = POS.get();
        return here(p) ? cloudAt(p[0], p[1], global) : global;
    }

    // ---- refresh of inputs ----

    // Set while refresh() runs on this thread, so getter calls made by refresh itself pass through.
    private static final ThreadLocal<boolean[]> BUSY = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Reads the climate at most every 250 ms and the options at most every second. */
    static void refresh() {
        if (frozen) return;
        long now = System.nanoTime();
        // Throttled to one climate read per 250 ms. refreshedAt of 0 forces the first read.
        if (now - refreshedAt < 250_000_000L && refreshedAt != 0L) return;
        boolean[] busy = BUSY.get();
        if (busy[0]) return;   // re-entrant call: reuse the last inputs
        busy[0] = true;
        try {
        // Stamped before the climate is read, so a refresh that throws is not retried until the
        // next 250 ms window.
        refreshedAt = now;
        if (now - optionsAt > 1_000_000_000L || optionsAt == 0L) {
            optionsAt = now;
            enabled = Rules.bool("TWGameplay.RegionalWeather", true);
            float s = Math.max(0.4f, Math.min(2.5f, Rules.num("TWGameplay.StormSize", 1f)));
            if (s != size) { size = s; clearCache(); }
        }

        ClimateManager cm = ClimateManager.getInstance();
        if (cm == null) {
            // The return still runs the finally block and clears the busy flag.
            mode = 0;   // passthrough
            return;
        }
        ClimateManager.ClimateFloat cp = cm.getClimateFloat(3);
        ClimateManager.ClimateFloat cf = cm.getClimateFloat(5);
        ClimateManager.ClimateFloat cc = cm.getClimateFloat(8);
        WeatherPeriod wp = cm.getWeatherPeriod();
        float storm = 0f;
        if (wp != null && wp.isRunning()
                && (wp.isThunderStorm() || wp.isTropicalStorm() || wp.isBlizzard()))
            storm = smooth(0.20f, 0.70f, wp.getCurrentStrength());

        update(cp.getFinalValue(), cf.getFinalValue(), cc.getFinalValue(),
                cm.getHumidity(), cm.getWindIntensity(), cm.getPrecipitationIsSnow(),
                cp.isEnableAdmin(), cf.isEnableAdmin(), storm,
                GameTime.getInstance().getWorldAgeHours());
        } catch (Throwable ignored) {
            mode = 0;   // passthrough: a throwing refresh degrades to vanilla weather
        } finally {
            busy[0] = false;
        }
    }

    /** Apply one climate snapshot. `now` is world age in hours. */
    static void update(float cPrecip, float cFog, float cCloud, float cHumid,
                       float cWind, boolean cSnow, boolean aPrecip, boolean aFog,
                       float storm, double now) {
        rawPrecip = clamp01(cPrecip);
        rawFog = clamp01(cFog);
        rawCloud = clamp01(cCloud);
        humidity = clamp01(cHumid);
        wind = clamp01(cWind);
        snow = cSnow;
        adminPrecip = aPrecip;
        adminFog = aFog;
        stormPeriod = storm > 0;
        tau = now;

        steer(now);   // the drift offset at this instant

        // ---- mode selection from the global climate ----
        if (rawPrecip > 0.02f) {
            mode = 1;
            // stronger precipitation and storms cover more of the map
            covPrecip = Math.min(0.85f, 0.42f + 0.25f * smooth(0.05f, 0.80f, rawPrecip)
                    + 0.15f * storm);
            // fog between the rain cells only in humid, calm rain
            fogGaps = !snow && humidity > 0.85f && wind < 0.35f;
            covFog = 0.40f;
        } else if (rawFog > 0.25f) {
            mode = 2;
            // rawFog 0.9 gives 0.8 coverage.
            covFog = 0.35f + 0.45f * smooth(0.25f, 0.9f, rawFog);
            fogGaps = false;
        } else if (rawCloud > 0.6f && humidity > 0.6f) {
            mode = 3;
            // rawCloud 0.95 gives 0.22 coverage.
            covShowers = 0.10f + 0.12f * smooth(0.6f, 0.95f, rawCloud);
            fogGaps = false;
        } else {
            mode = 0;
            fogGaps = false;
        }

        // All three thresholds are recomputed on every snapshot. A coverage not set in this mode
        // keeps its last value.
        thPrecip = threshold(covPrecip);
        thFog = threshold(covFog);
        thShowers = threshold(covShowers);
    }

    // ---- sampling ----

    // Feature size in tiles at storm size 1; each layer scales it by its span.
    // Layers: 0 = precipitation, 1 = fog, 2 = showers.
    static final double BASE_SCALE = 3000.0;
    private static final double SPAN_PRECIP = 1.0, SPAN_FOG = 0.8, SPAN_SHOW = 0.45;
    /** drift speed in tiles per hour */
    static final double DRIFT = 450.0;
    /** hours per unit of the noise time axis */
    static final double MORPH = 14.0;

    /** Field value of all three layers at one 64-tile grid node and time step. */
    private static final class Node {
        final int gx, gy; final long t; final float precip, fog, showers;
        Node(int gx, int gy, long t, float precip, float fog, float showers) {
            this.gx = gx; this.gy = gy; this.t = t; this.precip = precip; this.fog = fog; this.showers = showers;
        }
    }
    // Direct-mapped node cache, 4096 slots; a colliding node simply replaces the old one.
    private static final Node[] CACHE = new Node[4096];

    /** Field value of the given layer at a tile position, interpolated between the four
     *  surrounding 64-tile grid nodes; time is quantised to 1/100 hour. */
    public static float sample(float x, float y, int layer) {
        // With 64-tile cells, x = 100 gives ix = 1 and fx = 0.5625. floor keeps fx in [0, 1) for
        // negative x too.
        double gx = x / 64.0, gy = y / 64.0;
        int ix = (int) Math.floor(gx), iy = (int) Math.floor(gy);
        float fx = (float) (gx - ix), fy = (float) (gy - iy);
        // One time step is 1/100 hour (36 seconds). Nodes are reused within a step.
        long t = (long) Math.floor(tau * 100.0);
        float v00 = cached(ix, iy, t, layer);
        float v10 = cached(ix + 1, iy, t, layer);
        float v01 = cached(ix, iy + 1, t, layer);
        float v11 = cached(ix + 1, iy + 1, t, layer);
        return lerp(lerp(v00, v10, fx), lerp(v01, v11, fx), fy);
    }

    private static float cached(int gx, int gy, long t, int layer) {
        // The mask gives 0..4095 and must match CACHE's length. Nodes are immutable, so a racing
        // reader sees a whole old or whole new node.
        int slot = (gx * 73856093 ^ gy * 19349663) & 0xfff;
        Node n = CACHE[slot];
        // The key includes the time step, so a node from an older step is rebuilt.
        if (n == null || n.gx != gx || n.gy != gy || n.t != t) {
            double time = t / 100.0;
            double cx = gx * 64.0, cy = gy * 64.0;
            n = new Node(gx, gy, t, field(cx, cy, time, 0), field(cx, cy, time, 1), field(cx, cy, time, 2));
            CACHE[slot] = n;
        }
        return layer == 0 ? n.precip : layer == 1 ? n.fog : n.showers;
    }

    /** One layer of the field at a world position and time: three octaves of value noise
     *  in drift-shifted, span-scaled coordinates, each layer with its own seeds. */
    static float field(double cx, double cy, double t, int layer) {
        // At size 1 the spans are 3000, 2400 and 1350 tiles for precipitation, fog and showers.
        double span = BASE_SCALE * size * (layer == 2 ? SPAN_SHOW : layer == 1 ? SPAN_FOG : SPAN_PRECIP);
        // The offset is computed at the node's own time, not read from offX/offY.
        double[] off = offsetAt(t);
        double vx = (cx - off[0]) / span, vy = (cy - off[1]) / span, vt = t / MORPH;
        int salt = 101 + 37 * layer;
        // The octave weights sum to 1, so the field stays in [0, 1) like each vnoise.
        return 0.55f * vnoise(vx, vy, vt, salt)
             + 0.30f * vnoise(vx * 2.3 + 5.2, vy * 2.3 - 1.7, vt * 1.6, salt + 1)
             + 0.15f * vnoise(vx * 5.1 - 3.3, vy * 5.1 + 8.1, vt * 2.4, salt + 2);
    }

    // ---- drift: each day travels in its own hashed direction ----
    private static final double DAY = 24.0;

    /** Drift offset at world time t: the sum of the previous days' travel plus today's travel so far. */
    static double[] offsetAt(double t) {
        long day = (long) Math.floor(t / DAY);
        double[] base = dayBase(day);
        // At t = 30 h this is day 1 with frac 6, so today's travel is 2700 tiles.
        double a = dayAngle(day), frac = t - day * DAY;
        return new double[] {base[0] + Math.cos(a) * DRIFT * frac, base[1] + Math.sin(a) * DRIFT * frac};
    }

    // The base of the last requested day is memoized.
    private static long cachedDay = Long.MIN_VALUE; private static double cachedBaseX, cachedBaseY;
    /**
     * Synchronized because the memo fields are shared across threads. A fresh array is returned
     * every time.
     */
    private static synchronized double[] dayBase(long day) {
        if (day != cachedDay) {
            double bx = 0, by = 0;
            // sums at most the last 4000 whole days
            for (long d = Math.max(0L, day - 4000L); d < day; d++) {
                double a = dayAngle(d);
                bx += Math.cos(a) * DRIFT * DAY;
                by += Math.sin(a) * DRIFT * DAY;
            }
            cachedBaseX = bx;
            cachedBaseY = by;
            cachedDay = day;
        }
        return new double[] {cachedBaseX, cachedBaseY};
    }

    /** The day's drift direction in radians, [0, 2pi). */
    static double dayAngle(long day) {
        // Both halves of the day number feed the hash. A hash in [0, 1) maps to [0, 2pi).
        return 2 * Math.PI * hash((int) day, (int) (day >> 32), 0, 977);
    }

    static void steer(double t) {
        double[] off = offsetAt(t);
        offX = off[0];
        offY = off[1];
    }

    static final float EDGE = 0.035f;   // cell-boundary softness

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    static float smooth(float a, float b, float v) {
        // Requires a < b. For example, smooth(0, 1, 0.5) = 0.5.
        float x = clamp01((v - a) / (b - a));
        return x * x * (3f - 2f * x);
    }

    /** Field quantiles: the field's distribution has no closed form, so it is sampled
     *  once and inverted by table (cheap per-refresh threshold). */
    private static final float[] QUANT = new float[21];
    static { // must not throw — a class-init throw poisons the class permanently
        final int n = 4096;
        float[] v = new float[n];
        for (int i = 0; i < n; i++) {
            // hashed sample coordinates, same octave mix as field()
            double bx = hash(i, 1, 0, 11) * 60.0, by = hash(i, 2, 0, 11) * 60.0, tt = hash(i, 3, 0, 11) * 200.0;
            v[i] = 0.55f * vnoise(bx, by, tt, 7)
                 + 0.30f * vnoise(bx * 2.3 + 5.2, by * 2.3 - 1.7, tt * 1.6, 8)
                 + 0.15f * vnoise(bx * 5.1 - 3.3, by * 5.1 + 8.1, tt * 2.4, 9);
        }
        java.util.Arrays.sort(v);
        // QUANT[i] is the i/20 quantile of the sorted samples. QUANT[0] is the minimum and
        // QUANT[20] the maximum.
        for (int i = 0; i <= 20; i++) QUANT[i] = v[Math.min(n - 1, i * (n - 1) / 20)];
    }

    /** Field value that roughly a `cover` fraction of the field exceeds, interpolated
     *  between the table's quantiles. */
    static float threshold(float cover) {
        // Coverage 0.42 gives q = 11.6, 60% of the way from QUANT[11] to QUANT[12]. Coverage 0
        // gives QUANT[20] and coverage 1 gives QUANT[0].
        float q = (1f - clamp01(cover)) * 20f;          // fractional quantile index
        int l = Math.min(19, (int) Math.floor(q));
        return lerp(QUANT[l], QUANT[l + 1], q - l);
    }

    // ---- noise primitives ----

    /** Hash of three lattice coordinates and a salt to [0,1). */
    static float hash(int g0, int g1, int g2, int salt) {
        // Long arithmetic wraps on overflow, which a hash tolerates.
        long h = g0 * 2376512323L + g1 * 3625334849L + g2 * 3407524639L + salt * 374761393L;
        h = (h ^ (h >>> 29)) * (-4658895280553007687L);
        h = (h ^ (h >>> 32)) * (-7723592293110705685L);
        h ^= h >>> 29;
        // The top 24 bits form a non-negative int, and dividing by 2^24 gives [0, 1).
        return (int) (h >>> 40) / 16777216f;
    }

    /** 3D value noise: hashed lattice corners blended with smoothstep weights. */
    static float vnoise(double x, double y, double z, int seed) {
        // floor keeps the fractions in [0, 1) for negative coordinates.
        int gx = (int) Math.floor(x), gy = (int) Math.floor(y), gz = (int) Math.floor(z);
        float fx = (float) (x - gx), fy = (float) (y - gy), fz = (float) (z - gz);
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        fz = fz * fz * (3f - 2f * fz);
        float x00 = lerp(hash(gx, gy, gz, seed), hash(gx + 1, gy, gz, seed), fx);
        float x10 = lerp(hash(gx, gy + 1, gz, seed), hash(gx + 1, gy + 1, gz, seed), fx);
        float x01 = lerp(hash(gx, gy, gz + 1, seed), hash(gx + 1, gy, gz + 1, seed), fx);
        float x11 = lerp(hash(gx, gy + 1, gz + 1, seed), hash(gx + 1, gy + 1, gz + 1, seed), fx);
        return lerp(lerp(x00, x10, fy), lerp(x01, x11, fy), fz);
    }

    static void clearCache() {
        Arrays.fill(CACHE, null);
    }

    private Regions() {}
}
