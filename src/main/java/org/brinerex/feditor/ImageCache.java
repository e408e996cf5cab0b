/*
 * Keeps every downloaded bitmap in one static map keyed by URL, shared by all DownloadTasks;
 * entries are never removed, and a stored null reads back as a miss.
 */
package org.brinerex.feditor;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class ImageCache
{
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	public static Bitmap getImage(String key)
	{
		Bitmap bitmap = null;
		
		if(cache.containsKey(key))
		{
			Log.d("cache", "cache hit!");
			bitmap = cache.get(key);
		}
		
		return bitmap;
	}
	
	public static void setImage(String key, Bitmap image)
	{
		cache.put(key, image);
	}
}
