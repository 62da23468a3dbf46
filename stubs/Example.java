// Stand-in for the game as the host of the mod: a small world of stand-ins in a thunderstorm, the mod
// loaded from this folder's mod.info through the ZombieBuddy stand-in, the patched game methods run
// once each, and VTWG called the way the mod's Lua does, printing what comes back.
import java.nio.file.Path;

import me.zed_0xff.zombie_buddy.Loader;
import se.krka.kahlua.vm.KahluaTable;
import vtwg.Api;
import zombie.CombatManager;
import zombie.GameTime;
import zombie.Lua.LuaManager;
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
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;

/**
 * Sets up a thunderstorm with heavy rain, places two players and a zombie, then loads the mod from
 * this folder. Weather and players are set before the mod loads. Each result is printed rather
 * than asserted: rain at bob against rain at the origin, rain seen by engine methods for objects
 * at (0, 0), and zombie hearing before and just after a clap. It also prints vision, speed under
 * 0.8 snow, the bolt's landing tile and its victims, charged players, two smites and the Lua state
 * table.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ClimateManager cm = ClimateManager.getInstance();
        cm.getClimateFloat(3).finalValue = 0.8f;   // heavy rain in a thunderstorm
        cm.humidity = 0.9f;
        cm.windIntensity = 0.3f;
        cm.thunderStorming = true;
        GameTime.getInstance().worldAgeHours = 100;
        IsoPlayer bob = new IsoPlayer("bob", 3000.5f, 3000.5f), amy = new IsoPlayer("amy", 3002.5f, 3000.5f);
        IsoPlayer.players[0] = bob;
        IsoPlayer.players[1] = amy;
        IsoZombie zombie = new IsoZombie(3010f, 3004f);
        Loader.load(Path.of("."));

        System.out.printf("rain at bob %.2f, fog %.2f, clouds %.2f; VTWG.precipAt(0, 0) %.2f%n",
                cm.getPrecipitationIntensity(), cm.getFogIntensity(), cm.getCloudIntensity(), Api.precipAt(0, 0));
        // engine methods that read the weather at their own object's place, here all at (0, 0)
        IsoZombie far = new IsoZombie(0, 0);
        GameEntity barrel = new GameEntity();
        IsoFire fire = new IsoFire();
        fire.square = new IsoGridSquare(0, 0, 0);
        InventoryItem item = new InventoryItem();
        item.worldItem = new IsoWorldInventoryObject();
        item.worldItem.square = fire.square;
        IsoAnimal cow = new IsoAnimal();
        IsoPlayer sleeper = new IsoPlayer("sleeper", 0, 0);
        System.out.printf("rain seen at (0, 0) by barrel %.2f, wetness %.2f, fire %.2f, item %.2f, idle %.2f/%.2f,"
                + " sound %.2f, aim %.2f, sleep %.2f, animal %.2f%n",
                new FluidContainerUpdateSystem().updateEntity(barrel), new BodyDamage(far).UpdateWetness(),
                fire.Spread(), item.handleWorldItemInRain(), new ZombieIdleState().enter(far),
                new ZombieIdleState().execute(far), far.RespondToSound(), new CombatManager().getWeatherPenalty(far),
                new SleepingEvent().updateRain(sleeper), cow.updateStress());

        ThunderStorm storm = cm.getThunderStorm();
        System.out.printf("zombie hearing in the rain %.3f", zombie.getWeatherHearingMultiplier());
        storm.enqueueThunderEvent(3000, 3000, true, false, true);
        Thread.sleep(20);   // the clap's travel to the zombie's ears
        System.out.printf(", right after a thunder clap beside bob %.3f%n", zombie.getWeatherHearingMultiplier());
        zombie.updateVisionRadius();
        System.out.printf("zombie vision radius in the rain %.3f%n", zombie.visionRadiusResult);

        Api.setSnowDepth(0.8);
        bob.calculateWalkSpeed();
        System.out.printf("VTWG.setSnowDepth(0.8): bob's WalkSpeed %.3f, RunSpeed %.3f, VTWG.snowSlowFactor() %.3f%n",
                bob.getVariableFloat("WalkSpeed", 1f), bob.getVariableFloat("RunSpeed", 1f), Api.snowSlowFactor());

        storm.triggerThunderEvent(3005, 3003, true, true, true);
        int[] bolt = storm.events.get(storm.events.size() - 1);
        System.out.printf("a bolt aimed at (3005, 3003) lands at (%d, %d)%n", bolt[0], bolt[1]);
        System.out.println("VTWG.pollStruck: " + hits(Api.pollStruck(LuaManager.platform.newTable()), "kind"));
        storm.update();
        Thread.sleep(100);
        storm.update();
        System.out.println("VTWG.pollCharged: " + hits(Api.pollCharged(LuaManager.platform.newTable()), "seconds"));
        System.out.println("VTWG.smite(amy, 1): " + Api.smite(amy, 1));
        System.out.println("VTWG.smite(\"nobody\", 1): " + Api.smite("nobody", 1));
        System.out.println("VTWG.pollStruck: " + hits(Api.pollStruck(LuaManager.platform.newTable()), "kind"));

        KahluaTable state = LuaManager.platform.newTable();
        Api.getState(state);
        System.out.print("VTWG.getState:");
        for (String k : new String[] {"enabled", "mode", "mapPrecip", "mapFog", "coverage", "fogGaps", "forced"})
            System.out.print(" " + k + "=" + state.rawget(k));
        System.out.println();
    }

    /** the { player, key } entries of a polled table, as "name key" */
    private static String hits(KahluaTable t, String key) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; t.rawget(i) != null; i++) {
            KahluaTable e = (KahluaTable) t.rawget(i);
            s.append(((IsoPlayer) e.rawget("player")).getUsername()).append(' ').append(key).append(' ')
                    .append(e.rawget(key)).append("; ");
        }
        return s.length() == 0 ? "none" : s.toString();
    }
}
