package com.lenovo.service.tablet.livechat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageParser {
    // returns the last "|message:...|" value, or null if there is none
    public static String ParseMessage(String _jsonMessage){  	  
        // Values cannot contain '|'. "|message:hi|x|message:yo|" yields "yo". A null input throws.
        Pattern p=Pattern.compile ("\\|message\\:([^\\|]*)\\|");
        Matcher m=p.matcher( _jsonMessage);   
        String message=null;
        while(m.find()) 
        {  
	      message=m.group(1);  
        } 
        return message;		
		
    }
}
