/*
 * Starts MainActivity under native graphics on a 360x640 dp xhdpi screen and draws its whole
 * window once into a Screen canvas. Screen paints the bitmap and also records every drawn text
 * with its position. start() prints the recorded texts row by row and then saves the bitmap as a
 * PNG.
 */
package me.lam.calendarplus.activities;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as the launcher does (the Application from the
 * manifest, then MainActivity), prints the texts the first screen draws, line by line, and writes
 * the screen to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Draws as usual and keeps each text drawn on the screen, by its line and then from the left. */
    private static final class Screen extends Canvas {
        /**
         * Row index to x position to text; both levels are TreeMaps, so values come out top to
         * bottom and, within a row, left to right.
         */
        final Map<Integer, Map<Float, String>> lines = new TreeMap<>();

        Screen(Bitmap bitmap) {
            super(bitmap);
        }

        private void keep(CharSequence text, float x, float y) {
            // The drawing position is mapped through the canvas's current matrix, so translations
            // applied while views draw give screen coordinates.
            float[] at = {x, y};
            getMatrix().mapPoints(at);
            // Text whose x lands left of the bitmap, or at or past its width, is dropped, so
            // content drawn beyond the screen edges is not printed.
            if (at[0] < 0 || at[0] >= getWidth()) {
                return;
            }
            // Rows are 10 pixels tall and rounded: y 234.6 gives row 23 and y 236 gives row 24;
            // texts at the same x in one row are concatenated in drawing order.
            lines.computeIfAbsent(Math.round(at[1] / 10), line -> new TreeMap<>()).merge(at[0], text.toString(), String::concat);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            keep(text, x, y);
            // Each override records first and then calls super, so the bitmap still receives the
            // pixels.
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            keep(text.subSequence(start, end), x, y);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            keep(new String(text, index, count), x, y);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                                float x, float y, boolean isRtl, Paint paint) {
            keep(text.subSequence(start, end), x, y);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                                float x, float y, boolean isRtl, Paint paint) {
            keep(new String(text, index, count), x, y);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what is posted to the main looper before drawing, so the screen reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, which for this qualifier is 720x1280 pixels (360 and
        // 640 dp at density 2).
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Screen screen = new Screen(bitmap);
        decor.draw(screen);
        for (Map<Float, String> line : screen.lines.values()) {
            // Texts in one row are joined with two spaces.
            System.out.println(String.join("  ", line.values()));
        }
        // Relative to the working directory; mkdirs creates target/screenshots when it is missing.
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
