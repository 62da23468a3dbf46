// Stand-in for Project Zomboid's GameClient: whether this process is a client connected to a server.
package zombie.network;

public class GameClient {
    public static boolean client;
}
