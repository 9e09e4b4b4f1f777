/*
 * Fills a BeanOnline from channel XML as a SAX handler. A liveType start tag begins fresh
 * per-category lists, each channel inside it adds its name and begins per-channel url and source
 * lists, and each addressInfo adds one url and one source to the current channel. Closing tags
 * hand the finished lists upward, so a channel or addressInfo before any liveType would find null
 * lists.
 */
package Newpo.ch.xml;

import Newpo.ch.utils.Printer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxDefaultHandler extends DefaultHandler {
	private String tagName;
	private String result;
	private BeanOnline beanOnline;
	private ArrayList<String> channellist;
	private ArrayList<ArrayList<String>> urlslist;
	private ArrayList<ArrayList<String>> sourceslist;
	private ArrayList<String> urlin;
	private ArrayList<String> sourcein;


	public SaxDefaultHandler(BeanOnline beanOnline) {
		this.beanOnline = beanOnline;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagName = qName;

		if (tagName.equals("liveType")) {
			String type = attributes.getValue("name");
			beanOnline.getLiveTypes().add(type);
			channellist = new ArrayList<String>();
			urlslist = new ArrayList<ArrayList<String>>();
			sourceslist = new ArrayList<ArrayList<String>>();
		}
		if (tagName.equals("channel")) {
			String channel = attributes.getValue("name");
			channellist.add(channel);
			urlin = new ArrayList<String>();
			sourcein = new ArrayList<String>();
		}
		if (tagName.equals("addressInfo")) {
			// 跳过此地址
			String none = "rtmp://streamnew.2500city.com/live/livetv43";
			String url = attributes.getValue("url");
			// A matching address, compared ignoring case, is left out of both lists, so url and
			// source stay aligned.
			if (!(url.equalsIgnoreCase(none))) {
				String source = attributes.getValue("source");
				urlin.add(url);
				sourcein.add(source);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String value = new String(ch, start, length);
		// Blank text between tags is ignored; result keeps the last non-blank text and is never
		// cleared, so an empty version element takes earlier text.
		if (!value.trim().equals(""))
			result = value.trim();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equalsIgnoreCase("version")) {
			beanOnline.setVersion(result);
		}
		if (qName.equalsIgnoreCase("liveType")) {
			// The type name was added at the start tag and its lists are added here, so the four
			// lists line up once the element closes.
			beanOnline.getChannels().add(channellist);
			beanOnline.getUrls().add(urlslist);
			beanOnline.getSources().add(sourceslist);
		}
		if (qName.equalsIgnoreCase("channel")) {
			urlslist.add(urlin);
			sourceslist.add(sourcein);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		Printer.p("beanOnline", beanOnline);
	}
}
