/*
 * Abstract full-screen Canvas base that stores a fixed screen size in static fields when
 * constructed and turns raw key codes into game actions. It overrides the platform's mapping for
 * four negative directional key codes.
 */
import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {


    /**
     * Static, so every instance shares these values, and the constructor sets them. Read them only
     * after a GameCanvas exists.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static final int KEY_SOFT_LEFT = -1;
    public static final int KEY_SOFT_RIGHT = -4;
    public static final int KEY_UP_CODE = -59;
    public static final int KEY_DOWN_CODE = -60;
    public static final int KEY_LEFT_CODE = -61;
    public static final int KEY_RIGHT_CODE = -62;

    public GameCanvas() {
        setFullScreenMode(true);

        // The handset's canvas is 130 x 130.
        screenHeight = 130;
        screenWidth = 130;
    }

    /**
     * Starts from the platform's getGameAction result and replaces it only for the four negative
     * direction codes. For example, key -61 yields LEFT whatever the platform returned, while
     * other keys keep the platform's value.
     */
    public int mapGameAction(int key) {

        int gameAction = getGameAction(key);
        switch (key) {
            case KEY_RIGHT_CODE:
                gameAction = RIGHT;
                break;
            case KEY_LEFT_CODE:
                gameAction = LEFT;
                break;
            case KEY_DOWN_CODE:
                gameAction = DOWN;
                break;
            case KEY_UP_CODE:
                gameAction = UP;
                break;
            default:
                break;
        }

        return gameAction;
    }
}
