/*
 * Checks that DrawModel.drawBitmap issues exactly one glDrawElements, and only after glScalef,
 * using a GL10 proxy that records each method name in call order. The all-zero vertex, texture and
 * index data is enough because the test reads only which calls were made, never what they drew.
 */
package org.meldevex.meteor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class DrawModelTest {

	@Test
	public void positionedBitmapIsDrawnOnceAfterItIsMovedIntoPlace() {
		List<String> calls = new ArrayList<String>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		DrawModel quad = new DrawModel(new float[12], new float[8], new short[] { 0, 1, 2, 3 }, 4);

		quad.drawBitmap(gl, 10, 20, 0, 45, 2, 2);
		assertEquals(1, Collections.frequency(calls, "glDrawElements"));
		assertTrue(calls.indexOf("glDrawElements") > calls.indexOf("glScalef"));
	}
}
