/*
 * Signs the user in with a mini-token and passes the resulting credentials to the PhotoList
 * screen. The first button opens url in a browser. The second button joins the three typed parts
 * into minitoken and runs getToken off the main thread. getToken fills fulltoken, nsid and
 * username from the reply. Back on the main thread these are saved to the private "userinfo"
 * preferences and passed as extras to PhotoList. A third button, labelled with the saved username,
 * reopens PhotoList from those preferences, and the welcome dialog appears while no username is
 * saved.
 */
package org.brinerex.feditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParser;

public class Feditor extends Activity
{
	private EditText et1;
	private EditText et2;
	private EditText et3;
	private Button button1;
	private Button button2;
	private Button button3;
	
	String url = "http://www.flickr.com/auth-YOUR_APP_ID";
	/**
	 * Written by the second button's click before getToken runs; getToken reads it for both the
	 * signature and the query.
	 */
	String minitoken = new String();
	/**
	 * fulltoken, nsid and username are set by getToken on a background thread and read only after
	 * it has finished, in onPostExecute.
	 */
	String fulltoken = new String();
	String nsid = new String();
	String username = new String();
	String apikey = new String();
	String secret = new String();
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setTitle("Feditor: Auth");
        
        apikey = getString(R.string.apikey);
        secret = getString(R.string.secret);
        
        et1 = (EditText)findViewById(R.id.EditText01);
        et2 = (EditText)findViewById(R.id.EditText02);
        et3 = (EditText)findViewById(R.id.EditText03);
        
        button1 = (Button)findViewById(R.id.Button01);
        button1.setOnClickListener(new View.OnClickListener()
        {   
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));    
                startActivity(intent);
			}
        });
        
        button2 = (Button)findViewById(R.id.Button02);
        button2.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// Joins the three fields with dashes, so 123, 456 and 789 give 123-456-789.
				minitoken = et1.getText().toString() + "-" + et2.getText().toString() + "-" + et3.getText().toString();
				// getToken goes to the network, so it runs in the background; the save below waits for it
				// and stores what it parsed, unless it returned an error.
				new AsyncTask<Void, Void, String>()
				{
					protected String doInBackground(Void... none)
					{
						return getToken();
					}
					
					protected void onPostExecute(String error)
					{
						if(error != null)
						{
							Toast.makeText(Feditor.this, error, Toast.LENGTH_LONG).show();
							return;
						}
						SharedPreferences pref = getSharedPreferences("userinfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("username", username);
						editor.putString("nsid", nsid);
						editor.putString("fulltoken", fulltoken);
						editor.commit();
						
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName("org.brinerex.feditor", "org.brinerex.feditor.PhotoList");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("fulltoken", fulltoken);
						intent.putExtra("username", username);
						intent.putExtra("nsid", nsid);
						startActivity(intent);
						// Closing this screen means going back from PhotoList does not return
						// here.
						finish();
					}
				}.execute();
			}
        });
        
        button3 = (Button)findViewById(R.id.Button03);
        SharedPreferences pref = getSharedPreferences("userinfo", MODE_PRIVATE);
        button3.setText(pref.getString("username", "No Authed User"));
        
        button3.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// Reads the preferences again at click time; with nothing saved, PhotoList
				// receives empty strings.
				SharedPreferences pref = getSharedPreferences("userinfo", MODE_PRIVATE);
				
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("org.brinerex.feditor", "org.brinerex.feditor.PhotoList");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("fulltoken", pref.getString("fulltoken", ""));
				intent.putExtra("username", pref.getString("username", ""));
				intent.putExtra("nsid", pref.getString("nsid", ""));
				startActivity(intent);
				finish();
			}
        });
        
        //check not authed
        if(pref.getString("username", "").equals(""))
        {
        	showDialog(0);
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dlg;
	    // Only id 0 is handled; any other id gives null.
	    switch(id)
	    {
	    case 0:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.welcome);
	        builder.setMessage(R.string.welcome2);
	
	        dlg = builder.create();
	        break;
	    default:
	        dlg = null;
	    }
	
	    return dlg;
	}
    
    /**
     * Returns null once the full token and user are parsed, else the error to show.
     */
    public String getToken()
    {
    	// The signature input is the secret followed by each parameter name and value in
    	// alphabetical name order (api_key, method, mini_token). The query below must carry the
    	// same values, so a new or renamed parameter has to go into both strings.
    	String apisig = this.secret + "api_key" + this.apikey + "methodflickr.auth.getFullTokenmini_token" + this.minitoken;
    	String apisig_md5 = "";
	    try
	    {
	    	apisig_md5 = StringDigest.getStringDigest(apisig);
	    } 
	    catch (NoSuchAlgorithmException e){}
	    
	    String error = null;
    	XmlPullParser parser = Xml.newPullParser();
    
    	try
    	{
    		URL url = new URL("https://api.flickr.com/services/rest/?method=flickr.auth.getFullToken&api_key=" + this.apikey + "&mini_token=" + this.minitoken + "&api_sig=" + apisig_md5);
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			
			InputStream in = http.getInputStream();
			
			parser.setInput(in, "UTF-8");
			int e = parser.getEventType();
			while(e!=XmlPullParser.END_DOCUMENT)
			{
				// A fail reply sets the error, but parsing still runs to the end document. The
				// check reads the first attribute of rsp, so it relies on the status being that
				// attribute.
				if(e==XmlPullParser.START_TAG && parser.getName().equals("rsp") && parser.getAttributeValue(0).equals("fail"))
				{
					error = "Incorrect mini-token";
					finish();
				}
				else if(e==XmlPullParser.START_TAG && parser.getName().equals("token"))
				{
					// nextText leaves the parser on the element's end tag, so the following next()
					// continues after it.
					fulltoken = parser.nextText();
				}
				else if(e==XmlPullParser.START_TAG && parser.getName().equals("user"))
				{
					// The first two attributes of user are taken in order, as nsid and then
					// username.
					nsid = parser.getAttributeValue(0);
					username = parser.getAttributeValue(1);
				}
				e=parser.next();
			}
			
			in.close();
            http.disconnect();
    	}
		catch (Exception e){error = e.toString();}
		return error;
    }
}
