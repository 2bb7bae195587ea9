/*
 * Wraps a DOM attribute node and exposes its value and names; the three getters return null when
 * no node is wrapped.
 */
package com.fentanix.xml;

import org.w3c.dom.Attr;

public class Attribute {
   private Attr attribute;
   
   
   protected Attribute(){
      this.attribute = null;
   }
   
   protected Attribute(Attr attr){
      this.attribute = attr;
   }
   
   
   public String getValue(){
      if (this.attribute != null)
         return this.attribute.getValue();
      else
         return null;
   }
   
   
   public String getName(){
      if (this.attribute != null)
         return this.attribute.getName();
      else
         return null;
   }
   
   
   public String getQualifiedName(){
      if (this.attribute != null){
         String prefix = this.attribute.getPrefix();
         // With prefix "x" and local name "id" this gives "x:id"; an unprefixed attribute falls
         // back to its plain name.
         if (prefix != null)
            return prefix + ":" + this.attribute.getLocalName();
         else
            return this.attribute.getName();
      } else
         return null;
   }
   
   
   public String toString(){
      return this.attribute.toString();
   }
   
   
}
