/*
 * Keeps a verification submission as JSON text. On input, the setter converts the submission node
 * back to text with a writer from ObjectMapperFactory. On output, @JsonRawValue writes that text
 * unquoted, so the submission appears as nested JSON rather than as a quoted string.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import internal.osp.common.json.jackson.ObjectMapperFactory;

import java.util.Collection;

public class VerificationAuthData implements IAuthData
{
	private String m_submissionJson;
	
	public VerificationAuthData(String submissionJson)
	{
		m_submissionJson = submissionJson;
	}
	
	@JsonGetter("submission")
	@JsonRawValue
	public String getSubmissionJson() {
		return m_submissionJson;
	}
	
	@JsonSetter("submission")
	public void setSubmissionJson(JsonNode submission)
	{
		try {
			m_submissionJson = ObjectMapperFactory.newWriterInstance().writeValueAsString(submission);
		} catch (JsonProcessingException e) {
			// Rethrown as an unchecked exception because the setter declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		out.add("submission");
	}
}
