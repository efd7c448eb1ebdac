package unnamed;

/** A list row (NameIndex) that also carries the hint lines shown for it by HintList. */
public class TextItem extends NameIndex
{
  public String[] options;

  public TextItem(String name, String[] options, int style, TiledSprite table, FontRenderer factory)
  {
    super(name, style, table, factory);
    this.options = options;
  }
}
