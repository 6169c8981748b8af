/*
 * Wraps the sub-parsers from AdInfoParser and exposes their values through null-guarded getters.
 * Each getter returns a fixed default ("", "0", "0:00:00", -1 or false) when its parser is
 * missing. The class can also fetch the Google advertising id. GoogleAdId stores the Activity,
 * queries AdvertisingIdClient on a new thread, and posts the result back to the UI thread, where
 * storeGoogleAdIdInfo sets googleAdIdInfo. Until that happens, or when the query fails,
 * getGoogleAdId returns "".
 */
package com.aldarex.perpl.parser;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdInfos
{
	/* Parsers, Infos */
	private BasicInfoParser basicInfo;
	private TrackingInfoParser trackingInfo;
	private MediaFileInfoParser mediaFileInfo;
	private ExtensionInfoParser extensionInfo;
	private IconInfoParser iconInfo;
	
	/**
	 * notifyAdIdInfo and dispatchAdIdInfo need this for runOnUiThread. It is null until GoogleAdId
	 * is called.
	 */
	private Activity activity = null;
	/**
	 * Written only through storeGoogleAdIdInfo and null until a fetch succeeds.
	 */
	private Info googleAdIdInfo = null;
	
	public AdInfos(BasicInfoParser basicInfo, TrackingInfoParser trackingInfo, MediaFileInfoParser mediaFileInfo, IconInfoParser iconInfo, ExtensionInfoParser extensionInfo)
	{
		/* Infos */
		this.basicInfo = basicInfo;
		this.trackingInfo = trackingInfo;
		this.mediaFileInfo = mediaFileInfo;
		this.iconInfo = iconInfo;
		this.extensionInfo = extensionInfo;
	}
	
	public boolean isParsingProblemOccured()
	{
		if(basicInfo != null)
		{
			// An ad id of "-1", which BasicInfoParser sets when no id is found, reports no problem
			// before the other parsers are looked at.
			if(basicInfo.mAdId.equals("-1"))
			{
				return false;
			}
		}
		
		// Otherwise the result is true when the basic, tracking or media parser is null or
		// flagged. The icon and extension parsers are not checked.
		if(basicInfo != null && trackingInfo != null && mediaFileInfo != null)
		{
			if(basicInfo.isParsingProblemOccured() || trackingInfo.isParsingProblemOccured() || mediaFileInfo.isParsingProblemOccured())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// A missing tracking parser lands here. That includes the case where AdInfoParser
			// skipped building it because the root was null.
			return true;
		}
	}
	
	// Fetches the Google advertising id on a background thread and stores it on the UI thread
	public void GoogleAdId(Activity activity){
		
		this.activity = activity;
		
		// AdvertisingIdClient.getAdvertisingIdInfo blocks, so it runs off the main thread.
		new Thread() {
			public final void run() {
			   Info info = null;
			   try {
			     info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
			   } catch (IOException e) {
			     e.printStackTrace();
			   } catch (GooglePlayServicesRepairableException e) {
			     e.printStackTrace();
			   } catch (GooglePlayServicesNotAvailableException e) {
			     e.printStackTrace();
			   } finally {
			     // The finally block runs even after an exception, with info still null, and in
			     // that case nothing is stored.
			     notifyAdIdInfo(info);
			   }
			}
		}.start();
	}
	
	private void notifyAdIdInfo(final Info info){
		
		if(info != null)
		{
		   // The write is posted to the UI thread, so UI code sees the new id only after this
		   // Runnable has run.
		   activity.runOnUiThread(new Runnable() {
		     public final void run() {
		       // AdInfos.this is the instance whose GoogleAdId started the fetch.
		       storeGoogleAdIdInfo(AdInfos.this, info);
		     }
		   });
		}
	}
	
	/* Getters: Basic Info Parser */
	public String getGoogleAdId()
	{
		if(googleAdIdInfo == null)
		{
			return "";
		}
		else
		{
			return googleAdIdInfo.getId();
		}
	}
	
	public String getAdId()
	{
		if(basicInfo == null) 	
		{
			return "";
		}
		else
		{
			return basicInfo.mAdId;
		}
	}
	
	
	public String getAdTitle()
	{
		if(basicInfo == null) 	
		{
			return "";
		}
		else
		{
			return basicInfo.getAdTitle();
		}
	}
	
	public String getLandingUrl()
	{
		if(iconInfo == null)
		{
			return "";
		}
		else
		{
			// Reads the icon click-through at the fixed index 100 through
			// IconInfoParser.getIconStaticThroughUrl.
			return iconInfo.getIconStaticThroughUrl(100);
		}
	}
	
	public String getErrorUrl()
	{
		if(basicInfo == null) 	
		{
			return "";
		}
		else
		{
			return basicInfo.mErrorUrl;
		}
	}
	
	public String getAdDuration()
	{
		if(basicInfo == null) 	
		{
			return "";
		}
		else
		{
			return basicInfo.mAdDuration;
		}
	}
	
	public String getAdSkipOffset()
	{
		if(basicInfo == null) 	
		{
			// The default here is "0:00:00", while getSkipOffset returns "" for the same missing
			// parser.
			return "0:00:00";
		}
		else
		{
			return basicInfo.mSkipOffset;
		}
	}
	
	/* MediaFile Info Parser */
	public String getMediaFileUrl()
	{
		if(mediaFileInfo == null) 	
		{
			return "";
		}
		else
		{
			return mediaFileInfo.mMediaFileUrl;
		}
	}
	
	public String getMediaFileWidth()
	{
		if(mediaFileInfo == null) 	
		{
			// Width and height are kept as strings, with "0" when media info is missing.
			return "0";
		}
		else
		{
			return mediaFileInfo.mMediaFileWidth;
		}
	}
	
	public String getMediaFileHeight()
	{
		if(mediaFileInfo == null) 	
		{
			return "0";
		}
		else
		{
			return mediaFileInfo.mMediaFileHeight;
		}
	}
	
	public String getImpressionTag()
	{
		if(basicInfo == null)
		{
			return "";
		}
		else
		{
			return basicInfo.mImpression;
		}
	}
	
	/* Getters: Tracking Info Parser */
	public String getStartTag()
	{
		if(trackingInfo == null) 	
		{
			return "";
		}
		else
		{
			return trackingInfo.mStartTag;
		}
	}
	
	public String getQuarterTag(int nQuarter)
	{
		if(trackingInfo == null) 	
		{
			return "";
		}
		else
		{
			String strTrackingUrl = "";
							
			// 1 selects the first quartile, 2 the midpoint and 3 the third quartile. Any other
			// value returns "".
			if (nQuarter == 1) {
				strTrackingUrl = trackingInfo.mQuarterTag;
			}
			else if (nQuarter == 2) {
				strTrackingUrl = trackingInfo.mHalfTag;
			}
			else if (nQuarter == 3) {
				strTrackingUrl = trackingInfo.mQuarter3Tag;
			}
			return strTrackingUrl;
		}
	}
	
	public int getQuarterTime(int nQuarter)
	{
		if(trackingInfo == null) 	
		{
			return -1;
		}
		else
		{
			// An index outside 1 to 3 returns -1, the same value as a quartile that never
			// appeared.
			int nTime = -1;
			
			if (nQuarter == 1) {
				nTime = trackingInfo.mQuarterTime;
			}
			else if (nQuarter == 2) {
				nTime = trackingInfo.mHalfTime;
			}
			else if (nQuarter == 3) {
				nTime = trackingInfo.mQuarter3Time;
			}
			return nTime;
		}
	}
	
	public String getSkipOffset()
	{
		if(basicInfo == null)
		{
			return "";
		}
		else
		{
			return basicInfo.mSkipOffset;
		}
	}
	
	public String getEndTag()
	{
		if(trackingInfo == null) 	
		{
			return "";
		}
		else
		{
			return trackingInfo.mEndTag;
		}
	}
	
	public String getSkipTag()
	{
		if(trackingInfo == null) 	
		{
			return "";
		}
		else
		{
			return trackingInfo.mSkipTag;
		}
	}
	
	public String getChargeTag()
	{
		if(trackingInfo == null) 	
		{
			return "";
		}
		else
		{
			return trackingInfo.mChargeTag;
		}
	}
	
	public int getChargeTime()
	{
		if(trackingInfo == null) 	
		{
			return -1;
		}
		else
		{
			// -1 means no tracking parser. A progress event without an offset gives 0 instead.
			return trackingInfo.mChargeTime;
		}
	}
	
	/* Getter : Icon Info Parser */
	public int getIconOffSetTime(int Index)
	{
		if(iconInfo == null) 	
		{
			return -1;
		}
		else
		{
			// Index is passed to IconInfoParser unchanged, and that class handles its range.
			return iconInfo.getIconOffSetTime(Index);
		}
	}
	
	public int getIconDurationTime(int Index)
	{
		if(iconInfo == null) 	
		{
			return -1;
		}
		else
		{
			return iconInfo.getIconDurationTime(Index);
		}
	}
	
	public String getIconWidth(int Index)
	{
		if(iconInfo == null) 	
		{
			return "0";
		}
		else
		{
			return iconInfo.getIconWidth(Index);
		}
	}
	
	public String getIconHeight(int Index)
	{
		if(iconInfo == null) 	
		{
			return "0";
		}
		else
		{
			return iconInfo.getIconHeight(Index);
		}
	}
	
	public String getIconXPosition(int Index)
	{
		if(iconInfo == null) 	
		{
			return "0";
		}
		else
		{
			return iconInfo.getIconXPosition(Index);
		}
	}
	
	public String getIconYPosition(int Index)
	{
		if(iconInfo == null) 	
		{
			return "0";
		}
		else
		{
			return iconInfo.getIconYPosition(Index);
		}
	}
	
	public String getIconStaticResourceUrl(int Index)
	{
		if(iconInfo == null) 	
		{
			return "";
		}
		else
		{
			return iconInfo.getIconStaticResourceUrl(Index);
		}
	}
	
	public String getIconStaticTitle(int Index)
	{
		if(iconInfo == null) 	
		{
			return "";
		}
		else
		{
			return iconInfo.getIconStaticTitle(Index);
		}
	}
	
	public String getIconStaticThroughUrl(int Index)
	{
		if(iconInfo == null) 	
		{
			return "";
		}
		else
		{
			return iconInfo.getIconStaticThroughUrl(Index);
		}
	}
	
	public String getIconStaticTrackingUrl(int Index)
	{
		if(iconInfo == null) 	
		{
			return "";
		}
		else
		{
			return iconInfo.getIconStaticTrackingUrl(Index);
		}
	}
	
	public boolean isIconsAvailable(int Index){
		
		if(iconInfo == null) 	
		{
			return false;
		}
		else
		{
			return iconInfo.isIconsAvailable(Index);
		}
	}
	
	/* Getter : Extension Info Parser */
	public String getThubmnailStaticResourceUrl()
	{
		if(extensionInfo == null) 	
		{
			return "";
		}
		else
		{
			return extensionInfo.getThumbnailStaticResourceUrl();
		}
	}
	
	/**
	 * Does the same posting as notifyAdIdInfo, but statically with an explicit AdInfos.
	 * infos.activity must already be set by a GoogleAdId call.
	 */
	public static void dispatchAdIdInfo(final AdInfos infos, final Info info) {
		
		if(info != null)
		{
			infos.activity.runOnUiThread(new Runnable() {
			     public final void run() {
			       storeGoogleAdIdInfo(infos, info);
			     }
			   });
		}
	}
	
	/**
	 * Stores info on the given AdInfos and returns it unchanged. When called from the posted
	 * Runnables, it runs on the UI thread.
	 */
	public static Info storeGoogleAdIdInfo(AdInfos i, Info info){
		i.googleAdIdInfo = info;
		return info;
	}
}
