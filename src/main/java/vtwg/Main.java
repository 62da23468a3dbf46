/*
 * Holds the mod version and prints a one-line load banner naming it when main runs.
 */
package vtwg;

public class Main {
    /**
     * Also handed to Lua through Api.version.
     */
    public static final String VERSION = "3.3.3";

    public static void main(String[] args) {
        System.out.println("[TrueWeathers][Gameplay] " + VERSION
            + " loaded: regional weather, weather masks noise and limits zombie sight"
            + " (sandbox: True Weathers - Gameplay)");
    }
}
