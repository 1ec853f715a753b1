/*
 * Looks up an attribute's transformation by id, and NO_TRANSFORMATIONS returns null for every id.
 */
package internal.osp.oidp.service.attributes.transform;

public interface HasAttrTransformations
{
   public static final HasAttrTransformations NO_TRANSFORMATIONS = new HasAttrTransformations()
   {

      @Override
      public AttrTransformation getAttrTransformation(String attrId)
      {
         return null;
      }
   };


   public abstract AttrTransformation getAttrTransformation(String attrId);
}
