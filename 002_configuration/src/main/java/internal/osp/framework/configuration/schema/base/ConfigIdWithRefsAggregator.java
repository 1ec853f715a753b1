/*
 * Holds id-keyed configuration objects, as ConfigIdAggregator does, and adds reference validation
 * over them. validate walks the values from getValues under a context pushed for the owner. When
 * error mitigation is on and an element is HasIsEnabled, it gets its own entity context and is
 * passed to ConfigUtil.disableIfError. Other elements report straight into the owner context.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.util.Collection;

public class ConfigIdWithRefsAggregator<T extends CanAppend & HasId & HasBuildString & HasValidation & HasReferenceValidation & HasLoggableName & Markupable> extends ConfigIdAggregator<T> implements HasReferenceValidation
{
  //
  //  Constructor
  //
  /**
  *  @param owner the owning XMLBase
  */
  public ConfigIdWithRefsAggregator(XMLBase owner)
  {
    super(owner);
  }

  /**
  *  @param owner the owning XMLBase
  */
  public ConfigIdWithRefsAggregator(XMLBase owner, boolean isZeroOk)
  {
    super(owner, isZeroOk);
  }

  /**
  *  @param owner the owning XMLBase
  */
  public ConfigIdWithRefsAggregator(XMLBase owner, Collection<? extends T> src)
  {
    super(owner, src);
  }

  /**
  *  @param owner the owning XMLBase
  */
  public ConfigIdWithRefsAggregator(XMLBase owner, boolean isZeroOk, Collection<? extends T> src)
  {
    super(owner, isZeroOk, src);
  }

  @Override
  public void validate(ReferenceResolver rResolver, ValidationMessages validationMessages)
  {
// Element messages are grouped under the owner, and the finally block closes this context even if
// an element's validation throws.
ValidationMessages contextMessages = validationMessages.pushContext(getOwner()); // close at end of method
    try
    {
      for(T obj: getValues())
      {
        // Mitigation is read from the caller's messages, not the pushed context. Elements that are
        // not HasIsEnabled have no enabled flag, so they share the owner context.
        if (validationMessages.isMitigateErrors() && obj instanceof HasIsEnabled)
        {
ValidationMessages messages = contextMessages.pushEntityContext(obj); // close at end of block
          try
          {
            obj.validate(rResolver, messages);
            // This runs after validate, using the entity context pushed for this one element.
            ConfigUtil.disableIfError(obj, messages);
          }
          finally
          {
            messages.close();
          }
        }
        else
        {
          obj.validate(rResolver, contextMessages);
        }
      }
    }
    finally
    {
      contextMessages.close();
    }
  }


}
