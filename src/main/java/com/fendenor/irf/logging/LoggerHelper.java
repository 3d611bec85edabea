package com.fendenor.irf.logging;


/**
 * Helper class to supply utility methods related to logging
 * 
 *
 */
public class LoggerHelper {
	/**
	 * Created when the class loads, which runs the one-time product setup if no logger was built
	 * before.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerHelper.class);
	
	/**
	 * A helper method to turn a request into a form suitable for logging
	 * The method uses character ',' to split the parameter into pieces and check for the password.
	 * If there are at least 3 parts after splitting,
	 *  and password is provided, i.e. there is text after the first '/' character of the third part,
	 *   the value is replaced with ******
	 *   
	 *   If the any of the above is not valid, the method will not touch the string
	 * 
	 * @param t24Request
	 * 		the t24 request that may contain the credentials
	 * @return
	 * 		the value suitable for logging
	 */
	public static String format(String t24Request){
		int INDEX_HEADER_VALUE = 2;
		int INDEX_PASSWORD = 1;
		
		try{
			//return the direct string if the parameter is invalid
			if(t24Request == null || t24Request.isEmpty()) return t24Request;
			
			//split the request into its comma separated parts
			String delimiterArray[] = t24Request.split(",");

			//if any parameter is missing, return the direct value
			if (delimiterArray.length < INDEX_HEADER_VALUE + 1) {
				return t24Request;
			}

			//the third part holds the credentials separated by character '/'
			String array[] = delimiterArray[2].split("/");
			
			//if username or password is not provided, the '/' character will not be present and thus the parts of the array will be less than 2
			if (array.length < INDEX_PASSWORD + 1) {
				return t24Request;
			}

			//get the password
			String password = array[INDEX_PASSWORD];
			
			//if password is null or empty, the direct string can be returned for logging
			if (null == password || password.isEmpty())
				return t24Request;

			//the password is the second component of the third parameter which is important when logging
			int at = delimiterArray[0].length() + delimiterArray[1].length() + array[0].length() + 3;
			return t24Request.substring(0, at) + "******" + t24Request.substring(at + password.length());
		}catch(Exception e){
			// On any failure the message is logged as a warning and the request is returned
			// unchanged.
			logger.warn(e.getMessage());
		}
		
		return t24Request;
	}
}
