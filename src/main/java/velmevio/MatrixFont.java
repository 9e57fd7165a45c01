/*
 * Loads a bitmap font from a resource and draws strings with it pixel by pixel through an LCDUI
 * Graphics. One shared instance comes from getInstance. loadFont must run before drawing, since it
 * sets the glyph size, the charset string, the advance widths and the glyph bytes that drawText
 * reads. drawText finds each character's glyph by its position in the charset and copies it into
 * currentGlyph. drawGlyph then plots the set bits of currentGlyph in the graphics' current color.
 */
package velmevio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont {
   private static MatrixFont fontInstance;
   private int dataLength;
   private int glyphRows;
   /**
    * Bytes per glyph row; each byte covers 8 pixel columns, so a glyph is glyphRowBytes*8 pixels
    * wide.
    */
   private int glyphRowBytes;
   private int charCount;
   /**
    * Characters in file order; a character's index here is its glyph index in glyphData.
    */
   private String charset = "";
   private int asciiWidth;
   private int[] charWidths;
   /**
    * One int per file byte: charCount glyphs of glyphSize bytes each, back to back.
    */
   private int[] glyphData;
   private int[] currentGlyph;
   private int glyphSize;

   public static MatrixFont getInstance() {
      // Created on the first call and shared by every later one.
      if(fontInstance == null) {
         fontInstance = new MatrixFont();
      }

      return fontInstance;
   }

   public final void loadFont(String name) {
      InputStream input = null;
      try {
         // The header is a rows byte, a row-bytes byte, then a big-endian 2-byte count; for
         // example, bytes 0x01 0x2C give (1 << 8) + 44 = 300 characters.
         input = this.getClass().getResourceAsStream(new StringBuffer("/r/").append(name).append(".kdmf").toString());
         // DataInputStream reads through the same stream, so readChar and read take bytes in file
         // order.
         DataInputStream dataInput = new DataInputStream(input);
         this.glyphRows = input.read();
         this.glyphRowBytes = input.read();
         this.glyphSize = this.glyphRows * this.glyphRowBytes;
         this.currentGlyph = new int[this.glyphSize];
         this.charCount = (input.read() << 8) + input.read();
         this.dataLength = this.charCount * this.glyphRows * this.glyphRowBytes;

         for(int index = 0; index < this.charCount; ++index) {
            // readChar consumes two bytes per character.
            char ch = dataInput.readChar();
            this.charset = new StringBuffer(String.valueOf(this.charset)).append(ch).toString();
         }

         this.asciiWidth = input.read();
         // Two widths follow the ASCII width; drawText advances non-ASCII characters by the first.
         this.charWidths = new int[2];

         int index;
         for(index = 0; index < 2; ++index) {
            this.charWidths[index] = input.read();
         }

         this.glyphData = new int[this.dataLength];

         for(index = 0; index < this.dataLength; ++index) {
            this.glyphData[index] = input.read();
         }

         System.out.println("load MatrixFontData Succeed!");
         input.close();
         dataInput.close();
      } catch (Exception e) {
         // On failure, fields keep whatever was set before the failing read, and the stream is
         // closed.
         System.out.println("[loadFontData]:font file is not exist!!!");
         e.printStackTrace();
         try { if (input != null) input.close(); } catch (Exception ex) { }
      }
   }

   public final void drawText(Graphics graphics, String text, int x, int y, int xOffset) {
      y += 2;
      int textLength = text.length();
      // the passed value is ignored; the parameter holds the running x offset
      xOffset = 0;
      int measuredLength = text.length();
      // total width is measured but not used
      int totalWidth = 0;

      for(int index = 0; index < measuredLength; ++index) {
         char ch;
         if((ch = text.charAt(index)) < 127) {
            totalWidth += this.asciiWidth;
         } else {
            totalWidth += this.charWidths[0];
         }
      }

      for(int index = 0; index < textLength; ++index) {
         char ch = text.charAt(index);
         int glyphIndex;
         // characters missing from the charset use the last glyph
         if((glyphIndex = this.charset.indexOf(ch)) == -1) {
            System.arraycopy(this.glyphData, (this.charCount - 1) * this.glyphSize, this.currentGlyph, 0, this.glyphSize);
         } else {
            System.arraycopy(this.glyphData, glyphIndex * this.glyphSize, this.currentGlyph, 0, this.glyphSize);
         }

         // Characters below 127 advance by asciiWidth, others by charWidths[0]; with 6 and 12, an
         // 'a' then a wide character are drawn at x and x+6, and the next one at x+18.
         if(ch < 127) {
            this.drawGlyph(graphics, x + xOffset, y);
            xOffset += this.asciiWidth;
         } else {
            this.drawGlyph(graphics, x + xOffset, y);
            xOffset += this.charWidths[0];
         }
      }
   }

   private void drawGlyph(Graphics graphics, int x, int y) {
      for(int row = 0; row < this.glyphRows; ++row) {
         for(int column = 0; column < this.glyphRowBytes; ++column) {
            for(int bit = 0; bit < 8; ++bit) {
               // The shift binds tighter than &, so each pass tests 128 >> bit, from the high bit
               // down; with glyphRowBytes 2, a byte 0x80 in column 1 lights pixel x+8.
               if((this.currentGlyph[row * this.glyphRowBytes + column] & 128 >> bit) != 0) {
                  // A one-point line plots a single pixel in the current color.
                  graphics.drawLine(x + (column << 3) + bit, y + row, x + (column << 3) + bit, y + row);
               }
            }
         }
      }

   }
}
