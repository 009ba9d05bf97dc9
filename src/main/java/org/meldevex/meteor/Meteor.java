/*
 * Live wallpaper service built on GLWallpaperService. Creating an engine stores the base context
 * in a static field, and each Engine renders a MyRenderer continuously. It copies home-screen
 * scroll offsets into static fields of MyRenderer and forwards touch events to the renderer.
 */
package org.meldevex.meteor;

import android.content.Context;
import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Meteor extends GLWallpaperService {
	public static float xOffset;
	public static Context context;

	@Override
	public Engine onCreateEngine() {

		// create a new engine
		init();
		return new Engine();
	}

	private void init() {

			// Stored statically so other classes can reach it; it is overwritten each time an
			// engine is created.
			this.context = this.getBaseContext();
	}

	class Engine extends GLEngine {

		MyRenderer renderer;

		public Engine() {
			super();
			renderer = new MyRenderer(getBaseContext());
			setRenderer(renderer);
			// Frames are redrawn continually, without waiting for a render request.
			setRenderMode(GLWallpaperService.GLEngine.RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			renderer = null;
		}

		@Override
        public void onOffsetsChanged (float xOffset, float yOffset, 
			    float xOffsetStep, float yOffsetStep, 
			    int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, 
				    yOffsetStep, xPixelOffset, yPixelOffset);
			// These are static fields, so every renderer sees the latest offset; the scroll flag
			// marks that an offset has arrived.
			MyRenderer.xOffset = xOffset;
			MyRenderer.scroll = true;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The renderer handles the event before the base class does.
			renderer.touchEvent(event);
			super.onTouchEvent(event);
		}
	}
}
