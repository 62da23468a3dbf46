/*
 * Drives the woven mod end to end through the patched engine methods and the Api entry points that
 * Lua calls. Each test starts from world(), which resets the shared singletons, places bob and
 * amy, loads the mod, drains leftover strikes and sets dry weather. Tests change the climate
 * through weather() and sandbox options through option(). Both sleep long enough for the mod's
 * background refresh to see the change before anything is read back. ClimateManager and
 * ThunderStorm are process-wide statics, so every test relies on world() having run first.
 */
package vtwg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import me.zed_0xff.zombie_buddy.Loader;
import se.krka.kahlua.vm.KahluaTable;
import zombie.CombatManager;
import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.SandboxOptions;
import zombie.ai.sadisticAIDirector.SleepingEvent;
import zombie.ai.states.ZombieIdleState;
import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;
import zombie.entity.GameEntity;
import zombie.entity.components.fluids.FluidContainerUpdateSystem;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;
import zombie.network.GameServer;
import zombie.vehicles.BaseVehicle;

/** One test a job, each through the mod as the stand-in loader weaves it into the stand-in game. */
class JobsTest {
    /**
     * Shared by all tests, so world() must clear the storm's events and reset each climate value
     * that a test may have changed.
     */
    static final ClimateManager CM = ClimateManager.getInstance();
    static final ThunderStorm STORM = CM.getThunderStorm();
    IsoPlayer bob, amy;

    /** a fresh world: bob and amy two tiles apart where the rain cells fall heavily, dry weather, the mod loaded */
    @BeforeEach
    void world() throws Exception {
        // Fixes where the drifting rain cells lie, so a spot that is wet in one test is wet in
        // every test and every run.
        GameTime.getInstance().worldAgeHours = 100;
        // A fresh world drops squares left by earlier tests, such as the tree placed beside amy.
        IsoWorld.instance = new IsoWorld();
        // Lets tests index bolts from 0: events.get(0) is always this test's first bolt.
        STORM.events.clear();
        // While admin-forced, the precipitation value passes through unchanged (see the end of
        // precipitationIsTheRegionalValueAtThePlayerUnlessForced), so the regional values are only
        // seen with this off.
        CM.getClimateFloat(3).enableAdmin = false;
        CM.precipitationIsSnow = false;
        CM.humidity = 0f;
        bob = new IsoPlayer("bob", 3000.5f, 3000.5f);
        amy = new IsoPlayer("amy", 3002.5f, 3000.5f);
        IsoPlayer.players[0] = bob;
        IsoPlayer.players[1] = amy;
        // Runs Main again and reloads the sandbox defaults from the file, which undoes earlier
        // option() calls; weaving happens only on the first load.
        Loader.load(Path.of("."));
        // The result is dropped: this only drains strikes recorded by earlier tests.
        struck();
        Api.reset();
        weather(0f, 0f);
    }

    /** sets the global precipitation and fog, and waits out the mod's 250 ms weather refresh */
    static void weather(float precip, float fog) throws InterruptedException {
        CM.getClimateFloat(3).finalValue = precip;
        CM.getClimateFloat(5).finalValue = fog;
        // 300 ms outlasts the 250 ms refresh by 50 ms, so the next read sees the new values.
        Thread.sleep(300);
    }

    /** an admin's option change, once the mod has read it again */
    static void option(String name, Object value) throws InterruptedException {
        // set returns false for a name that no sandbox-options.txt declares, so a misspelt option
        // fails here instead of silently doing nothing.
        assertTrue(SandboxOptions.instance.set(name, value));
        // Sized to outlast the mod's reread of sandbox options; a shorter wait could still see the
        // old value.
        Thread.sleep(1100);
    }

    /** waits until no thunder clap masks hearing */
    static void quiet() throws InterruptedException {
        while (Rules.thunderMask(System.nanoTime()) > 0f) Thread.sleep(100);
    }

    /** the { player, key } entries of a polled table, as "name=value" */
    static String entries(KahluaTable t, String key) {
        StringBuilder s = new StringBuilder();
        // Lua arrays start at 1 and end at the first nil. The table keys numbers as doubles, so
        // the int i finds entries stored under 1.0.
        for (int i = 1; t.rawget(i) != null; i++) {
            KahluaTable e = (KahluaTable) t.rawget(i);
            // Each entry must hold an IsoPlayer under "player", or the cast throws.
            s.append(((IsoPlayer) e.rawget("player")).getUsername()).append('=').append(e.rawget(key)).append(' ');
        }
        // trim drops the trailing space; an empty table gives "".
        return s.toString().trim();
    }

    /** the players VTWG.pollStruck drains, with their hit kinds */
    static String struck() { return entries(Api.pollStruck(LuaManager.platform.newTable()), "kind"); }

    /**
     * Passes the actual string as the message, so a failure shows what came back.
     */
    static void assertMatches(String pattern, String actual) { assertTrue(actual.matches(pattern), actual); }

    @Test
    void loadsTheModAndRunsItsMain() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        // stdout is restored in finally, so a failing load does not swallow later output.
        try { Loader.load(Path.of(".")); } finally { System.setOut(out); }
        assertTrue(printed.toString().startsWith("[TrueWeathers][Gameplay] 3.3.3 loaded"), printed.toString());
        // Non-boolean options parse as Double, hence 1.0 rather than 1.
        assertEquals(1.0, SandboxOptions.instance.getOptionByName("TWGameplay.StormSize").getValueAsObject());
    }

    @Test
    void precipitationIsTheRegionalValueAtThePlayerUnlessForced() throws Exception {
        weather(0.8f, 0f);
        float here = CM.getPrecipitationIntensity(), clouds = CM.getCloudIntensity();
        // Precipitation is read at the first local player, so moving bob to (0.5, 0.5) moves the
        // sampling point.
        bob.x = bob.y = 0.5f;
        float there = CM.getPrecipitationIntensity();
        assertTrue(here > 0.9f && there < 0.2f, here + " " + there);
        assertTrue(clouds > CM.getCloudIntensity());
        // push pins the sampling point whatever the players do. Pushing bob's old spot gives back
        // exactly the earlier value, and pop releases the pin.
        Api.push(3000.5f, 3000.5f);
        assertEquals(here, CM.getPrecipitationIntensity());
        Api.pop();
        GameTime.getInstance().worldAgeHours = 112;   // the cells drift on
        weather(0.8f, 0f);
        // Twelve hours on, with the same map value, the rain at the origin has changed by more
        // than 0.05.
        assertNotEquals(there, CM.getPrecipitationIntensity(), 0.05f);
        CM.getClimateFloat(3).enableAdmin = true;
        weather(0.8f, 0f);
        assertEquals(0.8f, CM.getPrecipitationIntensity());
    }

    @Test
    void engineMethodsSampleTheWeatherAtTheirOwnObject() throws Exception {
        weather(0.8f, 0f);
        float there = Api.precipAt(0.5, 0.5).floatValue();
        // The origin must differ from bob's spot by more than 0.1; otherwise a method sampling at
        // bob instead of at its own object would pass.
        assertNotEquals(CM.getPrecipitationIntensity(), there, 0.1f);
        IsoZombie z = new IsoZombie(0.5f, 0.5f);
        GameEntity barrel = new GameEntity();
        barrel.x = barrel.y = 0.5f;
        IsoFire fire = new IsoFire();
        fire.square = new IsoGridSquare(0, 0, 0);
        InventoryItem item = new InventoryItem();
        item.worldItem = new IsoWorldInventoryObject();
        item.worldItem.square = fire.square;
        IsoAnimal cow = new IsoAnimal();
        cow.x = cow.y = 0.5f;
        // Every object sits at (0.5, 0.5). Each method must return the rain there within 1e-6, not
        // the rain at bob.
        float[] seen = {new FluidContainerUpdateSystem().updateEntity(barrel), new BodyDamage(z).UpdateWetness(),
                fire.Spread(), item.handleWorldItemInRain(), new ZombieIdleState().enter(z),
                new ZombieIdleState().execute(z), z.RespondToSound(), new CombatManager().getWeatherPenalty(z),
                new SleepingEvent().updateRain(new IsoPlayer("sleeper", 0.5f, 0.5f)), cow.updateStress()};
        for (float v : seen) assertEquals(there, v, 1e-6f);
        // no place known: the first local player's
        assertEquals(CM.getPrecipitationIntensity(), new IsoFire().Spread());
    }

    @Test
    void rainMasksZombieHearing() throws Exception {
        // Waits out any clap left over, so thunder masking does not lower the dry baseline.
        quiet();
        IsoZombie z = new IsoZombie(3010f, 3004f);
        float dry = z.getWeatherHearingMultiplier();
        weather(0.9f, 0f);
        float rain = z.getWeatherHearingMultiplier();
        // Rain lowers the multiplier, but no further than the 0.55 floor.
        assertTrue(rain < dry && rain >= 0.55f, dry + " " + rain);
        // dry, cold and overcast: a light snow shower over the zombie counts as snow alone
        CM.precipitationIsSnow = true;
        CM.humidity = CM.getClimateFloat(8).finalValue = 0.8f;
        weather(0f, 0f);
        // At (12800, 3004) the snow shower reaches over 0.3, yet hearing stays at the dry value.
        z = new IsoZombie(12800f, 3004f);
        assertTrue(Api.precipAt(12800, 3004) > 0.3);
        assertEquals(dry, z.getWeatherHearingMultiplier());
    }

    @Test
    void thunderBesideAPlayerDrownsZombieHearing() throws Exception {
        quiet();
        IsoZombie z = new IsoZombie(3010f, 3004f);
        float before = z.getWeatherHearingMultiplier();
        // The clap at (3000, 3000) is about 10.8 tiles from the zombie: sqrt(10² + 4²).
        STORM.enqueueThunderEvent(3000, 3000, true, false, true);
        Thread.sleep(20);
        assertTrue(z.getWeatherHearingMultiplier() < before);
    }

    @Test
    void fogLimitsZombieSight() throws Exception {
        IsoZombie z = new IsoZombie(3010f, 3004f);
        z.updateVisionRadius();
        float clear = z.visionRadiusResult;
        weather(0f, 1f);
        z.updateVisionRadius();
        // Full fog shrinks the vision radius to no less than 40% of its clear value.
        assertTrue(z.visionRadiusResult < clear && z.visionRadiusResult >= 0.4f * clear, z.visionRadiusResult + "");
    }

    @Test
    void deepSnowSlowsAPlayerOutdoorsOnFoot() {
        // Depth 1 brings both walk and run speed to 0.55 of normal.
        Api.setSnowDepth(1);
        bob.calculateWalkSpeed();
        assertEquals(0.55f, bob.getVariableFloat("WalkSpeed", 0), 1e-6f);
        assertEquals(0.55f, bob.getVariableFloat("RunSpeed", 0), 1e-6f);
        assertEquals(0.55, Api.snowSlowFactor(), 1e-6);
        // A player in a vehicle is not slowed, so walk speed is back to 1.
        bob.vehicle = new BaseVehicle();
        bob.calculateWalkSpeed();
        assertEquals(1f, bob.getVariableFloat("WalkSpeed", 0));
        // on a server each player has the depth set for them
        GameServer.server = true;
        try {
            bob.vehicle = null;
            // On a server the depth is looked up by onlineID. The global depth is 0, so only bob
            // (id 7) slows, while amy stays at 1.
            bob.onlineID = 7;
            Api.setSnowDepth(0);
            Api.setSnowDepthFor(7, 1);
            bob.calculateWalkSpeed();
            amy.calculateWalkSpeed();
            assertEquals(0.55f, bob.getVariableFloat("WalkSpeed", 0), 1e-6f);
            assertEquals(1f, amy.getVariableFloat("WalkSpeed", 0));
        } finally { GameServer.server = false; }
    }

    @Test
    void lightningLandsOnTheNearestPlayerInTheOpen() throws Exception {
        // amy is nearest the aim point (about 3.5 tiles, against bob's 5.1), so the bolt lands on
        // her tile. bob gets kind 1, and amy either of two kinds, hence the pattern.
        STORM.triggerThunderEvent(3005, 3003, true, true, true);
        assertArrayEquals(new int[] {3002, 3000}, STORM.events.get(0));
        assertMatches("bob=1.0 amy=[23].0", struck());
        // a tree beside amy: the bolt takes bob, amy gets the side flash
        IsoWorld.instance.getCell().createNewGridSquare(3005, 3000, 0).tree = true;
        STORM.triggerThunderEvent(3005, 3003, true, true, true);
        assertArrayEquals(new int[] {3000, 3000}, STORM.events.get(1));
        assertMatches("bob=[23].0 amy=1.0", struck());
        // Nobody is within striking distance of (3100, 3100), so the bolt lands where it was
        // aimed.
        STORM.triggerThunderEvent(3100, 3100, true, true, true);
        assertArrayEquals(new int[] {3100, 3100}, STORM.events.get(2));
        option("TWGameplay.LightningHitsPlayers", false);
        try {
            // With the option off, no strike is recorded.
            STORM.triggerThunderEvent(3005, 3003, true, true, true);
            assertEquals("", struck());
        } finally { option("TWGameplay.LightningHitsPlayers", true); }
    }

    @Test
    void aStrikeNearAHittablePlayerChargesThem() {
        // amy is in a vehicle and so cannot be hit; only bob, 19.5 tiles from the strike, is
        // charged, for the 4.5 s passed in.
        amy.vehicle = new BaseVehicle();
        assertTrue(Lightning.chargeAround(3020f, 3000f, 4.5f, Lightning.players()));
        assertEquals("bob=4.5", entries(Api.pollCharged(LuaManager.platform.newTable()), "seconds"));
        // About 99.5 tiles from bob: nobody is charged and the call returns false.
        assertFalse(Lightning.chargeAround(3100f, 3000f, 4.5f, Lightning.players()));
    }

    @Test
    void adminSmiteStrikesThatPlayerNow() {
        // bob, two tiles from amy, is the one bystander.
        assertEquals("amy struck: burnt and knocked down (1 other nearby caught too)", Api.smite(amy, 1));
        assertArrayEquals(new int[] {3002, 3000}, STORM.events.get(0));
        assertEquals("amy=2.0 bob=1.0", struck());
        assertEquals("That player is not online", Api.smite("amy", 1));
        bob.godMod = true;
        // God mode still brings the bolt, and the bystander count still applies, but no damage is
        // dealt.
        assertEquals("bob is in god mode: bolt only, no damage (1 other nearby caught too)", Api.smite(bob, 3));
    }

    @Test
    void luaReadsTheRegionalState() throws Exception {
        weather(0.8f, 0f);
        KahluaTable t = LuaManager.platform.newTable();
        assertTrue(Api.getState(t));
        assertEquals("3.3.3", Api.version());
        assertTrue(Api.regional() && Api.regionalOn());
        assertEquals(true, t.rawget("enabled"));
        // Mode 1 is rain, as in RulesTest. mapPrecip is the global 0.8, and forced is false
        // because admin forcing was switched off in world().
        assertEquals(1.0, t.rawget("mode"));
        assertEquals(0.8, (Double) t.rawget("mapPrecip"), 1e-6);
        assertEquals(false, t.rawget("forced"));
    }
}
