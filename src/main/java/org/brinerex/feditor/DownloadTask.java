package org.brinerex.feditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a bitmap by URL into one ImageView, trying ImageCache before the network.
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap>
{
	private ImageView imageView;
	private String tag;
	
	public DownloadTask(ImageView iv)
	{
		imageView = iv;
		// The tag is read here, so set it before constructing; a null tag throws.
		tag = imageView.getTag().toString();
	}
		
	@Override
	protected Bitmap doInBackground(String... urls)
	{
		Bitmap bitmap = ImageCache.getImage(urls[0]);
		
		if(bitmap == null)
		{
			try
			{
				URL url = new URL(urls[0]);
				InputStream in = url.openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				ImageCache.setImage(urls[0], bitmap);
			}
			catch(Exception e){}
		}
		
		// Null when the download or decode fails.
		return bitmap;
	}
		
	protected void onPostExecute(Bitmap result)
	{
		// only set the bitmap if the view has not been recycled for another url; a failed download
		// leaves the view as it is
		if(result != null && tag.equals(imageView.getTag()))
		{
			imageView.setImageBitmap(result);
		}
	}
}
