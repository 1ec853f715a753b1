/*
 * Turns the JSON value of a password member into a PasswordHolder. The parser reads the value as a
 * char array, and that array is wrapped in a new holder.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.io.IOException;

public class PasswordHolderDeserializer extends JsonDeserializer<PasswordHolder>
{

	@Override
	public PasswordHolder deserialize(JsonParser jParser, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		// Reading into char[] rather than String gives the characters directly as an array, which
		// is the form the PasswordHolder constructor takes.
		char [] password = jParser.readValueAs(char[].class);
	    
		return new PasswordHolder(password); 
	}

}
