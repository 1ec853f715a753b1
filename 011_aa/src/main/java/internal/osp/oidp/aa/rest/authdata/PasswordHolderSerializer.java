/*
 * Writes a PasswordHolder's characters as a JSON string. When the holder is null or its password
 * array is empty, JSON null is written instead.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.ArrayUtil;

import java.io.IOException;

public class PasswordHolderSerializer extends JsonSerializer<PasswordHolder>
{
	public PasswordHolderSerializer() { 
		
	}

	@Override
	public void serialize(PasswordHolder value, JsonGenerator jGen, SerializerProvider provider) throws IOException
	{
		if(value == null || ArrayUtil.isEmpty(value.getPassword()))
		{
			jGen.writeNull();  
			return;
		}
		
		// Writes directly from the char array, using offset 0 and the full length. getPassword is
		// called twice here, so the length it returns must match the array written.
		jGen.writeString(value.getPassword(), 0,value.getPassword().length);
	}
}
