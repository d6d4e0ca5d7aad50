/*
 * Launches the Audio467243 screen through AppHost, reads the toolbar title, the title of each
 * laid-out track row and the music control texts from the live views, and prints them. It then
 * draws the whole decor view into a bitmap and writes it as a PNG; the NATIVE graphics mode is
 * what makes that draw produce real pixels.
 */
package com.teldarel.anashed_mshary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, on Robolectric as the host, with the stand-in media
 * server running. Prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Try-with-resources closes the host even when a lookup or cast below throws.
        try (AppHost host = new AppHost()) {
            Audio467243 screen = host.launch().get();
            RecyclerView list = screen.findViewById(R.id.recycler);

            System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
            // getChildCount counts only the row views the RecyclerView has laid out, so rows
            // scrolled off the screen are not printed.
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
            View controls = screen.findViewById(R.id.music_controls);
            System.out.println("Music controls: " + (controls.isShown() ? "shown" : "hidden") + ", "
                    + ((TextView) screen.findViewById(R.id.track_title)).getText() + ", "
                    + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) screen.findViewById(R.id.time_total)).getText());

            View window = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws if the target folder does not exist.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument has no effect for PNG, which is lossless.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getPath());
        }
    }
}
