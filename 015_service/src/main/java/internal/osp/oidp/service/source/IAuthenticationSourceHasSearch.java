package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;

public interface IAuthenticationSourceHasSearch extends IAuthenticationSource {

    /**
     * Expression that provides the default lookup of a user by name.
     */
    public MatchingExpression getUserByNameFilter();

    /**
     * Search the system for principals matching the provided
     * principal name (full or naming attribute (e.g. short name account name or fully qualified domain name account like user@domain.example)).
     * @param session the session of the user calling this method or
     * null if one cannot be determined (e.g. not known, hasn't logged on yet, etc.)
     * @param name a name of a user/account to search for.
     * @param findAll if true then all principals should be returned,
     * if false then only one would be needed, but more than one could be returned.
     * @return an unmodifiable collection including all principals found if {@link IAuthenticationSource#FIND_ALL_PRINCIPALS}, or only the first one found if {@link IAuthenticationSource#FIND_FIRST_PRINCIPAL}.
     */
    public Collection<? extends NIDPPrincipal> searchUserByNameEx(NIDPSession session, String name, boolean findAll);

    /**
     * Search by a matching expression; findAll takes FIND_ALL_PRINCIPALS or FIND_FIRST_PRINCIPAL.
     */
    public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, MatchingExpression e, SourceAttrValues authAttrVals, boolean findAll);

    /**
     * Same as the expression form, but takes an already built search filter.
     */
    public Collection<? extends NIDPPrincipal> searchUser(final NIDPSession session, final SearchFilter filter, final SourceAttrValues authAttrVals, final boolean findAll);

}
