/*
 * Renders an animated OpenGL ES wallpaper scene: a background image, a bobbing moon, pulsing
 * stars, falling meteors, a frame-animated dancer and a foreground overlay, drawn back to front in
 * onDrawFrame. onSurfaceCreated sets the pixel-sized projection from the display, then rebuilds
 * every textured model through createDrawModel and reads the meteor count and background choice
 * from shared preferences. Each frame eases the horizontal offset _left toward left while scroll
 * is set, and each layer shifts by (screenWidth * 0.5 - _left) times its own factor, giving
 * parallax. The inner scene classes read the outer gl, width, height and scale fields, so they can
 * only be built after onSurfaceCreated has set them.
 */
package org.meldevex.meteor;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class MyRenderer implements GLWallpaperService.Renderer,
		SharedPreferences.OnSharedPreferenceChangeListener {
	// GL
	private GL10 gl;
	private int screenWidth;
	private int screenHeight;
	private float width;
	private float height;
	/**
	 * Screen height over 720, so sizes and speeds written for a 720-pixel-high screen grow in
	 * proportion; a 1080-pixel-high display gives 1.5.
	 */
	private static float scale;

	// Background
	private int bgIndex;
	/**
	 * While true, each frame reloads the projection and, in portrait, moves _left one easing step;
	 * onDrawFrame clears it once no more movement is needed.
	 */
	public static boolean scroll;
	private ArrayList<DrawModel> bgArrayList;
	private DrawModel bgHeadDrawModel;

	/**
	 * Target of the easing, xOffset times screenWidth, recomputed on each scrolling portrait
	 * frame.
	 */
	public static float left;
	/**
	 * Current eased offset in pixels; at _left = screenWidth / 2 no layer is shifted.
	 */
	public static float _left;
	/**
	 * Fraction of the screen width that sets left; both branches of onSurfaceCreated set it to
	 * 0.5.
	 */
	public static float xOffset;
	private boolean debug = true;

	// Objects
	private Meteors meteors;
	/**
	 * Last meteor count read; setMeteorNum compares the stored value against it to decide whether
	 * to rebuild the meteors.
	 */
	private int meteorNum;
	private Stars stars;
	private Moon moon;
	private DanceMan danceMan;

	/**
	 * Static, so savePre and getValue work only after a renderer has been constructed, and a newer
	 * renderer replaces it for all callers.
	 */
	public static SharedPreferences preferences;
	private static GestureDetector mGestureDetector;

	private Context context;

	public MyRenderer(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Initialize values
		scroll = true;
		bgArrayList = new ArrayList<DrawModel>();
		mGestureDetector = new GestureDetector(new FlingGestureListener());
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	private void init() {
		bgArrayList = new ArrayList<DrawModel>();
		bgArrayList.add(createDrawModel(R.drawable.bg_0));
		bgArrayList.add(createDrawModel(R.drawable.bg_1));
		bgHeadDrawModel = createDrawModel(R.drawable.bg_head);

		// Must be read before new Meteors(), whose constructor creates exactly meteorNum meteors.
		meteorNum = getValue("meteornum", 20);
		meteors = new Meteors();
		moon = new Moon();
		stars = new Stars();
		danceMan = new DanceMan();
	}

	/**
	 * Rereads the count (default 50) and rebuilds only on a change: removeAll empties the list, so
	 * after createMeteors it holds exactly the new count, e.g. 20 becomes 30 fresh meteors at
	 * random places.
	 */
	public void setMeteorNum() {
		int _meteorNum = getValue("meteornum", 50);
		if (meteorNum != _meteorNum) {
			meteorNum = _meteorNum;
			meteors.removeAll();
			meteors.createMeteors();
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// screenWidth starts at 0, so the first surface always lays out. Later calls lay out again
		// only when the display width changes.
		if (display.getWidth() != screenWidth) {
			onSharedPreferenceChanged(preferences, null);
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
			width = screenWidth;
			height = screenHeight;
			// With a 1080-pixel-high display this gives scale 1.5.
			scale = (float) screenHeight / 720;

			// Maps one unit to one pixel with the origin at the bottom-left corner.
			GLU.gluOrtho2D(gl, 0, screenWidth, 0, screenHeight);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);

			// In portrait _left starts at 0 and eases toward left = 0.5 * width; for a 720-wide
			// screen left is 360 and the first frame moves _left to 18. In landscape it starts at
			// the centre, so no shift is ever drawn.
			if (screenHeight > screenWidth) {
				xOffset = 0.5f;
				_left = 0;
			} else {
				xOffset = 0.5f;
				_left = xOffset * screenWidth;
			}

		}
		// Each surface comes with a new GL context, which holds neither the old textures nor the
		// projection. init runs after this.gl is set, because every createDrawModel call,
		// including the inner classes' field initialisers, loads a texture through gl; scroll makes
		// the next frame set the projection.
		init();
		scroll = true;
		setMeteorNum();
		setBgIndex();
	}

	/**
	 * Index into bgArrayList, used only in portrait; the list holds two models, so it must be 0 or
	 * 1.
	 */
	public void setBgIndex() {
		bgIndex = getValue("bg", 0);
	}

	/**
	 * Only the viewport follows the new size; the projection stays as set in onSurfaceCreated and
	 * onDrawFrame.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);

	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// GL_REPLACE makes each drawn texel replace the current colour instead of being modulated
		// by it.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		if (scroll) {
			if (screenHeight > screenWidth) {

				left = xOffset * screenWidth;
				if (left != _left) {
					if (left > _left) {
						// Easing: each frame closes 5% of the remaining gap (100, 95, 90.25, ...).
						// It snaps and stops scrolling once the gap is under 0.01 pixel. A float step
						// of 5% stalls short of far smaller gaps, which would never stop.
						_left += (left - _left) * 0.05f;
					} else {
						_left -= (_left - left) * 0.05f;
					}
				}
				// Also runs with no gap, as after a new surface at rest, so scrolling stops there too.
				if (Math.abs(_left - left) < 0.01f) {
					_left = left;
					scroll = false;
				}

				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU.gluOrtho2D(gl, 0, screenWidth, 0, screenHeight);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
			} else {
				// Landscape never eases, since _left already sits at the centre, so one projection
				// reset ends scrolling.
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU.gluOrtho2D(gl, 0, screenWidth, 0, screenHeight);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();

				scroll = false;
			}
		}

		for (int i = 0; i < bgArrayList.size(); i++) {
		}

		if (width < height) {// 竖
			// For a 720-wide portrait screen with _left at 0 this is (360 - 0) * 0.7 = 252,
			// falling to 0 as _left reaches 360; stars reuse it, while meteors (0.8), the dancer
			// (0.62) and the foreground (2) move by their own factors.
			float bgOffset = (screenWidth * 0.5f - _left) * 0.7f;
			bgArrayList.get(bgIndex).draw(gl, width / 2 + bgOffset,
					height / 2, 0, 0, width, height / 2);
			moon.drawPortrait();
			stars.draw(bgOffset);
			meteors.draw();
			danceMan.dancing((screenWidth * 0.5f - _left) * 0.62f);

			// The overlay is sized by width alone with a 1680:1000 aspect, and its y equals its
			// vertical size; at width 720 both come to about 642.9.
			bgHeadDrawModel.draw(gl, width / 2
					+ (screenWidth * 0.5f - _left) * 2f, width * 3 / 2
					* 1000 / 1680, 0, 0, width * 3 / 2,
					width * 3 / 2 * 1000 / 1680);
		} else {// 横
			float bgOffset = (screenWidth * 0.5f - _left) * 0.2f;
			// Landscape always uses the first background, whatever bgIndex holds.
			bgArrayList.get(0).draw(gl, width / 2 + bgOffset, height / 2, 0, 0,
					width, height / 2);

			moon.drawLandscape();
			stars.draw(bgOffset);
			meteors.draw();
			danceMan.dancingLandscape();

			// The same overlay at half the portrait size, shifted by a factor of 0.5.
			bgHeadDrawModel.draw(gl, width / 2
					+ (screenWidth * 0.5f - _left) * 0.5f, width * 3 / 4
					* 1000 / 1680, 0, 0, width * 3 / 4,
					width * 3 / 4 * 1000 / 1680);
		}

	}

	/**
	 * Hands each touch to the shared gesture detector.
	 */
	public void touchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
	}

	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	class Meteors {
		private DrawModel meteorDM = createDrawModel(R.drawable.meteor);
		private ArrayList<Meteor> meteors = new ArrayList<Meteor>();
		/**
		 * Seven textures; each meteor picks one through its index.
		 */
		private DrawModel[] textures = {
				createDrawModel(R.drawable.meteor),
				createDrawModel(R.drawable.meteor_1),
				createDrawModel(R.drawable.meteor_2),
				createDrawModel(R.drawable.meteor_3),
				createDrawModel(R.drawable.meteor_4),
				createDrawModel(R.drawable.meteor_5),
				createDrawModel(R.drawable.meteor_6) };

		public Meteors() {
			createMeteors();
		}

		public void createMeteors() {
			for (int i = 0; i < meteorNum; i++) {
				meteors.add(new Meteor());
			}
		}

		public void removeAll() {
			while (meteors.size() > 0) {
				meteors.remove(0);
			}
		}

		class Meteor {
			private float y;
			private float x;
			private float rot;
			private float scaleX;
			private float speed;
			private int lifetime;
			private int age;
			private int index;

			/**
			 * First meteors start anywhere on screen so the sky is full at once; lifetime is 100
			 * to 119 frames.
			 */
			public Meteor() {
				age = 0;
				y = (float) (Math.random() * height);
				x = (float) (Math.random() * width);
				rot = -45;
				scaleX = (float) (Math.random() * 3f * scale + 6 * scale);
				speed = ((float) Math.random() * 5 + 13) * scale;
				// Math.random() is below 1, so this is 0 to 6, always a valid textures index.
				index = (int) Math.floor(Math.random() * 7);
				lifetime = (int) Math.floor(Math.random() * 20 + 100);
				d("ddddd", lifetime);
			}

			/**
			 * Respawns off screen: x is drawn from 0 to 2 * width, and the 45% of draws above 1.1
			 * * width start at the right edge at a random height, the rest along the top edge.
			 */
			private void setInit() {
				x = (float) (Math.random() * width * 2);

				if (x > 1.1f * width) {
					y = (float) (Math.random() * height * 1.1f);
					x = 1.1f * width;
				} else {
					y = 1.1f * height;
				}
				rot = -45;
				scaleX = (float) (Math.random() * 3f * scale + 9);
				speed = ((float) Math.random() * 5 + 13) * scale;
			}

			private void draw() {
				// Dividing by 180/π turns degrees to radians; at -45 degrees with speed 13 both x
				// and y drop by about 9.19 pixels per frame, so meteors fall down and to the left.
				y -= Math.cos(rot / 57.29577951308232) * speed;
				x += Math.sin(rot / 57.29577951308232) * speed;
				// Parallax is applied only to the drawn position; the stored x keeps moving on its
				// own.
				float _x = x + ((0.5f * screenWidth - _left) * 0.8f);
				age++;
				if (age > lifetime) {
					setInit();
					age = 0;
				}
				// The quad is five times as tall as wide, a streak along the rotated direction.
				textures[index].drawBlend(gl, _x, y, 0, rot, scaleX, scaleX * 5);
			}
		}

		private void draw() {
			for (int i = 0; i < meteors.size(); i++) {
				meteors.get(i).draw();
			}
		}
	}

	class Stars {
		private DrawModel starDrawModel;
		private ArrayList<Star> stars;

		public Stars() {
			starDrawModel = createDrawModel(R.drawable.star);
			stars = new ArrayList<Stars.Star>();
			for (int i = 0; i < 20; i++) {
				stars.add(new Star());
			}
		}

		class Star {
			private float x;
			private float y;
			private float scale;
			private float maxScale;

			public Star() {
				x = (float) (Math.random() * width);
				y = (float) (Math.random() * height);
				// Random phase from 0 to π so the stars do not pulse in step.
				scale = (float) (Math.random() * Math.PI);
				maxScale = (float) (15 + Math.random() * 35);
			}

			private void draw(float offset) {
				scale += 0.05f;
				// The phase grows 0.05 per frame, so the cosine repeats about every 126 frames,
				// swinging the size between -maxScale and +maxScale times the screen scale.
				float _scale = (float) Math.cos(scale);
				// MyRenderer.scale is named in full because the star's own scale field, its phase,
				// hides it.
				starDrawModel.drawBlend(gl, x + offset, y, 0, 0, maxScale * _scale * MyRenderer.scale);
			}
		}

		private void draw(float offset) {
			for (int i = 0; i < stars.size(); i++) {
				stars.get(i).draw(offset);
			}
		}
	}

	/**
	 * Moves the moon between 0.2 and 0.5 of the screen height and rests at each end.
	 */
	class Moon {
		private DrawModel moonDM;
		private float x;
		private float y;
		private boolean stop;
		private boolean down;
		private boolean up;
		private int interval;

		public Moon() {
			y = 0.2f;
			stop = false;
			down = false;
			up = true;
			interval = 0;
			moonDM = createDrawModel(R.drawable.moon);
		}

		public void drawPortrait() {
			moonDM.drawBlend(gl, width / 1.5f + ((screenWidth * 0.5f - _left) * 0.7f), y * screenHeight, 0, 0, 600 * scale, 600 * scale);
			upAndDown();
		}

		public void drawLandscape() {
			moonDM.drawBlend(gl, width / 1.5f + ((screenWidth * 0.5f - _left) * 0.7f), y * screenHeight, 0, 0, 600 * scale, 600 * scale);
			upAndDown();
		}

		/**
		 * Rising 0.2 to 0.5 in 0.0005 steps takes about 600 frames; the pause ends when interval
		 * passes 300, after 301 frames. When the rise ends, the down branch also runs in the same
		 * call, so y steps back by 0.0005 at once.
		 */
		private void upAndDown() {
			if (!stop) {
				if (up) {
					y += 0.0005f;
					if (y >= 0.5f) {
						stop = true;
						up = false;
						down = true;
					}
				}
				if (down) {
					y -= 0.0005f;
					if (y <= 0.2f) {
						stop = true;
						up = true;
						down = false;
					}
				}
			} else {
				interval++;
				if (interval > 300) {
					stop = !stop;
					interval = 0;
				}
			}
		}
	}

	/**
	 * Cycles 13 frames, advancing when interval passes 30, i.e. every 31 draws, so a full loop
	 * takes 403 frames.
	 */
	class DanceMan {
		private ArrayList<DrawModel> danceDMs = new ArrayList<DrawModel>();
		private int index;
		private int interval;

		public DanceMan() {
			danceDMs.add(createDrawModel(R.drawable.dance_0));
			danceDMs.add(createDrawModel(R.drawable.dance_1));
			danceDMs.add(createDrawModel(R.drawable.dance_2));
			danceDMs.add(createDrawModel(R.drawable.dance_3));
			danceDMs.add(createDrawModel(R.drawable.dance_4));
			danceDMs.add(createDrawModel(R.drawable.dance_5));
			danceDMs.add(createDrawModel(R.drawable.dance_6));
			danceDMs.add(createDrawModel(R.drawable.dance_7));
			danceDMs.add(createDrawModel(R.drawable.dance_8));
			danceDMs.add(createDrawModel(R.drawable.dance_9));
			danceDMs.add(createDrawModel(R.drawable.dance_10));
			danceDMs.add(createDrawModel(R.drawable.dance_11));
			danceDMs.add(createDrawModel(R.drawable.dance_12));

			interval = 0;
			index = 0;
		}

		private void dancing(float offset) {
			dance();
			danceDMs.get(index).draw(gl, 590 * scale + offset, 280 * scale, 0, 0, 100 * scale);
		}

		private void dance() {
			interval++;
			if (interval > 30) {
				index++;
				// Wraps to the first frame after the last.
				if (index > danceDMs.size() - 1) {
					index = 0;
				}
				interval = 0;
			}
		}

		private void dancingLandscape() {
			dance();
			// Landscape places the dancer at a fixed width-based offset, ignoring _left.
			danceDMs.get(index).draw(gl, 590 * scale + width * 0.19f, 250 * scale, 0, 0, 70 * scale);

		}

	}

	/**
	 * Builds a quad from -1 to 1 drawn as a fan over five indices, with texture t running opposite
	 * to vertex y, and loads the resource through the current gl, so gl must be set before any
	 * call.
	 */
	public DrawModel createDrawModel(int res) {
		float vertices[] = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f };
		float textures[] = { 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };
		short[] indices = { 0, 1, 2, 3, 0 };
		DrawModel dm = new DrawModel(vertices, textures, indices, indices.length);
		dm.loadTexture(gl, context, res);
		return dm;
	}

	/**
	 * commit writes synchronously before returning.
	 */
	public static void savePre(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void savePre(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void savePre(String key, Boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static int getValue(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public static String getValue(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static Boolean getValue(String key, Boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Logs only while debug is set, which it is from construction.
	 */
	private void d(String key, String value) {
		if (debug)
			Log.i(key, value);
	}

	private void d(String key, String[] value) {
		if (debug)
			Log.i(key, value.toString());
	}

	private void d(String key, float value) {
		if (debug)
			Log.i(key, value + "");
	}

	private void d(String key, Boolean value) {
		if (debug)
			Log.i(key, value + "");
	}

}
