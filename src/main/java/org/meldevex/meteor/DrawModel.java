/*
 * Holds one mesh as direct, native-order buffers (vertex positions, optional texture coordinates
 * and short indices) and draws it with OpenGL ES 1.0 fixed-function calls as an indexed triangle
 * fan. A texture comes either from a raw resource or from a Bitmap, and each overload stores its
 * id in a different field. Each plain draw method enables texturing and blending when a texture is
 * loaded, points the client arrays at the buffers, draws, then turns texturing and the client
 * arrays back off. The positioned overloads set up the modelview matrix and then call a plain draw
 * method.
 */
package org.meldevex.meteor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class DrawModel {
	/**
	 * Number of indices handed to glDrawElements, which need not equal the number of distinct
	 * vertices.
	 */
	private int vertexCount = 0;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTexBuffer;
	private ShortBuffer mIndexBuffer;
	private boolean hasTexture = false;
	/**
	 * Texture id filled by the resource overload of loadTexture; draw and drawBlend bind it.
	 */
	private int[] mTexture = new int[1];
	/**
	 * Texture id filled by the Bitmap overload of loadTexture; only drawBitmap binds it.
	 */
	private IntBuffer buffer;

	/**
	 * Holds the last array passed to setTextureCoord; neither constructor sets it.
	 */
	public float[] tcoords;

	/**
	 * Texture coordinates are read two floats per vertex, matching the size 2 passed to
	 * glTexCoordPointer.
	 */
	public DrawModel(float[] coords, float[] tcoords, short[] icoords, int vertexes)	{
		this(coords, icoords, vertexes);
		mTexBuffer = makeFloatBuffer(tcoords);
	}

	/**
	 * Positions are read three floats per vertex, and each icoords entry indexes into them; this
	 * constructor leaves mTexBuffer null until setTextureCoord is called.
	 */
	public DrawModel (float[] coords, short[] icoords, int vertexes)	{
		vertexCount = vertexes;
		mVertexBuffer = makeFloatBuffer(coords);
		mIndexBuffer = makeShortBuffer(icoords);
	}

	/**
	 * A direct buffer in native byte order lets GL read the floats from native memory. The
	 * position is reset because put advances it and GL starts reading at the current position; for
	 * example, 12 floats give a 48-byte buffer.
	 */
	protected static FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

	/**
	 * Copies the indices the same way and rewinds the buffer so drawing starts at the first index.
	 */
	protected static ShortBuffer makeShortBuffer(short[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer ib = bb.asShortBuffer();
		ib.put(arr);
		ib.position(0);
		return ib;
	}

	/**
	 * The stream is closed in finally so it is released even if decoding throws; a failure to
	 * close is ignored.
	 */
	public void loadTexture(GL10 gl, Context context, int resource) {
		hasTexture = true;

		// Use a temporary bitmap object
		InputStream is = context.getResources().openRawResource(resource);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
			// Ignore.
			}
		}

		// Create a texture to pass to the gl stuff
		gl.glGenTextures(1, mTexture, 0);
		// Binding first makes the filter and upload calls below apply to this new texture.
		gl.glBindTexture(GLES10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

		// Uploads the bitmap as mip level 0 with border 0, taking the format from the bitmap.
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL now holds its own copy of the pixels, so the Java bitmap is freed.
		bitmap.recycle();
	}

	/**
	 * Recycles the caller's bitmap, so the caller must not use it afterwards. The filters are set
	 * after the upload but still apply, because the texture stays bound.
	 */
	public void loadTexture(GL10 gl, Context mContext, Bitmap bitmap) {
		hasTexture = true;
		gl.glEnable(GLES10.GL_TEXTURE_2D);
		buffer = IntBuffer.allocate(1);
		gl.glGenTextures(1, buffer);
		gl.glBindTexture(GLES10.GL_TEXTURE_2D, buffer.get(0));
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
	}

	public void setTextureCoord(float[] tcoords) {
		this.tcoords = tcoords;
		mTexBuffer = makeFloatBuffer(tcoords);
	}


	/**
	 * Additive blending: the source, scaled by its alpha, is added to what is already drawn, so
	 * overlaps brighten (a red of 1 at alpha 0.5 over a red of 0.4 gives 0.9). Blending is left
	 * enabled on return.
	 */
	public void drawBlend(GL10 gl) {
		if (hasTexture) {
			gl.glEnable(GLES10.GL_TEXTURE_2D);
			gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE);
			gl.glEnable(GLES10.GL_BLEND);
			gl.glBindTexture(GLES10.GL_TEXTURE_2D, mTexture[0]);
		} else
			gl.glDisable(GLES10.GL_TEXTURE_2D);

		// Enable the vertex and texture state
		gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

		// Draw the vertices as a triangle fan based on the Index Buffer information
		gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTexBuffer);
		// In a fan, the first index is shared and each later pair forms a triangle, so 4 indices
		// give 2 triangles.
		gl.glDrawElements(GLES10.GL_TRIANGLE_FAN, vertexCount, GLES10.GL_UNSIGNED_SHORT, mIndexBuffer);

		// Disable the vertices and texture state
		gl.glDisable(GLES10.GL_TEXTURE_2D);
		gl.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
	}

	 /**
	  * Draws with standard alpha blending.
	  */
	public void draw(GL10 gl) {
		if (hasTexture) {
			gl.glEnable(GLES10.GL_TEXTURE_2D);
			gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GLES10.GL_BLEND);

			//it is necessary to set the OpenGL context to use this texture id using bindTexture.
			gl.glBindTexture(GLES10.GL_TEXTURE_2D, mTexture[0]);
		} else
			gl.glDisable(GLES10.GL_TEXTURE_2D);

		// Enable the vertex and texture state
		gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

		// Draw the vertices as a triangle fan based on the Index Buffer information
		gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTexBuffer);
		gl.glDrawElements(GLES10.GL_TRIANGLE_FAN, vertexCount, GLES10.GL_UNSIGNED_SHORT, mIndexBuffer);

		// Disable the vertices and texture state
		gl.glDisable(GLES10.GL_TEXTURE_2D);
		gl.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * glLoadIdentity discards any transform the caller set. Vertices are scaled, then rotated by
	 * degrees about z, then translated; for example, with scale 2, rotate 90 and x 5, the point
	 * (1,0) becomes (2,0), then (0,2), then (5,2).
	 */
	public void draw(GL10 gl, float x, float y, float z,
		float rotate, float scaleX, float scaleY) {
        gl.glLoadIdentity();
        gl.glTranslatef(x, y, z);
        gl.glRotatef(rotate, 0, 0, 1.0f);
        gl.glScalef(scaleX, scaleY, 1.0f);
        draw(gl);
	}

	/**
	 * Uses the same scale on both axes.
	 */
	public void draw(GL10 gl, float x, float y, float z,
        float rotate, float scale) {
        draw(gl, x, y, z, rotate, scale, scale);

    }

    public void drawBlend(GL10 gl, float x, float y, float z,
		float rotate, float scaleX, float scaleY) {
        gl.glLoadIdentity();
        gl.glTranslatef(x, y, z);
        gl.glRotatef(rotate, 0, 0, 1.0f);
        gl.glScalef(scaleX, scaleY, 1.0f);
        drawBlend(gl);
	}

	/**
	 * z and rotate are ints widened to float, so this overload cannot pass a fractional angle.
	 */
	public void drawBlend(GL10 gl, float x, float y, int z,
		int rotate, float scale) {
		 drawBlend(gl, x, y, z, rotate, scale, scale);

	}

	/**
	 * Binds buffer.get(0), so when a texture is set the Bitmap overload of loadTexture must have
	 * run first.
	 */
	public void drawBitmap(GL10 gl) {

		   if (hasTexture) {
                gl.glEnable(GLES10.GL_TEXTURE_2D);
                gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glEnable(GLES10.GL_BLEND);

                //it is necessary to set the OpenGL context to use this texture id using bindTexture.
                gl.glBindTexture(GLES10.GL_TEXTURE_2D, buffer.get(0));
                gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTexBuffer);
            } else
                gl.glDisable(GLES10.GL_TEXTURE_2D);

            // Enable the vertex and texture state
            gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

            // Draw the vertices as a triangle fan based on the Index Buffer information
            gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBuffer);
            gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTexBuffer);
            gl.glDrawElements(GLES10.GL_TRIANGLE_FAN, vertexCount, GLES10.GL_UNSIGNED_SHORT, mIndexBuffer);

            // Disable the vertices and texture state
            gl.glDisable(GLES10.GL_TEXTURE_2D);
            gl.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
	}

	public void drawBitmap(GL10 gl, float x, float y, float z,
		float rotate, float scaleX, float scaleY) {

		gl.glLoadIdentity();
        gl.glTranslatef(x, y, z);
        gl.glRotatef(rotate, 0, 0, 1.0f);
        gl.glScalef(scaleX, scaleY, 1.0f);
        drawBitmap(gl);
	}

	/**
	 * Push and pop keep the caller's matrix, so the translation adds to it instead of replacing
	 * it; no scale is applied.
	 */
	public void draw(GL10 gl, float x, float y, float z, float rotate) {
            gl.glPushMatrix();
            gl.glTranslatef(x, y, z);
            gl.glRotatef(rotate, 0.0f, 0.0f, 1.0f);
            draw(gl);
            gl.glPopMatrix();
	}

	public void draw(GL10 gl, float x, float y, float z) {
            gl.glPushMatrix();
            gl.glTranslatef(x, y, z);
            draw(gl);
            gl.glPopMatrix();
	}

}
