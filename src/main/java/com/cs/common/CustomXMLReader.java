package com.cs.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * This supports reading of XML data from a stream or a string
 * Do not use this when volume of data is large
 */


public class CustomXMLReader {
	
	private InputStream in;
	private String param;	
	private String document;
    /**
     * Create a new instance with XML data.
     * @param xmlResponse stream of XML data
     * @throws IOException if an I/O error occurs while reading the stream
     */
    public CustomXMLReader(InputStream xmlResponse)
    throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
    	in = xmlResponse;
        // The whole stream is read into memory as UTF-8, one char at a time. The stream is not
        // closed here.
        StringBuffer sb = new StringBuffer();
        Reader reader = new InputStreamReader(in, "UTF-8");
        int c;
        while ((c = reader.read()) != -1)
        	sb.append((char)c);
        document = sb.toString();
    }
    
	public CustomXMLReader(String xmlResponse)
    throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
		document = xmlResponse;
    }
	
	public void LoadXml(String xmlResponse)
    throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
        document = xmlResponse;
    }

    /**
     * This reads the XML data assuming that it has no sub structures.
     * Pass only the tags without the markers
     * @param paramName a String variable containing the XML tag name
     * @return String holding the value of the XML tag
     * @throws IOException
     * @throws NumberFormatException
     * @throws StringIndexOutOfBoundsException
     */
    public  String readXMLResponse(String paramName)
    	    throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
    	// Only the first pair of bare tags counts. A tag carrying attributes does not match, and
    	// entities in the value are returned as raw text.
    	param = paramName;
        String startTag = "<" + param + ">";
        String endTag = "</" + param + ">";
        int start = document.indexOf(startTag) + startTag.length();
        int end = document.indexOf(endTag);
        // A missing start tag leaves start below the tag's length. If either tag is missing, or the
        // end tag sits at position 0, the result is "". If the end tag comes before the start tag,
        // substring throws StringIndexOutOfBoundsException.
        String result = ( ( start>=startTag.length() && end>0 ) ? document.substring(start, end): "");
        return result;
    }    
    
    /**
     * This returns the values of all occurrences of the given tag in the document
     * @param paramName a String variable containing the XML tag name
     * @return List holding the values of the XML tag
     * @throws IOException
     * @throws NumberFormatException
     * @throws StringIndexOutOfBoundsException
     */

    public  List<String> readXMLResponseList(String paramName)
	    throws IOException, NumberFormatException, StringIndexOutOfBoundsException {
    	List<String> tagValue = new ArrayList<String>();
    	
    	param = paramName;
        String startTag = "<" + param + ">";
        String endTag = "</" + param + ">";
        
        int start,end,endPos;
        boolean isFound=true;
        String searchDocument = document;
        // Each pass takes the text between the next start and end tags, then drops everything up
        // to and including that end tag.
        while (isFound){
        
        start = searchDocument.indexOf(startTag) + startTag.length();
        end = searchDocument.indexOf(endTag);
        // An end tag found before the next start tag is cut away once, and both tags are searched
        // for again in what is left.
        if (end < start){
        	endPos = end + endTag.length();
        	searchDocument = searchDocument.substring(endPos);
        	start = searchDocument.indexOf(startTag) + startTag.length();
        	end = searchDocument.indexOf(endTag);
        }
        String result = "";
        if ( start>=startTag.length() && end>0 ){
        	result = searchDocument.substring(start, end);
        	tagValue.add(result);
        	endPos = end + endTag.length();
        	searchDocument = searchDocument.substring(endPos);
        }
        else
        {
        	// The loop stops at the first pass where a tag is not found. With no occurrences the
        	// list is empty.
        	isFound=false;
        }
        	
        }
        
        return tagValue;
    }

}
