/*
 * Reads the ad-level VAST fields from the document root into public string fields, which AdInfos
 * and AdInfoParser read directly. The id attribute of the first Ad element gates the rest: when it
 * is missing, empty or unreadable, mAdId becomes "-1" and every other field stays "". Otherwise
 * each text field takes the text of the last matching element that has a child. The skip offset
 * comes from the first attribute of the first Linear element, defaulting to "00:00:05".
 */
package com.aldarex.perpl.parser;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**********************************************************************
*
* Ad Basic Info Parser
* 
* desc : get ad infos
* 
**********************************************************************/
public class BasicInfoParser
{
	public 	String mAdId 				=	"";
	public 	String mAdTitle 			=	"";
	public 	String mErrorUrl 			=	"";
	public 	String mAdDuration 			=	"";
	public 	String mSkipOffset 			=	"";
	public 	String mVideoClickThrough	=	"";
	public 	String mVideoClickTracking 	=	"";
	public  String mImpression 			=   "";
	
	/**
	 * Set only when the root is null or an exception escapes the outer try. A missing ad id alone
	 * does not set it.
	 */
	private boolean parsingProblemOccurred = false;
	
	public BasicInfoParser(Element rootElement)
	{
		if(rootElement != null)
		{
			try
			{
				//AdId
				try
				{
					NodeList adNodes = rootElement.getElementsByTagName("Ad");

					// Only the first Ad element is examined, and only if it has a child node. An
					// Ad with no children leaves mAdId empty, which then becomes "-1".
					if(adNodes.item(0).getFirstChild() != null)
					{
						NamedNodeMap names = adNodes.item(0).getAttributes();
					
						// Attributes are matched by name, so id is found at any position.
						for(int i = 0; i < names.getLength(); i++)
						{
							if(names.item(i).getNodeName().equals("id"))
							{
								mAdId = names.item(i).getNodeValue();
							}
						}
					}
				}
				catch(Exception err)
				{
					// Also covers having no Ad element at all, because item(0) is then null and
					// the call above throws.
					mAdId = "-1";
				}
				
				if(mAdId == null || mAdId.equals(""))
				{
					mAdId = "-1";
				}
				
				if(!mAdId.equals("-1"))
				{					
					NodeList adTitleNl = rootElement.getElementsByTagName("AdTitle");
					NodeList errorNl = rootElement.getElementsByTagName("Error");
					NodeList durationNl = rootElement.getElementsByTagName("Duration");
					NodeList impressionNl = rootElement.getElementsByTagName("Impression");
					NodeList clickThroughNl = rootElement.getElementsByTagName("ClickThrough");
					// getElementsByTagName searches every descendant, so for instance any
					// ClickThrough anywhere under the root matches. When there are several, the
					// last one in document order wins.
					NodeList clickTrackingNl = rootElement.getElementsByTagName("ClickTracking");
					
					//AdTitle
					for(int i = 0; i < adTitleNl.getLength(); i++)
					{
						// getNodeValue is null when that first child is an element instead of
						// text, so a field can end up null.
						if(adTitleNl.item(i).getFirstChild() != null)
							mAdTitle = adTitleNl.item(i).getFirstChild().getNodeValue();
					}
					
					//Impression
					for(int i = 0; i < impressionNl.getLength(); i++)
					{
						if(impressionNl.item(i).getFirstChild() != null)
							mImpression = impressionNl.item(i).getFirstChild().getNodeValue();
					}
					
					//ClickThrough
					for(int i = 0; i < clickThroughNl.getLength(); i++)
					{
						if(clickThroughNl.item(i).getFirstChild() != null)
							mVideoClickThrough = clickThroughNl.item(i).getFirstChild().getNodeValue();
					}
					
					//ClickTracking
					for(int i = 0; i < clickTrackingNl.getLength(); i++)
					{
						if(clickTrackingNl.item(i).getFirstChild() != null)
							mVideoClickTracking = clickTrackingNl.item(i).getFirstChild().getNodeValue();
					}
					
					//Error
					for(int i = 0; i < errorNl.getLength(); i++)
					{
						if(errorNl.item(i).getFirstChild() != null){
							try{
								mErrorUrl = errorNl.item(i).getFirstChild().getNodeValue();
							}catch(NullPointerException nlPE){
								mErrorUrl = "";
							}
						}
					}
					
					//Duration
					for(int i = 0; i < durationNl.getLength(); i++)
					{
						if(durationNl.item(i).getFirstChild() != null)
							mAdDuration = durationNl.item(i).getFirstChild().getNodeValue();
					}
					
					//SkipOffSet
					try
					{
						// Whatever its name, the first attribute of Linear is taken. If Linear is
						// absent or has no attributes, the chain throws and the catch applies the
						// default.
						if(rootElement.getElementsByTagName("Linear").item(0).getAttributes().item(0).getNodeValue() != null)
						{
							mSkipOffset = rootElement.getElementsByTagName("Linear").item(0).getAttributes().item(0).getNodeValue();
							
							// An empty attribute value gets the same "00:00:05" default.
							if(mSkipOffset == null || mSkipOffset.equals("")) mSkipOffset = "00:00:05";
						}
					}
					catch(Exception err)
					{
						mSkipOffset = "00:00:05";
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
	
	public String getAdId()
	{
		return mAdId;
	}
	
	public String getAdTitle()
	{
		return mAdTitle;
	}
	
	public String getErrorUrl()
	{
		return mErrorUrl;
	}
	
	public String getAdDuration()
	{
		return mAdDuration;
	}
	
	public String getAdSkipOffset()
	{
		return mSkipOffset;
	}
	
	public String getVideoClickThrough()
	{
		return mVideoClickThrough;
	}
	
	public String getVideoClickTracking()
	{
		return mVideoClickTracking;
	}
}
