/*
 * Starts the app's main screen under Robolectric over a folder given on the command line, then
 * reports what it shows as text and as a picture. The storage folder is set before the activity is
 * built. The main looper is idled before the rows are read, and the window's decor view is drawn
 * into a bitmap that is saved as a PNG.
 */
package com.zenravan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric, as the Android host, starts MainActivity over the folder given by
 * -Dstorage, prints what it lists and writes the window to target/screen.png.
 * Run with: mvn -q test -Dtest=Launch -Dstorage=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // requireNonNull fails with the given message when -Dstorage is absent; toAbsolutePath
        // resolves a relative folder against the working directory.
        Path iStorage = Paths.get(Objects.requireNonNull(System.getProperty("storage"), "Give the storage folder with -Dstorage=DIR")).toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(iStorage);
        // Both lookups point at the same folder, so general and public storage agree.
        ShadowEnvironment.setExternalStoragePublicDirectory(iStorage);

        MainActivity iActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the setup posted to the main looper, so the rows exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("[" + iActivity.pTextView_Path.getText() + "]");
        for(int i = 0; i < iActivity.pLinearLayout_List.getChildCount(); i++)
        {
            LinearLayout iRow = (LinearLayout)iActivity.pLinearLayout_List.getChildAt(i);
            // Rows are read by child position, with 1 the name and 2 the check box; a disabled box
            // is printed as no access.
            System.out.println("  " + ((TextView)iRow.getChildAt(1)).getText() + (((CheckBox)iRow.getChildAt(2)).isEnabled() ? "" : "  (no access)"));
        }

        View iWindow = iActivity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, and native graphics mode makes the canvas
        // draw real pixels.
        Bitmap iScreen = Bitmap.createBitmap(iWindow.getWidth(), iWindow.getHeight(), Bitmap.Config.ARGB_8888);
        iWindow.draw(new Canvas(iScreen));
        // The path is relative to the working directory, and FileOutputStream makes no folders, so
        // target must already exist.
        try (FileOutputStream iOut = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            iScreen.compress(Bitmap.CompressFormat.PNG, 100, iOut);
        }
    }
}
