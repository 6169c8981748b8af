package com.aldarex.perpl.parser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**********************************************************************
*
* Ad MediaFile Info Parser
* 
* desc : get the video url and size from the first MediaFile element
* 
**********************************************************************/
public class MediaFileInfoParser
{
	public String mMediaFileUrl = "";
	public String mMediaFileWidth = "0";
	public String mMediaFileHeight = "0";
	
	private boolean parsingProblemOccurred = false;
	
	/**
	 * The argument holds the MediaFiles elements, and only the first MediaFile of the first one is
	 * read. A missing MediaFile or url throws, which sets the problem flag.
	 */
	public MediaFileInfoParser(NodeList rootElement)
	{
		if(rootElement != null)
		{
			try
			{
				Element mediaFile = (Element) ((Element) rootElement.item(0)).getElementsByTagName("MediaFile").item(0);
				
				mMediaFileUrl = mediaFile.getFirstChild().getNodeValue().trim();
				
				if(!mediaFile.getAttribute("width").equals(""))
					mMediaFileWidth = mediaFile.getAttribute("width");
				if(!mediaFile.getAttribute("height").equals(""))
					mMediaFileHeight = mediaFile.getAttribute("height");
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
}
