/*
 * Starts a game and calls its private loaders one at a time by reflection, checking after each
 * that the fields it fills are set, so a file that stops matching its loader fails at that step.
 * The `game` field is shared by every step of the first test, and `finally` stops it even when a
 * check fails. The second test builds a sprite stream by hand and feeds it to SpriteData. It then
 * checks hit boxes past a signed byte, flipped drawing, and a cell whose type-0 record follows a
 * record of another type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Every resource file read through the game's own loaders, so that a file that no longer matches
 * its loader fails here by name instead of leaving a screen stuck; and the sprite data rules.
 */
public class ResourcesTest {

    private GameDriver game;

    private Object call(String name, Object... args) throws Throwable {
        // Every parameter type is taken as int, so each argument must be an Integer;
        // `call("loadVenueResource", 1)` matches a one-int method, and any other argument type
        // finds no method.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        Method m = game.canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(game.canvas, args);
        } catch (InvocationTargetException e) {
            // Throws the loader's own exception, not the reflection wrapper, so the failure names
            // the real cause.
            throw e.getCause();
        }
    }

    @Test
    public void everyFileLoadsThroughItsLoader() throws Throwable {
        GameDriver.newPhone();
        GameDriver.fewBytesARead = true;
        game = GameDriver.start("game.jad").skipSplash().waitFor(12, 15000);
        try {
            call("loadFonts");
            call("loadText");
            assertTrue("every label the code reads", game.label(164) != null);
            call("loadArrays");
            // Holds 5 fighters by 58 animations, and each animation must have at least one frame.
            byte[][][][] anims = (byte[][][][]) game.get("animFrames");
            for (int fighter = 0; fighter < 5; fighter++) {
                for (int anim = 0; anim < 58; anim++) {
                    assertTrue("fighter " + fighter + " anim " + anim, anims[fighter][anim].length > 0);
                }
            }
            call("loadMidi");
            byte[][] tracks = (byte[][]) game.get("midiTracks");
            for (int t = 0; t < 6; t++) {
                // Each of the six tracks must open with "MThd", the MIDI header chunk tag.
                assertEquals("MIDI track " + t, "MThd", new String(tracks[t], 0, 4, "US-ASCII"));
            }
            call("loadTitleResource");
            assertNotNull(game.get("titleSprite"));
            assertNotNull(game.get("menuCursor"));
            // a menu whose cursor sprite is larger than its banner
            byte[] menu = Files.readAllBytes(Paths.get("target/classes/menu.res"));
            ByteBuffer in = ByteBuffer.wrap(menu);
            // menu.res is a segment file: the count at byte 0, three sizes at bytes 4, 8 and 12,
            // and the segments from byte 16.
            int[] size = {in.getInt(4), in.getInt(8), in.getInt(12)};
            ByteBuffer swapped = ByteBuffer.allocate(menu.length);
            // Writes the sizes in reverse and the segments in reverse, so the banner and cursor
            // change places while the table stays in the middle. The total length is unchanged, so
            // the buffer fills exactly.
            swapped.putInt(3).putInt(size[2]).putInt(size[1]).putInt(size[0]);
            swapped.put(menu, 16 + size[0] + size[1], size[2]).put(menu, 16 + size[0], size[1]).put(menu, 16, size[0]);
            GameDriver.resources.put("menu.res", swapped.array());
            call("loadMenuResource");
            byte[][] regions = (byte[][]) GameDriver.field(game.get("menuCursor"), "frameRegions");
            // The banner is 240 wide. As a byte that is -16, so `& 255` turns it back into 240.
            assertEquals("the whole banner sprite is the cursor", 240, regions[0][3] & 255);
            for (int venue = 0; venue < 2; venue++) {
                // Clearing both fields first means the asserts show that this call set them, not
                // an earlier load.
                game.set("bgImage", null);
                game.set("objectPlacements", null);
                call("loadVenueResource", venue);
                assertNotNull("venue " + venue + " tiles", game.get("bgImage"));
                assertNotNull("venue " + venue + " props", game.get("objectPlacements"));
            }
            call("loadTutorial");
            assertTrue(((String[]) game.get("dialogText")).length >= 78);
            // ResourceLoader is looked up through the canvas's class loader, so the test uses the
            // same class the game uses.
            Class<?> loader = game.canvas.getClass().getClassLoader().loadClass("ResourceLoader");
            for (int fighter = 0; fighter < 5; fighter++) {
                loader.getMethod("load", String.class, int.class).invoke(null, "/ch" + fighter + ".res", 5);
                Object sheet = null;
                // Polls up to 250 times at 20 ms, about 5 s, for the sheet loaded in the
                // background.
                for (int i = 0; i < 250 && sheet == null; i++) {
                    Thread.sleep(20);
                    sheet = loader.getMethod("getCurrent").invoke(null);
                }
                assertNotNull("/ch" + fighter + ".res", sheet);
                assertTrue("/ch" + fighter + ".res whole", ((Object[]) GameDriver.field(sheet, "cellData")).length > 0);
            }
            // the fight's own load steps 5 (/arm.res) and 6 (/effect.res) advance only when they load
            game.set("loadStep", 5);
            // Each call moves `loadStep` on by one only after its file has loaded, so two calls
            // from 5 must reach 7.
            call("stepLoadAssets", 0);
            call("stepLoadAssets", 0);
            assertEquals(7, game.getInt("loadStep"));
            for (Object effect : (Object[]) game.get("effects")) {
                assertNotNull(effect);
            }
        } finally {
            game.stop();
        }
    }

    @Test
    public void spriteRegionsOf128PixelsAndMoreCellRecordsOfOtherTypesAndAnimatedImages() throws Exception {
        GameDriver.newPhone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five zero bytes, the last being the name length, then an image count of 1 twice, then
        // image index 0 and type 1.
        out.write(new byte[] {0, 0, 0, 0, 0, 1, 1, 0, 1}); // no name; image 0 is animated
        // Gives 28 = 2 for the short, 20 base bytes and the 6 bytes after them.
        out.writeInt(28);
        out.writeShort(20); // base image bytes, 2 frames, then a 3-byte patch
        out.write(new byte[20]);
        out.write(new byte[] {2, 0, 3, 1, 2, 3});
        // 200 and 150 do not fit a signed byte, so the box [5, 5, 200, 150] comes out only if the
        // loader reads them unsigned.
        out.write(new byte[] {2, 0, 0, 0, (byte) 200, (byte) 150, 0, 0, 0, 4, 4}); // frames 200x150, 4x4
        out.write(new byte[] {2, 2, 0, 0, 6, 0, 0, 0, 0, 0, -1, 1, 0, 6, 0, 0, 1, 0, 0, -1}); // sequences
        out.write(new byte[] {1, 1, 0, 1, 1, 1}); // layout 0: sequence 1
        // Cell length 23 = 2 for the loop length, 9 for the type-1 record and 12 for the type-0
        // record.
        out.write(new byte[] {1, 1, 0, 0, 23, 0, 1}); // cell 0, loop of 1 tick:
        // The record's length byte is 2, meaning 3 bytes follow, so the loader must skip 3 bytes
        // to reach the next record.
        out.write(new byte[] {1, 0, 0, 0, 0, 2, 9, 9, 9}); // a type-1 record with 3 bytes
        out.write(new byte[] {0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0}); // a type-0 record: layout 0
        SpriteData sprite = new SpriteData(bytes.toByteArray(), true);
        assertNull("the animated image is passed over", sprite.images[0]);

        assertEquals("200x150", "[5, 5, 200, 150]", Arrays.toString(sprite.getHitBoxes(0, 0, 5, 5)[0]));
        Image red = Image.createImage(200, 150);
        Graphics paint = red.getGraphics();
        paint.setColor(0xFF0000);
        paint.fillRect(0, 0, 200, 150);
        sprite.images[0] = new Image[] {red};
        for (int flip = 1; flip <= 2; flip++) {
            Image screen = Image.createImage(200, 150);
            sprite.flipMode = flip;
            // 100 is half the width of 200 and 75 half the height of 150, so the full-size region,
            // flipped about its centre, covers its own place and (10, 10) stays red.
            sprite.flipCenter = flip == 1 ? 100 : 75;
            sprite.drawSequence(screen.getGraphics(), 0, 0, 0);
            assertEquals("flipped about its centre, mode " + flip, 0xFF0000, pixel(screen, 10, 10));
        }

        sprite.flipMode = 0;
        // Layout 0 shows sequence 1, which is the 4x4 region 1, placed at the given point (2, 3).
        assertEquals("the type-0 record after it", "[2, 3, 4, 4]", Arrays.toString(sprite.getCellRects(0, 0, 2, 3)[0]));
        Image screen = Image.createImage(10, 10);
        sprite.drawCell(screen.getGraphics(), 0, 0, 2, 3);
        // The 4x4 cell drawn at (2, 3) covers x 2 to 5 and y 3 to 6, so (3, 4) lies inside it.
        assertEquals(0xFF0000, pixel(screen, 3, 4));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares against plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
