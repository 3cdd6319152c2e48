import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Every resource file read through the game's own loaders, so that a file that no longer matches
 * its loader fails here by name instead of leaving a screen stuck.
 */
public class ResourcesTest {

    private GameDriver game;

    private Object call(String name, Object... args) throws Throwable {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        Method m = game.canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(game.canvas, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void everyFileLoadsThroughItsLoader() throws Throwable {
        GameDriver.newPhone();
        game = GameDriver.start("game.jad").skipSplash().waitFor(12, 15000);
        try {
            call("loadFonts");
            call("loadText");
            assertTrue("every label the code reads", game.label(164) != null);
            call("loadArrays");
            byte[][][][] anims = (byte[][][][]) game.get("animFrames");
            for (int fighter = 0; fighter < 5; fighter++) {
                for (int anim = 0; anim < 58; anim++) {
                    assertTrue("fighter " + fighter + " anim " + anim, anims[fighter][anim].length > 0);
                }
            }
            call("loadMidi");
            byte[][] tracks = (byte[][]) game.get("midiTracks");
            for (int t = 0; t < 6; t++) {
                assertEquals("MIDI track " + t, "MThd", new String(tracks[t], 0, 4, "US-ASCII"));
            }
            call("loadTitleResource");
            assertNotNull(game.get("cursor"));
            assertNotNull(game.get("cursor2"));
            for (int venue = 0; venue < 2; venue++) {
                game.set("bgImage", null);
                game.set("objectPlacements", null);
                call("loadVenueResource", venue);
                assertNotNull("venue " + venue + " tiles", game.get("bgImage"));
                assertNotNull("venue " + venue + " props", game.get("objectPlacements"));
            }
            call("loadTutorial");
            assertTrue(((String[]) game.get("dialogText")).length >= 78);
            Class<?> loader = game.canvas.getClass().getClassLoader().loadClass("ResourceLoader");
            for (int fighter = 0; fighter < 5; fighter++) {
                loader.getMethod("load", String.class, int.class).invoke(null, "/ch" + fighter + ".res", 5);
                Object sheet = null;
                for (int i = 0; i < 250 && sheet == null; i++) {
                    Thread.sleep(20);
                    sheet = loader.getMethod("getCurrent").invoke(null);
                }
                assertNotNull("/ch" + fighter + ".res", sheet);
            }
            // the fight's own load steps 5 (/arm.res) and 6 (/effect.res) advance only when they load
            game.set("countAc", 5);
            call("stepLoadAssets", 0);
            call("stepLoadAssets", 0);
            assertEquals(7, game.getInt("countAc"));
            for (Object effect : (Object[]) game.get("effects")) {
                assertNotNull(effect);
            }
        } finally {
            game.stop();
        }
    }
}
