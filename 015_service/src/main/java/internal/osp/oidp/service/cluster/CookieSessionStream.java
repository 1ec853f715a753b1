package internal.osp.oidp.service.cluster;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.zip.Flate;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.framework.configuration.schema.base.HasCookieSameSite;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.OIDPRequestContext;
import internal.osp.oidp.service.session.NIDPSession;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CookieSessionStream
	implements HasBuildString
	{
	// General constants
	private static final int MAXIMUM_COOKIE_COUNT = 36; // Range of an ASCII alpha-numeric single digit
	private static final int DEFAULT_COOKIE_COUNT = 20;

	private static final int MINIMUM_COOKIE_CHARACTER_COUNT = 150;
	private static final int DEFAULT_COOKIE_CHARACTER_COUNT = 3900;

	private static final int INITIAL_COOKIE_SECTION_COUNT = 7;
	private static final int NON_INITIAL_COOKIE_SECTION_COUNT = 2;

	private static final String PART_SEPARATOR = "-";
	private static final String SECTION_TERMINATOR = "!";

	// Encoding constants
	private static final char TO_BE_REPLACED_CHAR = '=';
	private static final char REPLACEMENT_CHAR = '~';

	private static final int HOUSEKEEPING_SECTION_BYTE_LENGTH = 2;

	// Session cookie format versions
	public static final int VERSION_200 = 200;
	public static final int VERSION_300 = 300;

	public static final int CURRENT_VERSION = VERSION_300;

	// Attribute keys
	private static final String COOKIE_COUNT_KEY = CookieSessionStream.class.getSimpleName() + ".cc";

	// Component parts
	private static final int PRE_300_CONSTANT_SECTION_PART_COUNT = 4;
	private static final int PRE_300_SECURE_RANDOM_CHARACTER_COUNT = 30;

	private static final int CONSTANT_SECTION_PART_COUNT = 3;

	private static final int RANDOM_OCTETS_COUNT = 8;

	// The session cookie format version
	private int m_version;

	// Random string included in version 200 cookies
	private String m_secureRandom;

	// Hashed reference to the server on which the cookie was generated
	private String m_machineSpecifier;

	// Based on the time in milliseconds (modulo one minute) at which the cookie was generated
	private String m_sequencer;

	// Sentinel values
	private static final int UNKNOWN_COOKIE_COUNT = -1;
	private static final String UNKNOWN_INSTANCE_IDENTIFIER = null;

	// The instance identifier
	// The same value is carried in every cookie of the set and checked when the set is reassembled
	private String m_instanceId = UNKNOWN_INSTANCE_IDENTIFIER;

	// The payload
	private byte[] m_payload;

	// Tunable
	private static int g_maxCookies = DEFAULT_COOKIE_COUNT;
	private static int g_maxCookieCharCount = DEFAULT_COOKIE_CHARACTER_COUNT;

	private static final int HMAC_IDX = 0;
	private static final int PAYLOAD_IDX = 1;

	/**
	 * Parsing constructor.
	 *
	 * @param service
	 * @throws CoreRequestException
	 */
	public CookieSessionStream(NIDPAuthenticationService service)
		throws CoreRequestException
		{
		// The parsing constructor rebuilds a session from the request cookies named by the prefix
		// plus an index. The initial cookie holds seven '!'-terminated sections: constant, count,
		// instance identifier, encryption key reference, HMAC key reference, HMAC and data. Every
		// later cookie holds two: instance identifier and data.
		OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
		String cookieNamePrefix = OIDPRequestContext.getCookieName();
		Collection<Cookie> originatingCookies = threadLocal.getRequestCookies(cookieNamePrefix);

		// Parse any old cookies from the request
		if (CollectionUtil.isEmpty(originatingCookies))
			{
			// The count is recorded as zero before throwing, so a later apply() in the same
			// request sees a known count and does not fall back to guessing.
			setCookieCount(0);

			// No session cookies present
			throw new NoSessionCookieException("No session cookies included in the request");
			}
		else if (originatingCookies.size() > 1)
			{
			// Create a temp list to manage all the cookies
			List<Cookie> originatingCookieList = new ArrayList<Cookie>(originatingCookies);

			// Sort the cookies using the cookie names as hints
			originatingCookieList.sort(new CookieSorter(cookieNamePrefix));

			// Iterate backwards and discard trailing undefined cookies
			for (ListIterator<Cookie> cookieIter = originatingCookieList.listIterator(originatingCookieList.size());
				 cookieIter.hasPrevious();
				)
				{
				Cookie originatingCookie = cookieIter.previous();
				if (!StringUtil.isDefined(originatingCookie.getValue()))
					cookieIter.remove();
				else
					break; // Stop at the last defined cookie
				}

			originatingCookies = originatingCookieList;
			}
		else if (!StringUtil.isDefined(CollectionUtil.getFirst(originatingCookies).getValue()))
			{
			// A single undefined cookie counts as no cookies
			originatingCookies = Collections.emptyList();
			}

		try
			{
			// Locate the initial cookie
			Iterator<Cookie> originatingCookieIter = originatingCookies.iterator();
			// The first cookie after sorting is taken as the initial one, whatever its name index
			// is.
			Cookie initialCookie = originatingCookieIter.hasNext() ? originatingCookieIter.next() : null;

			// Can't find initial cookie
			if (null == initialCookie)
				throw new NoSessionCookieException("Initial cookie not found: " + cookieNamePrefix + "0");

			StringTokenizer tokenizer = new StringTokenizer(initialCookie.getValue(), CookieSessionStream.SECTION_TERMINATOR, false);

			// Initial section
			String constantSection;
			String countSection;
			String instanceIdentifierSection;
			String encryptionSymmetricKeyRefSection;
			String hmacSymmetricKeyRefSection;
			String hmacSection;
			String dataSection;

			// StringTokenizer drops empty tokens, so an empty section shifts the count and is
			// rejected here rather than being read as blank.
			if (CookieSessionStream.INITIAL_COOKIE_SECTION_COUNT == tokenizer.countTokens())
				{
				constantSection = tokenizer.nextToken();
				countSection = tokenizer.nextToken();
				instanceIdentifierSection = tokenizer.nextToken();
				encryptionSymmetricKeyRefSection = tokenizer.nextToken();
				hmacSymmetricKeyRefSection = tokenizer.nextToken();
				hmacSection = tokenizer.nextToken();
				dataSection = tokenizer.nextToken();
				}
			else
				throw new MalformedSessionCookieException("Invalid number of sections in the initial cookie: " + tokenizer.countTokens());

			tokenizer = new StringTokenizer(constantSection, CookieSessionStream.PART_SEPARATOR, false);

			// Split the constant section into its component parts
			switch (tokenizer.countTokens())
				{
				// Four parts means version 200, which carries an extra secure random part. Only
				// version 200 is accepted in this layout.
				case CookieSessionStream.PRE_300_CONSTANT_SECTION_PART_COUNT:
					{
					String versionSection = tokenizer.nextToken();

					setVersion(versionSection);

					if (getVersion() != VERSION_200)
						throw new MalformedSessionCookieException("Unrecognized session cookie version");

					String secureRandom = tokenizer.nextToken();
					String machineSpecifierSection = tokenizer.nextToken();

					setSecureRandom(secureRandom);
					setMachineSpecifier(machineSpecifierSection);
					break;
					}

				// Three parts means version 300. Exactly that version is accepted; a higher value
				// is rejected as well.
				case CookieSessionStream.CONSTANT_SECTION_PART_COUNT:
					{
					String versionSection = tokenizer.nextToken();

					setVersion(versionSection);

					if ((getVersion() < VERSION_300) || (getVersion() > VERSION_300))
						throw new MalformedSessionCookieException("Unrecognized session cookie version");

					String machineSpecifierSection = tokenizer.nextToken();

					setMachineSpecifier(machineSpecifierSection);
					break;
					}

				default:
					{
					throw new MalformedSessionCookieException("Invalid number of parts in the initial cookie constant section: " + tokenizer.countTokens());
					}
				}

			// In both layouts the sequencer is the last remaining part of the constant section.
			String sequencerSection = tokenizer.nextToken();
			setSequencer(sequencerSection);

			// Initial cookie parameters
			setCookieCount(Integer.parseInt(countSection, 36));
			setInstanceId(instanceIdentifierSection);

			// Validate cookie count
			int cookieCount = getCookieCount();

			// These checks run only when both the count and the instance identifier were actually
			// read.
			if ((CookieSessionStream.UNKNOWN_COOKIE_COUNT != cookieCount) && (CookieSessionStream.UNKNOWN_INSTANCE_IDENTIFIER != getInstanceId()))
				{
				// A count outside 0..MAXIMUM_COOKIE_COUNT is rejected before it is compared with
				// the number of cookies received.
				if ((0 > cookieCount) || (CookieSessionStream.MAXIMUM_COOKIE_COUNT < cookieCount))
					throw new SessionCookieLimitsOverrunException("Invalid cookie count: " + cookieCount);

				// Check for missing cookies
				if (originatingCookies.size() < cookieCount)
					throw new NoSessionCookieException("Missing at least one cookie starting at index " + (cookieCount - originatingCookies.size()));
				}

			// Compile the string version of the HMAC and session tokens
			StringBuilder sb = new StringBuilder(1024);

			sb.append(dataSection);

			// Collect the data of the remaining cookies and check each one's instance identifier
			for (int idx = 1; originatingCookieIter.hasNext(); ++idx)
				{
				Cookie cookie = originatingCookieIter.next();
				StringTokenizer st = new StringTokenizer(cookie.getValue(), CookieSessionStream.SECTION_TERMINATOR, false);

				// Each non-initial cookie has an instance identifier and a section of the encrypted data
				if (CookieSessionStream.NON_INITIAL_COOKIE_SECTION_COUNT != st.countTokens())
					throw new MalformedSessionCookieException("Invalid number of sections in a non-initial cookie: " + st.countTokens());

				String cookieInstanceId = st.nextToken();
				String data = st.nextToken();

				if (!getInstanceId().equals(cookieInstanceId))
					throw new MalformedSessionCookieException("Instance identifier mismatch: initial: " + getInstanceId() + ", cookie #" + idx + ": " + cookieInstanceId);

				if (null != data)
					sb.append(data);
				}

			// Now that the cookie parts are collected into a string, verify the hmac and decrypt the payload
			HmacAlgorithm hmacAlgorithm = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMacAlgorithm();
			// '~' is turned back into '=' before decoding, reversing the replacement made in
			// toEncoded.
			byte[] hmac = Base64Util.decode(hmacSection, Base64Util.EncoderType.Basic, '~', '=');

			// Recover the payload
			setPayload(fromEncoded(service.getTenant().getCryptoProvider(), sb.toString(), hmac, Integer.parseInt(encryptionSymmetricKeyRefSection), Integer.parseInt(hmacSymmetricKeyRefSection), hmacAlgorithm, getVersion()));
			}
		catch (NumberFormatException e)
			{
			// Regard as a tampered cookie in the standard way
			throw new TamperedSessionCookieException(service, Level.SEVERE, OSPRequestContext.getThreadLocal().getLocale());
			}
		}

	/**
	 * Generation constructor.
	 * 
	 * @param secureRandom
	 * @param machineSpecifier
	 * @param sequencer
	 * @param version
	 * @param payload
	 */
	private CookieSessionStream(String secureRandom, String machineSpecifier, String sequencer, int version, byte[] payload)
		{
		setVersion(version);
		setSecureRandom(secureRandom);
		setMachineSpecifier(machineSpecifier);
		setSequencer(sequencer);

		setPayload(payload);
		}

	/**
	 * Generation constructor.
	 * 
	 * @param machineSpecifier
	 * @param sequencer
	 * @param version
	 * @param payload
	 */
	private CookieSessionStream(String machineSpecifier, String sequencer, int version, byte[] payload)
		{
		setVersion(version);
		setMachineSpecifier(machineSpecifier);
		setSequencer(sequencer);

		setPayload(payload);
		}

	/**
	 * Method getPayload.
	 * @return byte[]
	 */
	public byte[] getPayload()
		{
		return m_payload;
		}

	/**
	 * Method setPayload.
	 * @param value byte[]
	 */
	public void setPayload(byte[] value)
		{
		// The array is stored as given; no copy is made here.
		m_payload = value;
		}

	/**
	 * Method setMaxCookies.
	 * @param count
	 */
	public static void setMaxCookies(int count)
		{
		// The limit is capped at 36 because the count must fit in one base-36 digit. It has no
		// lower floor.
		if (count > CookieSessionStream.MAXIMUM_COOKIE_COUNT)
			count = CookieSessionStream.MAXIMUM_COOKIE_COUNT;

		g_maxCookies = count;
		}

	/**
	 * Method setMaxCookieCharCount.
	 * @param count
	 */
	public static void setMaxCookieCharCount(int count)
		{
		// The floor of 150 characters leaves room for the initial cookie's header sections before
		// any payload data.
		if (count < CookieSessionStream.MINIMUM_COOKIE_CHARACTER_COUNT)
			count = CookieSessionStream.MINIMUM_COOKIE_CHARACTER_COUNT;

		g_maxCookieCharCount = count;
		}

	/**
	 * Method generate.
	 * @param xml String
	 * @return CookieSessionStream
	 */
	public static CookieSessionStream generate(String xml)
		{
		// This builds a version 200 stream. Thirty random bytes Base64-encode to 40 characters, so
		// normally no '=' padding appears; the trim below only matters if the encoder adds any.
		// The result is upper-cased.
		byte[] secureRandomBytes = new byte[CookieSessionStream.PRE_300_SECURE_RANDOM_CHARACTER_COUNT];

		RandomUtil.fillWithRandom(secureRandomBytes);

		OSPContext context = OSPContext.getOSPContext();
		String secureRandom = Base64Util.encode(secureRandomBytes).toUpperCase();
		if (secureRandom.charAt(secureRandom.length() - 1) == '=')
			{
			// Trim trailing '=' padding
			StringBuilder sb = new StringBuilder(secureRandom);
			while (sb.charAt(sb.length() - 1) == '=')
				sb.setLength(sb.length() - 1);
			secureRandom = sb.toString();
			}
		// Both generate paths fall back from the device id to the first web app context path, then
		// to "OSP". This keeps the hash input non-null.
		String deviceId = context.getDeviceId();

		if (null == deviceId)
			{
			deviceId = CollectionUtil.getFirst(context.getWebAppContextPath());

			if (deviceId == null)
				deviceId = "OSP";
			}

		// Hex hash of the device id, used as an identifier only
		String machineSpecifierTruncated = Integer.toHexString(deviceId.hashCode()).toUpperCase();

		// The sequencer is the millisecond within the current minute, in upper-case hex. For
		// example, 45123 ms gives "B043".
		String sequencer = Integer.toHexString((int) (System.currentTimeMillis() % 60000L)).toUpperCase();

		return new CookieSessionStream(secureRandom, machineSpecifierTruncated, sequencer, VERSION_200, StringUtil.toUTF8Bytes(xml));
		}

	/**
	 * Method generate.
	 * @param payload byte[]
	 * @return CookieSessionStream
	 */
	public static CookieSessionStream generate(byte[] payload)
		{
		// New streams default to the current format, version 300.
		return generate(payload, VERSION_300);
		}

	/**
	 * Method generate.
	 * @param payload byte[]
	 * @param version int
	 * @return CookieSessionStream
	 */
	public static CookieSessionStream generate(byte[] payload, int version)
		{
		OSPContext context = OSPContext.getOSPContext();
		String deviceId = context.getDeviceId();

		if (null == deviceId)
			{
			deviceId = CollectionUtil.getFirst(context.getWebAppContextPath());

			if (deviceId == null)
				deviceId = "OSP";
			}

		// Hex hash of the device id, used as an identifier only
		String machineSpecifierTruncated = Integer.toHexString(deviceId.hashCode()).toUpperCase();

		String sequencer = Integer.toHexString((int) (System.currentTimeMillis() % 60000L)).toUpperCase();

		return new CookieSessionStream(machineSpecifierTruncated, sequencer, version, payload);
		}

	/**
	 * Method apply.
	 * @param service NIDPAuthenticationService
	 * @param builder LogMessageBuilder
	 * @param indent int
	 * @throws CoreRequestException
	 */
	public void apply(NIDPAuthenticationService service, LogMessageBuilder builder, int indent)
		throws CoreRequestException
		{
		// Writes the partitioned values as cookies named prefix+0, prefix+1, and so on. It then
		// clears higher indexes that an earlier, longer set may have left behind.
		OSPRequestContext context = OSPRequestContext.getThreadLocal();

		StringUtil.labelTerse(builder, "Set session cookie(s)", indent);

		// Output cookies
		Collection<? extends String> cookieValues = partitionPayload(service, builder, indent + 1);

		String cookieName = OIDPRequestContext.getCookieName();

		CookieSameSite sameSite = getSameSite(service);

		int len = 0;

		for (Iterator<? extends String> iter = cookieValues.iterator(); iter.hasNext(); ++len)
			{
			String cookieValue = iter.next();
			String indexedCookieName = cookieName + len;

			if (builder.isDebugMode() && builder.isLoggableVerbose())
				{
				StringUtil.labelVerbose(builder, "Cookie", indent + 1);
				StringUtil.toStringVerbose(builder, "Size", cookieValue.length(), indent + 2);
				StringUtil.toStringVerbose(builder, indexedCookieName, cookieValue, indent + 2);
				}
			else
				StringUtil.toStringEllipsisTerse(builder, indexedCookieName, cookieValue, 1);

			// Passing -1 for the age makes these per-browser-session cookies, with SameSite
			// applied per browser.
			HasCookieSameSite.setSameSite(context.setResponseCookie(indexedCookieName, cookieValue, service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getCookiePath(), -1, -1), sameSite, context.getBrowser());
			}

		int formerLen = cookieValues.size();
		// This reads the count recorded earlier in this request, either by parsing or by a
		// previous apply(). It is UNKNOWN_COOKIE_COUNT if neither happened.
		int latentLen = getCookieCount();

		// In case the current length of cookies ends up being shorter than an earlier session length; clear out any leftover cookies
		if (CookieSessionStream.UNKNOWN_COOKIE_COUNT == latentLen)
			{
			// Previous count unknown: clear up to two extra cookies
			latentLen = Math.min(CookieSessionStream.MAXIMUM_COOKIE_COUNT - 1, formerLen + CookieSessionStream.NON_INITIAL_COOKIE_SECTION_COUNT);
			}

		// Delete only if older session cookies may remain
		if (len < latentLen)
			{
			StringUtil.labelVerbose(builder, "Clear old session cookies", indent + 1);

			for (int idx = formerLen; idx < latentLen; ++idx)
				{
				String indexedCookieName = cookieName + idx;
				StringUtil.messageVerbose(builder, indexedCookieName, indent + 2);
				// An empty value with age 0 deletes the stale cookie in the browser.
				OSPRequestContext.getThreadLocal().setResponseCookie(indexedCookieName, "", service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getCookiePath(), 0, -1);
				}
			}

		// Record how many cookies were created
		setCookieCount(cookieValues.size());
		}

	/**
	 * Method cleanCookies.
	 */
	public static void cleanCookies()
		{
		OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
		String cookieName = OIDPRequestContext.getCookieName();

		NIDPAuthenticationService service = (NIDPAuthenticationService) threadLocal.getService();
		String cookiePath = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getCookiePath();

		// Delete old cookies
		for (int idx = 0; idx < CookieSessionStream.MAXIMUM_COOKIE_COUNT; ++idx)
			{
			threadLocal.deleteCookie(cookieName + idx, cookiePath);
			}
		}

	/**
	 * Method getSameSite.
	 * @param service NIDPAuthenticationService
	 * @return CookieSameSite
	 */
	public static CookieSameSite getSameSite(NIDPAuthenticationService service)
		{
		CookieSameSite sameSiteConfigured = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getCookieSameSite();
		CookieSameSite sameSite = sameSiteConfigured;

		// Fall back to NONE when neither the cluster cookie nor the request interface specifies a value
		if (CookieSameSite.DEFAULT == sameSiteConfigured)
			{
			OSPRequestContext context = OSPRequestContext.getThreadLocal();
			CFGOHTTPInterface httpInterface = context.getRequestInterface();

			if (httpInterface == null)
				sameSite = CookieSameSite.NONE;
			else
				{
				// Unless the interface has a specific setting
				if (CookieSameSite.DEFAULT == httpInterface.getCookieSameSite())
					sameSite = CookieSameSite.NONE;
				}
			}

		return sameSite;
		}

	/**
	 * Method toEncoded.
	 * @param service NIDPAuthenticationService
	 * @param provider CryptoProvider
	 * @param payload byte[]
	 * @param enckeyRef int
	 * @param hmacKeyRef int
	 * @param hmacAlgorithm HmacAlgorithm
	 * @param version int
	 * @param builder LogMessageBuilder
	 * @param indent int
	 * @return String[]
	 * @throws IOException
	 * @throws NoSuchKeyException
	 * @throws CryptoException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	private static String[] toEncoded(NIDPAuthenticationService service, CryptoProvider provider, byte[] payload, int enckeyRef, int hmacKeyRef, HmacAlgorithm hmacAlgorithm, int version, LogMessageBuilder builder, int indent)
		throws IOException, NoSuchKeyException, CryptoException, InvalidKeyException, NoSuchAlgorithmException
		{
		byte[] buffer;
		int compressedLength;

		// Versions before 300 use GZIP with no random prefix. Version 300 uses Flate with an
		// 8-octet random prefix. fromEncoded must mirror this choice exactly.
		if (version < VERSION_300)
			{
			// Compress with GZIP
			try (MemoryOutputStream mos = new MemoryOutputStream(payload.length);
			     GZIPOutputStream os = new GZIPOutputStream(mos))
				{
				os.write(payload, 0, payload.length);

				os.finish();

				buffer = mos.toByteArray();
				compressedLength = buffer.length;
				}
			}
		else
			{
			// Deflate
			buffer = Flate.deflate(payload);
			compressedLength = buffer.length;

			// Prefix the compressed data with 8 random octets
			byte[] octets = new byte[RANDOM_OCTETS_COUNT];
			RandomUtil.fillWithRandom(octets);

			byte[] temp = new byte[buffer.length + octets.length];
			System.arraycopy(octets, 0, temp, 0, octets.length);
			System.arraycopy(buffer, 0, temp, octets.length, buffer.length);
			buffer = temp;
			}

		// Encrypt
		buffer = provider.encrypt(buffer, enckeyRef);
		int encrypedLength = buffer.length;

		// Sign the compressed, encrypted session
		byte[] hmac = provider.sign(buffer, hmacKeyRef, hmacAlgorithm);

		// '=' is replaced by '~' in both encodings, so the Base64 text never contains '='.
		String[] returnValue = new String[] { Base64Util.encode(hmac, Base64Util.EncoderType.Basic, '=', '~'), Base64Util.encode(buffer, Base64Util.EncoderType.Basic, '=', '~') };

		if (NIDPSession.isLogSession(service))
			{
			StringUtil.labelDebug(builder, "Session cookie", indent);
			StringUtil.labelDebug(builder, "Payload size", indent + 1);
			StringUtil.toStringDebug(builder, "Uncompressed", payload.length, indent + 2);
			StringUtil.toStringDebug(builder, "  Compressed", compressedLength, indent + 2);
			StringUtil.toStringDebug(builder, "   Encrypted", encrypedLength, indent + 2);
			StringUtil.labelDebug(builder, "Cookie data size", indent + 1);
			StringUtil.toStringDebug(builder, "Base64 HMAC size", returnValue[HMAC_IDX].length(), indent + 2);
			StringUtil.toStringDebug(builder, "Base64 payload size", returnValue[PAYLOAD_IDX].length(), indent + 2);
			}

		return returnValue;
		}

	/**
	 * Method fromEncoded.
	 * @param provider CryptoProvider
	 * @param encoded String
	 * @param hmac byte[]
	 * @param enckeyRef int
	 * @param hmacKeyRef int
	 * @param hmacAlgorithm HmacAlgorithm
	 * @param version int
	 * @return byte[]
	 * @throws CoreRequestException
	 */
	private static byte[] fromEncoded(CryptoProvider provider, String encoded, byte[] hmac, int enckeyRef, int hmacKeyRef, HmacAlgorithm hmacAlgorithm, int version)
		throws CoreRequestException
		{
		byte[] buffer;

		// Recover the encrypted part
		byte[] data = Base64Util.decode(encoded, Base64Util.EncoderType.Basic, '~', '=');

		// Check hmac
		try
			{
			// The signature is checked before decryption; a mismatch is reported as tampering, not
			// as a decode error.
			if (!provider.validateSignature(data, hmac, hmacKeyRef, hmacAlgorithm))
				throw new TamperedSessionCookieException((NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService(), Level.SEVERE, OSPRequestContext.getThreadLocal().getLocale());

			// Decrypt
			buffer = provider.decrypt(data, enckeyRef);

			if (version >= VERSION_300)
				{
				// Strip off the 8 random octets
				byte[] temp = new byte[buffer.length - RANDOM_OCTETS_COUNT];
				System.arraycopy(buffer, RANDOM_OCTETS_COUNT, temp, 0, temp.length);
				buffer = temp;
				}

			if (version < VERSION_300)
				{
				// Inflate
				try (MemoryOutputStream mos = new MemoryOutputStream(buffer.length * 2);
					 GZIPInputStream is = new GZIPInputStream(new MemoryInputStream(buffer)))
					{
					FileUtil.readAll(mos, is);
					buffer = mos.toByteArray();
					}
				}
			else
				buffer = Flate.inflate(buffer);
			}
		catch (GeneralSecurityException | IOException e)
			{
			// Crypto and decompression failures are wrapped in a general request exception, unlike
			// a signature mismatch.
			throw new CoreRequestException(e);
			}

		return buffer;
		}

	/**
	 * Method partitionPayload.
	 * @param service NIDPAuthenticationService
	 * @param builder LogMessageBuilder
	 * @param indent int
	 * @return Collection<? extends String>
	 * @throws CoreRequestException
	 */
	public Collection<? extends String> partitionPayload(NIDPAuthenticationService service, LogMessageBuilder builder, int indent)
		throws CoreRequestException
		{
		int enckeyRef = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getEncSymmetricKeyRefNId();
		int hmacKeyRef = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMACSymmetricKeyRefNId();
		HmacAlgorithm hmacAlgorithm = service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMacAlgorithm();

		// Serialize the payload
		String[] hmacAndPayloadStrings;

		try
			{
			// Serialization uses the currently configured key references. These are written into
			// the cookie so a reader can pick the right keys.
			hmacAndPayloadStrings = toEncoded(service, service.getTenant().getCryptoProvider(), getPayload(), enckeyRef, hmacKeyRef, hmacAlgorithm, getVersion(), builder, indent);
			}
		catch (NoSuchKeyException | InvalidKeyException | CryptoException | NoSuchAlgorithmException | IOException e1)
			{
			throw new CoreRequestException("Unexpected error serializing session", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e1);
			}

		StringBuilder payloadStringBuilder = new StringBuilder(hmacAndPayloadStrings[PAYLOAD_IDX]);

		// Generate a new instance identifier for this cookie set
		setInstanceId(Integer.toHexString((int) (System.currentTimeMillis() % 60000L)).toUpperCase());

		// Compile and output the cookies
		StringBuilder sb = new StringBuilder(1024);

		// Start building the initial cookie
		sb.append(getVersion());
		sb.append(CookieSessionStream.PART_SEPARATOR);

		if (getVersion() < VERSION_300)
			{
			sb.append(getSecureRandom());
			sb.append(CookieSessionStream.PART_SEPARATOR);
			}

		sb.append(getMachineSpecifier());
		sb.append(CookieSessionStream.PART_SEPARATOR);
		sb.append(getSequencer());
		sb.append(CookieSessionStream.SECTION_TERMINATOR);

		// Remember where the count goes. The '?' placeholder is overwritten once the number of
		// cookies is known.
		int cookieCountIndex = sb.length();

		// Placeholder for the cookie count
		sb.append("?");
		sb.append(CookieSessionStream.SECTION_TERMINATOR);

		// Add instance identifier
		sb.append(getInstanceId());
		sb.append(CookieSessionStream.SECTION_TERMINATOR);

		// Add key references and verifier
		sb.append(enckeyRef);
		sb.append(CookieSessionStream.SECTION_TERMINATOR);
		sb.append(hmacKeyRef);
		sb.append(CookieSessionStream.SECTION_TERMINATOR);
		sb.append(hmacAndPayloadStrings[HMAC_IDX]);
		sb.append(CookieSessionStream.SECTION_TERMINATOR);

		// Does the entire initial section fit within a member of the session group?
		if (sb.length() > g_maxCookieCharCount)
			throw new SessionCookieLimitsOverrunException("The maximum string length is insufficient to accomodate the constant header information. Maximum: " + g_maxCookieCharCount + ". Required: " + (sb.length() + CookieSessionStream.NON_INITIAL_COOKIE_SECTION_COUNT));

		int index = 0;
		List<StringBuilder> outgoingCookies = new ArrayList<StringBuilder>();

		// Spread out the encoded portion across the set of cookies
		do
			{
			// Determine how much space is left on the current cookie
			int maximumSegmentLength = Math.min(payloadStringBuilder.length() - index, g_maxCookieCharCount - sb.length());

			// Copy the chunk
			sb.append(payloadStringBuilder, index, index + maximumSegmentLength);
			index += maximumSegmentLength;

			if (index < payloadStringBuilder.length())
				{
				// Enforce the maximum cookie count
				if (outgoingCookies.size() + 1 >= g_maxCookies)
					throw new SessionCookieLimitsOverrunException("The maximum number of allowed cookied has been exceeded. Maximum: " + g_maxCookies + ", Required: " + outgoingCookies.size());

				// Put it aside
				outgoingCookies.add(sb);
				sb = new StringBuilder(1024);

				// This is the new section appended to each cookie
				sb.append(getInstanceId());
				sb.append(CookieSessionStream.SECTION_TERMINATOR);
				}
			}
		while (index < payloadStringBuilder.length());

		// Add the last cookie
		outgoingCookies.add(sb);

		// Insert the cookie count into the initial cookie as a single base-36 digit
		sb = CollectionUtil.getFirst(outgoingCookies);

		String outver = Integer.toString(outgoingCookies.size(), 36).toUpperCase();

		// The count must be one base-36 digit to keep the header layout the parser expects.
		if (1 != outver.length())
			throw new SessionCookieLimitsOverrunException("Cookie count too large. Must be a single base-36 digit: " + outver);

		sb.setCharAt(cookieCountIndex, outver.charAt(0));

		// Finally build the string from the list
		Collection<String> strings = new ArrayList<String>(outgoingCookies.size());

		for (Iterator<StringBuilder> iter = outgoingCookies.iterator(); iter.hasNext();)
			strings.add(iter.next().toString());

		return strings;
		}

	/**
	 * Method getVersion.
	 * @return int
	 */
	public int getVersion()
		{
		return m_version;
		}

	/**
	 * Method setVersion.
	 * @param value int
	 */
	protected void setVersion(int value)
		{
		m_version = value;
		}

	/**
	 * Method setVersion.
	 * @param value String
	 * @throws MalformedSessionCookieException
	 */
	protected void setVersion(String value)
		throws MalformedSessionCookieException
		{
		int intValue;

		// The version must be exactly three characters and parse as an integer.
		if (!StringUtil.isDefined(value) || (value.length() != 3) || (-1 == (intValue = NumberUtil.parseInt(value, -1))))
			throw new MalformedSessionCookieException("Session cookie version string is invalid: " + value);

		setVersion(intValue);
		}

	/**
	 * Method getSecureRandom.
	 * @return String
	 */
	protected String getSecureRandom()
		{
		return m_secureRandom;
		}

	/**
	 * Method setSecureRandom.
	 * @param value String
	 */
	protected void setSecureRandom(String value)
		{
		m_secureRandom = value;
		}

	/**
	 * Method getMachineSpecifier.
	 * @return String
	 */
	protected String getMachineSpecifier()
		{
		return m_machineSpecifier;
		}

	/**
	 * Method setMachineSpecifier.
	 * @param value String
	 */
	protected void setMachineSpecifier(String value)
		{
		m_machineSpecifier = value;
		}

	/**
	 * Method getSequencer.
	 * @return String
	 */
	protected String getSequencer()
		{
		return m_sequencer;
		}

	/**
	 * Method setSequencer.
	 * @param value String
	 */
	protected void setSequencer(String value)
		{
		m_sequencer = value;
		}

	/**
	 * Method getCookieCount.
	 * @return count int
	 */
	protected int getCookieCount()
		{
		// The total number of cookies making up a session; varies across sessions
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		// The count lives in the request context rather than in this object, so it is shared by
		// every instance handling the same request.
		Integer count = context.getServiceObject(CookieSessionStream.COOKIE_COUNT_KEY, Integer.class);
		return (null != count) ? count : CookieSessionStream.UNKNOWN_COOKIE_COUNT;
		}

	/**
	 * Method setCookieCount.
	 * @param count int
	 */
	protected void setCookieCount(int count)
		{
		// The total number of cookies making up a session; varies across sessions
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		context.putServiceObject(CookieSessionStream.COOKIE_COUNT_KEY, count);
		}

	/**
	 * Method getInstanceId.
	 * @return String
	 */
	protected String getInstanceId()
		{
		return m_instanceId;
		}

	/**
	 * Method setInstanceId.
	 * @param value String
	 */
	protected void setInstanceId(String value)
		{
		m_instanceId = value;
		}

	/**
	 * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(StringBuilder, int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
		{
		StringUtil.toStringSimpleClass(sb, this, indent);
		StringUtil.toString(sb, "Version", getVersion(), indent + 1);
		StringUtil.toString(sb, "Secure random", getSecureRandom(), indent + 1);
		StringUtil.toString(sb, "Machine specifier", getMachineSpecifier(), indent + 1);
		StringUtil.toString(sb, "Sequencer", getSequencer(), indent + 1);
		StringUtil.toString(sb, "Count", getCookieCount(), indent + 1);
		StringUtil.toString(sb, "Instance identifier", getInstanceId(), indent + 1);

		if (!ArrayUtil.isEmpty(getPayload()))
			StringUtil.toString(sb, "Payload size", getPayload().length, indent + 1);

		return sb;
		}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
		{
		StringBuilder sb = new StringBuilder(1024);

		sb = buildString(sb, 0);

		return sb.toString();
		}

	/**
		CookieSorter
	 **/
	private static class CookieSorter
		implements Comparator<Cookie>
		{
		/**
		 * This orders cookies by the numeric suffix after the prefix. A suffix that is not a
		 * number throws NumberFormatException.
		 */
		private final int m_prefixLen;

		/**
			Construct object
		 **/
		public CookieSorter(String namePrefix)
			{
			m_prefixLen = namePrefix.length();
			}

		/**
		 * @see java.util.Comparator#compare(Object,Object)
		 **/
		@Override
		public int compare(Cookie cookie1ex, Cookie cookie2ex)
			{
			int num1 = Integer.parseInt(cookie1ex.getName().substring(m_prefixLen));
			int num2 = Integer.parseInt(cookie2ex.getName().substring(m_prefixLen));

			// Sort cookies with undefined values after all defined ones
			if (!StringUtil.isDefined(cookie1ex.getValue()))
				num1 = Integer.MAX_VALUE - num1;
			
			if (!StringUtil.isDefined(cookie2ex.getValue()))
				num2 = Integer.MAX_VALUE - num2;

			// Both values are non-negative, so the subtraction cannot overflow.
			return num1 - num2;
			}
		}
	}
