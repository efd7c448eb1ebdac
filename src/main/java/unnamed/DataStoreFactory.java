/*
 * Creates a PrefStore for type 1. Every other type throws IllegalArgumentException naming that
 * type.
 */
package unnamed;

public final class DataStoreFactory
{
  public static PrefStore createDataStore(String file, int type, String version)
  {
    switch (type)
    {
    case 1:
      return new PrefStore(file, version);
    }

    throw new IllegalArgumentException(new StringBuffer().append("DataStore type ").append(type).append(" is not supported yet!").toString());
  }
}
