/*
 * Parses a VAST XML string into a DOM with external entities and external DTD loading turned off,
 * then builds one sub-parser per section: basic info from the root, then icons, media files,
 * tracking events and extensions from their tag lists. The sub-parsers after the basic one are
 * built only when the ad id is not "-1" and the root parsed, so they may stay null. parse wraps
 * whatever exists in an AdInfos, whose getters fall back to defaults for null parsers. The
 * tracking parser receives the time derived from the ad duration.
 */
package com.aldarex.perpl.parser;

import com.aldarex.perpl.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**********************************************************************
*
* VAST XML Parser
* 
* desc : VAST xml parsing
* 
**********************************************************************/
public class AdInfoParser
{
	private BasicInfoParser basicInfoParser;
	private TrackingInfoParser trackingInfoParser;
	private MediaFileInfoParser mediaFileInfoParser;
	private IconInfoParser iconInfoParser;
	private ExtensionInfoParser extensionInfoParser;
	/**
	 * Holds CommonUtils.getOffsetTime of the Duration text. It stays 0 when the ad id is "-1" or
	 * the root is null.
	 */
	private int durationOffset = 0;
	
	private Element rootElement;
	
	/**
	 * These strings equal the event names TrackingInfoParser compares against, although that class
	 * uses its own literals.
	 */
	public static final String ATTRIBUTE_SKIP = "skip"; 
	public static final String ATTRIBUTE_COMPLETE = "complete";
	public static final String ATTRIBUTE_FIRST_QUARTILE = "firstQuartile";
	public static final String ATTRIBUTE_MID_POINT = "midpoint";
	public static final String ATTRIBUTE_THIRD_QUARTILE = "thirdQuartile";

	public AdInfoParser(String adinfos)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Each feature is turned off separately. disableFeature swallows the exception, so a
			// parser lacking one feature still gets the others.
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			
			DocumentBuilder db = factory.newDocumentBuilder();
			// The string becomes bytes in the platform default charset before parsing.
			InputStream is = new ByteArrayInputStream(adinfos.getBytes()); 
			Document dom = db.parse(is);
			
			rootElement = dom.getDocumentElement();
			is.close();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
			
		// When parsing failed, rootElement is null here. BasicInfoParser then sets its problem
		// flag and leaves mAdId as "".
		basicInfoParser = new BasicInfoParser(rootElement);
	
		if(!basicInfoParser.getAdId().equals("-1"))
		{
			// A failed parse leaves mAdId as "" rather than "-1", so the id check alone would let
			// a null root through. This check stops that.
			if(rootElement != null)
			{
				try
				{
					durationOffset = CommonUtils.getOffsetTime(basicInfoParser.mAdDuration);
					iconInfoParser = new IconInfoParser(rootElement.getElementsByTagName("Icons"));
					mediaFileInfoParser = new MediaFileInfoParser(rootElement.getElementsByTagName("MediaFiles"));
					// The tracking parser uses durationOffset as the duration for its quartile
					// times.
					trackingInfoParser = new TrackingInfoParser(rootElement.getElementsByTagName("TrackingEvents"), durationOffset);
					extensionInfoParser = new ExtensionInfoParser(rootElement.getElementsByTagName("Extensions"));
				}
				catch(Exception err)
				{
					// If any step throws, the parsers after it stay null. For example, an
					// exception from getOffsetTime leaves all four null.
					err.printStackTrace();
				}
			}
		}
	}

	public AdInfos parse()
	{
		// Each call makes a new AdInfos around the same parser objects.
		return new AdInfos(basicInfoParser, trackingInfoParser, mediaFileInfoParser, iconInfoParser, extensionInfoParser);
	}
	
	private static void disableFeature(DocumentBuilderFactory factory, String feature)
	{
		try
		{
			factory.setFeature(feature, false);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser implementation
		}
	}
	
	/* Holding Value */
	class ValueHolder
	{
		private String value;

		private ValueHolder()
		{
		}

		private void setValue(String value)
		{
			this.value = value;
		}
		
		private String getValue()
		{
			return value;
		}
	}
}
