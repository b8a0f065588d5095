/*
 * Launches InitActivity with the contacts provider registered under the ContactsContract authority
 * and the server listening on port 8088. It then lays out the window's decor view at a fixed
 * 480×800, prints the title and each visible non-empty TextView depth-first, and draws the view
 * into an ARGB bitmap written as a PNG.
 */
package daniel.avila.localizator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackEndServer;
import contacts.DeviceContactsProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): the back-end stand-in, then the app's launcher screen in
 * Robolectric; prints what the screen shows and saves it as target/start/init.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		BackEndServer server = BackEndServer.start(8088);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		// Runs the posted main-thread work so the screen is in its settled state before it is
		// measured.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// EXACTLY specs plus layout() give the view a real size, since no display does that here;
		// without them draw would have nothing to paint.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getTitle());
		printTexts(screen);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start/init.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
		server.stop();
	}

	/**
	 * Recurses through every ViewGroup child in order, so the printed texts follow the view tree.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
