package cl.ucsc.expucsc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, against the campus server of stubs/, prints
 * the first screen and writes a PNG of it. Run with -Dtest=Start (Surefire's default run leaves
 * it out).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends CampusTestBase {
	@Test
	public void start() throws Exception {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> act.pbLoading.getVisibility() == View.GONE);
		System.out.println("screen: " + act.getTitle() + ", showing "
			+ act.getSupportFragmentManager().findFragmentById(R.id.lytPortada).getClass().getSimpleName());
		View root = act.getWindow().getDecorView();
		printTexts(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
