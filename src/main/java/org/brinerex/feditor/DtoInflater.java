/*
 * Plain serializable bean for one listed photo: two display texts, a thumbnail url, and the
 * photo's id, url, pixel size and three visibility flags. Each of the ten fields has only a getter
 * and a setter, with no checks or logic.
 */
package org.brinerex.feditor;

import java.io.Serializable;

/**
 * One PhotoList row: the texts and thumbnail shown, and what PhotoInfo is started with.
 */
public class DtoInflater implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * PhotoListTest expects this to hold the photo's Flickr title, read back through getTextTop.
	 */
	private String textTop;
	private String textBottom;
	private String thumbUrl;
	private String photoId;
	private String url;
	private int height;
	private int width;
	private int ispublic;
	private int isfriend;
	private int isfamily;
	
	public String getTextTop(){return textTop;}
	public void setTextTop(String textTop){this.textTop = textTop;}
	public String getTextBottom(){return textBottom;}
	public void setTextBottom(String textBottom){this.textBottom = textBottom;}
	public String getThumbUrl(){return thumbUrl;}
	public void setThumbUrl(String thumbUrl){this.thumbUrl = thumbUrl;}
	public String getPhotoId(){return photoId;}
	public void setPhotoId(String photoId){this.photoId = photoId;}
	public String getUrl(){return url;}
	public void setUrl(String url){this.url = url;}
	public int getHeight(){return height;}
	public void setHeight(int height){this.height = height;}
	public int getWidth(){return width;}
	public void setWidth(int width){this.width = width;}
	public int getIspublic(){return ispublic;}
	public void setIspublic(int ispublic){this.ispublic = ispublic;}
	public int getIsfriend(){return isfriend;}
	public void setIsfriend(int isfriend){this.isfriend = isfriend;}
	public int getIsfamily(){return isfamily;}
	public void setIsfamily(int isfamily){this.isfamily = isfamily;}
}
