/*
 * Helpers for tests that capture what a screen shows. save draws a view into an ARGB_8888 bitmap
 * of the view's current size and writes it as a PNG. texts walks the view tree depth first and
 * collects the text of each visible, non-empty TextView.
 */
package com.cylara.mobiaudit.testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a view (with GraphicsMode NATIVE) into a PNG, and lists the texts it shows. */
public final class Screenshots {
    private Screenshots() {}

    public static File save(View view, String name) throws IOException {
        // The folder comes from the screenshot.dir system property, or target/screenshots if it is
        // not set; mkdirs does nothing if the folder exists.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The non-empty texts of the visible TextViews (buttons included), in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so INVISIBLE and GONE both end the
        // walk here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // One line per text, with a parent's text coming before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
