package tallavex;

/**
 * The program's text table: every user text is named by its number, 1..684. The texts themselves
 * are not part of the sources; each entry is a placeholder made from its number. Callers compare
 * results with ==, so an id always gives the same String object.
 */
public class Strings {
    // 0 = Russian, 1 = English (record 1 of "pcdata")
    static int language = 0;

    private static final String[] table = new String[685];

    static {
        for (int i = 0; i < table.length; i++) {
            table[i] = "#" + i;
        }
    }

    static String get(int id) {
        return table[id];
    }
}
