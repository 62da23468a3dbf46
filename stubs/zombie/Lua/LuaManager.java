// Stand-in for Project Zomboid's LuaManager: its platform makes the Lua tables handed to Lua.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;

public final class LuaManager {
    public static final Platform platform = new Platform();

    public static final class Platform {
        public KahluaTable newTable() { return new KahluaTable(); }
    }

    private LuaManager() {}
}
