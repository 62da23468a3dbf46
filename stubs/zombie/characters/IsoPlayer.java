// Stand-in for Project Zomboid's IsoPlayer: a player, and the local players of this game.
package zombie.characters;

import zombie.vehicles.BaseVehicle;

public class IsoPlayer extends IsoGameCharacter {
    /** the local players, by index; empty slots are null */
    public static final IsoPlayer[] players = new IsoPlayer[4];

    public String username;
    public short onlineID = -1;
    public boolean godMod, invulnerable, localPlayer = true;
    public BaseVehicle vehicle;

    public IsoPlayer(String username, float x, float y) { this.username = username; this.x = x; this.y = y; }

    public String getUsername() { return username; }
    public short getOnlineID() { return onlineID; }
    public boolean isGodMod() { return godMod; }
    public boolean isInvulnerable() { return invulnerable; }
    public boolean isLocalPlayer() { return localPlayer; }
    public BaseVehicle getVehicle() { return vehicle; }
}
