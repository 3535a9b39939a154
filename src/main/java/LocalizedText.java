/*
 * Loads localized strings and device fonts from bundled resources and wraps text into lines that
 * fit given pixel widths. initialize() loads fonts, then the language code, then the sections
 * whose mode and enabled flag call for them. Three parallel arrays indexed by section number hold
 * each section's name, load mode and enabled flag. Loaded strings live in sectionStrings, which
 * getString reads and ensureSectionsLoaded fills or frees. wrapText is independent of the sections
 * and only needs a Font.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class LocalizedText
{
  /**
   * Holds exactly four entries after loadFonts, indexed by font id.
   */
  public static Font[] fonts;
  private static final char[] whitespaceChars = {' ', ' ', '\t'};
  private static final char[] breakChars = {'-', '.', ',', '/'};
  /**
   * Load modes: ALWAYS sections stay resident, ON_DEMAND sections follow their enabled flag, and
   * ONCE sections are loaded lazily by getString.
   */
  private static final byte MODE_ALWAYS = 1;
  private static final byte MODE_ON_DEMAND = 2;
  private static final byte MODE_ONCE = 4;
  private static String[] sectionNames = {
    "MAIN",
    "MAIN_CAMPAIGN",
    "POINTER"};
  /**
   * Parallel to sectionNames: entry i is the load mode for section i.
   */
  private static byte[] sectionModes = {
    MODE_ALWAYS,
    MODE_ON_DEMAND,
    MODE_ON_DEMAND};
  
  private static boolean[] sectionEnabled = new boolean[sectionNames.length];
  private static String[][] sectionStrings = new String[sectionNames.length][];
  /**
   * Stays empty until loadLanguage runs, and loadSection builds file names from it.
   */
  private static String language = "";
  
  public static final void initialize()
  {
    loadFonts();
    // The language must be known before any section loads, because it is the file name prefix.
    loadLanguage();
    ensureSectionsLoaded();
  }
  
  /**
   * Takes effect only on the next ensureSectionsLoaded call.
   */
  public static final void setSectionEnabled(int section, boolean enabled)
  {
    sectionEnabled[section] = enabled;
  }
  
  public static final int ensureSectionsLoaded()
  {
    for(int section = 0; section < sectionNames.length; ++section)
    {
      if(sectionStrings[section] == null)
      {
        // A nonzero mode with the enabled flag set is enough, so an enabled ONCE section loads
        // here too.
        if(sectionModes[section] == MODE_ALWAYS || (sectionModes[section] != 0 && sectionEnabled[section]))
        {
          if(loadSection(section) == -1)
          {
            return -1;
          }
        }
      }
      else
      {
        // Any loaded section that is not ALWAYS and is disabled is released here, including one
        // loaded lazily by getString.
        if(sectionModes[section] != MODE_ALWAYS && !sectionEnabled[section])
        {
          sectionStrings[section] = null;
        }
      }
    }
    return 0;
  }
  
  public static final String getString(int id)
  {
    String string;
    
    try
    {
      // bits 16-23 select the section, the low 16 bits the string within it
      int stringId = id & 0xFFFF;
      // For example, id 0x010005 gives section 1 and string 5. An unknown section, an unloaded
      // section or an out-of-range index raises an exception that becomes "".
      int section = (id & 0xFF0000) >> 16;
      if(sectionStrings[section] == null)
      {
        if(sectionModes[section] == MODE_ONCE)
        {
          loadSection(section);
        }
      }
      string = sectionStrings[section][stringId];
    }
    catch(Exception e)
    {
      string = "";
    }
    return string;
  }
  
  private static final void loadLanguage()
  {
    DataInputStream dataIn = null;
    try
    {
      dataIn = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("/ldf"));
      // The first byte is skipped. The second byte selects the layout, and only layout 1 carries a
      // language code.
      dataIn.readByte();
      int languageFileVersion = dataIn.readByte();
      switch(languageFileVersion)
      {
        case 1:
          // read() returns the length as an unsigned byte. The following bytes are decoded with
          // the platform default charset.
          int length = dataIn.read();
          byte[] langIdStr = new byte[length];
          dataIn.read(langIdStr);
          language = new String(langIdStr);
          break;
        default:
          language = "EN";
          break;
      }
    }
    catch(Exception e)
    {
      language = "EN";
    }
    finally
    {
      try
      {
        // If the resource was missing, dataIn is null and the NullPointerException is swallowed
        // here.
        dataIn.close();
      }
      catch(Exception e)
      {
      }
    }
  }
  
  private static final int loadSection(int section)
  {
    DataInputStream dataIn = null;
    try
    {
      // For example, language "EN" and section 1 give "/EN.MAIN_CAMPAIGN.lng".
      String fileName = "/" + language + "." + sectionNames[section] + "." + "lng";
      dataIn = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(fileName));
      dataIn.readShort();
      dataIn.readByte();
      // The count is a signed short, so a value above 32767 turns negative and the array
      // allocation throws.
      int numStrings = dataIn.readShort();
      dataIn.readInt();
      // The array is installed before it is filled, so a read failure partway through leaves later
      // entries null, and getString then returns null for them.
      sectionStrings[section] = new String[numStrings];
      for(int i = 0; i < numStrings; ++i)
      {
        sectionStrings[section][i] = dataIn.readUTF();
      }
    }
    catch(Exception e)
    {
      // Failure is reported as 0, the same as success.
      return 0;
    }
    finally
    {
      try
      {
        dataIn.close();
      }
      catch(Exception e)
      {
      }
    }
    return 0;
  }
  
  public static final Vector wrapText(String str, Font font, int defaultWidth, int[] ajustableLineWidths)
  {
    char[] strArray = str.toCharArray();
    int strIndex = 0;
    int wordWidth = 0;
    int currentLineWidth = 0;
    // Each line's limit comes from getLineWidth, indexed by how many lines are finished so far.
    int maxLineWidth = getLineWidth(0, defaultWidth, ajustableLineWidths);
    boolean escape = false;
    boolean endOfWord = false;
    boolean endOfSegment = false;
    boolean syllabled = false;
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    StringBuffer word = new StringBuffer();
    
    while(strIndex < strArray.length)
    {
      if(escape)
      {
        escape = false;
      }
      else
      {
        switch(strArray[strIndex])
        {
          // A backslash is dropped, and the next character skips all special handling, so "\|"
          // prints a literal bar and "\ " is not treated as a word break.
          case '\\':
            escape = true;
            ++strIndex;
            continue;
          case '\n':
            line.append(word);
            lines.addElement(line.toString());
            maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
            line.delete(0, line.length());
            word.delete(0, word.length());
            currentLineWidth = 0;
            wordWidth = 0;
            endOfWord = false;
            endOfSegment = false;
            syllabled = false;
            ++strIndex;
            continue;
          // A '|' is never drawn. It marks a point where the word may split with a trailing
          // hyphen.
          case '|':
            // possible hyphenation point
            int syllabCharSize = font.charWidth('-');
            if(word.length() > 0)
            {
              // If the word so far fits along with a hyphen, it is committed to the line and the
              // split point is remembered.
              if(currentLineWidth + wordWidth + syllabCharSize <= maxLineWidth)
              {
                line = line.append(word);
                currentLineWidth = currentLineWidth + wordWidth;
                word = word.delete(0, word.length());
                wordWidth = 0;
                syllabled = true;
              }
              else if(syllabled)
              {
                line = line.append('-');
                lines.addElement(line.toString());
                maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
                line.delete(0, line.length());
                currentLineWidth = 0;
                syllabled = false;
                // strIndex is not advanced, so the same '|' is processed again on the fresh line,
                // where the pending word normally fits.
                continue;
              }
            }
            ++strIndex;
            continue;
          default:
            for(int i = 0; i < whitespaceChars.length; ++i)
            {
              if(strArray[strIndex] == whitespaceChars[i])
              {
                endOfWord = true;
                break;
              }
            }
            for(int i = 0; i < breakChars.length; ++i)
            {
              if(strArray[strIndex] == breakChars[i])
              {
                endOfSegment = true;
                break;
              }
            }
            break;
        }
      }
      int charSize = font.charWidth(strArray[strIndex]);
      if(currentLineWidth + wordWidth + charSize > maxLineWidth)
      {
        // A whitespace character that overflows ends the line and is consumed without being
        // appended.
        if(endOfWord)
        {
          line = line.append(word);
          lines.addElement(line.toString());
          maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
          line.delete(0, line.length());
          word.delete(0, word.length());
          currentLineWidth = 0;
          wordWidth = 0;
          endOfWord = false;
          endOfSegment = false;
          syllabled = false;
          ++strIndex;
          continue;
        }
        // The line is ended at the last split point with a hyphen, and the current character is
        // reprocessed on the next line.
        if(syllabled && (!endOfSegment || word.length() > 0))
        {
          line = line.append('-');
          lines.addElement(line.toString());
          maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
          line.delete(0, line.length());
          currentLineWidth = 0;
          syllabled = false;
          continue;
        }
        // If the word plus this character fits on an empty line, the finished line is pushed and
        // the word moves down. For example, with 6-pixel characters and a limit of 30, line "ab "
        // (18) plus word "cd" (12) plus 'e' gives 36, but "cde" is 18, so "ab " becomes its own
        // line.
        if(wordWidth + charSize <= maxLineWidth)
        {
          lines.addElement(line.toString());
          maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
          line.delete(0, line.length());
          currentLineWidth = 0;
        }
        else
        {
          // Here the word alone is too wide for a line. It is flushed as its own line, and the
          // current character starts a new word.
          if(line.length() > 0)
          {
            lines.addElement(line.toString());
            maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
            line.delete(0, line.length());
            currentLineWidth = 0;
          }
          if(word.length() > 0)
          {
            line = line.append(word);
            lines.addElement(line.toString());
            maxLineWidth = getLineWidth(lines.size(), defaultWidth, ajustableLineWidths);
            line.delete(0, line.length());
            word.delete(0, word.length());
            currentLineWidth = 0;
            wordWidth = 0;
          }
        }
      }
      word = word.append(strArray[strIndex]);
      wordWidth = wordWidth + font.charWidth(strArray[strIndex]);
      // A whitespace or break character ends the word, and that character stays at the end of the
      // committed text.
      if(endOfSegment || endOfWord)
      {
        line = line.append(word);
        currentLineWidth = currentLineWidth + wordWidth;
        word.delete(0, word.length());
        wordWidth = 0;
        endOfWord = false;
        endOfSegment = false;
        syllabled = false;
      }
      ++strIndex;
    }
    // Whatever remains in the line and the pending word becomes the last line. Empty input yields
    // an empty Vector.
    if(line.length() + word.length() > 0)
    {
      line = line.append(word);
      lines.addElement(line.toString());
      lines.size();
    }
    return lines;
  }
  
  private static final int getLineWidth(int line, int defaultWidth, int[] adjustableWidths)
  {
    return (adjustableWidths == null || line >= adjustableWidths.length) ? defaultWidth : adjustableWidths[line];
  }
  
  public static final int getStringWidth(String str, Font font)
  {
    return font.stringWidth(str);
  }
  
  private static final void loadFonts()
  {
    // All four slots start as the default font, so ids 0 to 3 stay usable if the resource is
    // missing or short.
    fonts = new Font[4];
    for(int fontId = 0; fontId < 4; ++fontId)
    {
      fonts[fontId] = Font.getDefaultFont();
    }
    
    DataInputStream dataIn = null;
    try
    {
      dataIn = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("f"));
      int fontCount = dataIn.readShort();
      for(int fontId = 0; fontId < fontCount; ++fontId)
      {
        int properties = dataIn.readShort();
        int faceFlags = 0;
        int styleFlags = 0;
        int pxSizeFlag = 0;
        // Monospace takes precedence over proportional. If neither bit is set, the face is 0,
        // which is FACE_SYSTEM in MIDP.
        if((properties & 0x1) != 0)
        {
          faceFlags = Font.FACE_MONOSPACE;
        }
        else if((properties & 0x4) != 0)
        {
          faceFlags = Font.FACE_PROPORTIONAL;
        }
        // With neither size bit set the size is 0, which is SIZE_MEDIUM. The style bits combine
        // freely.
        if((properties & 0x10) != 0)
        {
          pxSizeFlag = Font.SIZE_SMALL;
        }
        else if((properties & 0x20) != 0)
        {
          pxSizeFlag = Font.SIZE_LARGE;
        }
        if((properties & 0x40) != 0)
        {
          styleFlags = styleFlags | Font.STYLE_BOLD;
        }
        if((properties & 0x80) != 0)
        {
          styleFlags = styleFlags | Font.STYLE_ITALIC;
        }
        if((properties & 0x100) != 0)
        {
          styleFlags = styleFlags | Font.STYLE_UNDERLINED;
        }
        // A file listing more than four fonts overflows the array, and the exception ends loading,
        // keeping the fonts read so far.
        LocalizedText.fonts[fontId] = Font.getFont(faceFlags, styleFlags, pxSizeFlag);
      }
    }
    catch(Exception e)
    {
    }
    finally
    {
      try
      {
        dataIn.close();
      }
      catch(Exception e)
      {
      }
    }
  }
  
  public static final int getFontHeight(int fontId)
  {
    // Only ids 0 to 3 are valid.
    return LocalizedText.fonts[fontId].getHeight();
  }
  
  public static final int getFontLeading(int fontId)
  {
    // The font id is ignored, and 0 is returned for every font.
    return 0;
  }
  
  public static final int getFontSpacing(int fontId)
  {
    return 0;
  }
}
