/*
 * Derives each endpoint's loggable name and debug text from its getEndpointData result, leaving
 * getEndpointData and handle to subclasses.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * Implementation for a servlet request endpoint.
 */
public abstract class RequestEndpointImpl
        implements RequestEndpoint {

    @Override
    public String getLoggableName() {
        return getEndpointData().getName();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        StringUtil.toString(builder, getEndpointData(), indentLevel + 1);

        return builder;
    }

    /**
     * Final, so subclasses change this text only by overriding buildString, which starts at indent
     * level 0.
     */
    @Override
    public final String toString() {
        return buildString(new StringBuilder(), 0).toString();
    }
}
