// Stand-in for Project Zomboid's CombatManager.
package zombie;

import zombie.characters.IsoGameCharacter;
import zombie.iso.weather.ClimateManager;

public class CombatManager {
    /** the game's aim penalty from the rain at the aiming character; here that rain */
    public float getWeatherPenalty(IsoGameCharacter owner) { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
