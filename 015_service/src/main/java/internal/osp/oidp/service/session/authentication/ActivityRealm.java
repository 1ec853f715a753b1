/*
 * Removes every authentication context whose expiration time has passed from an
 * NIDPAuthentication, logging the timing details of each one removed. The one-argument form runs
 * the check with a null logging builder at indent zero; the three-argument form does the work.
 * Expired contexts are first collected while the context list is walked, then removed through
 * authn.remove in a second pass.
 */
package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ActivityRealm
{
    public static void checkRealms(final NIDPAuthentication authn)
    {
        // The null builder instance discards all log output.
        try( LogMessageBuilder dummy = LogMessageBuilder.NULL_INSTANCE ) {
            checkRealms(authn,dummy,0);
        }
    }

    public static void checkRealms(
        final NIDPAuthentication authn,
        final LogMessageBuilder builder,
        final int indentLevel)
    {
        if( null == authn ) {
            StringUtil.messageTerse( builder, "An authentication does not exist", indentLevel );
            return;
        }
        final List<? extends NIDPAuthnContext> contexts = authn.getAuthnContexts();
        if( contexts.isEmpty() ) {
            StringUtil.messageTerse( builder, "The authentication has zero authentication contexts", indentLevel );
            return;
        }

        final List<NIDPAuthnContext> expired = new ArrayList<>();
        // Starting the iterator at size() makes previous() walk from the last context to the
        // first, so expired holds them in reverse of their stored order.
        final ListIterator<? extends NIDPAuthnContext> iter = contexts.listIterator( contexts.size() );
        while( iter.hasPrevious() ) {
            final NIDPAuthnContext context = iter.previous();
            final long expirationTime = context.getExpiration();
            final long currentTime = System.currentTimeMillis();

            // A context whose expiration equals the current time counts as expired.
            if( expirationTime <= currentTime ) {
                StringUtil.labelTerse( builder, "Removing expired authentication context", indentLevel );
                StringUtil.toStringLogDateTerse( builder, "Authentication time", context.getAuthnInstant(), indentLevel + 1 );
                StringUtil.toStringLogDateTerse( builder, "Last used time", context.getLastUsedTime(), indentLevel + 1 );
                StringUtil.toStringPeriodVerbose( builder, "Inactivity timeout", context.getInactivityTimeout(), indentLevel + 1 );
                StringUtil.toStringPeriodVerbose( builder, "Max allowed age", context.getMaxAge(), 128849018820000L, indentLevel + 1 );
                StringUtil.toStringPeriodTerse( builder, "Elapsed since expiration", currentTime - expirationTime, indentLevel + 1 );
                expired.add( context );
            }
        }

        // Removal waits until after the walk because getAuthnContexts returns a view backed by the
        // list that remove changes, which would break the live iterator.
        for( NIDPAuthnContext dead : expired ) {
            authn.remove( dead );
        }
    }
}
