// Stand-in for Project Zomboid's IsoAnimal.
package zombie.characters.animals;

import zombie.characters.IsoGameCharacter;
import zombie.iso.weather.ClimateManager;

public class IsoAnimal extends IsoGameCharacter {
    /** the game stresses the animal by the rain on it; here it returns that rain */
    public float updateStress() { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
