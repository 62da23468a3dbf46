// Stand-in for Project Zomboid's SleepingEvent: what can wake a sleeping player.
package zombie.ai.sadisticAIDirector;

import zombie.characters.IsoPlayer;
import zombie.iso.weather.ClimateManager;

public class SleepingEvent {
    /** the game lets the rain at the sleeper disturb the sleep; here it returns that rain */
    public float updateRain(IsoPlayer player) { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
