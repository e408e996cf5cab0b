/*
 * Posts a Flickr photo to the user's Twitter account through two signed Flickr calls made one
 * after the other off the UI thread. flickr.blogs.getList, limited to the Twitter service,
 * supplies blog_id, which flickr.blogs.postPhoto then uses with the photo id and the tweet text
 * passed to execute as title. A spinner dialog covers both calls and the resulting string is
 * toasted.
 */
package org.brinerex.feditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public class TwitterTask  extends AsyncTask<String, Void, String> {

	private Context context = null;
	private ProgressDialog dlg = null;
	private String photoid;
	private String apikey;
	private String secret;
	private String fulltoken;
	private String blog_id;
	private String resp;
	
   public TwitterTask(Context context, String photoid, String apikey, String secret, String fulltoken) {
	   this.context = context;
	   this.photoid = photoid;
	   this.apikey = apikey;
	   this.secret = secret;
	   this.fulltoken = fulltoken;
   }
   
   @Override
   protected void onPreExecute() {
      dlg = new ProgressDialog(context);
      dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dlg.setMessage("Please wait...");
      dlg.show();
   }
   
	@Override
	protected String doInBackground(String... tweet) {
		XmlPullParser parser=Xml.newPullParser();
		
		// blogs.getList を発行
		final String sig_orig1=secret + "api_key" + apikey + "auth_token" + fulltoken + "methodflickr.blogs.getListserviceTwitter";
		try{
			final String sig1=StringDigest.getStringDigest(sig_orig1);

			final String url_orig1="https://api.flickr.com/services/rest/"
					+ "?method=" + "flickr.blogs.getList"
					+ "&api_key=" + apikey
					+ "&service=" + "Twitter"
					+ "&auth_token=" + fulltoken
					+ "&api_sig=" + sig1;
			URL url1=new URL(url_orig1);
			HttpURLConnection http=(HttpURLConnection)url1.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			InputStream in=http.getInputStream();
			parser.setInput(in, "UTF-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				if(eventType==XmlPullParser.START_TAG && parser.getName().equals("rsp") && parser.getAttributeValue(0).equals("fail")){
					// No blog to post to; onPostExecute shows this on the UI thread.
					in.close();
					http.disconnect();
					return "fail";
				}
				else if(eventType==XmlPullParser.START_TAG){
					if(parser.getName().equals("blog")){
						// Attribute 0 of each blog element is taken as its id; with several, the
						// last wins, and with none blog_id stays null and is concatenated as the
						// text "null" into the second request.
						blog_id=parser.getAttributeValue(0);
					}
				}
				eventType=parser.next();
			}
			in.close();
			http.disconnect();
			
			// blogs.postPhotoでTwitterに投稿
			final String tweetstr_enc=URLEncoder.encode(tweet[0]);
			// A fresh parser is made for the second response instead of reusing the one that read
			// the first.
			parser=Xml.newPullParser();
			final String sig_orig2=secret + "api_key" + apikey + "auth_token" + fulltoken + "blog_id" + blog_id + "methodflickr.blogs.postPhotophoto_id" + photoid + "title" + tweet[0];
			final String sig2=StringDigest.getStringDigest(sig_orig2);
			final String url_orig2="https://api.flickr.com/services/rest/"
					+ "?method=" + "flickr.blogs.postPhoto"
					+ "&api_key=" + apikey
					+ "&blog_id=" + blog_id
					+ "&photo_id=" + photoid
					+ "&title=" + tweetstr_enc
					+ "&auth_token=" + fulltoken
					+ "&api_sig=" + sig2;
			URL url2=new URL(url_orig2);
			HttpURLConnection http2=(HttpURLConnection)url2.openConnection();
			http2.setRequestMethod("GET");
			http2.connect();
			in=http2.getInputStream();
			parser.setInput(in, "UTF-8");
			eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				if (eventType==XmlPullParser.START_TAG){
					if(parser.getName().equals("rsp")){
						// Only the second response sets the result; the first call's status
						// matters only when it is fail.
						resp=parser.getAttributeValue(0);
					}
				}
				eventType=parser.next();
			}
			in.close();
			http2.disconnect();
		}catch(Exception ex){
			resp=ex.toString();
		}
		// The status of the second call, or the error that stopped either call.
		return resp;
	}
	
   @Override
   protected void onPostExecute(String result) {
      dlg.dismiss();
      Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
   }
   
}
