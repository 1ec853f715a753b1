package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;

import java.security.PublicKey;

/**
 * This interface is implemented by 
 * those classes that can be configured with XML encryption parameters.
 *
 * @see XmlEncParameters
 */
public interface HasXmlEncryptionParameters
{
 
	/**
	 * Gets encryption parameters 
	 * to use when encrypting for a given public key.
	 * 
	 * @param pubKey the public key to associate with the parameters; 
	 *  may be null if no key is available
	 * @return the parameters to use for encryption;
	 *   may be <code>null</code> if such parameters
	 *   are unknown or not appropriate
	 */
	public XmlEncParameters getXmlSecParameters( PublicKey pubKey ); 

}
