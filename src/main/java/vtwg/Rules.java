package vtwg;

import zombie.SandboxOptions;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.WeatherPeriod;

/**
 * Gameplay rules that turn weather and storms into play: noises reaching a zombie are
 * muffled by heavy weather (hearing masking) and briefly drowned out by a nearby thunder
 * clap, and a zombie's vision radius is cut in fog, rain and snow.
 *
 * <p>Weather reads are throttled, per-location values come from Regions when they are
 * active, and each rule has its own switch + strength (live-updated from sandbox options).
 * Thunder is a self-decaying masking level rather than a one-shot event.
 */
public final class Rules {

    static volatile boolean hearingOn = true, thunderOn = true, sightOn = true;
    static volatile float masking = 0.5f, minHearing = 0.55f;
    static volatile float sightStrength = 0.5f, minSight = 0.4f;

    /** Global weather intensities 0..1; overridden per zombie by Regions. */
    static volatile float rain, fog, wind, snow, blizzard;

    private static long optionsAt, weatherAt;
    /** Arrival time and strength of the current thunder clap. */
    private static volatile long clapAt;
    private static volatile float clapStrength;

    /** Hearing masking: scale a noise reaching this zombie by weather + the thunder clap. */
    public static float hearing(Object target, float noise) {
        // Non-zombie targets hear and see unchanged.
        if (!(target instanceof IsoZombie)) return noise;
        refresh();
        // Checked after refresh() so the switches reflect the latest options.
        if (!hearingOn && !thunderOn) return noise;
        float[] w = local((IsoZombie) target); // per-region intensity arrives via the precip args
        return noise * hearingFactor(w[0], wind, w[2], w[3],
                hearingOn ? masking : 0f, thunderOn ? thunderMask(System.nanoTime()) : 0f, minHearing);
    }

    /** Single source of truth for the hearing curve. */
    static float hearingFactor(float rain, float wind, float blizzard, float snow,
                               float masking, float thunderMask, float minHearing) {
        // Rain 1 alone gives w = 0.55. At masking 0.5 that is f = 0.725; a full thunder mask would
        // make it 0.29, clamped up to minHearing 0.55.
        float w = Math.min(1f, 0.55f * Rules.smooth(0.15f, 1f, rain) + 0.45f * blizzard
                + 0.20f * Rules.smooth(0.5f, 1f, wind) + 0.10f * Rules.smooth(0.4f, 1f, snow));
        float f = 1f - masking * w;        // steady weather-noise cover
        f *= (1f - 0.6f * thunderMask);    // brief thunder drown-out
        return Math.max(minHearing, Math.min(1f, f));
    }

    /** Weather sight: scale the zombie's resolved vision radius in fog, rain and snow. */
    public static void sight(Object target) {
        if (!(target instanceof IsoZombie)) return;
        refresh();
        // A zero strength would give factor 1 anyway; returning here skips the regional queries.
        if (!sightOn || sightStrength <= 0f) return;
        IsoZombie z = (IsoZombie) target;
        float[] w = local(z);
        z.visionRadiusResult *= sightFactor(w[0], w[1], w[2], w[3], sightStrength, minSight);
    }

    /** Single source of truth for the sight curve. */
    static float sightFactor(float rain, float fog, float blizzard, float snow,
                             float strength, float minSight) {
        // Fog 1 alone gives w = 0.9, so f = 0.55 at strength 0.5. Adding a full blizzard hits the
        // 1.2 cap, giving f = 0.4.
        float w = Math.min(1.2f, 0.9f * Rules.smooth(0.1f, 0.9f, fog)
                + 0.45f * Rules.smooth(0.45f, 1f, rain) + 0.9f * blizzard
                + 0.30f * Rules.smooth(0.5f, 1f, snow));
        float f = 1f - strength * w;
        return Math.max(minSight, Math.min(1f, f));
    }

    /** Thunder strike at (x, y); a strong strike counts fully, a weaker one at 0.6. The clap
     *  arrives after the sound's travel time from the nearest player; strikes farther than
     *  3000 tiles from every player are ignored. */
    public static void thunder(int x, int y, boolean strong, boolean lightning) {
        if (!strong && !lightning) return;
        float d = Float.MAX_VALUE;
        for (IsoPlayer p : IsoPlayer.players) {
            if (p != null) d = Math.min(d, (float) Math.hypot(p.getX() - x, p.getY() - y));
        }
        // With no players present, d stays at Float.MAX_VALUE, so this also returns.
        if (d > 3000f) return; // out of earshot -- no effect
        // Strength falls linearly with distance; a strong strike 1500 tiles away gives 0.5.
        float s = (strong ? 1f : 0.6f) * (1f - d / 3000f);
        // 300 tiles per second, so a strike 1500 tiles away arrives 5 s later.
        long at = System.nanoTime() + (long) ((d / 300f) * 1e9); // ~thunder travel
        long now = System.nanoTime();
        boolean pending = clapAt > now;
        // a clap still on its way is replaced only by a stronger strike; otherwise a strike
        // takes over once the current mask has faded below half its strength, or if stronger
        if (pending ? s > clapStrength : thunderMask(now) < s * 0.5f || s > clapStrength) {
            clapAt = at;
            clapStrength = s;
        }
    }

    /** Current thunder mask 0..1: zero until the thunder arrives, then decays linearly from
     *  the clap strength to zero over {@link #CLAP_DECAY}, then 0. */
    static float thunderMask(long now) {
        // Copied once so the zero check and the elapsed time use the same arrival time even if
        // thunder() writes it meanwhile.
        long clapAt = Rules.clapAt;
        // Zero means no clap has been recorded yet.
        if (clapAt == 0) return 0f;
        float t = (now - clapAt) * 1e-9f;
        if (t < 0f || t > CLAP_DECAY) return 0f;
        return clapStrength * (1f - t / CLAP_DECAY);
    }

    /** Clap decay length, seconds. */
    private static final float CLAP_DECAY = 3.5f;

    /** Per-thread result buffer: {@link #local} may run on more than one thread, so reusing one
     *  static buffer would let one thread corrupt the other's read. The result is only read
     *  inside the same call that filled it, so a thread-local scratch is safe. */
    private static final ThreadLocal<float[]> LOCAL = ThreadLocal.withInitial(() -> new float[4]);

    /** The weather seen at a zombie's spot, as 4 floats {rain, fog, blizzard, snow}.
     *  Regions (when active) override the global fill at that location. */
    static float[] local(IsoZombie z) {
        float[] out = LOCAL.get();
        out[0] = rain;
        out[1] = fog;
        out[2] = blizzard;
        out[3] = snow;
        if (!Regions.active()) return out;
        float x = z.getX();
        float y = z.getY();
        // one regional query decides how much falls here; it goes to snow or rain
        // depending on which dominates globally
        float heaviest = Math.max(rain, snow);
        float relief = Regions.precipAt(x, y, heaviest);
        // Ratio of local to global precipitation: global 0.8 with regional 0.4 halves blizzard. A
        // globally dry world uses 1 to avoid dividing by zero.
        float shared = heaviest > 0.001f ? (relief / heaviest) : 1f;
        // With rain and snow equal, including both zero, the value goes to rain.
        if (snow > rain) { out[3] = relief; out[0] = 0f; } else { out[0] = relief; out[3] = 0f; }
        if (heaviest <= 0.001f && relief > 0f) {
            // globally dry but the region still reports precipitation:
            // use whichever kind the region's precipitation is
            if (Regions.snow) { out[3] = relief; out[0] = 0f; } else out[0] = relief;
        }
        // The cap keeps a region wetter than the global value from raising blizzard above the
        // global level.
        out[2] = blizzard * Math.min(1f, shared); // blizzard scaled with the local precipitation
        out[1] = Regions.fogAt(x, y, fog);
        return out;
    }

    /** Throttled weather + per-rule option refresh. */
    private static void refresh() {
        long now = System.nanoTime();
        if (now - weatherAt > 250_000_000L) { // live weather, ~4 Hz
            weatherAt = now;
            try {
                ClimateManager cm = ClimateManager.getInstance();
                float p = clamp01(cm.getClimateFloat(3).getFinalValue()); // precipitation intensity
                boolean isSnow = cm.getPrecipitationIsSnow();
                rain = isSnow ? 0f : p;
                snow = isSnow ? p : 0f;
                fog = clamp01(cm.getClimateFloat(5).getFinalValue()); // fog intensity
                wind = clamp01(cm.getWindIntensity()); // wind intensity
                // the heavy-snow regime: a running vanilla blizzard period OR
                // heavy snowfall driven by strong wind
                WeatherPeriod wp = cm.getWeatherPeriod();
                boolean vanillaBlizzard = wp != null && wp.isRunning() && wp.isBlizzard();
                float blizzardField = vanillaBlizzard
                        ? Rules.smooth(0.3f, 0.8f, wp.getCurrentStrength()) : 0f;
                // Snow 0.95 with wind 0.95 gives the full 0.6.
                float windBlizzard = 0.6f * Rules.smooth(0.6f, 0.95f, snow)
                        * Rules.smooth(0.65f, 0.95f, wind);
                // gated on the current snowfall so the blizzard reaches zero when it stops snowing
                blizzard = Math.max(blizzardField, windBlizzard) * Rules.smooth(0.3f, 0.8f, snow);
            } catch (Throwable ignored) {
                // Zeroing every intensity makes both curves return 1, so the rules become neutral
                // until a later read succeeds.
                blizzard = snow = wind = fog = rain = 0f;
            }
        }
        // sandbox options are re-read once per second for live tuning
        if (now - optionsAt > 1_000_000_000L) {
            optionsAt = now;
            hearingOn = bool("TWGameplay.RainMasksNoise", true);
            thunderOn = bool("TWGameplay.ThunderMasksNoise", true);
            sightOn = bool("TWGameplay.WeatherLimitsSight", true);
            masking = num("TWGameplay.NoiseMasking", 0.5f);
            minHearing = num("TWGameplay.MinHearing", 0.55f);
            sightStrength = num("TWGameplay.SightReduction", 0.5f);
            minSight = num("TWGameplay.MinSight", 0.4f);
        }
    }

    /** Boolean sandbox option with a fallback (absent option -> default). */
    static boolean bool(String id, boolean fallback) {
        Object v = option(id);
        // A value of the wrong type also falls back.
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    /** Float sandbox option with a fallback. */
    static float num(String id, float fallback) {
        Object v = option(id);
        return v instanceof Number ? ((Number) v).floatValue() : fallback;
    }

    private static Object option(String id) {
        try {
            SandboxOptions options = SandboxOptions.instance;
            SandboxOptions.SandboxOption opt =
                    options == null ? null : options.getOptionByName(id);
            // Any lookup failure, or an option that does not exist, yields null, so callers fall
            // back to their defaults.
            return opt == null ? null : opt.asConfigOption().getValueAsObject();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Smoothstep rise from {@code edge0} to {@code edge1}, clamped (Hermite, continuous). */
    static float smooth(float edge0, float edge1, float x) {
        // Halfway between the edges, t = 0.5, which gives 0.5; values outside the edges clamp to 0
        // or 1.
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private Rules() {
    }
}
