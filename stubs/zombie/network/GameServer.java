// Stand-in for Project Zomboid's GameServer: whether this process is the server, and its online players.
package zombie.network;

import java.util.ArrayList;

import zombie.characters.IsoPlayer;

public class GameServer {
    public static boolean server;
    public static final ArrayList<IsoPlayer> players = new ArrayList<>();

    public static ArrayList<IsoPlayer> getPlayers() { return players; }
}
