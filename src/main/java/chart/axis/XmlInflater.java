/*
 * Walks an XML document through a pull parser with one inflater per element. parseChildren passes
 * each attribute of the current start tag to onAttribute, then asks createChild for an inflater
 * for every child element and recurses into it. A child tag with no inflater raises an exception.
 */
package chart.axis;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class XmlInflater {
	protected void onAttribute(Resources resources, String attributeName, int attributeIndex, AttributeSet attributeSet) {
		
	}
	
	protected abstract Element createNode();
	
	protected XmlInflater createChild(String childName) {
		return null;
	}
	
	/**
	 * Advances to the next start tag and returns its name, or returns null on reaching the end tag
	 * at startDepth or dropping below that depth.
	 */
	public static String nextStartTag(XmlPullParser parser, int startDepth) throws IOException, XmlPullParserException {
		int type;
		int depth;

		while (true) {
			type = parser.next();
			
			if (type == XmlPullParser.START_TAG)
				return parser.getName();
			else if (type == XmlPullParser.END_TAG && startDepth == parser.getDepth())
				break;
			
			depth = parser.getDepth();
	        if (depth < startDepth)
	        	return null;
		}
		
		return null;
	}

	protected static void parseChildren(XmlInflater inflater, Resources resources, XmlPullParser parser) throws IOException, XmlPullParserException {
		AttributeSet attrs = Xml.asAttributeSet(parser);
		
		int count = attrs.getAttributeCount();
		// The parser must sit on a start tag here; each recursion consumes a child's whole
		// subtree, so this loop sees only direct children.
		int depth = parser.getDepth();
		
		for (int i = 0; i < count; i++) {
			inflater.onAttribute(resources, attrs.getAttributeName(i), i, attrs);
		}
		
		String tag;
		while ((tag = nextStartTag(parser, depth)) != null) {
			XmlInflater childInflater = inflater.createChild(tag);
			
			if (childInflater != null)
				parseChildren(childInflater, resources, parser);
			else {
				throw new RuntimeException("unknown tag"+tag);
			}
		}
	}

}
