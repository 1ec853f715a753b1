/*
 * Works out the XML Encryption settings used when encrypting for a trusted provider. The
 * constructor fixes the content encryption algorithm and the key identification once, using the
 * configuration first and subclass defaults second. For each recipient public key,
 * getXmlSecParameters merges the configuration values for that key's algorithm with the defaults
 * below. Subclass defaults are called while the superclass is still being built, so they cannot
 * rely on fields that the subclass constructor sets.
 */
package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.CFGEncryptingProtocol;
import internal.osp.oidp.configuration.protocol.CFGSigningProtocol;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.security.PublicKey;
import java.util.Properties;

public abstract class TrustedProviderEncryptingProtocol
        <C extends CFGSigningProtocol & CFGEncryptingProtocol,
                AS extends CFGAccessSettings<AS, ATS>, 
                AI extends CFGAccessSettings<AI, ATI>, 
                ATS extends CFGAttributeBase<ATS>, 
                ATI extends CFGAttributeBase<ATI>>
        extends TrustedProviderProtocol<C, AS, AI, ATS, ATI> 
        implements HasXmlEncryptionParameters
{
    protected TrustedProviderEncryptingProtocol(NIDPAuthenticationService service, C config, Properties properties)
    {
        super(service, config, properties);
        String contentEncryptionAlgorithm = config.getContentEncryptionAlgorithm();
        // The configured algorithm is replaced only when StringUtil.isDefined rejects it, and the
        // subclass default is then used as it is.
        if ( !StringUtil.isDefined(contentEncryptionAlgorithm) )
            contentEncryptionAlgorithm = getDefaultContentEncryptionAlgorithm();
        m_contentEncryptionAlgorithm = contentEncryptionAlgorithm;

        XmlKeyIdentification encryptionKeyIdentification = config.getEncryptionKeyIdentification();
        // A null or DEFAULT value counts as not configured. If the subclass default is also null
        // or DEFAULT, NONE is stored, so the field never ends up null or DEFAULT.
        if ( encryptionKeyIdentification == null  || encryptionKeyIdentification == XmlKeyIdentification.DEFAULT )
        {
            encryptionKeyIdentification = getDefaultEncryptionKeyIdentification();
            if ( encryptionKeyIdentification == null || encryptionKeyIdentification == XmlKeyIdentification.DEFAULT )
                encryptionKeyIdentification = XmlKeyIdentification.NONE;
        }
        m_encryptionKeyIdentification = encryptionKeyIdentification;
    }

    /**
     * Used only when the configuration names no key management algorithm for the key's algorithm.
     */
    protected abstract String getDefaultKeyManagementAlgorithm(PublicKey key);

    public String getDefaultKeyManagementDigestMethod(String keyManagementAlgorithm)
    {
        // Only xmlenc11 RSA-OAEP gets a default digest, which is SHA-256. Any other URI returns
        // null, and so does null, because equalsIgnoreCase is called on the literal.
        if ( "http://www.w3.org/2009/xmlenc11#rsa-oaep".equalsIgnoreCase(keyManagementAlgorithm) )
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        else
            return null;
    }

    public String getDefaultKeyManagementMGF(String keyManagementAlgorithm)
    {
        // Matches the digest default: RSA-OAEP gets MGF1 with SHA-256, and every other algorithm
        // gets null.
        if ( "http://www.w3.org/2009/xmlenc11#rsa-oaep".equalsIgnoreCase(keyManagementAlgorithm) )
            return "http://www.w3.org/2009/xmlenc11#mgf1sha256";
        else
            return null;
    }

    public byte[] getDefaultKeyManagementOAEPparams(String keyManagementAlgorithm)
    {
        // No OAEP parameters are ever supplied by default.
        return null;
    }

    protected abstract String getDefaultContentEncryptionAlgorithm();
    protected abstract XmlKeyIdentification getDefaultEncryptionKeyIdentification();

    @Override
    public XmlEncParameters getXmlSecParameters(PublicKey key)
    {
        // Every configuration lookup is keyed by the key's JCA algorithm name, such as "RSA", so
        // key must not be null.
        String keyManagementAlgorithm = getConfig().getKeyManagementAlgorithm(key.getAlgorithm());
        if ( !StringUtil.isDefined(keyManagementAlgorithm) )
            keyManagementAlgorithm = getDefaultKeyManagementAlgorithm(key);

        String keyManagementDigestMethod = getConfig().getDigestMethod(key.getAlgorithm());
        String keyManagementMGF = getConfig().getMGF(key.getAlgorithm());
        byte[] keyManagementOAEPparams = getConfig().getOAEPparams(key.getAlgorithm());

        // Defaults come from the resolved key management algorithm. For example, if the config
        // names xmlenc11 rsa-oaep but gives no digest or MGF, the result is sha256 and mgf1sha256.
        if ( !StringUtil.isDefined(keyManagementDigestMethod) )
            keyManagementDigestMethod = getDefaultKeyManagementDigestMethod(keyManagementAlgorithm);
        if ( !StringUtil.isDefined(keyManagementMGF) )
            keyManagementMGF = getDefaultKeyManagementMGF(keyManagementAlgorithm);
        // OAEP parameters are checked only for null, because they are bytes and not a string.
        if ( keyManagementOAEPparams == null )
            keyManagementOAEPparams = getDefaultKeyManagementOAEPparams(keyManagementAlgorithm);


        // The encrypted key is always placed as a descendant of the encrypted data.
        return new XmlEncParameters(
                keyManagementAlgorithm,
                m_contentEncryptionAlgorithm,
                new XmlEncParameters.KeyManagementParameters(keyManagementDigestMethod, keyManagementMGF, keyManagementOAEPparams),
                getEncryptionKeyIdentification(),
                XmlEncryptedKeyPlacement.DESCENDANT);
    }

    /**
     * After construction this is never null or DEFAULT.
     */
    public XmlKeyIdentification getEncryptionKeyIdentification()
    {
        return m_encryptionKeyIdentification;
    }

    private final String m_contentEncryptionAlgorithm;
    private final XmlKeyIdentification m_encryptionKeyIdentification;
}
