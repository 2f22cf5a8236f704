/*
 * Reuses RCODEVPNMainTest.startMain for the screen and walks its view tree depth first, printing
 * each visible view that has text. It then renders the decor view into an ARGB bitmap and writes
 * it as PNG. Native graphics mode makes Canvas drawing produce real pixels under Robolectric.
 */
package renz.javacodez.vpn.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The app's start, not a test (surefire's name patterns leave it out): opens RCODEVPNMain in Robolectric with
// SSHTunnelService bound to it, prints what the screen shows and saves a picture of it as target/main-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        View screen = RCODEVPNMainTest.startMain().getWindow().getDecorView();
        print(screen);
        // The bitmap matches the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
    }

    private static void print(View view) {
        // A view that isn't visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so empty input fields still print their prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            // A view with neither text nor hint prints only if it is a checkable button, which
            // then shows [x] or [ ].
            if (shown != null || !state.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown + state);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
