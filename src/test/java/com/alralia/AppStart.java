/*
 * Runs the app start once: builds and sets up the activity, advances the main looper, prints the
 * visible texts, and renders the window's decor view into a PNG.
 */
package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.activity.UnificadaActivity;
import com.alralia.testing.Stub;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: starts the stand-in server, launches the
 * launcher activity, waits out the splash, prints the screen's visible texts and saves it as
 * target/screen.png. Run with the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Stub.reset();
		UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
		// Runs every task posted on the paused main looper that falls due within 1600 ms, so the
		// splash delay has passed before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(root);
		// Uses the decor view's laid-out size; the NATIVE graphics mode lets draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws and the run fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(View view) {
		// isShown also checks the view's ancestors, so a hidden subtree is skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		// Only non-empty texts are printed, so an empty EditText adds no line. Buttons are printed
		// as well, because Button extends TextView.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
