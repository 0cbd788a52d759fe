/*
 * Global settings flags, text ids and sound and vibration helpers built around one registered game
 * and one shared media player. setCurrentGame must run first: until then playSound returns without
 * playing and vibrate's call fails quietly. playSound closes any existing player before loading
 * "/sound/<id>.mid" from resources, so musicPlayer holds at most one player. stopSound releases
 * that player and clears it.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameUtil {

    public static final boolean verboseLogging = true;
    public static final boolean showFps = true;
    /**
     * These switches are read on every vibrate or playSound call, so a change takes effect on the
     * next call.
     */
    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    public static final boolean testMode = false;
    public static boolean musicEnabled = true;
    /**
     * Each id is an index into TEXTS. For example, PLAYERS 8 gives "players" and CONTINUE 12 gives
     * "continue".
     */
    public static final int MAIN_MENU = 0;
    public static final int GAME = 1;
    public static final int SETTINGS = 2;
    public static final int HELP = 3;
    public static final int ABOUT = 4;
    public static final int RECORDS = 5;
    public static final int DIFFICULTY = 6;
    public static final int TRAINING = 7;
    public static final int CONTINUE = 12;
    public static final int WORLD_CUP = 9;
    public static final int LOCAL = 10;
    public static final int SYNCHRONIZE = 11;
    public static final int PLAYERS = 8;
    public static final int SOUND = 13;
    public static final int VIBRATIONS = 14;
    public static final int EXIT = 15;
    public static final int SELECT = 16;
    public static final int START = 17;
    public static final int BEGINNER = 18;
    public static final int APPRENTICE = 19;
    public static final int EXPERT = 20;
    public static final int LOADING = 21;
    public static final int PLAY = 22;
    public static final int GAME_OVER = 23;
    public static final int PLAYER = 24;
    public static final int NOONE = 25;
    public static final int QUALIFICATIONS = 26;
    public static final int ROUND_1 = 27;
    public static final int ROUND_2 = 28;
    public static final int AFTER_ROUND = 29;
    public static final int CONNECTING = 30;
    public static final int NEW_RECORD = 31;
    public static final int RECORD_TEXT = 32;
    public static final int CLASSIFICATION = 33;
    public static final int WORLD_CUP_ALT = 34;
    public static final int NQ = 39;
    public static final int BACK = 40;
    public static final int GAME_TITLE = 41;
    public static final int NONE = 56;
    public static final int DELETE = 57;
    public static final int SAVE = 58;
    public static final int CANCEL = 59;
    /**
     * Help text lines run from index 70 up to the empty entries before GAME_PAUSED at 113.
     */
    public static final int HELP_TEXT = 70;
    public static final int MAKER = 43;
    /**
     * The nine hill names sit at indexes 47 to 55, so hill n (from 0) is getText(FIRST_HILL + n).
     */
    public static final int FIRST_HILL = 47;
    public static final int EDIT = 60;
    public static final int NAME = 61;
    public static final int HILL_NAME = 62;
    public static final int DISTANCE = 63;
    public static final int YOUR_PLACE = 64;
    public static final int CONNECTION = 65;
    public static final int RECORD_SENT = 67;
    public static final int OFF = 68;
    public static final int NEXT = 69;
    public static final int GAME_PAUSED = 113;
    public static final String TEXTS[] = {
        "main menu", "game", "settings", "help", "about", "records", 
        "difficulty", "training", "players", "world cup", "local", "synchronize", "continue", "sound", "vibrations", "exit", 
        "select", "start", "beginner", "apprentice", "expert", "Loading", "play", "Game over!", "player", "<noone>", 
        "qualifications", "1st round", "2nd round", "after round", "connecting...", "NEW", "RECORD!", "classification", "world cup", " pkt", 
        "world cup", "over!", "out", "NQ", "back", "Game", "made by:", "Examplesoft", "www.examplesoft.example", "All rights", 
        "reserved", "Karpacz K85", "Kuusamo K95", "Hakuba K185", "Sapporo K115", "Neustadt K120", "Zakopane K90", "Harrahov K170", "Lahti K105", "M. Everest K300", 
        "none", "delete", "save", "cancel", "edit", "name:", "hill name:", "distance:", "your place:", "connection", 
        "error!", "record sent.", "off", "next", "Win World Cup!", "To do that,", "however,", "you will have to", "train first,because", 
        " only through", "practice can you", "achieve mastery.", "", "You can become", "a champion by", "using just 3 keys.", "Pressing n5 will", "make you start", 
        "down the runway", "when the green", "light is on, will", "give you the power", "to take off, as", "well as help", "you land with", "a telemark.", "By pressing it", 
        "you can also", "advance to the", "next stage of the", "World Cup", "or select the", "ski-jump you", "want to train on.", "N2/8 and joy", "- up/down - ", 
        "will help you", "keep the right", "position during", "the jump.", "0 - land without", "a telemark", "", "GOOD LUCK!!!", "", 
        "", "", "game paused", "", "press n5/fire", "to continue"
    };
    /**
     * The only player, shared by playSound and stopSound; it is null when nothing is loaded.
     */
    static Player musicPlayer = null;
    static Skoki3D currentGame = null;
    /**
     * Highest valid sound id.
     */
    static final int MAX_SOUND = 4;
    static final int VIBRATE_MS = 100;

    /**
     * Both arguments are ignored, so every call vibrates for VIBRATE_MS (100 ms) when enabled. Any
     * exception, including one from a null currentGame, is swallowed.
     */
    public static final void vibrate(int j, long l) {
        if(vibrationEnabled) {
            try
            {
                currentGame.display.vibrate(VIBRATE_MS);
            }
            catch(Exception exception)
            {
                return;
            }
            return;
        } else {
            return;
        }
    }

    public static final void idle() {
    }

    /**
     * There is no bounds check: TEXTS holds 117 entries, so any index outside 0 to 116 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getText(int i) {
        return TEXTS[i];
    }

    public static void setCurrentGame(Skoki3D skoki3d) {
        currentGame = skoki3d;
    }

    public static void playSound(int i) {
        if(currentGame == null)
        {
            return;
        }
        // sound ids outside 1..4, or sound switched off, stop any playing sound
        if(!soundEnabled || i <= 0 || i > MAX_SOUND) {
            stopSound();
            return;
        }
        try {
            try {
                // Closing the old player first means a new sound cuts off whatever is playing,
                // including the looping id 1.
                if(musicPlayer != null) {
                    musicPlayer.close();
                    musicPlayer = null;
                }
                // The id is built into the resource path, so id 3 loads "/sound/3.mid". A failure
                // to create the player is caught by the outer IOException handler.
                musicPlayer = Manager.createPlayer(currentGame.getClass().getResourceAsStream((new StringBuffer()).append("/sound/").append(i).append(".mid").toString()), "audio/midi");
                // Only id 1 is set to repeat, with a loop count of 255; ids 2 to 4 play once.
                if(i == 1) {
                    musicPlayer.setLoopCount(255);
                }
                // The player is stepped through the states in order: realize, prefetch, then
                // start. A MediaException at any step is caught below and leaves musicPlayer
                // pointing at the unstarted player.
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.start();
                return;
            }
            catch(MediaException mediaexception) {
                System.out.println("Play Sound: TU MediaExeption");
                return;
            }
        } catch(IOException ioexception) {
            System.out.println("Play Sound: IOException");
        }
    }

    public static void stopSound() {
        try {
            // With no player it does nothing.
            if(musicPlayer != null) {
                // If stop throws MediaException, musicPlayer stays non-null, and the next
                // playSound closes it before creating a new one.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }

        } catch(MediaException mediaexception) {
            System.out.println("Stop Sound: TU MediaExeption");
        }
    }
}
