/*
 * Looks user texts up by number in one array filled once at class load, so each id keeps returning
 * the same String object.
 */
package tallavex;

/**
 * The program's text table: every user text is named by its number. The texts themselves
 * are not part of the sources; each entry is a placeholder made from its number. Callers compare
 * results with ==, so an id always gives the same String object.
 */
public class Strings {
    // 0 = Russian, 1 = English (record 1 of "pcdata")
    static int language = 0;

    // 1..684: the program's texts; from TipScreen.FIRST_TEXT on: the tips and help texts
    private static final String[] table = new String[TipScreen.TEXT_END];

    static {
        for (int i = 0; i < table.length; i++) {
            table[i] = "#" + i;
        }
    }

    /**
     * The id must lie in 0..TEXT_END-1; any other value throws ArrayIndexOutOfBoundsException.
     */
    static String get(int id) {
        return table[id];
    }
}
