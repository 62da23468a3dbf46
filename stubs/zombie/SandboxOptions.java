// Stand-in for Project Zomboid's sandbox options: the options that a mod's sandbox-options.txt
// declares, at their defaults until an admin changes one by name.
package zombie;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class SandboxOptions {
    public static final SandboxOptions instance = new SandboxOptions();

    private final Map<String, SandboxOption> options = new HashMap<>();

    /** the declared option, null when no sandbox-options.txt declares it */
    public SandboxOption getOptionByName(String name) { return options.get(name); }

    /** reads the `option Name { type = ..., default = ..., }` blocks of a sandbox-options.txt */
    public void load(Path file) throws IOException {
        Map<String, String> keys = new HashMap<>();
        String name = null;
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.startsWith("option ")) { name = line.substring(7).trim(); keys.clear(); }
            else if (line.startsWith("}") && name != null) {
                options.put(name, new SandboxOption(keys.get("type"), keys.get("default")));
                name = null;
            } else if (name != null && line.contains("=")) {
                String[] kv = line.split("=", 2);
                keys.put(kv[0].trim(), kv[1].replace(",", "").trim());
            }
        }
    }

    /** an admin's change of a declared option; false when no option has that name */
    public boolean set(String name, Object value) {
        SandboxOption o = options.get(name);
        if (o != null) o.value = o.parse(String.valueOf(value));
        return o != null;
    }

    public static final class SandboxOption {
        private final String type;
        private Object value;

        SandboxOption(String type, String value) { this.type = type; this.value = parse(value); }

        private Object parse(String v) { return "boolean".equals(type) ? (Object) Boolean.valueOf(v) : Double.valueOf(v); }

        /** the option as the game's config option: this one holds its value itself */
        public SandboxOption asConfigOption() { return this; }

        public Object getValueAsObject() { return value; }
    }
}
