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
	// Texture names are handed out in creation order: bg_0 gets 1, bg_1 gets 2.
	private static final String BIND_BG_0 = "glBindTexture(3553, 1)";
	private static final String BIND_BG_1 = "glBindTexture(3553, 2)";

	private Meteor.Engine engine;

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
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		idle(0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private long draws() {
		return engine.getFrameCalls().stream().filter(c -> c.startsWith("glDrawElements(")).count();
	}

	private String firstBind() {
		return engine.getFrameCalls().stream().filter(c -> c.startsWith("glBindTexture(")).findFirst().get();
	}

	/** The x of a frame's n-th glTranslatef (0 is the background), or of its last when n is -1. */
	private float translateX(int n) {
		List<String> moves = engine.getFrameCalls().stream().filter(c -> c.startsWith("glTranslatef(")).toList();
		String call = moves.get(n < 0 ? moves.size() - 1 : n);
		return Float.parseFloat(call.substring("glTranslatef(".length(), call.indexOf(',')));
	}

	@Test
	public void drawsTheSceneEveryFrameUntilDestroyed() {
		Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage("org.meldevex.meteor");
		ServiceInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(Meteor.class.getName(), declared.name);
		assertEquals("android.permission.BIND_WALLPAPER", declared.permission);
		assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));

		start(320, 470);
		// Background, moon, 20 stars, 50 meteors (nothing stored), dancer and head.
		assertEquals(74, draws());
		assertEquals(BIND_BG_0, firstBind());
		float meteorX = translateX(30);
		long time = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(100);
		assertEquals(74, draws());
		assertTrue(translateX(30) != meteorX);

		engine.onDestroy();
		engine.getFrameCalls().clear();
		idle(100);
		assertTrue(engine.getFrameCalls().isEmpty());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDrawsTheFirstBackgroundWithoutParallax() {
		start(470, 320);
		MyRenderer.savePre("bg", 1);
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		idle(100);
		assertEquals(74, draws());
		assertEquals(BIND_BG_0, firstBind());
		assertEquals(235f, translateX(0), 0f);
	}

	@Test
	public void scrollEasesEachLayerTowardTheNewOffsetThenRests() {
		start(320, 470);
		// The first surface eases in from _left 0 to the middle offset, then stops scrolling.
		idle(4000);
		assertFalse(MyRenderer.scroll);

		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		idle(16);
		float first = translateX(0);
		idle(16);
		assertTrue(translateX(0) < first);

		idle(4000);
		assertFalse(MyRenderer.scroll);
		// At rest _left is 320 on a 320-wide screen: the background moves by (160 - 320) * 0.7, the
		// head by (160 - 320) * 2.
		assertEquals(160f - 112f, translateX(0), 0.01f);
		assertEquals(160f - 320f, translateX(-1), 0.01f);
		float rest = translateX(0);
		idle(100);
		assertEquals(rest, translateX(0), 0f);
	}

	@Test
	public void storedSettingsApplyWhenTheSurfaceIsCreatedAgain() {
		start(320, 470);
		MyRenderer.savePre("meteornum", 5);
		MyRenderer.savePre("bg", 1);
		assertEquals(74, draws());

		engine.onSurfaceCreated(engine.getSurfaceHolder());
		idle(16);
		assertEquals(24 + 5, draws());
		assertEquals(BIND_BG_1, firstBind());
	}
}
