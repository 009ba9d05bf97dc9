/*
 * Runs Meteor's engine under Robolectric on the stub GLWallpaperService, whose recording GL lets
 * each test read the calls of the last frame as text. start calls the lifecycle in the order the
 * wallpaper manager uses: create, surface created, surface changed, then visible. It then idles
 * the main looper so the first frame runs. After that, idle advances the looper clock so that
 * further frames, one every 16 ms, run. MyRenderer keeps its state in static fields, so every test
 * resets them first. Helpers pick draw counts, the first bound texture and translate coordinates
 * out of the last frame.
 */
package org.meldevex.meteor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Drives the wallpaper as Android's wallpaper manager would, and reads the GL calls of its frames. */
@RunWith(RobolectricTestRunner.class)
public class MeteorTest {
	private Meteor.Engine engine;
	// The texture names the last surface created loaded, in creation order: bg_0 first, then bg_1.
	private List<String> textures;

	/**
	 * Robolectric runs all tests in one JVM, so without this reset the static preferences and
	 * scroll position left by one test would carry into the next.
	 */
	@Before
	public void resetStatics() {
		MyRenderer.preferences = null;
		MyRenderer.xOffset = 0;
		MyRenderer.left = 0;
		MyRenderer._left = 0;
		MyRenderer.scroll = false;
	}

	private void start(int width, int height) {
		engine = Robolectric.setupService(Meteor.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		createSurface();
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		idle(0);
	}

	/**
	 * Clearing first leaves only this onSurfaceCreated's calls to scan. A call such as
	 * "glGenTextures(1, [3], 0)" yields "3", the name the recording GL handed out.
	 */
	private void createSurface() {
		engine.getFrameCalls().clear();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		textures = engine.getFrameCalls().stream().filter(c -> c.startsWith("glGenTextures("))
				.map(c -> c.substring(c.indexOf('[') + 1, c.indexOf(']'))).toList();
	}

	/**
	 * Builds the exact text the recording GL writes when it binds the name at that index of the
	 * last surface's textures, so index 0 is bg_0's name.
	 */
	private String bind(int texture) {
		return "glBindTexture(" + GL10.GL_TEXTURE_2D + ", " + textures.get(texture) + ")";
	}

	/**
	 * Advances the main looper's clock by millis and runs every message that falls due, including
	 * each 16 ms frame; idle(0) runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private long draws() {
		return engine.getFrameCalls().stream().filter(c -> c.startsWith("glDrawElements(")).count();
	}

	private String firstBind() {
		return engine.getFrameCalls().stream().filter(c -> c.startsWith("glBindTexture(")).findFirst().get();
	}

	/**
	 * The x (axis 0) or y (axis 1) of a frame's n-th glTranslatef (0 is the background, 1 the moon),
	 * or of its last when n is -1.
	 */
	private float translate(int n, int axis) {
		// For "glTranslatef(160.0, 94.0, 0.0)" the substring is "160.0, 94.0, 0.0", and axis 1
		// parses to 94.0.
		List<String> moves = engine.getFrameCalls().stream().filter(c -> c.startsWith("glTranslatef(")).toList();
		String call = moves.get(n < 0 ? moves.size() - 1 : n);
		return Float.parseFloat(call.substring("glTranslatef(".length(), call.length() - 1).split(", ")[axis]);
	}

	@Test
	public void drawsTheSceneEveryFrameUntilDestroyed() {
		// A wallpaper service must be declared with the BIND_WALLPAPER permission and wallpaper
		// meta-data, or the system will not bind it.
		Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage("org.meldevex.meteor");
		ServiceInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(Meteor.class.getName(), declared.name);
		assertEquals("android.permission.BIND_WALLPAPER", declared.permission);
		assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));

		start(320, 470);
		// Background, moon, 20 stars, 50 meteors (nothing stored), dancer and head.
		assertEquals(74, draws());
		assertEquals(bind(0), firstBind());
		float meteorX = translate(30, 0);
		long time = SystemClock.uptimeMillis();
		// A press at (10, 10) with no modifier keys; down time and event time are both now.
		engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(100);
		assertEquals(74, draws());
		assertTrue(translate(30, 0) != meteorX);

		// After onDestroy the stub has removed the pending frame. Clearing the record before
		// idling makes any call that still arrives show up.
		engine.onDestroy();
		engine.getFrameCalls().clear();
		idle(100);
		assertTrue(engine.getFrameCalls().isEmpty());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDrawsTheFirstBackgroundWithoutParallax() {
		// Landscape has no parallax, so the background sits at the screen's center, 470 / 2 = 235.
		// bg_0 stays bound even after bg 1 is saved and a new surface loads both textures.
		start(470, 320);
		MyRenderer.savePre("bg", 1);
		createSurface();
		idle(100);
		assertEquals(74, draws());
		assertEquals(bind(0), firstBind());
		assertEquals(235f, translate(0, 0), 0f);
	}

	@Test
	public void scrollEasesEachLayerTowardTheNewOffsetThenRests() {
		start(320, 470);
		// The first surface eases in from _left 0 to the middle offset, then stops scrolling.
		idle(4000);
		assertFalse(MyRenderer.scroll);

		// xOffset 1 with steps of 0.25 is the last of five home pages; the pixel offsets are
		// unused here.
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		idle(16);
		// Two frames 16 ms apart must differ, which shows that the background eases toward the new
		// offset rather than jumping to it.
		float first = translate(0, 0);
		idle(16);
		assertTrue(translate(0, 0) < first);

		idle(4000);
		assertFalse(MyRenderer.scroll);
		// At rest _left is 320 on a 320-wide screen: the background moves by (160 - 320) * 0.7, the
		// head by (160 - 320) * 2.
		assertEquals(160f - 112f, translate(0, 0), 0.01f);
		assertEquals(160f - 320f, translate(-1, 0), 0.01f);
		// Once scrolling has ended, another 100 ms of frames must leave the background where it
		// is.
		float rest = translate(0, 0);
		idle(100);
		assertEquals(rest, translate(0, 0), 0f);
	}

	@Test
	public void storedSettingsApplyWhenTheSurfaceIsCreatedAgain() {
		start(320, 470);
		// At rest no frame sets the projection.
		idle(4000);
		// The current surface ignores the saved settings: its frames still draw the full 74.
		MyRenderer.savePre("meteornum", 5);
		MyRenderer.savePre("bg", 1);
		assertEquals(74, draws());

		// A new surface comes with a new GL context, which holds neither the old textures nor the
		// projection: the next frame binds textures loaded into it and sets the projection again.
		createSurface();
		idle(16);
		// The 50 meteors become the 5 just saved: 74 - 50 + 5 = 29.
		assertEquals(24 + 5, draws());
		assertEquals(bind(1), firstBind());
		assertTrue(engine.getFrameCalls().contains("glMatrixMode(" + GL10.GL_PROJECTION + ")"));
		// With no gap to close, that frame also ends the scrolling.
		assertFalse(MyRenderer.scroll);
	}

	@Test
	public void moonRisesToHalfTheHeightThenSinksBackToAFifth() {
		start(320, 470);
		// About 600 frames up from 0.2 of the height, 300 at rest, 600 down, then 300 at rest.
		idle(16 * 750);
		// 750 frames are 600 rising plus about 150 of the 300 at rest, so the moon is at 0.5 * 470
		// = 235.
		assertEquals(0.5f * 470, translate(1, 1), 1f);
		// By frame 1650 it has passed 600 up, 300 at rest and 600 down, and is 150 frames into the
		// rest at 0.2 * 470 = 94.
		idle(16 * 900);
		assertEquals(0.2f * 470, translate(1, 1), 1f);
	}
}
