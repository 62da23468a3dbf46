/*
 * Hooks engine weather code so that precipitation, fog and cloud readings vary by place. Exit
 * hooks on the three ClimateManager intensity getters rewrite each returned value through Regions,
 * which samples the top position on the calling thread's position stack. The remaining hooks
 * bracket one engine method each: on entry Places pushes the position of the object that method
 * works on, and on exit Places pops it. Any getter called inside that method therefore reads the
 * weather at that object. Nested patched calls stack, and the innermost position wins.
 */
package vtwg;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Regional weather hooks. The ClimateManager precipitation, fog and cloud getters have
 * their return value replaced by the regional value at the sampled position. The other
 * patches push the position of the object an engine method works on for the duration of
 * that call; their exits also run when the method throws, so every push is popped.
 */
public final class RegionPatches {

    @Patch(className = "zombie.iso.weather.ClimateManager", methodName = "getPrecipitationIntensity")
    public static class Precip {
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) float intensity) {
            // Assigning to the readOnly=false return parameter replaces the getter's result, and
            // if Regions throws, the engine's own value stands. Regions also keeps the global
            // value when it is disabled, when precipitation is admin-forced, or when no usable
            // position exists.
            try { intensity = Regions.precipHere(intensity); } catch (Throwable ignored) {}
        }
    }

    @Patch(className = "zombie.iso.weather.ClimateManager", methodName = "getFogIntensity")
    public static class Fog {
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) float intensity) {
            // Fog changes only in fog-cell mode, or in rain mode when fog fills the gaps between
            // rain cells; admin-forced fog passes through unchanged.
            try { intensity = Regions.fogHere(intensity); } catch (Throwable ignored) {}
        }
    }

    @Patch(className = "zombie.iso.weather.ClimateManager", methodName = "getCloudIntensity")
    public static class Cloud {
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) float intensity) {
            // Cloud is reshaped only in precipitation-cell mode: it is thinned to half outside the
            // cells and raised to at least 0.92 over them.
            try { intensity = Regions.cloudHere(intensity); } catch (Throwable ignored) {}
        }
    }

    // Fluid containers (e.g. rain barrels) updated at the entity's position.
    @Patch(className = "zombie.entity.components.fluids.FluidContainerUpdateSystem",
            methodName = "updateEntity")
    public static class Barrels {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object entity) {
            // Places pushes exactly once per call, pushing a NaN pair when the argument is not a
            // game entity, so the single pop on exit always matches.
            try { Places.entity(entity); } catch (Throwable ignored) {}
        }
        /**
         * Running this exit on a throw as well keeps the thread's position stack balanced; a
         * skipped pop would leave a stale position for later getter calls on this thread.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    // Character wetness at the character's position.
    @Patch(className = "zombie.characters.BodyDamage.BodyDamage", methodName = "UpdateWetness")
    public static class Wetness {
        @Patch.OnEnter
        public static void enter(@Patch.This Object body) {
            // This is the hooked BodyDamage itself, and the position pushed is that of its owning
            // character.
            try { Places.bodyDamage(body); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    // Fire spreading at the fire's square.
    @Patch(className = "zombie.iso.objects.IsoFire", methodName = "Spread")
    public static class Fire {
        @Patch.OnEnter
        public static void enter(@Patch.This Object fire) {
            // The fire's position is pushed as the centre of its square, which is the tile
            // coordinates plus half a tile.
            try { Places.object(fire); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    // Items on the ground getting rained on, at the item's square.
    @Patch(className = "zombie.inventory.InventoryItem", methodName = "handleWorldItemInRain")
    public static class WorldItem {
        @Patch.OnEnter
        public static void enter(@Patch.This Object item) {
            // Resolves the square of the item's world object; an item not lying on the ground
            // pushes NaN, so the getters fall back to the first local player, or keep the global
            // value on a server.
            try { Places.worldItem(item); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    @Patch(className = "zombie.ai.states.ZombieIdleState", methodName = "execute")
    public static class IdleExecute {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object zombie) {
            try { Places.mover(zombie); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    @Patch(className = "zombie.ai.states.ZombieIdleState", methodName = "enter")
    public static class IdleEnter {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object zombie) {
            try { Places.mover(zombie); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    @Patch(className = "zombie.characters.IsoZombie", methodName = "RespondToSound")
    public static class Respond {
        @Patch.OnEnter
        public static void enter(@Patch.This Object zombie) {
            try { Places.mover(zombie); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    /**
     * Argument 0 goes to Places.mover; anything that is not a moving object pushes NaN.
     */
    @Patch(className = "zombie.CombatManager", methodName = "getWeatherPenalty")
    public static class Aim {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object zombie) {
            try { Places.mover(zombie); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    @Patch(className = "zombie.ai.sadisticAIDirector.SleepingEvent", methodName = "updateRain")
    public static class Sleep {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object zombie) {
            try { Places.mover(zombie); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    @Patch(className = "zombie.characters.animals.IsoAnimal", methodName = "updateStress")
    public static class Animal {
        @Patch.OnEnter
        public static void enter(@Patch.This Object animal) {
            try { Places.mover(animal); } catch (Throwable ignored) {}
        }
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { try { Places.pop(); } catch (Throwable ignored) {} }
    }

    private RegionPatches() {}
}
