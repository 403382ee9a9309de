package app.api;

import app.function.Providable;

public interface Accessor
       extends Supplier,
               Providable {
  
  Object get(
           Object param1,
           Object param2);
  
  Accessor.Getter getGetter();

  public static interface Getter
         extends Supplier.Callback,
                 Providable {  }
}
