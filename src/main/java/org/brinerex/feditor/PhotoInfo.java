/*
 * Shows one Flickr photo with its title and description for editing, and sends changes back.
 * onCreate takes the photo id, token, picture URL, size and privacy flags from the intent. It then
 * loads the current title and description through getXml on a background thread, and the picture
 * through DownloadTask. The shared clicked listener dispatches on each view's numeric tag: it
 * saves the text via setInfo, posts via TwitterTask, or updates the friend and family flags. The
 * privacy dialog edits ispublic, isfriend and isfamily and sends them with setPermission when
 * confirmed.
 */
package org.brinerex.feditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public class PhotoInfo extends Activity
{
	String photoid = new String();
	String fulltoken = new String();
	String apikey = new String();
	String secret = new String();
	String blog_id = new String();
	String picurl = new String();
	String loadedtitle = new String();
	String loadeddescription = new String();
	
	EditText title;
	EditText description;
	EditText tweet;
	ImageView photo;
	CheckBox family;
	CheckBox friends;
	Button ok;
	Button postTwitter;
	ProgressBar pb;
	
	/**
	 * The privacy flags are kept as 0 or 1 so they can go straight into the signature and the
	 * query. Without extras, the photo counts as public with friend and family off.
	 */
	int ispublic;
	int isfriend;
	int isfamily;
	/**
	 * height and width default to 0 and serve only as minimum sizes for the picture and its
	 * progress bar, reserving room before the image arrives.
	 */
	int height;
	int width;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden when the screen opens, even though the screen holds text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.pinfo);
	        
		apikey = getString(R.string.apikey);
	    secret = getString(R.string.secret);

	    setTitle("Feditor: Photo information");
		
		Intent intent = getIntent();
        photoid = intent.getStringExtra("photoid");
        fulltoken = intent.getStringExtra("fulltoken");
        picurl = intent.getStringExtra("picurl");
        height = intent.getIntExtra("height", 0);
        width = intent.getIntExtra("width", 0);
        ispublic = intent.getIntExtra("ispublic", 1);
        isfriend = intent.getIntExtra("isfriend", 0);
        isfamily = intent.getIntExtra("isfamily", 0);
        
        pb = (ProgressBar)findViewById(R.id.ProgressBar);
        photo = (ImageView)findViewById(R.id.photo);
        // The tag must be set before getPhoto, because DownloadTask calls toString on it in its
        // constructor and compares it before showing the bitmap.
        photo.setTag(picurl);
        title = (EditText)findViewById(R.id.title);
        description = (EditText)findViewById(R.id.description);
        tweet = (EditText)findViewById(R.id.tweet);
        ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(clicked);
        
        postTwitter = (Button)findViewById(R.id.postTwitter);
        postTwitter.setOnClickListener(clicked);
        
        pb.setMinimumHeight(height);
        pb.setMinimumWidth(width);
        photo.setMinimumHeight(height);
        photo.setMinimumWidth(width);
        
        // getXml goes to the network, so it runs in the background, and is started before the image
        // download. Its result fills title and description, or closes the screen on an error.
        new AsyncTask<Void, Void, String>()
        {
        	protected String doInBackground(Void... none)
        	{
        		return getXml();
        	}
        	
        	protected void onPostExecute(String error)
        	{
        		if(error != null)
        		{
        			Toast.makeText(PhotoInfo.this, error, Toast.LENGTH_LONG).show();
        			finish();
        			return;
        		}
        		// loadedtitle and loadeddescription were filled by getXml on the background thread
        		// and are read here only after it has finished.
        		title.setText(loadedtitle);
        		description.setText(loadeddescription);
        	}
        }.execute();
        getPhoto(picurl);
	}
	
	View.OnClickListener clicked = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Every view given this listener needs a tag holding an integer string. Tags 2 and 3
			// read friends and family, which exist only once the privacy dialog has been built.
			int tag = (Integer.parseInt((String)v.getTag()));
			if(tag==0)
			{
				setInfo();
			}
			else if(tag==1)
			{
				postToTwitter();
			}
			else if(tag==2)
			{
				if(friends.isChecked()){isfriend=1;}
				else{isfriend=0;}
			}
			else if(tag==3)
			{
				if(family.isChecked()){isfamily=1;}
				else{isfamily=0;}
			}
		}
	};
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		menu.add(Menu.NONE, 0, Menu.NONE, "Edit privacy levels").setIcon(android.R.drawable.ic_menu_view);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
                showDialog(0);
                break;
        }

        return true;
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    // showDialog builds each id through this method only the first time and reuses that dialog
	    // afterwards. So the radio button and check boxes are set from the flags once, and later
	    // keep their own state.
	    Dialog dlg;
	    switch(id)
	    {
	    case 0:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Who can see this photo?");
	        View layout = LayoutInflater.from(this).inflate(R.layout.owner, (ViewGroup)findViewById(R.id.root));
	        builder.setView(layout);
	        RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.radioGroup1);
	        friends = (CheckBox)layout.findViewById(R.id.friends);
	        family = (CheckBox)layout.findViewById(R.id.family);
	        
	        if(this.ispublic==1)
	        {
	        	radioGroup.check(R.id.publicRadio);
	        }
	        else
	        {
	        	radioGroup.check(R.id.privateRadio);
	        	if(this.isfriend==1){friends.setChecked(true);}
	        	if(this.isfamily==1){family.setChecked(true);}
	        }
	        
	        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
	        {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					// Choosing public clears both boxes and flags: a private photo with friends
					// set is sent as is_public 1, is_friend 0, is_family 0. Choosing private only
					// sets ispublic to 0 and leaves the boxes as they are.
					if(checkedId==R.id.publicRadio)
					{
						friends.setChecked(false);
						family.setChecked(false);
						isfriend = 0;
		        		isfamily = 0;
		        		ispublic = 1;
					}
					else if(checkedId==R.id.privateRadio)
					{
						ispublic = 0;
					}
				}
	        });
	        
	        friends.setOnClickListener(clicked);
	        family.setOnClickListener(clicked);        
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// Sends whatever ispublic, isfriend and isfamily hold when OK is pressed.
	            	setPermission();
	            }
	        });
	        
	        dlg = builder.create();
	        break;
	    default:
	        dlg = null;
	    }
	
	    return dlg;
	}
	
	public void setPermission()
	{
		// The signature input is the secret followed by each parameter name and value in
		// alphabetical name order. The query must carry the same values, so both strings change
		// together.
		String sig_orig = this.secret + "api_key" + this.apikey + "auth_token" + this.fulltoken + "is_family" + this.isfamily +
				"is_friend" + this.isfriend + "is_public" + this.ispublic + "methodflickr.photos.setPermsphoto_id" + this.photoid;
		
		try
		{
			String sig = StringDigest.getStringDigest(sig_orig);
			String url_orig = "https://api.flickr.com/services/rest/?method=flickr.photos.setPerms&api_key=" + this.apikey + "&photo_id=" + this.photoid +
					"&auth_token=" + this.fulltoken + "&is_public=" + this.ispublic + "&is_friend=" + this.isfriend + "&is_family=" + this.isfamily + "&api_sig=" + sig;
			
			// SetDataTask runs the request; if building the signature throws, nothing is sent.
			SetDataTask task = new SetDataTask(this);
			task.execute(url_orig);
	    }
	    catch(Exception e){}
	}
	
	public void postToTwitter()
	{
		// The tweet text is read at click time and passed to the task along with the credentials.
		TwitterTask task = new TwitterTask(this, photoid, apikey, secret, fulltoken);
		String tweetstr = this.tweet.getText().toString();
		task.execute(tweetstr);
	}
	
	/**
	 * Reads the title and description into loadedtitle and loadeddescription; returns null then, else
	 * the error to show.
	 */
	public String getXml()
    {
		XmlPullParser parser = Xml.newPullParser();
		String error = null;
		
		try
		{
			// Signature parameters are in alphabetical name order: api_key, auth_token, method,
			// photo_id.
			String sig_orig = this.secret + "api_key" + this.apikey + "auth_token" + this.fulltoken + "methodflickr.photos.getInfophoto_id" + this.photoid;
		    String api_sig = StringDigest.getStringDigest(sig_orig);
		    String url_orig = "https://api.flickr.com/services/rest/?method=flickr.photos.getInfo&api_key=" + this.apikey + "&photo_id=" + this.photoid + "&auth_token=" + this.fulltoken + "&api_sig=" + api_sig;
		    URL url = new URL(url_orig);
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			
			InputStream in = http.getInputStream();
			
			parser.setInput(in, "UTF-8");
			int e = parser.getEventType();
			while(e!=XmlPullParser.END_DOCUMENT)
			{
				// A fail reply only sets the error. Parsing continues and may still fill the title
				// and description, but onPostExecute then closes the screen.
				if(e==XmlPullParser.START_TAG && parser.getName().equals("rsp") && parser.getAttributeValue(0).equals("fail"))
				{
					error = "fail";
				}
				else if(e==XmlPullParser.START_TAG && parser.getName().equals("title"))
				{
					// If the reply holds more than one title or description element, the last one
					// read wins.
					loadedtitle = parser.nextText();
				}
				else if(e==XmlPullParser.START_TAG && parser.getName().equals("description"))
				{
					loadeddescription = parser.nextText();
				}
				e=parser.next();
			}
			
			in.close();
            http.disconnect();
		}
		catch(Exception e){error = e.toString();}
		return error;
    }
	
	public void getPhoto(String dest)
	{
		// DownloadTask looks in ImageCache first, so reopening the same picture URL skips the
		// download.
		DownloadTask task = new DownloadTask(photo);
		task.execute(dest);
	}
	
	public void setInfo()
	{
		String titlestr = title.getText().toString();
		
		// The query carries the URL-encoded text, while the signature is built from the raw text.
		// Its parameters run in alphabetical name order, with description before method and title
		// last.
		String titlestr_enc = URLEncoder.encode(titlestr);
		
		String descstr = description.getText().toString();
		
		String descstr_enc = URLEncoder.encode(descstr);
		
		String sig_orig = this.secret + "api_key" + this.apikey + "auth_token" + this.fulltoken + "description" + descstr +
		"methodflickr.photos.setMetaphoto_id" + this.photoid + "title" + titlestr;
		
		try
		{
			String sig = StringDigest.getStringDigest(sig_orig);
			
			String url_orig = "https://api.flickr.com/services/rest/?method=flickr.photos.setMeta&api_key=" + this.apikey + "&photo_id=" + this.photoid +
			"&title=" + titlestr_enc + "&description=" + descstr_enc + "&auth_token=" + this.fulltoken + "&api_sig=" + sig;
			
			SetDataTask task = new SetDataTask(this);
			task.execute(url_orig);
	    }
	    catch(Exception e){}
	}
}
