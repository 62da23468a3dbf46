package vtwg;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * The VTWG patches, the thin layer that touches the game's classes. Logic lives in Regions/Rules/
 * Places/DeepSnow; a patch only captures and hands over.
 *
 * Each patch is a static class carrying its @Patch annotation.
 */
public final class Patches {

    /** IsoZombie.updateVisionRadius: Rules adjusts the sight after the game's own update, with the
     *  zombie's place pushed around the call. */
    @Patch(className = "zombie.characters.IsoZombie", methodName = "updateVisionRadius")
    public static class Sight {
        @Patch.OnEnter
        public static void enter(@Patch.This Object zombie) {
            // Pushes the zombie's place. The exit pops it, so enter and exit must stay paired.
            try { Places.mover(zombie); } catch (Throwable t) {}
        }
        /**
         * Runs on a throw as well, so the pushed place is always popped.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.This Object zombie) {
            // Separate try blocks, so a failure in sight still lets the pop run.
            try { Rules.sight(zombie); } catch (Throwable t) {}
            try { Places.pop(); } catch (Throwable t) {}
        }
    }

    /**
     * IsoGameCharacter.getWeatherHearingMultiplier: Rules adjusts the returned multiplier. The exit
     * runs on a throw too, so the pushed place is always popped.
     */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "getWeatherHearingMultiplier")
    public static class Hearing {
        @Patch.OnEnter
        public static void enter(@Patch.This Object c) {
            try { Places.mover(c); } catch (Throwable t) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.This Object c, @Patch.Return(readOnly = false) float mult) {
            // mult is the writable return value. If Rules throws, the game's own multiplier is
            // kept.
            try { mult = Rules.hearing(c, mult); } catch (Throwable t) {}
            try { Places.pop(); } catch (Throwable t) {}
        }
    }

    /** ThunderStorm.enqueueThunderEvent: reports each queued thunder event to Rules. */
    @Patch(className = "zombie.iso.weather.ThunderStorm", methodName = "enqueueThunderEvent")
    public static class Thunder {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) int x, @Patch.Argument(1) int y,
                                 @Patch.Argument(2) boolean bolt, @Patch.Argument(3) boolean untouched,
                                 @Patch.Argument(4) boolean immediate) {
            // Errors are swallowed so the game still queues the thunder event.
            try { Rules.thunder(x, y, bolt, immediate); } catch (Throwable t) {}
        }
    }

    /** deep snow: runs after calculateWalkSpeed and scales the walk and run speed variables. */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "calculateWalkSpeed")
    public static class WalkSpeed {
        @Patch.OnExit
        public static void exit(@Patch.This Object o) {
            // Errors are swallowed so a failure here leaves the game's speeds unchanged.
            try { DeepSnow.walkSpeed(o); } catch (Throwable t) {}
        }
    }

    private Patches() {}
}
