/*
 * A working replacement for the GLWallpaperService library, which no registry serves, written from
 * this project's callers: the engine drives its Renderer from the callbacks Android makes and draws
 * frames on the engine's looper. It is also a stand-in for the device's OpenGL ES: the GL10 it hands
 * the renderer draws nothing, gives out fresh texture names and records each call of the current
 * frame as text, so that a test can read what a frame drew.
 */
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		public static final int RENDERMODE_CONTINUOUSLY = 1;
		private static final long FRAME_MILLIS = 16;

		private final Handler handler = new Handler(Looper.getMainLooper());
		private final List<String> frameCalls = new ArrayList<String>();
		private final GL10 gl = recordingGL(frameCalls);
		private Renderer renderer;
		private int renderMode;

		private final Runnable frame = new Runnable() {
			public void run() {
				frameCalls.clear();
				renderer.onDrawFrame(gl);
				// In any other mode this stub draws one frame each time the wallpaper turns
				// visible. The library, like GLSurfaceView, redraws in its when-dirty mode when
				// requestRender is called.
				if (renderMode == RENDERMODE_CONTINUOUSLY) {
					handler.postDelayed(this, FRAME_MILLIS);
				}
			}
		};

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
		}

		/** The GL calls of the last frame drawn, each as "name(arguments)". */
		public List<String> getFrameCalls() {
			return frameCalls;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Passes null for the EGLConfig, where the library hands the renderer the config
			// chosen for its EGL surface.
			renderer.onSurfaceCreated(gl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderer.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			handler.removeCallbacks(frame);
			if (visible) {
				handler.post(frame);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(frame);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(frame);
		}
	}

	private static GL10 recordingGL(final List<String> calls) {
		final int[] lastTexture = { 0 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					Object[] arguments = args == null ? new Object[0] : args;
					if (method.getName().equals("glGenTextures")) {
						int n = (Integer) arguments[0];
						for (int i = 0; i < n; i++) {
							if (arguments[1] instanceof IntBuffer) {
								IntBuffer names = (IntBuffer) arguments[1];
								names.put(names.position() + i, ++lastTexture[0]);
							} else {
								((int[]) arguments[1])[(Integer) arguments[2] + i] = ++lastTexture[0];
							}
						}
					}
					String text = Arrays.deepToString(arguments);
					calls.add(method.getName() + "(" + text.substring(1, text.length() - 1) + ")");
					return null;
				});
	}
}
