package com.aldarex.perpl.parser;

import com.aldarex.perpl.util.CommonUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**********************************************************************
*
* Ad Icon Info Parser
* 
* desc : get the icons, each found by its program attribute
* 
**********************************************************************/
public class IconInfoParser
{
	// program attribute (100 click, 200 brand, 300 info, 400 skip, 5NN skip counter) -> Icon
	private HashMap<Integer, Element> icons = new HashMap<Integer, Element>();
	
	/**
	 * The argument holds the Icons elements. An Icon without a numeric program is skipped, and
	 * with none at all the parser stays empty.
	 */
	public IconInfoParser(NodeList rootElement)
	{
		for(int i = 0; rootElement != null && i < rootElement.getLength(); i++)
		{
			NodeList iconList = ((Element) rootElement.item(i)).getElementsByTagName("Icon");
			
			for(int j = 0; j < iconList.getLength(); j++)
			{
				Element icon = (Element) iconList.item(j);
				try
				{
					icons.put(Integer.valueOf(icon.getAttribute("program").trim()), icon);
				}
				catch(NumberFormatException err)
				{
					err.printStackTrace();
				}
			}
		}
	}
	
	/* An attribute of the Icon, or the fallback when the Icon or the attribute is not there */
	private String getAttribute(int index, String name, String fallback)
	{
		Element icon = icons.get(index);
		
		if(icon == null || icon.getAttribute(name).equals(""))
		{
			return fallback;
		}
		return icon.getAttribute(name);
	}
	
	/* The text of the Icon's first child element with this name, or "" */
	private String getChildText(int index, String name)
	{
		Element icon = icons.get(index);
		
		if(icon == null)
		{
			return "";
		}
		NodeList children = icon.getElementsByTagName(name);
		
		if(children.getLength() == 0 || children.item(0).getFirstChild() == null)
		{
			return "";
		}
		return children.item(0).getFirstChild().getNodeValue().trim();
	}
	
	/* offset / duration in milliseconds, -1 when missing or malformed */
	private int getTime(int index, String name)
	{
		try
		{
			return CommonUtils.getOffsetTime(getAttribute(index, name, ""));
		}
		catch(NumberFormatException err)
		{
			return -1;
		}
	}
	
	public int getIconOffSetTime(int index)
	{
		return getTime(index, "offset");
	}
	
	public int getIconDurationTime(int index)
	{
		return getTime(index, "duration");
	}
	
	public String getIconWidth(int index)
	{
		return getAttribute(index, "width", "0");
	}
	
	public String getIconHeight(int index)
	{
		return getAttribute(index, "height", "0");
	}
	
	public String getIconXPosition(int index)
	{
		return getAttribute(index, "xPosition", "0");
	}
	
	public String getIconYPosition(int index)
	{
		return getAttribute(index, "yPosition", "0");
	}
	
	public String getIconStaticResourceUrl(int index)
	{
		return getChildText(index, "StaticResource");
	}
	
	public String getIconStaticThroughUrl(int index)
	{
		return getChildText(index, "IconClickThrough");
	}
	
	public String getIconStaticTrackingUrl(int index)
	{
		return getChildText(index, "IconClickTracking");
	}
	
	public String getIconStaticTitle(int index)
	{
		return getAttribute(index, "title", "");
	}
	
	public boolean isIconsAvailable(int index)
	{
		return icons.containsKey(index);
	}
}
