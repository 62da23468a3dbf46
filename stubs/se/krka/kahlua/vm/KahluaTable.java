// Stand-in for Kahlua's KahluaTable, the game's Lua table: keys and values by rawset/rawget;
// numeric keys are Lua numbers, so 1 and 1.0 are the same key.
package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

public class KahluaTable {
    private final Map<Object, Object> entries = new HashMap<>();

    public void rawset(Object key, Object value) { entries.put(key(key), value); }

    public Object rawget(Object key) { return entries.get(key(key)); }

    private static Object key(Object k) { return k instanceof Number n ? (Object) n.doubleValue() : k; }
}
