/*
 * Reads the Tracking children of the first TrackingEvents element and stores each URL by its event
 * attribute, so a later event of the same kind replaces an earlier one. Quartile events also get a
 * trigger time derived from durationMillis, and a progress event gets a time from its offset
 * through CommonUtils.getOffsetTime. Events that never appear keep tag "" and time -1. Any
 * exception sets the problem flag and keeps what was stored before it.
 */
package com.aldarex.perpl.parser;

import com.aldarex.perpl.util.CommonUtils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TrackingInfoParser
{
	public 	String mStartTag		=	"";
	public 	String mQuarterTag		=	"";
	public 	String mHalfTag			=	"";
	public 	String mQuarter3Tag		=	"";
	public 	String mEndTag			=	"";
	public 	String mSkipTag			=	"";
	public 	String mChargeTag		=	"";
	
	public int mQuarterTime = -1;
	public int mHalfTime = -1;
	public int mQuarter3Time = -1;
	public int mChargeTime = -1;
	
	private boolean parsingProblemOccurred = false;
	
	/**
	 * Scratch holder for one Tracking element's offset and event attributes. It is created anew
	 * for each element.
	 */
	final class TrackingEvent{
		String offset;
		String event;
		
		public final void setOffset(String offset) {
			this.offset = offset;
		}
		
		public final String getOffset() {
			return this.offset;
		}
		
		public final void setEvent(String event) {
			this.event = event;
		}
		
		public final String getEvent() {
			return this.event;
		}
	}
	
	public TrackingInfoParser(NodeList rootElement, int durationMillis)
	{
		if(rootElement != null)
		{
			try
			{
				// An empty list makes item(0) null, so this throws and sets the problem flag;
				// AdInfos then reports a parsing problem.
				NodeList trackingNodes = rootElement.item(0).getChildNodes();
				
				for(int i = 0; i < trackingNodes.getLength(); i++)
				{
					if(trackingNodes.item(i).getNodeName().equals("Tracking"))
					{
						
						NamedNodeMap attributes = trackingNodes.item(i).getAttributes();
						// A Tracking element with no child throws here and ends parsing of the
						// remaining events.
						String tag = trackingNodes.item(i).getFirstChild().getNodeValue();
						TrackingEvent te = new TrackingEvent();
						
						for(int j = 0; j < attributes.getLength(); j++)
						{
							String value = attributes.item(j).getNodeValue();
							String name = attributes.item(j).getNodeName();
								
							if(name.equals("offset")){
								te.setOffset(value);
							}
							else if(name.equals("event")){
								te.setEvent(value);
							}
						}
						
						// Without an event attribute, getEvent is null and this comparison throws.
						// Event names not listed below are ignored.
						if (te.getEvent().equals("start"))
						{
							mStartTag = tag;
						}
						else if (te.getEvent().equals("skip"))
						{
							mSkipTag = tag;
						}
						else if (te.getEvent().equals("complete"))
						{
							mEndTag = tag;
						}
						else if (te.getEvent().equals("firstQuartile"))
						{
							mQuarterTag = tag;
							// Integer division truncates: 30000 gives 7500, 15000 and 22500 for
							// the three quartiles, and 10 gives 2, 5 and 7.
							mQuarterTime = durationMillis/4;
							
						}
						else if (te.getEvent().equals("midpoint"))
						{
							mHalfTag = tag;
							mHalfTime = durationMillis/2;
						}
						else if (te.getEvent().equals("thirdQuartile"))
						{
							mQuarter3Tag = tag;
							mQuarter3Time = (durationMillis*3)/4;
						}
						else if (te.getEvent().equals("progress"))
						{
							mChargeTag = tag;
							// A progress event without an offset triggers at 0.
							if(te.getOffset() != null)
								mChargeTime = CommonUtils.getOffsetTime(te.getOffset());
							else
								mChargeTime = 0;
						}
					}
				}
				
			}
			catch(Exception err)
			{
				err.printStackTrace();
				parsingProblemOccurred = true;
			}
		}
		else
		{
			parsingProblemOccurred = true;
		}
	}
	
	public boolean isParsingProblemOccured()
	{
		return parsingProblemOccurred;
	}
	
	public String getStartTag()
	{
		return mStartTag;
	}
	
	public String getQuarterTag(int index)
	{	
		// Unlike AdInfos.getQuarterTag, an index outside 1 to 3 returns null here instead of "".
		String sTag = null;
		
		switch(index){
			case 1:
				sTag = mQuarterTag;
				break;
			case 2:
				sTag = mHalfTag;
				break;
			case 3:
				sTag = mQuarter3Tag;
				break;
		}
		return sTag;
	}
	
	public int getQuarterTime(int index)
	{	
		int nTime = -1;
		
		switch(index){
			case 1:
				nTime = mQuarterTime;
				break;
			case 2:
				nTime = mHalfTime;
				break;
			case 3:
				nTime = mQuarter3Time;
				break;
		}
		return nTime;
	}
	
	public String getEndTag()
	{
		return mEndTag;
	}
	
	public String getSkipTag()
	{
		return mSkipTag;
	}
	
	public String getChargeTag()
	{
		return mChargeTag;
	}
	
	public int getChargeTime()
	{
		return mChargeTime;
	}
}
