/*
 * Draws the laid-out list screen into a bitmap and saves it as a lossless PNG. It then prints
 * every visible text in the view tree, depth-first, so one run gives both a picture and a text
 * dump.
 */
package com.normefen.ais.aismotp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the token list as a user who allowed the phone state,
 * writes target/start-screen.png and prints the texts on the screen. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        View screen = startList().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, so startList must have laid
        // the window out first.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        System.out.println("Screen written to target/start-screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false for a view hidden itself or through any ancestor, so hidden texts are
        // not printed.
        if (view instanceof TextView && view.isShown()) System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
