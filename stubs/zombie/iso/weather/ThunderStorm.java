// Stand-in for Project Zomboid's ThunderStorm: thunder events are queued, to be played as
// lightning, strike and rumble (the playing, a matter of the renderer and sound, is left out).
package zombie.iso.weather;

import java.util.ArrayList;
import java.util.List;

public class ThunderStorm {
    /** the queued thunder events, { x, y } */
    public final List<int[]> events = new ArrayList<>();

    public void triggerThunderEvent(int x, int y, boolean doStrike, boolean doLightning, boolean doRumble) {
        enqueueThunderEvent(x, y, doStrike, doLightning, doRumble);
    }

    public void enqueueThunderEvent(int x, int y, boolean doStrike, boolean doLightning, boolean doRumble) {
        events.add(new int[] {x, y});
    }

    /** the storm's tick */
    public void update() {}
}
