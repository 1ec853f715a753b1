/*
 * Runs one advanced-authentication event for the login contract and turns the outcome into an
 * AuthState. On the first request it finds the principal and its available logon chains. It then
 * either starts the first method of the first chain or shows a chain selection page. On a posted
 * reply it rebuilds the principal from the request, then handles a cancel or resumes the chosen
 * chain and method using the state and factor sent back. A loop runs one method per pass,
 * following server "NEXT" results through the chain, while exceptions are mapped to pages and
 * failure reasons. The chain name travels through the page encrypted with the context's keys, and
 * isMethodFulfilled checks whether the session's authenticated methods already cover a whole
 * available chain.
 */
package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.aa.NaafClientDataNotAllowedException;
import internal.osp.oidp.aa.NaafClientSSLCertValidationException;
import internal.osp.oidp.aa.NaafNoAvailableChainException;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafRequestedChainNotAvailableException;
import internal.osp.oidp.aa.NaafRequestedMethodNotAvailableException;
import internal.osp.oidp.aa.auth.methods.NaafChainMethodFactory;
import internal.osp.oidp.aa.auth.methods.OtpBase;
import internal.osp.oidp.aa.configuration.CFGNaafEvent;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonCategory;
import internal.osp.oidp.aa.rest.LogonChain;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.HasIsMethodFulfilled;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.policy.RequestSourceObjectProperties;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.HasCancelAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.exceptions.DisabledAccountException;
import internal.osp.oidp.service.source.exceptions.NaafInternalServerErrorException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.ui.DisplayLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class NaafEventAuth extends NaafEventContractExecutable<CFGNaafEvent, EventAuthContext>
		implements HasIsMethodFulfilled<EventAuthContext> {

	private static final String SELECT_JSP = "naaf_select_chain";
	/**
	 * Key library from the "internal.osp.framework.key-library" property, falling back to the
	 * tenant's library; stays null when neither supplies one.
	 */
	private final KeyLibrary m_keys;
	private final Collection<? extends String> m_potentialClientSuppliedDataNames;

	public NaafEventAuth(CFGNaafEvent config, NIDPAuthenticationService service, Properties properties,
			Collection<? extends AuthenticationSourceReference> sources) {
		super(config, service, properties, sources);
		KeyLibrary keys = (KeyLibrary) properties.get("internal.osp.framework.key-library");
		if (keys == null) {
			if (service.getTenant() != null) {
				keys = service.getTenant().getKeyLibrary();
			}
		}
		m_keys = keys;
		// Fixed list of five request names: the configured event and chain parameters, both client
		// certificate fields and the user ID. It is passed to isClientSuppliedData and
		// setErrorState when authentication fails.
		m_potentialClientSuppliedDataNames = CollectionUtil.finalCollection(new String[] {
				getConfig().getEventParameterName(), getConfig().getChainParameterName(),
				"client_ssl_cert_data", "client_ssl_cert_serialno", "Ecom_User_ID"});
	}

	/**
	 * @Description:返回密钥库
	 * @return KeyLibrary
	 */
	protected KeyLibrary getKeys() {
		return m_keys;
	}

	/**
	 * @Description:返回客户端可能提供的数据名集合
	 * @return Collection<? extends String>
	 */
	protected Collection<? extends String> getPotentialClientSuppliedDataNames() {
		return m_potentialClientSuppliedDataNames;
	}

	//创建认证上下文
	@Override
	protected EventAuthContext createClassContext(AuthClassContext context) {
		try {
			// Context creation failing with CryptoException is logged and rethrown unchecked, so
			// the request cannot go on without a working context.
			return new EventAuthContext(context, this);
		} catch (CryptoException exp) {
			StackUtil.logThrowable("Unexpected error initializing context.", exp, context.getService().getLogging());
			throw new IllegalStateException("Unexpected error initializing context.", exp);
		}
	}

	/**
	 * @Description: AA认证主方法
	 */
	@Override
	protected AuthState doAuthenticate(EventAuthContext context) {
		// These flags are set inside the try or its catch blocks and are read after it to pick the
		// final state and page.
		boolean cancelAuth = false;
		boolean fullRestart = false;
		boolean noChainAvailableForPrincipal = false;
		boolean requestedChainNotAvailable = false;

		OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
		NaafAuthResult result;
		AuthState ret;
		try {
			//命名空间下一组认证方法的定义
			LogonChain logonChain = null;
			Collection<? extends LogonChain> logonChains = null;
			//认证对象
			IAuthenticationSourceHasAuthenticate authenticationSource;
			Collection<? extends LogonCategory> categories = null;
			NaafPrincipal principal;
			NaafMethod method;
			String recipient = null;
			String naafState = null;
			String factor = null;
			String categoryId = null;
			String selectedChainName = null;
			String originalPassword = null;
			String confirmPassword = null;

			// A request not posted for this event's page starts a fresh event; a posted one
			// continues an event already shown to the user.
			if (!isPostFor(context, getConfig())) {
				//检索认证数据
				principal = getNaafPrincipal(context);
				if (principal == null) {
					ret = AuthState.NOT_AUTHENTICATED;
					return ret;
				}

				//判断是否启用自动认证，启用则验证通过
				if (context.getService().isAutoAuthentication()) {
					ret = AuthState.AUTHENTICATED;
					return ret;
				}

				//设置审计字段数据
				context.getSessionData().putCustomAuditField(getConfig().getEventNameAuditField(),getEventName(context, principal),"AAEventName");
				//获取用户证书信息
				if (context.getSessionData().isClientSuppliedData("client_ssl_cert_data")) {
					String certificateData = context.getSessionData().getSuppliedParameter("client_ssl_cert_data");
					principal.setUserSSLCertificate(certificateData);
				}
				//获取用户证书序列号
				if (context.getSessionData().isClientSuppliedData("client_ssl_cert_serialno")) {
					String serialnoData = context.getSessionData().getSuppliedParameter("client_ssl_cert_serialno");
					principal.setUserSSLCertificateSerialNo(serialnoData);
				}

				//查询可用的NaafChain
				principal.setEventName((String) null);
				logonChains = getAvailableChains(context, principal);
				if (logonChains.isEmpty()) {
					throw new NaafNoAvailableChainException(
							new LocalizableMessage(context.getService(), NaafEndUserResDesc.NO_CHAIN_FOUND,
									context.getLocale()),
							"No available chain for event " + principal.getEventName());
				}
				//根据链选择策略决定是否显示链选择页面
				CFGNaafEvent.AllowChainChoice allowChainChoice = this.getAllowChainChoicePolicy(context);
				// True when the policy skips the selection page (FALSE or DELAYED). Example: three
				// chains with policy TRUE show the page; three chains with DELAYED start the first
				// chain and set the "pcbtn" flag.
				boolean isAllowedChainChoice = allowChainChoice == CFGNaafEvent.AllowChainChoice.FALSE ||
						allowChainChoice == CFGNaafEvent.AllowChainChoice.DELAYED;

				if (logonChains.size() == 1 || isAllowedChainChoice) {

					// The flag is kept in session general data so that each page built later in
					// the method loop can expose it as the "pcbtn" attribute.
					if (logonChains.size() > 1 && allowChainChoice == CFGNaafEvent.AllowChainChoice.DELAYED) {
						//添加标记符设置延时选择
						context.getSessionData().putGeneralData("pcbtn", Boolean.TRUE.toString());
					}

					//选择第一个认证chain
					logonChain = (LogonChain) CollectionUtil.getFirst(logonChains);
					selectedChainName = logonChain.getName();
					// Emptied so that the chain choice list sent by setAuthPageData stays out of
					// the page; sendChainChoices only sends lists of more than one chain.
					logonChains = Collections.emptyList();
					//获取该chain下的认证方法，创建方法实例对象
					NaafMethodInstance nextMethod = this.getNextMethod(logonChain, Collections.<NaafMethodInstance>emptyList());
					authenticationSource = (IAuthenticationSourceHasAuthenticate) principal.getAuthority();
					context.getService().getLogging().logDebug("First chain method: " + nextMethod);
					method = NaafChainMethodFactory.getMethodInstance(nextMethod);
				} else {
					// A step-up authentication that notifies returns at once, before the selection
					// page is built.
					if (context.isStepUpAuth() && context.notifyStepUpAuth()) {
						return AuthState.CONTRACT_CONTINUE;
					}

					// The selection page returns CONTRACT_CONTINUE, and the user's choice comes
					// back as a posted request handled by the else branch below.
					context.setPageToShow(new PageToShow("naaf_select_chain"));
					sendBaseLoginPageData(context, getConfig());
					sendPrincipal(context, principal);
					sendChainChoices(context, logonChains);
					context.getPageToShow().addAttribute("f2id", ctx.getParameter("f2id"));
					if (principal.isFakePrincipal()) {
						context.setException((CoreException) null);
					}

					return AuthState.CONTRACT_CONTINUE;
				}
			} else {

				// 从请求中获取用户信息
				principal = this.receivePrincipal(context);
				authenticationSource = (IAuthenticationSourceHasAuthenticate) principal.getAuthority();
				String cancel = ctx.getParameter("nfcn");
				// parseBoolean gives false for a missing parameter, so a reply without "nfcn" is
				// not a cancel.
				cancelAuth = Boolean.parseBoolean(cancel);
				boolean selectChains = Boolean.parseBoolean(ctx.getParameter("selch"));
				recipient = ctx.getParameter("nfre");

				if (cancelAuth) {
					//用户取消认证，即点当前链页面的取消
					((HasCancelAuthentication) authenticationSource).cancelAuthentication(naafState);
					String prevMethodName = ctx.getParameter("nfmt");
					NaafMethodInstance prevMethodId = NaafMethodInstance.getInstance(prevMethodName);
					NaafMethod prevMethod = NaafChainMethodFactory.getMethodInstance(prevMethodId);
					if (prevMethod != null) {
						//获取可用的NaafChain
						logonChains = this.getAvailableChains(context, principal);
						CFGNaafEvent.AllowChainChoice chainChoiceCfg = this.getAllowChainChoicePolicy(context);
						// Because && binds tighter than ||, the selection page is shown when
						// "selch" is true, or when there is more than one chain and the policy is
						// TRUE. Example: two chains, policy DELAYED and "selch" false fall through
						// to the cancel handling.
						if (!logonChains.isEmpty() && logonChains.size() > 1
								&& chainChoiceCfg == CFGNaafEvent.AllowChainChoice.TRUE || selectChains) {
							//取消回到chain选择页面
							context.setPageToShow(new PageToShow("naaf_select_chain"));
							this.sendBaseLoginPageData(context, this.getConfig());
							this.sendPrincipal(context, principal);
							this.sendChainChoices(context, logonChains);
							ret = AuthState.CONTRACT_CONTINUE;
							return ret;
						}
					}
					// With no method the loop is skipped, and cancelAuth leads to the
					// USER_CANCELED restart after the try.
					method = null;
					logonChains = null;
				} else {
					// A plain "nfchn" parameter wins; otherwise the encrypted "nfch" is decrypted,
					// and if both are missing getAuthChainName throws, which ends in the generic
					// restart path.
					selectedChainName = ctx.getParameter("nfchn");
					if (!StringUtil.isDefined(selectedChainName)) {
						selectedChainName = this.getAuthChainName(context);
					}
					// Throws IllegalStateException when the named chain is not among the chains
					// now available to the principal.
					logonChain = this.getChainByName(this.getAvailableChains(context, principal), selectedChainName);
					method = null;
					String methodName = ctx.getParameter("nfmt");
					// A named method means an existing method is being resumed, so its server
					// state is required. Without a name the chain's first method starts with no
					// state.
					if (StringUtil.isDefined(methodName)) {
						NaafMethodInstance methodId = NaafMethodInstance.getInstance(methodName);
						method = NaafChainMethodFactory.getMethodInstance(methodId);
					}
					if (method == null) {
						NaafMethodInstance nextMethod = this.getNextMethod(logonChain, Collections.<NaafMethodInstance>emptyList());
						method = NaafChainMethodFactory.getMethodInstance(nextMethod);
					} else {
						naafState = ctx.getParameter("nfst");
						if (!StringUtil.isDefined(naafState)) {
							// A missing state ends in the catch for any Throwable and so in a
							// restart.
							throw new OSPMissingRequiredDataException(Level.SEVERE, "AA State");
						}
					}

					// Password change fields; when either is present the loop folds them into the
					// factor.
					originalPassword = ctx.getParameter("ogpwd");
					confirmPassword = ctx.getParameter("conpwd");
					factor = ctx.getParameter("nffc");
					categoryId = ctx.getParameter("nfcat");
				}
			}

			//认证方法循环
			while (method != null) {
				//获取当前AA方法的配置
				CFGNaafMethod methodConfig = this.getMethodConfig(method.getId());
				if (principal.isFakePrincipal()) {
					context.setException((CoreException) null);
				}
				if (StringUtil.isDefined(originalPassword) || StringUtil.isDefined(confirmPassword)) {
					//将原密码、认证因子和确认密码合并为一个带标记前缀的值
					Collection<String> allParms = new ArrayList(3);
					allParms.add(originalPassword);
					allParms.add(factor);
					allParms.add(confirmPassword);
					// The original password, the incoming factor and the confirmation are joined in
					// that order with commas, escaping commas and backslashes, and the fixed
					// marker is put in front so the method can recognise the combined value. For
					// example, the values p, s and p become the marker followed by "p,s,p".
					factor = "b3b44264-07b4-489f-8b61-614264c246b6" + StringUtil.toSingleString(allParms, ',', '\\', new char[]{',', '\\'});
				}

				// When the session is already authenticated as a different principal, a marker is
				// placed in the request's service objects for the duration of execute. The finally
				// block removes it even if execute throws, so it does not outlive this call.
				if (context.getSession().isAuthenticated(LogMessageBuilder.NULL_INSTANCE, 0) && !principal.isSamePrincipal(context.getSession().getPrincipal())) {
					OSPRequestContext.getThreadLocal().putServiceObject("internal.osp.oidp.aa.NaafAuthenticationSource.no-fulfilled-methods", Boolean.TRUE);
				}

				try {
					//调用方法执行
					result = method.execute(methodConfig, new NaafMethodParameters(naafState, principal.getEventName(), factor, categoryId), principal, context, authenticationSource);
				} finally {
					OSPRequestContext.getThreadLocal().removeServiceObject("internal.osp.oidp.aa.NaafAuthenticationSource.no-fulfilled-methods");
				}

				if (context.getPageToShow() != null) {
					// parseBoolean turns a missing flag into false, so the attribute is always set
					// on the page.
					boolean pcbtn = Boolean.parseBoolean(context.getSessionData().getGeneralData("pcbtn"));
					context.getPageToShow().addAttribute("pcbtn", Boolean.valueOf(pcbtn));
				}

				context.setPrincipal(principal);

				//对AA方法执行的结果做相关处理
				if (result.getStatus() == AuthState.CONTRACT_CONTINUE && context.getPageToShow() != null) {
					if (context.isStepUpAuth() && context.notifyStepUpAuth()) {
						return AuthState.CONTRACT_CONTINUE;
					}

					// A "NEXT" status means this chain still has methods left. The loop moves on
					// to the next method with the state returned by the server, and clears the
					// factor, the chain list and the category ID so they are not reused by
					// the next method.
					if (result.getData() != null && "NEXT".equals(((DoLogonResult) result.getData()).getStatus())) {
						//该NaafChian还有下一个方法
						if (((DoLogonResult) result.getData()).getCompletedMethods().contains(((DoLogonResult) result.getData()).getCurrentMethod())) {
							this.addAuthenticationType(context, method.getId());
						}

						logonChains = ((DoLogonResult) result.getData()).getChains();
						logonChain = this.getChainByName(logonChains, selectedChainName);
						// The server's completed list picks the next method. Example: for chain P,
						// O, S with completed P and O, the loop continues with S.
						NaafMethodInstance nextMethod = this.getNextMethod(logonChain, ((DoLogonResult) result.getData()).getCompletedMethods());
						context.getService().getLogging().logDebug("Next chain method: " + nextMethod);
						method = NaafChainMethodFactory.getMethodInstance(nextMethod);
						naafState = result.getState();
						factor = null;
						logonChains = null;
						categoryId = null;
						// A previous method's error message is cleared so it does not show on the
						// next method's page.
						if (context.getSession().getMessage() instanceof NIDPError) {
							context.getSession().setMessage((NIDPMessage) null);
						}
						continue;
					}


					// For OTP methods a recipient from the server result replaces the posted
					// "nfre" value before it is masked and sent to the page.
					if (method instanceof OtpBase) {
						if (result.getData() != null && StringUtil.isDefined(((DoLogonResult) result.getData()).getRecipient())) {
							recipient = ((DoLogonResult) result.getData()).getRecipient();
						}

						recipient = this.maskRecipient(recipient, methodConfig);
						this.sendRecipientData(context, recipient);
					}

					if (result.getData() != null) {
						categories = ((DoLogonResult) result.getData()).getCategories();
					}

					this.setAuthPageData(context, principal, method, logonChains, logonChain, categories, result.getState(), result.getData() != null ? ((DoLogonResult) result.getData()).getMessage() : null);
				}

				//添加显示链接
				this.copyDisplayLinksToPage(context);
				if (method.getId().getMethod() == NaafAuthMethod.SMARTPHONE && context.getPageToShow() != null) {
					context.getPageToShow().addAttribute("oidp.disable-offline", Boolean.valueOf(getConfig().isDisableOffline()));
				}

				if (result.getStatus() == AuthState.NOT_AUTHENTICATED) {
					//认证失败
					method = null;
					// A failed method with any of the five client-supplied names present in the
					// request is treated as a cancel, so the user-canceled error state is set
					// after the try.
					if (context.getSessionData().isClientSuppliedData(this.getPotentialClientSuppliedDataNames())) {
						cancelAuth = true;
					}
				} else {
					// Every status other than NOT_AUTHENTICATED is returned as is; only
					// AUTHENTICATED also records the method and the fulfilled chain.
					if (result.getStatus() == AuthState.AUTHENTICATED) {
						//成功认证
						this.addAuthenticationType(context, method.getId());
						this.setFulfilledChainRequest(context, selectedChainName);

						if (context.getSession().getMessage() instanceof NIDPError) {
							context.getSession().setMessage((NIDPMessage) null);
						}
					}

					ret = result.getStatus();
					return ret;
				}
			}

		} catch (NaafInternalServerErrorException e) {
			// Each exception that returns from its own catch sets its own page or error state;
			// only the chain exceptions and the catch for any Throwable reach the shared handling
			// after the try.
			context.setPageToShow(new PageToShow("naaf_user_select"));
			ret = AuthState.SHOW_PAGE_TERMINATE;
			return ret;
		} catch (PasswordExpiredException expiredException) {
					//认证密码过期处理
					context.getSession().setMessage(new NIDPMessage(expiredException.getMessage()));
					PageToShow newPage = new PageToShow("expiredpwd");
					newPage.addAttribute("expired", Boolean.TRUE);
					newPage.addAttribute("showUI", Boolean.TRUE);
					newPage.addAttribute("parmlist", null);
					// The self-service password URL is read from the LDAP password method's named
					// values and is added only when it is non-empty.
					NaafMethodInstance method = NaafMethodInstance.getInstance(NaafAuthMethod.LDAP_PASSWORD);
					CFGNaafMethod methodConfig = this.getMethodConfig(method);
					String ssprUrl = PropertiesUtil.getProperty(methodConfig.getNamedValues().getAsProperties(), "ssprUrl", "");
					if (StringUtil.isDefined(ssprUrl)) {
						newPage.addAttribute("url", ssprUrl);
					}

					context.setPageToShow(newPage);
					ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, this.getPotentialClientSuppliedDataNames());
					return ret;
		} catch (DisabledAccountException e) {
			context.getSession().setMessage(new NIDPMessage(e.getMessage()));
			context.setPageToShow(new PageToShow("naaf_user_select"));
			this.sendBaseLoginPageData(context, this.getConfig());
			ret = AuthState.SHOW_PAGE_TERMINATE;
			return ret;
		} catch (NaafClientSSLCertValidationException e) {
			context.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_PRINCIPAL_NAME);
			// Certificate and client-data rejections record a failure reason and apply the
			// service's security delay before ending with an error page.
			context.getService().securityDelay();
			ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, this.getPotentialClientSuppliedDataNames());
			return ret;
		} catch (NaafClientDataNotAllowedException e) {
			context.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_AUTH_METHOD);
			context.getService().securityDelay();
			ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, this.getPotentialClientSuppliedDataNames());
			return ret;
		} catch (NaafNoAvailableChainException e) {
			noChainAvailableForPrincipal = true;
			context.setException(e);
			context.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_AUTH_METHOD);
		} catch (NaafRequestedChainNotAvailableException e) {
			requestedChainNotAvailable = true;
			context.setException(e);
			context.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_AUTH_METHOD);
		} catch (NaafRequestedMethodNotAvailableException e) {
			return AuthState.UNABLE_TO_FULFILL;
		} catch (Throwable e) {
			StackUtil.logThrowable("Unexpected error while executing Advanced Authentication chain.", e, context.getService().getLogging());
			// The restart kind depends on the outcome reason carried by the exception; see
			// needFullRestart.
			fullRestart = needFullRestart(e);
		}

		// Default result for a loop that ended on NOT_AUTHENTICATED, a cancel without a selection
		// page, and the exceptions that do not return.
		ret = AuthState.RESTART_AUTHENTICATION;
		if (cancelAuth) {
			context.getSessionData().setAuthFailureReason(AuthFailureReason.USER_CANCELED);
			ret = this.setErrorState(context, ret, new DeuceSet(getConfig().getChainParameterName(), "Ecom_User_ID"));
		} else if (!context.userMessageExists()) {
			context.addMessages(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()), new LoggableMessage("Error performing AA event authentication.",Level.FINER));
		}

		// The checks run in a fixed order: the chain parameter, then the event parameter, then the
		// user ID. Only the first match decides which supplied name the error state refers to.
		if ((requestedChainNotAvailable || noChainAvailableForPrincipal) && context.getSessionData().isClientSuppliedData(getConfig().getChainParameterName())) {
			ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, getConfig().getChainParameterName());
		} else if (noChainAvailableForPrincipal && context.getSessionData().isClientSuppliedData(getConfig().getEventParameterName())) {
			ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, getConfig().getEventParameterName());
		} else if (noChainAvailableForPrincipal && context.getSessionData().isClientSuppliedData("Ecom_User_ID")) {
			ret = this.setErrorState(context, AuthState.SHOW_PAGE_TERMINATE, "Ecom_User_ID");
		} else if (noChainAvailableForPrincipal) {
			context.setPageToShow(new PageToShow("naaf_user_select"));
			sendBaseLoginPageData(context, getConfig());
			ret = AuthState.SHOW_PAGE_TERMINATE;
		} else {
			// A full restart, or a cancel, clears both principals so that the next attempt starts
			// from user identification.
			boolean needRestart = fullRestart || needFullRestart(context.getException());
			if (cancelAuth || needRestart) {
				context.setPrincipal(null);
				context.setPrincipalFromPreviousMethod(null);
			}
		}

		return ret;
	}

	//添加显示链接
	private void copyDisplayLinksToPage(EventAuthContext classContext) {
		// Nothing is added when there is no page to show.
		if (classContext == null || classContext.getPageToShow() == null) {
			return;
		}

		Collection<? extends CFGDisplayLinkBase> gotoLinkCfgs = this.getConfig().getDisplayLinks();
		if (gotoLinkCfgs != null && !gotoLinkCfgs.isEmpty()) {
			// Each configured link is built against the current request, session and context
			// properties, keeping the configured order.
			RequestSourceObject requestSource = new RequestSourceObject(classContext.getService(), classContext.getRequest(), classContext.getSession(), classContext.getSessionData(), classContext);
			RequestSourceObjectProperties codeSourceProperties = new RequestSourceObjectProperties(requestSource);
			Collection<DisplayLink> pageLinks = gotoLinkCfgs.stream().map((cfg) -> {
				return new DisplayLink(cfg, codeSourceProperties);
			}).collect(Collectors.toList());

			classContext.getPageToShow().addAttribute("pdlinks", pageLinks);
		}
	}

	private boolean needFullRestart(Throwable exp) {
		// Only the denial, service error and expired outcome reasons ask for a full restart; null
		// and every other exception type give false.
		if (exp instanceof CoreExceptionWithOutcome) {
			CoreExceptionWithOutcome cexp = (CoreExceptionWithOutcome) exp;
			switch (cexp.getReason()) {
				case XDAS_OUT_DENIAL:
				case XDAS_OUT_SERVICE_ERROR:
				case XDAS_OUT_EXPIRED:
					return true;
				default:
			}

		}

		return false;
	}


	protected void setAuthPageData(EventAuthContext context, NaafPrincipal principal, NaafMethod<?> method, Collection<? extends LogonChain> chains, LogonChain chain, Collection<? extends LogonCategory> categories, String state, String message) throws CryptoException, NoSuchKeyException {
		// The base page data is sent first, then the chain choices, the encrypted chain name and
		// the category choices.
		super.setAuthPageData(context, principal, method, state, message);
		this.sendChainChoices(context, chains);
		this.sendAuthChainName(context, chain);
		super.sendCategoryChoices(context, categories);
	}


	/**
	 * Linear search that skips chains without a defined name. An empty collection, a null name or
	 * no match throws IllegalStateException instead of returning null.
	 */
	protected LogonChain getChainByName(Collection<? extends LogonChain> chains, String name) {
		Iterator chainIter = chains.iterator();

		LogonChain chain;
		do {
			if (!chainIter.hasNext()) {
				throw new IllegalStateException("Unable to find chain by name: " + name);
			}

			chain = (LogonChain) chainIter.next();
		} while (!StringUtil.isDefined(chain.getName()) || !chain.getName().equals(name));

		return chain;
	}


	/**
	 * Returns the first method shared by every chain, or null when the collection is empty or any
	 * first method differs. A chain whose first method is null is skipped. Example: chains
	 * starting P, S and P, O give P; chains starting P and S give null.
	 */
	protected NaafMethodInstance getCommonFirstMethod(Collection<? extends LogonChain> logonChains) {
		NaafMethodInstance retVal = null;
		Iterator chainIter = logonChains.iterator();
		if (chainIter.hasNext()) {
			retVal = (NaafMethodInstance) CollectionUtil.getFirst(((LogonChain) chainIter.next()).getMethods());

			while (chainIter.hasNext()) {
				NaafMethodInstance next = (NaafMethodInstance) CollectionUtil.getFirst(((LogonChain) chainIter.next()).getMethods());
				if (next != null && !next.equals(retVal)) {
					return null;
				}
			}
		}

		return retVal;
	}

	//根据completed获取下一个AA认证
	protected NaafMethodInstance getNextMethod(LogonChain chain, Collection<? extends NaafMethodInstance> completedMethods) {
		//获取NaafChain下的认证方法集合
		Iterator<? extends NaafMethodInstance> chainIter = chain.getMethods().iterator();
		Iterator<? extends NaafMethodInstance> completedIter = completedMethods.iterator();

		while (true) {
			if (chainIter.hasNext() && completedIter.hasNext()) {
				NaafMethodInstance chainMethod = (NaafMethodInstance) chainIter.next();
				NaafMethodInstance completedMethod = (NaafMethodInstance) completedIter.next();
				if (ObjectUtil.areReferencesEqual(chainMethod, completedMethod)) {
					continue;
				}

				// A completed method out of chain order is an error rather than being skipped.
				throw new IllegalStateException("Completed method does not match chain method");
			}

			if (!chainIter.hasNext()) {
				// Reached when the completed list is as long as the chain or longer. Example:
				// chain P with completed P throws here.
				throw new IllegalStateException("No more chain methods");
			}

			return (NaafMethodInstance) chainIter.next();
		}
	}


	protected void sendChainChoices(EventAuthContext context, Collection<? extends LogonChain> logonChains) {
		// Choices go to the page only for two or more chains; the map uses each name as both key
		// and label, in the chains' order.
		if (!CollectionUtil.isEmpty(logonChains) && logonChains.size() > 1) {
			Map<String, String> choices = new LinkedHashMap();
			Iterator chainIter = logonChains.iterator();

			while (chainIter.hasNext()) {
				LogonChain chain = (LogonChain) chainIter.next();
				choices.put(chain.getName(), chain.getName());
			}

			context.getPageToShow().addAttribute("nfchs", choices);
			context.getPageToShow().addAttribute("nfpf", Integer.valueOf(0));
		}

	}


	protected void sendAuthChainName(EventAuthContext context, LogonChain chain) throws CryptoException, NoSuchKeyException {
		if (chain != null) {
			// The name is encrypted with the context's keys and MIME Base64 encoded;
			// getAuthChainName reverses this. A page to show must already be set.
			String encryptedChainName = Base64Util.encodeMIME(context.encrypt(StringUtil.toUTF8Bytes(chain.getName())));
			context.getPageToShow().addAttribute("nfch", (Object) encryptedChainName);
		}
	}


	protected String getAuthChainName(EventAuthContext context) throws CryptoException, NoSuchKeyException {
		String data = OSPRequestContext.getThreadLocal().getParameter("nfch");
		if (!StringUtil.isDefined(data)) {
			throw new IllegalArgumentException("Missing required chain name in request data.");
		} else {
			// Decodes Base64, decrypts with the same context and reads the bytes as UTF-8.
			byte[] rawData = context.decrypt(Base64Util.decode(data));
			return StringUtil.toUTF8String(rawData);
		}
	}


	@Override
	public boolean isMethodFulfilled(EventAuthContext context) {
		// Only an authenticated session whose principal is a NaafPrincipal can count as fulfilled.
		if (context.getSession().isAuthenticated(LogMessageBuilder.NULL_INSTANCE, 0) && context.getSession().getPrincipal() instanceof NaafPrincipal) {
			Collection<NaafMethodInstance> naafMethods = null;
			Iterator methods = context.getSession().getAuthenticatedMethods().iterator();

			while (methods.hasNext()) {
				AuthContextMethod cxtMethod = (AuthContextMethod) methods.next();
				// Session methods that do not map to a NaafMethodInstance are skipped; the
				// LinkedHashSet drops duplicates and keeps their order.
				NaafMethodInstance naafMethod = NaafMethodInstance.fromAuthContextMethod(cxtMethod);
				if (naafMethod != null) {
					if (naafMethods == null) {
						naafMethods = new LinkedHashSet();
					}

					((Collection) naafMethods).add(naafMethod);
				}
			}

			if (CollectionUtil.isEmpty((Collection) naafMethods)) {
				return false;
			} else {
				NaafPrincipal principal = (NaafPrincipal) context.getSession().getPrincipal();

				try {
					String realEventName = principal.getEventName();
					// The event name is cleared only for the chain lookup and put back right after
					// it.
					principal.setEventName((String) null);
					Collection<? extends LogonChain> logonChains = this.getAvailableChains(context, (NaafPrincipal) context.getSession().getPrincipal());
					principal.setEventName(realEventName);
					if (CollectionUtil.isEmpty(logonChains)) {
						return false;
					} else {
						Iterator chainsIter = logonChains.iterator();

						LogonChain chain;
						boolean found;
						do {
							if (!chainsIter.hasNext()) {
								return false;
							}

							chain = (LogonChain) chainsIter.next();
							Iterator chainiter = chain.getMethods().iterator();

							// found starts true and stays true only while every chain method is in
							// the session set, so a chain with no methods also matches. Example:
							// with session methods P and O, chain P, S fails and chain P, O
							// matches.
							for (found = true; found && chainiter.hasNext(); found = ((Collection) naafMethods).contains((NaafMethodInstance) chainiter.next())) {
							}
						} while (!found);

						// Without the server check a matching chain is enough; with it the chain's
						// first method is run again through isAAFulfilled.
						return !this.getConfig().isAskServerAboutStepUp() || this.isAAFulfilled(context, (NaafMethodInstance) CollectionUtil.getFirst(chain.getMethods()));
					}
				} catch (CoreExceptionWithOutcome outcome) {
					StackUtil.logThrowable("Unexpected error attempting to determine if method is fulfilled.", outcome, context.getService().getLogging());
					return false;
				}
			}
		} else {
			return false;
		}
	}


	/**
	 * Runs the method with no state or factor. Any state the run opened is always cancelled, and
	 * any error counts as not fulfilled.
	 */
	private boolean isAAFulfilled(EventAuthContext context, NaafMethodInstance id) {
		if (!(context.getSession().getPrincipal() instanceof NaafPrincipal)) {
			return false;
		} else {
			try {
				NaafMethod method = NaafChainMethodFactory.getMethodInstance(id);
				NaafPrincipal principal = (NaafPrincipal) context.getSession().getPrincipal();
				IAuthenticationSourceHasAuthenticate authSource = (IAuthenticationSourceHasAuthenticate) principal.getAuthority();
				CFGNaafMethod methodConfig = this.getMethodConfig(method.getId());
				// The event name is derived while the principal's own name is null, and the
				// original is restored before execute.
				String realEventName = principal.getEventName();
				principal.setEventName((String) null);
				String eventName = this.getEventName(context, principal);
				principal.setEventName(realEventName);
				NaafAuthResult result = null;

				boolean fulfilled;
				try {
					result = method.execute(methodConfig, new NaafMethodParameters((String) null, eventName, (String) null, (String) null), principal, context, authSource);
					if (result.getStatus() == AuthState.AUTHENTICATED) {
						return true;
					}

					fulfilled = false;
				} finally {
					// Cancelling the returned state ends the server session that the check opened,
					// so a successful check leaves nothing pending.
					if (result != null) {
						((HasCancelAuthentication) authSource).cancelAuthentication(result.getState());
					}

				}

				return fulfilled;
			} catch (Throwable e) {
				return false;
			}
		}
	}

	private CFGNaafEvent.AllowChainChoice getAllowChainChoicePolicy(EventAuthContext context) {
		// A contract parameter overrides the configured policy and is uppercased to the enum name,
		// for example "delayed" to DELAYED; a value matching no constant makes valueOf throw.
		String allowChainChoice = context.getSessionData().getContractParameter(this.getConfig().getAllowChainChoiceParameter());
		return StringUtil.isDefined(allowChainChoice) ?
				CFGNaafEvent.AllowChainChoice.valueOf(allowChainChoice.toUpperCase()) :
				this.getConfig().getAllowChainChoice();
	}
}
