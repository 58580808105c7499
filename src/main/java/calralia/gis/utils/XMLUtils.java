/*
 * Fetches text from a URL, parses it into a DOM Document, reads elements, attributes and text from
 * that DOM, and builds XML fragments as strings. Fetching and parsing return null on failure
 * instead of throwing, so callers test for null. The wrap methods are plain concatenation, which
 * CalraLiaGisXML uses to assemble its output.
 */
package calralia.gis.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {

	/**
	 * Decodes the response as UTF-8.
	 */
	public static String getRequestResult(URL url) {
		return getRequestResult(url, "UTF-8");
	}

	/**
	 * Reads line by line and rejoins with "\n", so CRLF endings become LF and the last line always
	 * ends with a newline. Any exception returns null; only a refused connection or an unknown
	 * host also shows a Swing dialog.
	 */
	public static String getRequestResult(URL url, String charset) {
		if (url == null)
			return null;
		try {
			StringBuffer sb = new StringBuffer();
			URLConnection connection = url.openConnection();
			connection.connect();
			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(charset)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
			} finally {
				reader.close();
			}
			return sb.toString();
		} catch (Exception e) {
			if (e instanceof ConnectException) {
				JOptionPane.showMessageDialog(null, url + " refused: connect");
			} else if (e instanceof UnknownHostException) {
				JOptionPane.showMessageDialog(null, "can not find " + url);
			}
			return null;
		}
	}

	/**
	 * Encodes the string in charset and decodes it with the same charset before parsing. An
	 * unsupported charset or malformed XML prints a stack trace and returns null. Validation is
	 * off.
	 */
	public static Document createDocument(String contents, final String charset) {
		if (contents == null)
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			final ByteArrayInputStream byteIs = new ByteArrayInputStream("".getBytes());
			// external entities and DTDs resolve to empty input
			db.setEntityResolver(new EntityResolver() {

				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					return new InputSource(byteIs);
				}
			});
			ByteArrayInputStream bis = new ByteArrayInputStream(contents.getBytes(charset));
			InputSource inSource = new InputSource(new InputStreamReader(bis, charset));
			Document doc = db.parse(inSource);
			bis.close();
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the child is missing, repeated, or has no first child.
	 */
	public static String getSonValue(Node parent, String sonTag) {
		Node p = getChild(parent, sonTag);
		return getNodeValue(p);
	}

	/**
	 * Returns the first child's value: text for a text node, but null when that child is an
	 * element.
	 */
	public static String getNodeValue(Node node) {
		if (node != null) {
			Node n = node.getFirstChild();
			if (n != null) {
				return n.getNodeValue();
			}
		}
		return null;
	}

	public static String getPropertyValue(Node node, String property) {
		if (node == null) {
			return null;
		}
		NamedNodeMap map = node.getAttributes();
		return map.getNamedItem(property).getNodeValue();
	}

	/**
	 * Only a single match counts; zero or two same-named children both give null.
	 */
	public static Node getChild(Node parent, String sonTag) {
		List result = getChildren(parent, sonTag);
		if (result != null && result.size() == 1) {
			return (Node) result.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Looks at direct children only. A null parent gives null, and no match gives an empty list.
	 */
	public static List getChildren(Node parent, String name) {
		List result = new Vector();
		if (parent == null)
			return null;
		NodeList list = parent.getChildNodes();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node p = list.item(i);
			if (p.getNodeType() == Node.ELEMENT_NODE && p.getNodeName().equals(name)) {
				result.add(p);
			}
		}
		return result;
	}

	public static final String wrapTagHead(String tag) {
		return "<" + tag + ">\n";
	}

	/**
	 * The attributes text should come from wrapValue, which supplies the leading space: ("p", "
	 * x=\"1\"") gives <p x="1"/>.
	 */
	public static final String wrapTagWithAttributes(String tag, String attributes) {
		return "<" + tag + attributes + "/>\n";
	}

	public static final String wrapTagTail(String tag) {
		return "</" + tag + ">\n";
	}

	public static final String wrapValue(String property, Object value) {
		return " " + property + "=\"" + value + "\"";
	}

	/**
	 * A null value is written as the text null, because concatenating a null String yields "null".
	 */
	public static final String wrapTagWithValue(String tag, Object value) {
		String v;
		if (value == null) {
			v = null;
		} else {
			v = value.toString();
		}
		return "<" + tag + ">" + v + "</" + tag + ">\n";
	}
}
