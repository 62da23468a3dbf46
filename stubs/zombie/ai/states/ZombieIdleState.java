// Stand-in for Project Zomboid's ZombieIdleState: the idle zombie's state.
package zombie.ai.states;

import zombie.characters.IsoGameCharacter;
import zombie.iso.weather.ClimateManager;

public class ZombieIdleState {
    /** the game reads the rain at the zombie entering the state; here it returns that rain */
    public float enter(IsoGameCharacter owner) { return ClimateManager.getInstance().getPrecipitationIntensity(); }

    /** the game reads the rain at the idle zombie each update; here it returns that rain */
    public float execute(IsoGameCharacter owner) { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
