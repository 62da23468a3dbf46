// Stand-in for Project Zomboid's IsoGameCharacter: a living character with its animation variables.
package zombie.characters;

import java.util.HashMap;
import java.util.Map;

import zombie.iso.IsoMovingObject;

public class IsoGameCharacter extends IsoMovingObject {
    public boolean dead, outside = true;
    private final Map<String, Float> variables = new HashMap<>();

    public boolean isDead() { return dead; }
    public boolean isOutside() { return outside; }

    public void setVariable(String name, float value) { variables.put(name, value); }
    public float getVariableFloat(String name, float fallback) { return variables.getOrDefault(name, fallback); }

    /** the game's hearing multiplier from the weather: 1, before any mod */
    public float getWeatherHearingMultiplier() { return 1f; }

    /** the game's move speed update: the base walk and run speeds */
    public void calculateWalkSpeed() {
        setVariable("WalkSpeed", 1f);
        setVariable("RunSpeed", 1f);
    }
}
