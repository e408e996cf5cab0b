/*
 * Sends one GET request to the URL given to execute, off the UI thread while a spinner dialog is
 * shown, and toasts the first attribute of the response's rsp element, or the exception text if
 * the request or parsing fails.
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

import org.xmlpull.v1.XmlPullParser;

public class SetDataTask extends AsyncTask<String, Void, String> {

	private Context context = null;
	private ProgressDialog dlg = null;
	private String resp;
	
   public SetDataTask(Context context) {
      this.context = context;
   }
   
   @Override
   protected void onPreExecute() {
      dlg = new ProgressDialog(context);
      dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dlg.setMessage("Please wait...");
      dlg.show();
   }
   
	@Override
	protected String doInBackground(String... urls) {
		XmlPullParser parser=Xml.newPullParser();
		try {
			URL url=new URL(urls[0]);
			HttpURLConnection http=(HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			InputStream in=http.getInputStream();
			parser.setInput(in, "UTF-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				if (eventType==XmlPullParser.START_TAG){
					if(parser.getName().equals("rsp")){
						// Attribute 0 of rsp is taken as the status; if several rsp elements came,
						// the last one would win.
						resp=parser.getAttributeValue(0);
					}
				}
				eventType=parser.next();
			}
			in.close();
			http.disconnect();

		} catch(Exception ex) {
			resp=ex.toString();
		}
		// The error instead, if the request or the parsing throws.
		return resp;
	}
	
   @Override
   protected void onPostExecute(String result) {
      // The dialog made in onPreExecute is dismissed before the toast, both using the context
      // passed to the constructor.
      dlg.dismiss();
      Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
   }
   
}
