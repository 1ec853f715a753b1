package internal.osp.oidp.service.principal.store;

/**
 * An Instance store data element which also supports cumulative merges.
 */
public interface InstanceDataCanMerge <T> extends InstanceData<T> {
	
	/**
	 * Called with the previously stored item, which may be null when nothing was stored before.
	 */
	public void merge(T newData);
	
}
