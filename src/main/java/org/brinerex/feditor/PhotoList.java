/*
 * Shows a user's Flickr photos as a list that grows ten at a time as the user scrolls to its end.
 * onCreate takes the token, user name and nsid from the starting intent, then either restores a
 * saved list with its page counters or shows the loading footer and requests page 1.
 * additionalReading signs a flickr.photos.search request for readingPage and passes it to
 * getPictureList, whose AsyncTask parses the XML in the background and, on the UI thread, appends
 * the page, advances readingPage and drops the footer once readingPage exceeds totalPages. The
 * refresh menu item cancels a running load and starts again from page 1, and tapping a row opens
 * PhotoInfo for that photo.
 */
package org.brinerex.feditor;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PhotoList extends ListActivity implements AbsListView.OnScrollListener {
	ListView lv;
	String minitoken=new String();
	String fulltoken=new String();
	String nsid=new String();
	String username=new String();
	String apikey=new String();
	String secret=new String();
	DtoInflater dtoInflater;
	ArrayList<DtoInflater> listDtoInflater;
	InflaterListAdapter adapter;
	View mFooter;
	ImageView thumb;
	/**
	 * The current page load, kept so refresh can cancel it and getPictureList can see whether one
	 * is still running.
	 */
	AsyncTask<String, Void, Void> dl;
	/**
	 * Page count reported by the last response; it is 0 until a page arrives, so before the first
	 * load finishes every page counts as past the end.
	 */
	int totalPages;
	/**
	 * Next page to request, counted from 1 and advanced only after a page loads; with pages 1 and
	 * 2 loaded it is 3.
	 */
	int readingPage = 1;
	boolean mBusy = false;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only once the list exists; the list goes into the Bundle as a Serializable, so its
		// DtoInflater elements have to be serializable as well.
		if(listDtoInflater != null) {
			outState.putSerializable("ListData", listDtoInflater);
			outState.putInt("totalPages", totalPages);
			outState.putInt("readingPage", readingPage);
		}
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		apikey=getString(R.string.apikey);
		secret=getString(R.string.secret);
		
		thumb=(ImageView)findViewById(R.id.idLeft);

        Intent intent=getIntent();
        fulltoken=intent.getStringExtra("fulltoken");
        username=intent.getStringExtra("username");
        nsid=intent.getStringExtra("nsid");
        
        
        setTitle("Feditor: Photo list - " + username);
		
		lv = getListView();
		lv.setOnScrollListener(this);
		
		// The footer returns only while pages remain; e.g. totalPages 3 with readingPage 4 means
		// all three pages were loaded, so there is no footer and no new request.
		if(savedInstanceState != null) {
			listDtoInflater = (ArrayList)savedInstanceState.getSerializable("ListData");
			totalPages = savedInstanceState.getInt("totalPages");
			readingPage = savedInstanceState.getInt("readingPage");
			if(readingPage <= totalPages) {
				lv.addFooterView(getFooter());
			}
			init();
		} else {
			// additionalReading runs before init creates the adapter, which works because the
			// task's onPostExecute, where the adapter is first used, is posted to the UI thread
			// and runs after onCreate returns.
			lv.addFooterView(getFooter());
			listDtoInflater = new ArrayList<DtoInflater>();
			additionalReading();
			init();
		}
	}
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, 0, Menu.NONE, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 0:
			// A page still loading belongs to the old list, so it is dropped.
			if(dl != null) {
				dl.cancel(true);
			}
			listDtoInflater.clear();
			adapter.notifyDataSetChanged();
			// The footer may have been removed when the last page loaded, so it is added back only
			// if absent; getFooter hands out the same view each time.
			if(lv.getFooterViewsCount() == 0) {
				lv.addFooterView(getFooter());
			}
			
			readingPage = 1;
			additionalReading();
			break;
		}

        return true;
    }

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts the footer too, so 10 photos plus the footer give 11 and reaching
		// the last row asks for the next page, while a list holding only the footer asks for
		// nothing. Repeated calls during a load are absorbed by getPictureList.
		if(totalItemCount > 10 && firstVisibleItem + visibleItemCount == totalItemCount) {
			if(totalPages < readingPage) {
				System.out.println("return");
			} else {
				additionalReading();
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The loading footer has no photo behind it.
		if(position >= listDtoInflater.size()) {
			return;
		}

		dtoInflater = listDtoInflater.get(position);

		// PhotoInfoのstart
		Intent intent;
        intent = new Intent(Intent.ACTION_MAIN);
        // PhotoInfo is started by explicit class name and gets the token and the photo's size, URL
        // and visibility flags as extras.
        intent.setClassName("org.brinerex.feditor", "org.brinerex.feditor.PhotoInfo");
        
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra("photoid", dtoInflater.getPhotoId());
    	intent.putExtra("fulltoken", fulltoken);
    	intent.putExtra("picurl", dtoInflater.getUrl());
    	intent.putExtra("height", dtoInflater.getHeight());
    	intent.putExtra("width", dtoInflater.getWidth());
    	intent.putExtra("ispublic", dtoInflater.getIspublic());
    	intent.putExtra("isfriend", dtoInflater.getIsfriend());
    	intent.putExtra("isfamily", dtoInflater.getIsfamily());
    	
        startActivity(intent);
	}
	
	/**
	 * One footer view is inflated and reused, because removeFooterView only removes the very
	 * instance that was added.
	 */
	private View getFooter() {
		if(mFooter == null) {
			mFooter = getLayoutInflater().inflate(R.layout.footer, null);
		}
		return mFooter;
	}
	
	/**
	 * While a load is running and not cancelled, further calls do nothing. Because readingPage only
	 * advances when a load finishes, repeated scroll events cannot request the same page twice.
	 */
	private void getPictureList(String xmlUrl) {
		// XML解析開始
		
		if(dl == null || dl.getStatus() != AsyncTask.Status.RUNNING || dl.isCancelled()) {
			// page and error belong to each task, and a cancelled AsyncTask does not call
			// onPostExecute, so a dropped load never adds its photos to the list.
			dl = new AsyncTask<String, Void, Void>() {
				// The page is parsed in the background and added to the list on the UI thread.
				ArrayList<DtoInflater> page = new ArrayList<DtoInflater>();
				String error;
				
				protected Void doInBackground(String... urls) {
		    		XmlPullParser parser = Xml.newPullParser();
		    		try{ 	
		    			URL url = new URL(urls[0]);
		    			HttpURLConnection http = (HttpURLConnection)url.openConnection();
		    			http.setRequestMethod("GET");
		    			http.connect();
		    			InputStream in = http.getInputStream();
		    			parser.setInput(in, "UTF-8");
		    		
		    			String tag;
		    			int eventType = parser.getEventType();
		    			while(eventType != XmlPullParser.END_DOCUMENT){
		    				if(eventType == XmlPullParser.START_TAG && parser.getName().equals("rsp") && parser.getAttributeValue(0).equals("fail")){
		    					// a failed response is skipped
		    				}
		    				else if (eventType == XmlPullParser.START_TAG){
		    					tag = parser.getName();
		    					if (tag.equals("photos")){
		    						// Attributes are read by position, not by name, so each index
		    						// relies on the order in which the response lists them; index
		    						// 1 of photos is taken as the page count.
		    						totalPages = Integer.parseInt(parser.getAttributeValue(1));
		    					}
		    					else if (tag.equals("photo")){
		    						String photoid = parser.getAttributeValue(0);
		    						String title = parser.getAttributeValue(5);
		    						String picurl = parser.getAttributeValue(11);
		    						String picurl_sq = parser.getAttributeValue(14);
		    						String date_taken = parser.getAttributeValue(9);
		    						int height = Integer.parseInt(parser.getAttributeValue(12));
		    						int width = Integer.parseInt(parser.getAttributeValue(13));
		    						int ispublic = Integer.parseInt(parser.getAttributeValue(6));
		    						int isfriend = Integer.parseInt(parser.getAttributeValue(7));
		    						int isfamily = Integer.parseInt(parser.getAttributeValue(8));
		    						
		    						DtoInflater dtoInflater = new DtoInflater();
		    						dtoInflater.setTextTop(title);
		    						dtoInflater.setTextBottom(date_taken);
		    						dtoInflater.setThumbUrl(picurl_sq);
		    						dtoInflater.setPhotoId(photoid);
		    						dtoInflater.setHeight(height);
		    						dtoInflater.setWidth(width);
		    						dtoInflater.setUrl(picurl);
		    						dtoInflater.setIspublic(ispublic);
		    						dtoInflater.setIsfriend(isfriend);
		    						dtoInflater.setIsfamily(isfamily);

		    						page.add(dtoInflater);
		    					}
		    				}
		    				eventType = parser.next();
		    			}
		    			// Reached only without an exception; any failure from the connection, the
		    			// parser or parseInt goes to error, and then the photos already collected
		    			// in page are not added.
		    			http.disconnect();
		    		} catch(Exception e){error = e.toString();}
					
					return null;
				}
				
				protected void onPostExecute(Void result) {
					if(error == null) {
						listDtoInflater.addAll(page);
						adapter.notifyDataSetChanged();
						readingPage ++;
					} else {
						// Nothing is added and readingPage stays, so the next scroll to the end asks for
						// the same page again.
						Toast.makeText(PhotoList.this, error, Toast.LENGTH_LONG).show();
					}
					// Checked after failures too; a success that moves readingPage past totalPages
					// removes the footer, e.g. with totalPages 2, loading page 2 makes readingPage
					// 3 and the footer goes.
					if(totalPages < readingPage) {
						getListView().removeFooterView(getFooter());
					}
				}
			}.execute(xmlUrl);
		}
	}
	
	private void init() {
		// The adapter holds listDtoInflater itself, which is why adding to or clearing that list
		// and then calling notifyDataSetChanged updates the view.
		adapter = new InflaterListAdapter(this, listDtoInflater);
		
		setListAdapter(adapter);
	}
	
	private void additionalReading() {
		try{ 	
			// The signature base is the secret followed by every request parameter as name and
			// value, names in alphabetical order, with the same values as the URL; page is
			// included, so each page gets its own signature, e.g. page 2 contributes "page2".
			String sig_orig = secret + "api_key" + apikey + "auth_token" + fulltoken + "extrasdate_taken,url_s,url_sqformatrestmethodflickr.photos.searchpage" + readingPage + "per_page10user_id" + nsid;
			String api_sig=StringDigest.getStringDigest(sig_orig);
    		
    		String url="https://www.flickr.com/services/rest/"
    			+ "?method=" + "flickr.photos.search"
    			+ "&format=" + "rest"
    			+ "&api_key=" + apikey
    			+ "&user_id=" + nsid
    			+ "&page=" + readingPage
    			+ "&per_page=10"
    			+ "&extras=" + "date_taken,url_s,url_sq"
    			+ "&auth_token=" + fulltoken
    			+ "&api_sig=" + api_sig;
    		
    		// 非同期XML取得メソッドの呼び出し
    		getPictureList(url);
    		
    	} catch(Exception e){
    		// If building the digest throws, no request is made and nothing is shown.
    		;}
    }
}
