import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Skoki3D in MicroEmulator's headless mode on the project's handset, with records kept in
 * files under a home folder of this test JVM, and presses its keys.
 */
public class Handset {
    static final int SELECT = -1, BACK = -4, UP = -59, DOWN = -60, FIRE = -26;
    static Path home;

    /** Starts the game with the project's JAD, or the one given; fresh clears the saved records. */
    static Skoki3D start(boolean fresh, String jad) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("skoki3d-home");
            System.setProperty("user.home", home.toString());
        }
        if (fresh) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home)).map(Path::toFile).forEach(File::delete);
            }
        }
        Skoki3D before = GameUtil.currentGame;
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "file",
                "--propertiesjad", jad == null ? "Skoki3D.jad" : jad, "--appclassloader", "system", "Skoki3D"});
        waitFor(() -> GameUtil.currentGame != before && GameUtil.currentGame != null
                && !GameUtil.currentGame.screen.splashing && current() == GameUtil.currentGame.screen, 20000);
        return GameUtil.currentGame;
    }

    static Skoki3D start() throws Exception {
        return start(true, null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameUtil.currentGame).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases keys, giving the game's loop time to take each one. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            down(code);
            up(code);
        }
    }

    /** Presses a key and waits until the current screen's loop has taken it. */
    static void down(int code) throws InterruptedException {
        Displayable screen = current();
        Field key = field(screen, screen instanceof MenuScreen ? "pressedKey" : "pendingKey");
        Field latch = field(screen, screen instanceof GameScreen ? "keyQueued" : "keyPending");
        set(key, screen, Integer.MIN_VALUE);
        display().keyPressed(code);
        waitFor(() -> get(key, screen) == code && get(latch, screen) == 0, 10000);
    }

    static void up(int code) throws InterruptedException {
        display().keyReleased(code);
        Thread.sleep(200);
    }

    static Field field(Object screen, String name) {
        try {
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int get(Field field, Object screen) {
        try {
            return field.getType() == boolean.class ? (field.getBoolean(screen) ? 1 : 0) : field.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Field field, Object screen, int value) {
        try {
            field.setInt(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays one jump as a player would: fire at the green light, fire held for power and let go at the
     * lip with the bar full, then landingKey (fire for a telemark, '0' for a
     * landing without, none when 0) near the ground, and fire to stop in the outrun. Returns when
     * the score box shows.
     */
    static void jump(SkiJumpCanvas engine, int landingKey) throws InterruptedException {
        waitFor(() -> current() == engine && engine.state == 1, 10000);
        while (engine.state == 1) {
            keys(FIRE);
        }
        // fire goes down eight ticks before the lip, when the bar is full
        int last = engine.jumpDistance;
        while (true) {
            int now = engine.jumpDistance;
            if (now != last && now > 16 && now + 8.4 * (now - last) >= engine.takeoffX - 8) {
                break;
            }
            last = now;
            Thread.sleep(120);
        }
        display().keyPressed(FIRE);
        waitFor(() -> engine.jumpDistance >= engine.takeoffX - 16 && engine.scrollOffset == -750000
                || engine.jumpDistance > engine.takeoffX, 20000);
        display().keyReleased(FIRE);
        waitFor(() -> engine.flightPhase == 1, 5000);
        waitFor(() -> engine.flightPhase == 2 || engine.speedY > 0 && engine.jumpDistance > engine.takeoffX + 2
                && engine.profile[engine.jumpDistance] - engine.jumpHeight <= 12, 30000);
        if (landingKey != 0) {
            keys(landingKey);
        }
        waitFor(() -> engine.flightPhase == 2, 30000);
        keys(FIRE);
        waitFor(() -> engine.scoreShown, 30000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }
}
