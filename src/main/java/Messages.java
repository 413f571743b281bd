/**
 * The game's text table. Every id is an index into texts; ids stay small, clear of the 0x2000 and
 * 0x4000 bits that Frontend.flags uses to hide an entry or make it non-selectable.
 */
public final class Messages {

    // soft-key labels, one per command slot of GameCanvas (0 and 1 unused)
    public static final int SOFTKEY_LABEL_0 = 0;
    public static final int SOFTKEY_LABEL_1 = 1;
    public static final int SOFTKEY_LABEL_2 = 2;
    public static final int SOFTKEY_LABEL_3 = 3;
    public static final int SOFTKEY_LABEL_4 = 4;
    public static final int SOFTKEY_LABEL_5 = 5;
    // main menu (menu 3) and help menu (menu 6) entries
    public static final int MENU3_ITEM_0 = 6;
    public static final int MENU3_ITEM_2 = 7;
    public static final int MENU3_ITEM_3 = 8;
    public static final int MENU3_ITEM_4 = 9;
    public static final int MENU3_ITEM_5 = 10;
    public static final int MENU6_ITEM_0 = 11;
    public static final int SOUND_ON = 12;
    public static final int SOUND_OFF = 13;
    public static final int MENU_START = 14;
    public static final int MENU_NEW_GAME = 15;
    public static final int PAUSED = 16;
    public static final int NEW_RECORD = 17;
    public static final int TIME = 18;
    public static final int GAME_COMPLETE = 19;
    public static final int LEVEL_COMPLETE = 20;
    public static final int LEVEL_FAILED = 21;
    public static final int EXIT_TEXT = 22;
    public static final int LEVEL_LABEL = 23;
    // INTRO_TEXT + 0..1 and HELP_TEXT + 0..5 are pages
    public static final int INTRO_TEXT = 24;
    public static final int HELP_TEXT = 26;

    private static final String[] texts = {
        "", "", "\u83DC\u5355", "\u5F00\u59CB", "\u8FD4\u56DE", "\u786E\u5B9A",
        "\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u58F0\u97F3\u8BBE\u7F6E", "\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F",
        "\u5E2E\u52A9", "\u58F0\u97F3\uFF1A\u5F00", "\u58F0\u97F3\uFF1A\u5173",
        "\u5F00\u59CB\u6E38\u620F", "\u65B0\u6E38\u620F",
        "\u6682\u505C", "\u65B0\u7EAA\u5F55", "\u65F6\u95F4",
        "\u5168\u90E8\u901A\u5173\uFF01", "\u8FC7\u5173\uFF01", "\u5931\u8D25\uFF01",
        "\u786E\u5B9A\u9000\u51FA\u6E38\u620F\uFF1F", "\u5173\u5361 ",
        "\u6551\u51FA\u6240\u6709\u5305\u5B50\uFF0C\u627E\u5230\u51FA\u53E3\u3002",
        "\u5C0F\u5FC3\u706B\u548C\u602A\u7269\uFF01",
        "\u7528\u65B9\u5411\u952E\u79FB\u52A8\u3002",
        "\u63A8\u52A8\u7BB1\u5B50\u548C\u6ED1\u5757\u3002",
        "\u706B\u4F1A\u70E7\u6389\u53EF\u71C3\u7684\u5899\u3002",
        "\u602A\u7269\u78B0\u5230\u4F60\u5C31\u5931\u8D25\u3002",
        "\u6536\u96C6\u6240\u6709\u5305\u5B50\u540E\u51FA\u53E3\u6253\u5F00\u3002",
        "\u7528\u65F6\u8D8A\u77ED\u8D8A\u597D\u3002"
    };

    /**
     * The table is fixed, so the version passed by GameCanvas (null when the host gives none)
     * selects nothing.
     */
    public Messages(String version) {
    }

    public static String getText(int id) {
        return texts[id];
    }
}
