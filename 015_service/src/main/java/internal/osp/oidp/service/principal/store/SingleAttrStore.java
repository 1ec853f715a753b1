package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.configuration.instance.CFGSingleAttrInstanceStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkResult;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.usertrust.UTSConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements a storage system which persists all user instance data in a single, encrypted attribute
 * as a self-describing XML document.
 */
public class SingleAttrStore extends InstanceStoreBase<CFGSingleAttrInstanceStore> {

    private final CryptoProvider m_cryptoHandler;
	
    /**
     * Stored format is "<keyRefId>!<base64 ciphertext>", for example "12!AbC..." for key reference
     * 12.
     */
    private static final String ENCRYPTION_KEY_NID_SEPARATOR = "!";
    

    public SingleAttrStore(final NIDPAuthenticationService service, final CFGSingleAttrInstanceStore config) throws CoreInitializationException {
        super(service, config);
        // All encryption and decryption go through the tenant's provider; without it nothing could
        // be read or written, so construction fails.
        m_cryptoHandler = service.getTenant().getCryptoProvider();
        if (null == m_cryptoHandler) {
            throw new CoreInitializationException("No crypto handler available.");
        }
    }
	
    protected int getEncryptionKeyRefId() {
        return getConfig().getEncryptionKeyRefNId();
    }

    protected CryptoProvider getCryptoHandler() {
        return m_cryptoHandler;
    }
    
    /**
     * Retrieves the instance data for the given principal. If data is not present, an empty instance is created and returned.
     * @param session the session context
     * @param principal the principal to which this instance data is related.
     * @return the instance data associated with the provided principal.
     * @throws CoreExceptionWithOutcome
     */
    protected XmlInstanceData getInstanceData(final NIDPSession session, final NIDPPrincipal principal) throws CoreExceptionWithOutcome {
        final AttributeSourceValue attrValue = getStore().getAttribute(session, principal, getConfig().getAttrName());
        if (null != attrValue && !attrValue.isValueEmpty()) {
            final String instanceDataB64 = attrValue.getDataItemValue();
            final Element element;
            try {
                String instanceDataXml = null;
                int encryptionKeyRefId = -1;
                // The separator counts only within the first four characters, so the key prefix is
                // at most three digits. A later "!" is taken to be part of unencrypted XML.
                int idx = -1 != instanceDataB64.indexOf(ENCRYPTION_KEY_NID_SEPARATOR) && 3 >= instanceDataB64.indexOf(ENCRYPTION_KEY_NID_SEPARATOR) ? instanceDataB64.indexOf(ENCRYPTION_KEY_NID_SEPARATOR) : -1;
                if (-1 != idx) {
                    try {
                        // A non-numeric prefix leaves the id at -1, and the value is then parsed
                        // as plain XML.
                        encryptionKeyRefId = Integer.parseInt(instanceDataB64.substring(0, idx));
                    } catch (NumberFormatException ignore) {
                        
                    }
                    if (-1 != encryptionKeyRefId) {
                        byte[] instanceDataRaw = Base64Util.decode(instanceDataB64.substring(idx + 1));
        
                        // Always use the configured handler. 
                        final byte[] instanceDataXmlRaw = getCryptoHandler().decrypt(instanceDataRaw, encryptionKeyRefId);
                        instanceDataXml = StringUtil.toUTF8String(instanceDataXmlRaw);
                    }
                }
                // At this point instanceDataXml may be null, so just use the instance data as the named node
                if (null == instanceDataXml) {
                    // Values without a valid key prefix are parsed as plain XML text.
                    instanceDataXml = instanceDataB64;
                }
                StringReader sr = new StringReader(instanceDataXml);
                final Document doc = XMLParserPoolInstance.getPool().parse(sr, false);
                element = doc.getDocumentElement();
                // The root must be the UserTrust element in the UTS namespace, or the whole value
                // is treated as corrupt.
                if (!XmlInstanceData.getFactory().matches(element))
                    throw new IllegalStateException("Unknown XML data in attribute.");
                return XmlInstanceData.getFactory().newInstance(element);
            } catch(Throwable t) {
                StackUtil.logThrowable("Error reading user '" + principal.getUserIdentifier() + "' instance store data. Deleting all data.", t, getService().getLogging());
                // Clear the stored attribute and proceed as if nothing is there
                try {
                    // A clear that fails is only logged, so reads still return an empty instance.
                    getStore().setAttribute(session, principal, new AttributeSourceValue(getConfig().getAttrName(), Collections.emptyList()));
                } catch(Throwable tt) {
                    StackUtil.logThrowable("Error clearing user '" + principal.getUserIdentifier() + "' instance store data. Unable to delete all data.", tt, getService().getLogging());
                }
            }
        }
        // Data not present or corrupt
        return new XmlInstanceData();
    }
    
    /**
     * Store the instance data back to the instance data store. This method also performs an encryption step.
     * @param session the session context
     * @param principal the principal to which this instance data is related.
     * @param data the instance data to store
     * @throws CoreExceptionWithOutcome
     */
    protected void putInstanceData(final NIDPSession session, final NIDPPrincipal principal, final XmlInstanceData data) throws CoreExceptionWithOutcome {
        try {         
            // toXml clears and reuses the node-factory document, so call it once per write.
            final Element element = data.toXml();
            final MemoryOutputStream mos = new MemoryOutputStream();
            XMLUtil.toStream(element, mos, true);
            final byte[] instanceDataXMLRaw = mos.toByteArray();
            // Always use the configured handler. 
            byte[] instanceDataEnc = getCryptoHandler().encrypt(instanceDataXMLRaw, getEncryptionKeyRefId());
            StringBuilder builder = new StringBuilder();
            // The prefix is built from the same configured id used for encryption, so the reader
            // can select the matching key.
            builder.append(getConfig().getEncryptionKeyRefNId()).append(ENCRYPTION_KEY_NID_SEPARATOR).append(Base64Util.encode(instanceDataEnc));
            AttributeSinkResult sr = getStore().setAttribute(session, principal, new AttributeSourceValue(getConfig().getAttrName(), builder.toString()));
            
            // Any status other than "OK" fails the write. Known statuses map to specific outcomes
            // and all others map to service failure.
            if (!"OK".equals(sr.getStatus())) {
            	XdasOutcome outcome;
            	switch(sr.getStatus()) {
            	case "NotAuthorized":
            		outcome = XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE;
            		break;
            	case "UnknownUser":
            		outcome = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
            		break;
            	default:
            	    outcome = XdasOutcome.XDAS_OUT_SERVICE_FAILURE;
            	}            		
                throw new CoreExceptionWithOutcome("Error writing instance data for '" + principal.getUserIdentifier() + "'", outcome);           	
            }
        } catch (CoreExceptionWithOutcome e) {
            // Rethrown as is so the mapped outcome is not wrapped as a generic service error.
            throw e;
        } catch(Throwable t) {
            throw new CoreExceptionWithOutcome("Error writing instance data for '" + principal.getUserIdentifier() + "'", XdasOutcome.XDAS_OUT_SERVICE_ERROR, t);
        }
    }
    
    @Override
	public <T extends InstanceData<T>> T readData(final NIDPSession session, final NIDPPrincipal principal, final InstanceDataFactory<T> factory) throws CoreExceptionWithOutcome {
        try (LogMessageBuilder b = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            b.append("Reading user instance data:\n");
            StringUtil.toStringAbbreviatedTerse(b, "User", principal, 1);
            StringUtil.toStringVerbose(b, "Data type", factory.getDataName(), 1);
            
            // Every read loads and decrypts the whole attribute; nothing is cached between calls.
            return getInstanceData(session, principal).getDataItem(factory);
            
        } catch (CoreExceptionWithOutcome e) {
            throw e;
        } catch(CoreException e) {
            // Unexpected. Everything should be an outcome.
            throw new CoreExceptionWithOutcome("Error getting instance data item of type " + factory.getDataName(), XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
	}
	
	@Override
	public void writeData(final NIDPSession session, final NIDPPrincipal principal, final InstanceData<?> data) throws CoreExceptionWithOutcome {
        try (LogMessageBuilder b = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            b.append("Writing user instance data:\n");
            StringUtil.toStringAbbreviatedTerse(b, "User", principal, 1);
            StringUtil.toStringVerbose(b, "Data type", data.getDataName(), 1);
    
            // Load the stored data and replace this item within it
            XmlInstanceData dataObject = getInstanceData(session, principal);
            dataObject.setDataItem(data);
            putInstanceData(session, principal, dataObject);			
        }
        
	}

    @Override
    public <T> void writeData(final NIDPSession session, final NIDPPrincipal principal, final InstanceDataCanMerge<T> data, final boolean doMerge) throws CoreExceptionWithOutcome {
        try (LogMessageBuilder b = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            b.append("Writing user instance data:\n");
            StringUtil.toStringAbbreviatedTerse(b, "User", principal, 1);
            StringUtil.toStringVerbose(b, "Data type", data.getDataName(), 1);
            StringUtil.toStringVerbose(b, "Merge", doMerge, 1);
    
            // Load the stored data; the prior item is merged into the new one if requested
            XmlInstanceData dataObject = getInstanceData(session, principal);
            
            if (doMerge) {
                try {
                    // The prior item, or null when it is absent, is merged into the new object
                    // before that object replaces it.
                    data.merge(dataObject.getDataItem(data.getInstanceFactory()));
                } catch(CoreException e) {
                    // Unexpected. Everything should be an outcome.
                    throw new CoreExceptionWithOutcome("Error getting instance data item of type " + data.getDataName() + " for merge", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
                }
            }
            dataObject.setDataItem(data);
            putInstanceData(session, principal, dataObject);
        }
        
    }

	@Override
	public void removeData(final NIDPSession session, final NIDPPrincipal principal, final InstanceDataFactory<?> factory) throws CoreExceptionWithOutcome {
        try (LogMessageBuilder b = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            b.append("Removing user instance data:\n");
            StringUtil.toStringAbbreviatedTerse(b, "User", principal, 1);
            StringUtil.toStringVerbose(b, "Data type", factory.getDataName(), 1);
            
            // Only write back if the item was actually present
            XmlInstanceData dataObject = getInstanceData(session, principal);
            // Skips the encrypted write when neither a pending element nor a built item existed.
            if (dataObject.removeDataItem(factory)) {
                putInstanceData(session, principal, dataObject);
            }
        }

	}
    
    private static class XmlInstanceData extends XMLBase {
        
        private static final String TAG_NAME = "UserTrust";
        
        private static final XMLBaseFactoryImpl<XmlInstanceData> FACTORY = new XMLBaseFactoryImpl<XmlInstanceData>(UTSConstants.UTS_NS, TAG_NAME) {

            @Override
            public XmlInstanceData newInstance(final Element elem) {
                return new XmlInstanceData(elem);
            }
        };
        
        public static XMLBaseFactoryImpl<XmlInstanceData> getFactory() {
            return FACTORY;
        }
        
        // Data items by data-item type, which is QName
        private final Map<QName, InstanceData<?>> m_dataItems = new TreeMap<>(QName.MATCH_COMPARATOR);
        // Pending node elements which have not been built into data items
        private final Map<QName, Element> m_dataElements = new TreeMap<>(QName.MATCH_COMPARATOR);
        // Factory for new Node elements when they must be assembled
        private final Document m_nodeFactory;
        
        /**
         * Initialize this object to it's empty state.
         */
        public XmlInstanceData() {
            super(TAG_NAME, UTSConstants.UTS_NS);
            m_nodeFactory = XMLUtil.newDocument();
        }
        
        /**
         * Initialize this object from the XML representation provided.
         * @param elem the deserialized XML element representation. The owner document is cached as the node factory.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private XmlInstanceData(final Element elem) {
            super(elem);
            // New elements are created in the parsed document, which toXml later clears and
            // reuses.
            m_nodeFactory = elem.getOwnerDocument();
            for (Element e : (Collection<Element>) (Collection) XMLUtil.getChildElements(elem))
                addDataElement(e);
        }
        
        /**
         * Returns the document used as a node factory
         * @return the document used as a node factory
         */
        protected Document getNodeFactory() {
            return m_nodeFactory;
        }
        
        /**
         * Appends an element to the internal list. These elements represent the unfactored deserialized data items.
         * @param elem the element to append
         */
        protected void addDataElement(Element elem) {
            // A repeated child QName overwrites the earlier element, so only the last one is kept.
            m_dataElements.put(XMLUtil.getQName(elem), elem);
        }
        
        /**
         * Returns the list of data elements, including XML representations of the data items which have been factored.
         * @return the list of data elements.
         */
        protected Collection<? extends Element> getDataElements() {
            final Collection<Element> result = new ArrayList<>();
            //First add the pending "ready to serialize" elements.
            result.addAll(m_dataElements.values());
            //prepare data item elements to be serialized
            for (InstanceData<?> item : m_dataItems.values()) {
                // Built items are serialized after the raw elements, so a rewrite can change the
                // child order.
                result.add(item.toXml(getNodeFactory()));
            }
            return result;
        }
        
        /**
         * Returns the data item named by the given name
         * @param <T> interface item to be produced
         * @param factory the factory used the instance the data
         * @return the instance of the data item with the given nam, or null if not present
         * @throws CoreException if there are any errors deserializing or instantiating the data item
         */
        public <T extends InstanceData<T>> T getDataItem(final InstanceDataFactory<T> factory) throws CoreException {
            T result = null;
            QName qname = factory.getQName();
            
            InstanceData<?> data = m_dataItems.get(qname);
            if (null != data) {
                // Treat an item whose type is inconsistent with the factory as a non-existent data item
                if (factory.isAssignableFrom(data.getClass())) {
                    result = (T) data;
                } else {
                    // Factory and data are not compatible. Remove from the map since this will cause a class-cast exception anytime it is accessed now
                    m_dataItems.remove(qname);
                }
            } else {
                // Was not built yet. At this point we have a factory, so do a lazy factorization
                Element elem = m_dataElements.get(qname);
                if (null != elem) {
                    // The built item is not cached or moved out of m_dataElements, so each read
                    // rebuilds it from XML.
                    result = factory.fromXml(elem);
                }
            }
            return result;
        }
        
        /**
         * Adds (or replaces) the data item in the list of data items.
         * @param data the instance data to apply
         */
        public void setDataItem(final InstanceData<?> data) {
            QName qname = data.getXmlName();
            // The raw element is dropped so the item is not serialized twice under the same QName.
            m_dataElements.remove(qname);
            m_dataItems.put(qname, data);
        }
        
        /**
         * Removes a data item from the list of data elements and the internal collection used to keep constructed objects in memory.
         * @param factory the factory of the item to remove
         * @return true if the item existed, otherwise false
         */
        public boolean removeDataItem(final InstanceDataFactory<?> factory) {
            QName qname = factory.getQName();
            boolean updated = (null != m_dataElements.remove(qname));
            // Non-short-circuit | so both maps are always cleared.
            return m_dataItems.remove(qname) != null | updated;
        }
        
        /**
         * Creates an XML representation of this object
         * @return a new XML representation of this object
         */
        public Element toXml() {
        	// Children of the shared document are removed first; otherwise the new root would be a
        	// second document element.
        	XMLUtil.removeChildren(getNodeFactory());
            return append(getNodeFactory());
        }
        
        /**
         * Overridden to add data elements
         */
        @Override
        public Element createElement(Document doc) {
            Element e = super.createElement(doc);
            for (Element elem : getDataElements()) {
                e.appendChild(elem);
            }
            return e;
        }
        
        @Override
        public StringBuilder buildString(StringBuilder sb, int verboseLevel) {
            return super.buildString(sb, verboseLevel);
        }
    }

}
