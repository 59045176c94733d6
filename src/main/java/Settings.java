import javax.microedition.lcdui.Font;

/**
 * Settings shared by the screens.
 */
public final class Settings {

    /** Height of the font Main.drawText uses. */
    public static final int fontHeight = Font.getDefaultFont().getHeight();

    /** Space between two lines of a message. */
    public static final int lineGap = 4;

    /** Lets the star key skip a level; set at start from the application property Cheats. */
    public static boolean cheatsEnabled = false;
}
