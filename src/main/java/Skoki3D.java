/*
 * Creates the menu, canvas and scores objects, shares one random source among callers, and saves
 * their state in two record stores of one record each. The constructor registers the game, builds
 * the objects, loads images, restores saved state and then starts the menu session. saveState
 * turns the menu state and, when enabled or forced, the scores into byte arrays that writeRecord
 * stores; readRecord returns a store's latest record or null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Skoki3D extends MIDlet {
    public SkiJumpCanvas engine;

    public MenuScreen screen;

    public GameScreen scores;

    /**
     * Seeded from the clock so each launch gives a different sequence.
     */
    public static final Random random = new Random(System.currentTimeMillis());

    public static final int nextRandomInt() {

        int r = random.nextInt();
        // Negative values are negated by two's complement, inverting the bits and adding one, so
        // -5 becomes 5.
        if (r < 0) {
            r = ~r + 1;
        }
        return r;
    }

    public static final String RECORD_NAME = "skoki3dl";

    public static final String RECORD_NAME_B = "skoki3dlB";

    public boolean isSaved = false;

    public Display display = Display.getDisplay(this);

    public int charMode = 0;

    public Skoki3D() {
        GameUtil.setCurrentGame(this);
        scores = new GameScreen(this);
        engine = new SkiJumpCanvas(this);
        screen = new MenuScreen(this, display);
        screen.loadImages();
        // checkRecords reads into both screen and scores, so both must be built before this call.
        checkRecords();
        screen.startSession();
    }

    public void startApp() {
        // do nothing
    }

    public void pauseApp() {
        // do nothing
    }

    public void destroyApp(boolean unconditional) {
        engine.releaseImages();
        saveState(true);
        notifyDestroyed();
    }

    public void checkRecords() {

        // Scores are restored only after the menu state loads successfully.
        if (!screen.loadState()) {
            return;
        }
        if (!scores.loadState()) {
            return;
        }
    }

    public void saveState(boolean force) {
        /* first record: menu screen state, with whether a game can be continued */
        ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
        if (screen != null) {
            screen.saveState(dataoutputstream, screen.gameMenuEnabled[0]);
            writeRecord(byteoutputstream.toByteArray(), RECORD_NAME);
        }

        /* second record: scores, written only when enabled or forced */
        // Scores are written only when gameMenuEnabled[0] and audio are on, or when forced;
        // destroyApp forces it so both records are saved on exit.
        if ((screen.gameMenuEnabled[0] && screen.audioEnabled) || force) {
            byteoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(byteoutputstream);
            scores.saveState(dataoutputstream);
            writeRecord(byteoutputstream.toByteArray(), RECORD_NAME_B);

        }
    }

    public void writeRecord(byte[] bytes, String recordName) {
        if (bytes == null || recordName == null) {
            throw new NullPointerException("byte = " + bytes + "name = "
                    + recordName);
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // The newest record has id getNextRecordID() - 1, so deleting it before adding keeps
            // one record per store. For example, if the next id is 4, record 3 is deleted and the
            // new record gets id 4.
            if (rs.getNumRecords() != 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            // A failed delete or add still closes the store.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public byte[] readRecord(String recordName) {
        if (recordName == null) {
            throw new NullPointerException("name = " + recordName);
        }
        byte bytes[] = null;
        try {
            // Passing true creates the store if it does not exist, so a first run reads an empty
            // store instead of failing.
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() != 0) {
                // Reads the most recently added record, the one writeRecord replaces.
                bytes = rs.getRecord(rs.getNextRecordID() - 1);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            // Any record store failure gives the caller null, the same as an empty store.
            bytes = null;
        }
        return bytes;
    }
}
