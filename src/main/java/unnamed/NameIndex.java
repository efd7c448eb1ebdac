/*
 * Holds a name together with a horizontal offset, computed from its rendered width and the shared
 * sprite frame width.
 */
package unnamed;

public  class NameIndex
{
  public String name;
  public int index;
  public static TiledSprite table = null;
  public static FontRenderer indexer = null;
  public boolean loaded;
  public Object value;

  public NameIndex(String name, int num, TiledSprite table, FontRenderer factory)
  {
    // Every construction replaces the shared sprite and font, and setName needs both to be set.
    NameIndex.table = table;
    NameIndex.indexer = factory;

    this.loaded = false;
    setName(name);
  }

  public final void setName(String name)
  {
    this.name = name;

    int width = NameIndex.indexer.stringWidth(name);
    // The offset is the result of CodecUtils.halfDifference applied to the frame width and the
    // text width.
    index = 0 + CodecUtils.halfDifference(NameIndex.table.frameWidth, width);
  }
}
