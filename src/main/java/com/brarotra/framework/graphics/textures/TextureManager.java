/*
 * Decodes each drawable listed by ResourceIds, uploads it into a new GL texture while the byte
 * budget allows, and maps the resource id to the texture name for getTexture. Each load starts
 * from an empty map and uses the activity from ActivityHolder, so it must run on the GL thread
 * with that activity set.
 */
package com.brarotra.framework.graphics.textures;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.brarotra.framework.utilities.ActivityHolder;
import com.brarotra.framework.utilities.ResourceIds;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Uploads every drawable of a resource class as a GL texture and keeps its texture name by
 * resource id.
 */
public class TextureManager
{
	private static final TextureManager instance = new TextureManager();

	/**
	 * Resource id to GL texture name; holds only the textures of the last load.
	 */
	private final HashMap<Integer, Integer> textures = new HashMap<Integer, Integer>();

	public static TextureManager getInstance()
	{
		return instance;
	}

	/**
	 * Every public static int field of textureClass is a drawable id. A texture that would take
	 * the loaded textures past maxMemory bytes (width x height x 4) is skipped. Names kept by an
	 * earlier load are dropped, since a new EGL context has lost them.
	 */
	public void loadTextures(GL10 gl, int maxMemory, Class textureClass)
	{
		textures.clear();
		Resources resources = ActivityHolder.getActivity().getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at the file's own pixel size instead of scaling it for screen density, so the
		// texture and the size estimate match the file.
		options.inScaled = false;
		long usedMemory = 0;
		for (int resId : ResourceIds.of(textureClass))
		{
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
			// Counted as four bytes a pixel and in long, so a large image can't overflow int: 512
			// x 512 gives 1,048,576.
			long size = (long) bitmap.getWidth() * bitmap.getHeight() * 4;
			// Over budget only skips this drawable; with maxMemory 4096, a 32 x 32 drawable (4096
			// bytes) fits exactly and later ones can still fit if small enough.
			if (usedMemory + size <= maxMemory)
			{
				usedMemory += size;
				int[] name = new int[1];
				gl.glGenTextures(1, name, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
				// Linear filtering with no mipmaps; the default minifying filter needs mipmaps,
				// and without them GL would treat the texture as incomplete.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				// Uploads into the texture bound above, so the bind must come first.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				textures.put(resId, name[0]);
			}
			// GL holds its own copy after the upload, so the bitmap's pixels are freed at once,
			// skipped ones included.
			bitmap.recycle();
		}
	}

	/**
	 * The texture name of a loaded drawable, or 0 when it is not loaded.
	 */
	public int getTexture(int resId)
	{
		Integer name = textures.get(resId);
		// glGenTextures never returns 0, so 0 cannot be mistaken for a loaded texture.
		return name == null ? 0 : name;
	}
}
