/*
 * Holds security question answers as a map from integer keys to answer strings under the JSON
 * member answers.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

public class SecurityQuestionsAuthData implements IAuthData
{
	private Map<Integer,String> m_answers;	
	
	public SecurityQuestionsAuthData() {

	}

	@JsonProperty("answers")
	public Map<Integer,String> getAnswers() {
		return m_answers;
	}

	@JsonProperty("answers")
	public void setAnswers(Map<Integer,String> answers) {
		m_answers = answers;
	}
	
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		// Reports the ten names "0" through "9", which match the integer map keys as they appear
		// as JSON field names.
		for(int i=0; i<10; i++) {
			out.add(Integer.toString(i));
		}
	}
}
