package vtwg;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * The lightning patches on ThunderStorm: each triggered bolt is checked against the players, and
 * the storm update drives the extra strikes around them.
 */
public final class LightningPatches {

    /** ThunderStorm.triggerThunderEvent: decides which players the bolt hits before it lands. */
    @Patch(className = "zombie.iso.weather.ThunderStorm", methodName = "triggerThunderEvent")
    public static class Strike {
        /**
         * x and y are writable, so changing them moves the game's bolt onto the player who took
         * it.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(value = 0, readOnly = false) int x,
                                 @Patch.Argument(value = 1, readOnly = false) int y,
                                 @Patch.Argument(2) boolean lightning) {
            // Errors are swallowed so the game's bolt always proceeds at the original point.
            try {
                long packed = Lightning.onStrike(x, y, lightning);
                if (packed != Long.MIN_VALUE) {
                    // The arithmetic shift restores a signed x, and the int cast of the low word
                    // restores y.
                    x = (int) (packed >> 32);
                    y = (int) packed;
                }
            } catch (Throwable t) {}
        }
    }

    /** ThunderStorm.update: the storm tick for the extra strikes. */
    @Patch(className = "zombie.iso.weather.ThunderStorm", methodName = "update")
    public static class StormTick {
        @Patch.OnExit
        public static void exit(@Patch.This Object storm) {
            // Errors are swallowed so the storm update never fails because of the extra strikes.
            try { Lightning.tick(storm); } catch (Throwable t) {}
        }
    }

    private LightningPatches() {}
}
