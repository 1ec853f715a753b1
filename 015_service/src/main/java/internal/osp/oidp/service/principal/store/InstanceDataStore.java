package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * The instance data store is a generic storage facility for attaching discrete data items to an {@link NIDPPrincipal}.
 * A given data item is keyed off its {@link InstanceData#getXmlName()}.
 * There can be only one instance of a given typed-object per principal.
 */
public interface InstanceDataStore extends HasId, HasBuildString, HasLoggableName {
	
	/**
	 * Reads a data instance matching the given factory.
	 * @param session the session context
	 * @param principal the principal to which instance data may be attached
	 * @param factory the factory which matches the expected data type.
	 * @return the instance of the data or null if not found
	 * @throws CoreExceptionWithOutcome
	 */
	public <T extends InstanceData<T>> T readData(NIDPSession session, NIDPPrincipal principal, InstanceDataFactory<T> factory) throws CoreExceptionWithOutcome;

	/**
	 * Writes a data instance
	 * @param session the session context
	 * @param principal the principal to which instance data may be attached
	 * @param data the instance data to write
	 * @throws CoreExceptionWithOutcome
	 */
	public void writeData(NIDPSession session, NIDPPrincipal principal, InstanceData<?> data) throws CoreExceptionWithOutcome;

	/**
	 * Writes a data instance with an option to merge compatible data elements.
	 * @param session the session context
	 * @param principal the principal to which instance data may be attached
	 * @param merge  the instance data to write
	 * @param doMerge if true, a prior value is merged with the value being provided
	 * @throws CoreExceptionWithOutcome
	 */
	public <T> void writeData(NIDPSession session, NIDPPrincipal principal, InstanceDataCanMerge<T> merge, boolean doMerge) throws CoreExceptionWithOutcome;

	/**
	 * Removes a data instance
	 * @param session the session context
	 * @param principal the principal to which instance data may be attached
	 * @param factory data item to be removed.
	 * @throws CoreExceptionWithOutcome
	 */
	public void removeData(NIDPSession session, NIDPPrincipal principal, InstanceDataFactory<?> factory) throws CoreExceptionWithOutcome;

}
