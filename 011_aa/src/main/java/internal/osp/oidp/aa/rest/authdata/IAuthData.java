package internal.osp.oidp.aa.rest.authdata;

import java.util.Collection;

public interface IAuthData
{
	/**
	 * Adds the names of all sensitive JSON members of this type to the passed collection.
	 * 
	 * @param out - collection that receives the names of the members classified as
	 *              sensitive information
	 */
	public default void getSensitiveMemberNames(Collection<String> out) {
		// Do nothing
	}
}
