/*
 * Checks on the rendered title screen that the down and up keys move the highlighted menu entry,
 * finding the highlight by pixel colour.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class TitleMenuTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Row (y) of the first yellow pixel below the title: the highlighted menu entry. */
    private static int highlightedRow(Image screen) {
        int[] rgb = new int[screen.getWidth()];
        // Rows above 60 are skipped to stay clear of the title. A pixel counts as yellow when red
        // and green exceed 200 and blue is below 100, and -1 means none was found.
        for (int y = 60; y < screen.getHeight(); y++) {
            screen.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
            for (int x = 0; x < rgb.length; x++) {
                if ((rgb[x] >> 16 & 255) > 200 && (rgb[x] >> 8 & 255) > 200 && (rgb[x] & 255) < 100) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void downMovesTheTitleMenuChoice() throws Exception {
        phone = Phone.start();
        phone.ticks(3);
        assertEquals(100, phone.canvas.state);
        int first = highlightedRow(phone.screen());
        // -2 must move the highlight lower on the screen, and -1 must bring it back to the first
        // row.
        phone.press(-2);
        int second = highlightedRow(phone.screen());
        assertTrue("highlight at " + first + " then " + second, first > 0 && second > first);
        phone.press(-1);
        assertEquals(first, highlightedRow(phone.screen()));
    }
}
