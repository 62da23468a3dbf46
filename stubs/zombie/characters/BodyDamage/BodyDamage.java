// Stand-in for Project Zomboid's BodyDamage: a character's body.
package zombie.characters.BodyDamage;

import zombie.characters.IsoGameCharacter;
import zombie.iso.weather.ClimateManager;

public class BodyDamage {
    private final IsoGameCharacter parent;

    public BodyDamage(IsoGameCharacter parent) { this.parent = parent; }

    public IsoGameCharacter getParentChar() { return parent; }

    /** the game wets the body by the rain on the character; here it returns that rain */
    public float UpdateWetness() { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
