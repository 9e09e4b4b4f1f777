package Newpo.ch.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SAXPaser {
	/**
	 * Fills beanOnline from the channel XML; a reply that does not parse leaves what was read
	 * before the fault.
	 */
	public static void paser(String xml, BeanOnline beanOnline) {
		try {
			// The reply is read from the string itself. A null xml throws here too and is caught
			// like a parse fault, leaving beanOnline unchanged.
			SAXParserFactory.newInstance().newSAXParser()
					.parse(new InputSource(new StringReader(xml)), new SaxDefaultHandler(beanOnline));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
