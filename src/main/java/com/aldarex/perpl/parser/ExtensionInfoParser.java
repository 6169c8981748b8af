/*
 * Takes the Extensions elements and uses the child nodes of the first non-null one. From the first
 * child named Extension that has content, it takes the text of its thumbnail children, and the
 * last one wins. An empty list leaves extensionNodeList null, so the later loop throws and the
 * catch sets the flag with the URL still "".
 */
package com.aldarex.perpl.parser;

import org.w3c.dom.NodeList;

/**********************************************************************
*
* Ad Extension Info Parser
* 
* desc : get the thumbnail url from the first Extension element
* 
**********************************************************************/
public class ExtensionInfoParser
{
	public String mThumbnailFileUrl = "";
	
	private boolean parsingProblemOccurred = false;
	
	public ExtensionInfoParser(NodeList rootElement)
	{
		if(rootElement != null)
		{
			try
			{
				NodeList extensionNodeList = null;
				
				for(int i = 0; i < rootElement.getLength(); i++)
				{
					if(rootElement.item(i) != null)
					{
						extensionNodeList = rootElement.item(i).getChildNodes();
						// Only the first Extensions element is read; later ones are ignored.
						break;
					}
				}
				
				for(int i = 0; i < extensionNodeList.getLength(); i++)
				{
					// Whitespace text nodes have no child, so they are skipped here.
					if(extensionNodeList.item(i).getFirstChild() != null)
					{
						if(extensionNodeList.item(i).getNodeName().equals("Extension"))
						{
							NodeList extensionList = extensionNodeList.item(i).getChildNodes();

							for(int j = 0; j < extensionList.getLength(); j++)
							{
								if(extensionList.item(j).getNodeName().equals("thumbnail"))
								{
									mThumbnailFileUrl = extensionList.item(j).getFirstChild().getNodeValue();
								}
							}
							// Stops after the first Extension with content, even if it held no
							// thumbnail.
							break;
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
	public String getThumbnailStaticResourceUrl()
	{
		return mThumbnailFileUrl;
	}
	
	public boolean isParsingProblemOccured()
	{
		return parsingProblemOccurred;
	}
}
