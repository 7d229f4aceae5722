package com.sydavia.asimobile;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A parsed XML element holding its name, attributes, text and children. Each child's parent link
 * is set by the element that adds it.
 */
public class XmlElement implements Serializable {

    private static final String TAG = "Element";

    private XmlElement mParent;
    private ArrayList<XmlElement> mChildren = new ArrayList<XmlElement>();
    private HashMap<String,String> mAttributes = new HashMap<String, String>();
    private String mName= "";
    private String mText = "";

    /**
     * Parse errors are only logged. The element keeps whatever was read before the error, and its
     * name stays empty if no start tag was reached.
     */
    public XmlElement(String xml) {

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            parse(parser);
        }
        catch(XmlPullParserException e){
            Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
        }
    }

    public XmlElement(XmlPullParser parser) {
        parse(parser);
    }

    /**
     * Read the element and its child elements from the parser
     */
    private void parse(XmlPullParser parser) {
        try {
            int event = parser.getEventType();

            // if the parser has not been used yet, make sure we start at a START_TAG
            if(event == XmlPullParser.START_DOCUMENT) {
                while(event != XmlPullParser.START_TAG
                        && event != XmlPullParser.END_DOCUMENT)
                    event = parser.next() ;
            }

            if(event != XmlPullParser.START_TAG)
                throw new XmlPullParserException("Input not positioned at a start tag.") ;

            mName = parser.getName();

            //set the attributes
            for (int i=0; i<parser.getAttributeCount(); i++)
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));

            getTextOrChildren(parser);
        }
        catch(XmlPullParserException e){
            Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until the end tag of this element. Child subtrees are consumed by recursive XmlElement
     * construction.
     */
    private void getTextOrChildren(XmlPullParser parser) throws XmlPullParserException, IOException {

        final int currentDepth = parser.getDepth();

        // note: 'text' property is not complete if there are CDATA sections.
        while (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextToken() ;

            switch(parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    // After a child returns, the parser sits on that child's end tag, one level
                    // deeper than this element. nextTag then moves to a sibling start tag or to
                    // this element's end tag, which ends the loop. Non-whitespace text between
                    // children makes nextTag throw, which stops parsing of this element.
                    while (parser.getDepth() > currentDepth)
                        if(parser.getEventType() == XmlPullParser.START_TAG) {
                        XmlElement el = new XmlElement(parser);
                        mChildren.add(el);
                        el.setParent(this);
                    } else
                        parser.nextTag() ;
                    break ;
                case XmlPullParser.TEXT:
                    // Whitespace-only text is dropped. Other text segments are appended in order.
                    if(!parser.isWhitespace())
                        mText = mText.concat(parser.getText()) ;
                    break ;
                case XmlPullParser.CDSECT:
                    // CDATA replaces any text gathered before it instead of appending.
                    mText = parser.getText() ;
                    break ;
                case XmlPullParser.ENTITY_REF:
                    // nextToken reports entity references as separate tokens, so their text is
                    // appended to keep the text in document order.
                    mText = mText.concat(parser.getText()) ;
                    break ;
            }
        }
    }

    /**
     * Return the attribute value
     * @param name is the attribute name
     * @return the attribute's value (NULL if attribute has not been set)
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    /**
     * Get the number of children
     * @return the number of children
     */
    public int numOfChildren() {
        return mChildren.size();
    }

    /**
     * Get the child at the specified index
     * @return the child element (can be null if not found)
     */
    public XmlElement getChild(int index) {
        // Only an index past the end gives null. A negative index reaches get and throws.
        return index < mChildren.size() ? mChildren.get(index) : null;
    }

    /**
     * Get the first child that matches the element name
     * @return the child element (can be null if not found)
     */
    public XmlElement getChildByName(String name) {

        XmlElement result = null;

        for (XmlElement el : mChildren) {
            // The name match ignores case, and the first match wins.
            if(el.mName.equalsIgnoreCase(name)) {
                result = el;
                break;
            }
        }

        return result;
    }

    /**
     * Get the first child that matches the type attribute
     * @return the child element (can be null if not found)
     */
    public XmlElement getChildByType(String typeValue) {

        XmlElement result = null;

        for (XmlElement el : mChildren) {
            // A child without a type attribute has type "" and matches only an empty typeValue.
            if (el.getType().equalsIgnoreCase(typeValue)) {
                result = el;
                break;
            }
        }

        return result;
    }

    public ArrayList<XmlElement> getChildren()
    {
        // Returns the live list, so changes made by callers apply to this element.
        return mChildren;
    }

    public String getName() {
        return mName;
    }

    public String getText() {
        return mText == null ? "" : mText;
    }

    public String getTextFromChild(String name) {
        XmlElement child = getChildByName(name);
        return child == null ? null : child.getText();
    }

    public String getType() {
        final String type = getAttribute("type");
        if (type == null) return "";
        // Keeps the text after the last dot. "a.b.Item" gives "Item", and a value with no dot is
        // returned whole.
        int index =  type.lastIndexOf(".");
        return type.substring(index + 1);
    }

    public XmlElement getParent() {
        return mParent;
    }

    public void setParent(XmlElement parent) {
        mParent = parent;
    }

    public void addChild(XmlElement element) {
        mChildren.add(element);
        element.setParent(this);
    }

    @Override
    public String toString() {
        return mName;
    }
}
