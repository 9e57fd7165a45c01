/*
 * Draws sprites, tinted and scaled sprites, lines, rectangles and text onto the 240x320 back
 * buffer held by GameState.instance, through its backGraphics. Plain blits go through drawClipped,
 * which clips the source region to the image and the destination to the screen, and maps flip
 * flags 2048, 4096 and 8192 to Sprite transforms. The tinted, scaled and fill paths read
 * back-buffer pixels with getBackImageData, combine each pixel with blendColor, and draw the
 * result as a new RGB image. When GameState.fastMode is set, those paths fall back to the plain
 * ones. Colours passed to the line, rectangle, fill and text methods are RGB565 and are converted
 * with toRgb888.
 */
package velmevio;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the shared pixel scratch buffer and a lock token. The GameState reference is taken once at
 * construction, so GameState.instance must be set before a ScreenPainter is built.
 */
public final class ScreenPainter {
    /**
     * Holds the caller value stored by tryLock; zero means unlocked.
     */
    private int lockToken = 0;
    private GameState game;
    /**
     * Scratch array reused by ensureBuffer for source pixels. It only grows, so its length can
     * exceed the pixel count of the current draw.
     */
    public int[] buffer = null;

    /**
     * Expands RGB565 to RGB888 by moving each field to the top of its byte, leaving the low bits
     * zero; only the low 16 bits of the argument are read. Example: 0xFFFF gives 0xF80000 | 0xFC00
     * | 0xF8 = 0xF8FCF8.
     */
    private int toRgb888(int rgb565) {
        int r = (rgb565 & 0xF800) >> 11;
        int g = (rgb565 & 0x07E0) >> 5;
        int b = (rgb565 & 0x001F);
        return (r << 19) | (g << 10) | (b << 3);
    }

    public ScreenPainter() {
        // The reference is read once here, so a later replacement of GameState.instance is not
        // seen by this painter.
        game = GameState.instance;
    }

    /**
     * Blits a width-by-height region starting at (srcX, srcY) of source to (x, y) with no scaling.
     * The region is first cut to the image bounds, then the destination is cut to 0..240 by
     * 0..320; a region clipped to nothing draws nothing. Flag 2048 mirrors horizontally, 4096
     * mirrors vertically and 8192 rotates by 180 degrees. When several are set, the first in that
     * order wins.
     */
    public final void drawClipped(int x, int y, int width, int height, ImageSprite source, int srcX, int srcY, int flags) {
        int sourceLeft = srcX;
        int sourceTop = srcY;
        int sourceWidth = width;
        int sourceHeight = height;

        // A negative source origin is cut off by shrinking the size; the destination position is
        // not moved to match.
        if (sourceLeft < 0) {
            sourceLeft = 0;
            sourceWidth += srcX;
        }

        if (sourceTop < 0) {
            sourceTop = 0;
            sourceHeight += srcY;
        }

        if (sourceLeft + sourceWidth > source.width) {
            sourceWidth = source.width - sourceLeft;
        }

        if (sourceTop + sourceHeight > source.height) {
            sourceHeight = source.height - sourceTop;
        }

        int destLeft = x;
        int destTop = y;
        int destWidth = sourceWidth;
        int destHeight = sourceHeight;

        if (destLeft < 0) {
            destLeft = 0;
            destWidth += x;
        }

        if (destLeft + destWidth > 240) {
            destWidth = 240 - destLeft;
        }

        if (destTop < 0) {
            destTop = 0;
            destHeight += y;
        }

        if (destTop + destHeight > 320) {
            destHeight = 320 - destTop;
        }

        // Reached when the region lies wholly off screen or outside the image.
        if (destWidth <= 0 || destHeight <= 0) {
            return;
        }

        // When the destination was cut, the source start must move to the columns still shown.
        // Unflipped, a cut on the left skips -x source columns. Flipped, screen-left shows
        // source-right, so the right-edge cut is skipped from the source start instead. With x =
        // -3 and sourceWidth 248, destWidth becomes 245 and then 240 at the right edge; sourceLeft
        // gains 8, then loses 3, for a net 5, the columns cut on the right.
        if (sourceWidth != destWidth) {
            if ((flags & 2048) != 0 || (flags & 8192) != 0) {
                sourceLeft += sourceWidth - destWidth;
                if (x < 0) {
                    sourceLeft += x;
                }
            } else {
                if (x < 0) {
                    sourceLeft -= x;
                }
            }
        }

        // The same rule applies to rows: flags 4096 and 8192 flip vertically, so a cut at the
        // bottom is taken from the source top.
        if (sourceHeight != destHeight) {
            if ((flags & 4096) != 0 || (flags & 8192) != 0) {
                sourceTop += sourceHeight - destHeight;
                if (y < 0) {
                    sourceTop += y;
                }
            } else {
                if (y < 0) {
                    sourceTop -= y;
                }
            }
        }

        // destLeft and destTop are already clipped to the screen, so drawRegion gets an on-screen
        // anchor.
        if ((flags & 2048) != 0) {
            game.backGraphics.drawRegion(source.image, sourceLeft, sourceTop, destWidth, destHeight, Sprite.TRANS_MIRROR, destLeft, destTop, Graphics.TOP | Graphics.LEFT);
        } else if ((flags & 4096) != 0) {
            game.backGraphics.drawRegion(source.image, sourceLeft, sourceTop, destWidth, destHeight, Sprite.TRANS_MIRROR_ROT180, destLeft, destTop, Graphics.TOP | Graphics.LEFT);
        } else if ((flags & 8192) != 0) {
            game.backGraphics.drawRegion(source.image, sourceLeft, sourceTop, destWidth, destHeight, Sprite.TRANS_ROT180, destLeft, destTop, Graphics.TOP | Graphics.LEFT);
        } else {
            game.backGraphics.drawRegion(source.image, sourceLeft, sourceTop, destWidth, destHeight, Sprite.TRANS_NONE, destLeft, destTop, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Works like drawClipped, but combines each shown pixel with the back buffer through
     * blendColor, using tintColor, tintWeight and flags. Tinting is skipped, and drawClipped used
     * instead, in fast mode, when tintColor and tintWeight are both zero, or when tintWeight is
     * 32.
     */
    public final void drawTinted(int x, int y, int width, int height, ImageSprite source, int srcX, int srcY, int tintColor, int tintWeight, int flags) {
        if (GameState.fastMode) {
            drawClipped(x, y, width, height, source, srcX, srcY, flags);
            return;
        }

        if ((tintColor != 0 || tintWeight != 0) && tintWeight != 32) {
            if (GameState.fastMode) {
                drawClipped(x, y, width, height, source, srcX, srcY, flags);
                return;
            }

            int sourceLeft = srcX;
            int sourceTop = srcY;
            int sourceWidth = width;
            int sourceHeight = height;

            if (sourceLeft < 0) {
                sourceLeft = 0;
                sourceWidth += srcX;
            }

            if (sourceTop < 0) {
                sourceTop = 0;
                sourceHeight += srcY;
            }

            if (sourceLeft + sourceWidth > source.width) {
                sourceWidth = source.width - sourceLeft;
            }

            if (sourceTop + sourceHeight > source.height) {
                sourceHeight = source.height - sourceTop;
            }

            int destLeft = x;
            int destTop = y;
            int destWidth = sourceWidth;
            int destHeight = sourceHeight;

            if (destLeft < 0) {
                destLeft = 0;
                destWidth += x;
            }

            if (destLeft + destWidth > 240) {
                destWidth = 240 - destLeft;
            }

            if (destTop < 0) {
                destTop = 0;
                destHeight += y;
            }

            if (destTop + destHeight > 320) {
                destHeight = 320 - destTop;
            }

            if (destWidth <= 0 || destHeight <= 0) {
                return;
            }

            // Besides moving the source start as in drawClipped, this sets x and y to 0 when they
            // are negative. From here on they equal destLeft and destTop and serve as both the
            // read-back and the draw position.
            if (sourceWidth != destWidth) {
                if ((flags & 2048) != 0 || (flags & 8192) != 0) {
                    sourceLeft += sourceWidth - destWidth;
                    if (x < 0) {
                        sourceLeft += x;
                        x = 0;
                    }
                } else {
                    if (x < 0) {
                        sourceLeft -= x;
                        x = 0;
                    }
                }
            }

            if (sourceHeight != destHeight) {
                if ((flags & 4096) != 0 || (flags & 8192) != 0) {
                    sourceTop += sourceHeight - destHeight;
                    if (y < 0) {
                        sourceTop += y;
                        y = 0;
                    }
                } else {
                    if (y < 0) {
                        sourceTop -= y;
                        y = 0;
                    }
                }
            }

            // sourcePixels is the shared buffer field, so its contents are valid only until the
            // next ensureBuffer call. Rows are packed with stride destWidth, not the buffer
            // length.
            int sourcePixels[] = ensureBuffer(destWidth * destHeight);
            source.image.getRGB(sourcePixels, 0, destWidth, sourceLeft, sourceTop, destWidth, destHeight);
            int sourceIndex = 0;

            // Both arrays are walked row by row with stride destWidth. sourceIndex always advances
            // forward; the flip flags instead change where each source pixel lands in
            // screenPixels.
            int screenPixels[] = game.getBackImageData(x, y, destWidth, destHeight);
            int screenIndex = 0;

            int row;
            int col;

            if ((flags & 2048) != 0) {
                for (row = 0; row < destHeight; ++row) {
                    for (col = 0; col < destWidth; ++col) {
                        // Pixels whose RGB bits equal 0xFF00FF, or whose alpha byte is zero, keep
                        // the back-buffer value. Written pixels are forced opaque.
                        if (16711935 != (sourcePixels[sourceIndex + col] & 0xFFFFFF) && (sourcePixels[sourceIndex + col] & 0xFF000000) != 0) {
                            screenPixels[screenIndex + (destWidth - 1 - col)] = (255 << 24) | blendColor(sourcePixels[sourceIndex + col], screenPixels[screenIndex + (destWidth - 1 - col)], tintColor, tintWeight, flags);
                        }
                    }

                    sourceIndex += destWidth;
                    screenIndex += destWidth;
                }
            } else if ((flags & 4096) != 0) {
                // For a vertical flip, source row 0 goes to the last destination row and
                // screenIndex steps upward.
                screenIndex = destWidth * (destHeight - 1);
                for (row = 0; row < destHeight; ++row) {
                    for (col = 0; col < destWidth; ++col) {
                        if (16711935 != (sourcePixels[sourceIndex + col] & 0xFFFFFF) && (sourcePixels[sourceIndex + col] & 0xFF000000) != 0) {
                            screenPixels[screenIndex + col] = (255 << 24) | blendColor(sourcePixels[sourceIndex + col], screenPixels[screenIndex + col], tintColor, tintWeight, flags);
                        }
                    }

                    sourceIndex += destWidth;
                    screenIndex -= destWidth;
                }
            } else if ((flags & 8192) != 0) {
                // Rotation by 180 degrees combines both flips: rows are written bottom-up and
                // columns are reversed within each row.
                screenIndex = destWidth * (destHeight - 1);
                for (row = 0; row < destHeight; ++row) {
                    for (col = 0; col < destWidth; ++col) {
                        if (16711935 != (sourcePixels[sourceIndex + col] & 0xFFFFFF) && (sourcePixels[sourceIndex + col] & 0xFF000000) != 0) {
                            screenPixels[screenIndex + (destWidth - 1 - col)] = (255 << 24) | blendColor(sourcePixels[sourceIndex + col], screenPixels[screenIndex + (destWidth - 1 - col)], tintColor, tintWeight, flags);
                        }
                    }

                    sourceIndex += destWidth;
                    screenIndex -= destWidth;
                }
            } else {
                for (row = 0; row < destHeight; ++row) {
                    for (col = 0; col < destWidth; ++col) {
                        if (16711935 != (sourcePixels[sourceIndex + col] & 0xFFFFFF) && (sourcePixels[sourceIndex + col] & 0xFF000000) != 0) {
                            screenPixels[screenIndex + col] = (255 << 24) | blendColor(sourcePixels[sourceIndex + col], screenPixels[screenIndex + col], tintColor, tintWeight, flags);
                        }
                    }

                    sourceIndex += destWidth;
                    screenIndex += destWidth;
                }
            }

            // The patch is built without alpha processing and drawn back over the same rectangle
            // it was read from.
            Image image = Image.createRGBImage(screenPixels, destWidth, destHeight, false);
            game.backGraphics.drawRegion(image, 0, 0, destWidth, destHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawClipped(x, y, width, height, source, srcX, srcY, flags);
        }
    }

    /**
     * Attempts to acquire a screen lock.
     *
     * @return {@code true} when the lock has been acquired, {@code false} otherwise.
     */
    public final boolean tryLock(int caller, int timeout) {
        // Succeeds only while no token is held, and stores caller as the token. A caller of 0
        // therefore leaves the lock free, so the next call also succeeds.
        if (lockToken != 0) {
            return false;
        }
        lockToken = caller;
        return true;
    }

    /**
     * Passes every argument unchanged to drawTinted.
     */
    public final void drawTintedForward(int x, int y, int width, int height, ImageSprite source, int srcX, int srcY, int tintColor, int tintWeight, int flags) {
        drawTinted(x, y, width, height, source, srcX, srcY, tintColor, tintWeight, flags);
    }

    /**
     * Enlarges the region by an integer factor with nearest-pixel sampling and blends every shown
     * pixel with the back buffer via blendColor. Unlike drawTinted, no tint-weight test selects
     * the plain path. Scales of 1 or less use drawClipped, and scales above 8 are capped at 8.
     */
    public final void drawScaled(int x, int y, int width, int height, ImageSprite source, int srcX, int srcY, int scale, int tintColor, int tintWeight, int flags) {
        if (GameState.fastMode) {
            drawClipped(x, y, width, height, source, srcX, srcY, flags);
            return;
        }

        Rect sourceRect = new Rect();
        Rect destinationRect = new Rect();

        if (scale <= 1) {
            drawClipped(x, y, width, height, source, srcX, srcY, flags);
            return;
        } else if (scale > 8) {
            scale = 8;
        }

        GameState.setRect(sourceRect, srcX, srcY, width, height);
        GameState.setRect(destinationRect, x, y, width * scale, height * scale);

        // The destination keeps its full scaled size and is pushed back on screen by moving its
        // origin, not by cropping. The source rectangle is not clipped to the image.
        if (destinationRect.x < 0) {
            destinationRect.x = 0;
        }

        if (destinationRect.y < 0) {
            destinationRect.y = 0;
        }

        if (destinationRect.x + destinationRect.width > 240) {
            destinationRect.x = 240 - destinationRect.width;
        }

        if (destinationRect.y + destinationRect.height > 320) {
            destinationRect.y = 320 - destinationRect.height;
        }

        int sourcePixels[] = ensureBuffer(sourceRect.width * sourceRect.height);
        source.image.getRGB(sourcePixels, 0, sourceRect.width, sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height);
        int sourceIndex = 0;

        int screenPixels[] = game.getBackImageData(destinationRect.x, destinationRect.y, destinationRect.width, destinationRect.height);
        int screenIndex = 0;

        // Each destination column col samples source column col / scale, and the source row
        // advances after every scale destination rows. With scale 2 and width 10, the destination
        // is 20 wide, col runs 0..18 and column 19 is not written. In general, the last scale - 1
        // rows and columns keep the values read from getBackImageData.
        for (int row = 0; row < destinationRect.height - (scale - 1); ++row) {
            for (int col = 0; col < destinationRect.width - (scale - 1); ++col) {
                int blendSource = sourcePixels[sourceIndex + (col / scale)];

                if (16711935 != (blendSource & 0xFFFFFF) && (blendSource & 0xFF000000) != 0) {
                    screenPixels[screenIndex + col] = (255 << 24) | blendColor(blendSource, screenPixels[screenIndex + col], tintColor, tintWeight, flags);
                }
            }

            if ((row + 1) % scale == 0) {
                sourceIndex += sourceRect.width;
            }

            screenIndex += destinationRect.width;
        }

        Image image = Image.createRGBImage(screenPixels, destinationRect.width, destinationRect.height, false);
        game.backGraphics.drawRegion(image, 0, 0, destinationRect.width, destinationRect.height, Sprite.TRANS_NONE, destinationRect.x, destinationRect.y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawLine(int x, int y, int x2, int y2, int color) {
        // color is RGB565 and is converted before use; the colour stays set on backGraphics after
        // the call.
        game.backGraphics.setColor(toRgb888(color));
        game.backGraphics.drawLine(x, y, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height, int color) {
        game.backGraphics.setColor(toRgb888(color));
        game.backGraphics.drawRect(x, y, width, height);
    }

    /**
     * Applies blendColor to a screen rectangle in place, passing each back-buffer pixel as both
     * source and destination, so stages that mix with the destination mix the pixel with itself.
     * In fast mode it instead fills with tintColor as an RGB565 colour. The rectangle is clipped
     * to 240x320 and skipped when nothing is left.
     */
    public final void fillTinted(int x, int y, int width, int height, int tintColor, int tintWeight, int flags) {
        if (GameState.fastMode) {
            fillRect(x, y, width, height, tintColor);
            return;
        }

        Rect destinationRect = new Rect();
        Rect clipRectangle = new Rect();

        GameState.setRect(destinationRect, x, y, width, height);
        GameState.setRect(clipRectangle, 0, 0, 240, 320);

        if (y < 0) {
            destinationRect.y = 0;
            destinationRect.height += y;
        }

        if (destinationRect.y + destinationRect.height > clipRectangle.height) {
            destinationRect.height = clipRectangle.height - destinationRect.y;
        }

        if (x < 0) {
            destinationRect.x = 0;
            destinationRect.width += x;
        }

        if (destinationRect.x + destinationRect.width > clipRectangle.width) {
            destinationRect.width = clipRectangle.width - destinationRect.x;
        }

        if (destinationRect.width <= 0 || destinationRect.height <= 0) {
            return;
        }

        if (!GameState.containsRect(clipRectangle, destinationRect)) {
            return;
        }

        // Process the area in strips of at most 20000 pixels
        int segmentHeight;
        if (destinationRect.width * destinationRect.height <= 20000) {
            segmentHeight = destinationRect.height;
        } else {
            // Wide areas are split by row count. A full 240x320 fill covers 76800 pixels, so
            // segmentHeight is 20000 / 240 = 83, and strips of 83, 83, 83 and 71 rows are drawn.
            segmentHeight = 20000 / destinationRect.width;
        }

        // remaining trims the final strip to the rows left, so no strip reads past the clipped
        // rectangle.
        for (int offsetY = 0; offsetY < destinationRect.height; offsetY += segmentHeight) {
            int remaining = destinationRect.height - offsetY;
            if (remaining > segmentHeight) {
                remaining = segmentHeight;
            }

            int bufferRow[] = game.getBackImageData(destinationRect.x, destinationRect.y + offsetY, destinationRect.width, remaining);
            int bufferIndex = 0;

            for (int row = 0; row < remaining; ++row) {
                for (int col = 0; col < destinationRect.width; ++col) {
                    bufferRow[bufferIndex + col] = (255 << 24) | blendColor(bufferRow[bufferIndex + col], bufferRow[bufferIndex + col], tintColor, tintWeight, flags);
                }

                bufferIndex += destinationRect.width;
            }

            // The strip is created with alpha processing on, but every pixel was forced to alpha
            // 255 just above.
            Image temp = Image.createRGBImage(bufferRow, destinationRect.width, remaining, true);
            game.backGraphics.drawRegion(temp, 0, 0, destinationRect.width, remaining, Sprite.TRANS_NONE, destinationRect.x, destinationRect.y + offsetY, Graphics.TOP | Graphics.LEFT);
        }

        game.pixelBuffer = null;
    }

    public final void fillRect(int x, int y, int width, int height, int color) {
        game.backGraphics.setColor(toRgb888(color));
        game.backGraphics.fillRect(x, y, width, height);
    }

    /**
     * color is RGB565 and covers the whole 240x320 screen.
     */
    public final void clearScreen(int color) {
        fillRect(0, 0, 240, 320, color);
    }

    public final void clearBlack() {
        fillRect(0, 0, 240, 320, 0);
    }

    public final void clearWhite() {
        // toRgb888 reads only the low 16 bits, so this fills with 0xF8FCF8.
        fillRect(0, 0, 240, 320, 0xFFFFFFFF);
    }

    /**
     * Loads /r/img<imageSet>/<index>.png into output and records its size. Any exception nulls
     * output.image and returns false, leaving width and height as they were.
     */
    static boolean loadImage(int imageSet, int index, ImageSprite output) {
        String filename = new StringBuffer("/r/img").append(imageSet).append("/").append(index).append(".png").toString();

        try {
            output.image = Image.createImage(filename);
            output.width = output.image.getWidth();
            output.height = output.image.getHeight();
            return true;
        } catch (Exception e) {
            output.image = null;
            return false;
        }
    }

    /**
     * Passes color through a fixed sequence of stages chosen by flag bits 16, 32, 64, 128, 256,
     * 512 and 1024, each stage taking the previous result. Channels are 8-bit and weights are out
     * of 32. With no stage flag the source is returned unchanged, alpha included. Every stage
     * rebuilds the colour without the alpha byte, so callers add it back.
     */
    public static int blendColor(int source, int destination, int tintColor, int tintWeight, int flags) {
        int color = source;
        int weightBlend;

        int sourceShift;
        int destinationShift;
        int tintShift;
        int sourceRed;
        int sourceGreen;
        int sourceBlue;
        int red;
        int green;
        int blue;
        int destinationRed;
        int destinationGreen;
        int destinationBlue;
        // Stage 16 mixes the source with tintColor: the source gets weight tintWeight and the tint
        // gets 32 - tintWeight. Example: source red 200, tint red 100 and weight 8 give (1600 +
        // 2400) >> 5 = 125.
        if ((flags & 16) != 0) {
            weightBlend = 32 - tintWeight;

            sourceShift = source >> 16 & 255;
            destinationShift = source >> 8 & 255;
            tintShift = source & 255;

            sourceRed = tintColor >> 16 & 255;
            sourceGreen = tintColor >> 8 & 255;
            sourceBlue = tintColor & 255;

            // Flag 268435456 replaces the weighted mix with a plain average; + binds tighter than
            // >>, so each sum is halved.
            if ((flags & 268435456) != 0) {
                sourceShift = sourceShift + sourceRed >> 1;
                destinationShift = destinationShift + sourceGreen >> 1;
                tintShift = tintShift + sourceBlue >> 1;
            } else {
                sourceShift = (sourceShift * tintWeight + sourceRed * weightBlend) >> 5;
                destinationShift = (destinationShift * tintWeight + sourceGreen * weightBlend) >> 5;
                tintShift = (tintShift * tintWeight + sourceBlue * weightBlend) >> 5;
            }

            color = (sourceShift << 16) | (destinationShift << 8) | tintShift;
        }

        // Stage 32 mixes the current colour with the destination pixel by the same weights, so
        // tintWeight 32 keeps the colour and 0 gives the destination.
        if ((flags & 32) != 0) {
            weightBlend = 32 - tintWeight;

            tintShift = (color >> 16 & 255);
            sourceShift = (color >> 8 & 255);
            destinationShift = (color & 255);

            sourceRed = (destination >> 16 & 255);
            sourceGreen = (destination >> 8 & 255);
            sourceBlue = (destination & 255);

            color = (((tintShift * tintWeight + sourceRed * weightBlend) >> 5) << 16) |
                    (((sourceShift * tintWeight + sourceGreen * weightBlend) >> 5) << 8) |
                    ((destinationShift * tintWeight + sourceBlue * weightBlend) >> 5);
        }

        // Stage 64 adds the colour, scaled by tintWeight / 32, onto the destination and clamps
        // each channel at 255. Example: red 200 at weight 16 over 100 gives 100 + 100 = 200.
        if ((flags & 64) != 0) {
            red = color >> 16 & 255;
            green = color >> 8 & 255;
            blue = color & 255;

            destinationRed = destination >> 16 & 255;
            destinationGreen = destination >> 8 & 255;
            destinationBlue = destination & 255;

            red = (red * tintWeight >> 5) + destinationRed;
            green = (green * tintWeight >> 5) + destinationGreen;
            blue = (blue * tintWeight >> 5) + destinationBlue;

            if (red > 255) {
                red = 255;
            }

            if (green > 255) {
                green = 255;
            }

            if (blue > 255) {
                blue = 255;
            }

            color = (red << 16) | (green << 8) | blue;
        }

        // Stage 128 first multiplies each channel by the matching tintColor channel over 32, then
        // scales by tintWeight, adds the destination and clamps at 255. A tint channel of 32
        // leaves the colour channel unchanged before weighting.
        if ((flags & 128) != 0) {
            red = color >> 16 & 255;
            green = color >> 8 & 255;
            blue = color & 255;

            destinationRed = destination >> 16 & 255;
            destinationGreen = destination >> 8 & 255;
            destinationBlue = destination & 255;

            sourceRed = tintColor >> 16 & 255;
            sourceGreen = tintColor >> 8 & 255;
            sourceBlue = tintColor & 255;

            red = ((red * sourceRed >> 5) * tintWeight >> 5) + destinationRed;
            green = ((green * sourceGreen >> 5) * tintWeight >> 5) + destinationGreen;
            blue = ((blue * sourceBlue >> 5) * tintWeight >> 5) + destinationBlue;

            if (red > 255) {
                red = 255;
            }

            if (green > 255) {
                green = 255;
            }

            if (blue > 255) {
                blue = 255;
            }

            color = (red << 16) | (green << 8) | blue;
        }

        // Stage 256 turns the colour grey with (r + g + b + 128) >> 2. White gives (765 + 128) >>
        // 2 = 223, so full brightness is not reached.
        if ((flags & 256) != 0) {
            tintShift = (color >> 16 & 255);
            sourceShift = (color >> 8 & 255);
            destinationShift = (color & 255);

            sourceRed = (tintShift + sourceShift + destinationShift + 128) >> 2;

            color = (sourceRed << 16) | (sourceRed << 8) | sourceRed;
        }

        // Stage 512 uses the same grey value as a threshold: below 128 it gives 0, otherwise
        // 65535, which has a zero red byte.
        if ((flags & 512) != 0) {
            tintShift = (color >> 16 & 255);
            sourceShift = (color >> 8 & 255);
            destinationShift = (color & 255);

            sourceRed = (tintShift + sourceShift + destinationShift + 128) >> 2;

            color = sourceRed < 128 ? 0 : 65535;
        }

        // Stage 1024 inverts each channel after all the other stages have run.
        if ((flags & 1024) != 0) {
            color = ((255 - (color >> 16 & 255)) << 16) |
                    ((255 - (color >> 8 & 255)) << 8) |
                    (255 - (color & 255));
        }

        return color;
    }

    /**
     * Converts RGB888 color to RGB565.
     */
    public final int toRgb565(int r, int g, int b) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue. Example: 255, 255, 255 gives
        // 0xFFFF, and toRgb888 maps that back to 0xF8FCF8.
        int rr = (r >> 3) & 0x1F;
        int gg = (g >> 2) & 0x3F;
        int bb = (b >> 3) & 0x1F;
        return (rr << 11) | (gg << 5) | bb;
    }

    public final void drawText(int x, int y, String text, int color) {
        int c = toRgb888(color);
        game.backGraphics.setColor(c);
        // Text is drawn 2 pixels above y with a top-left anchor; the colour stays set afterwards.
        game.backGraphics.drawString(text, x, y - 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawBoldText(int x, int y, String text, int color) {
        int c = toRgb888(color);
        game.backGraphics.setColor(c);
        // The current font is saved and restored, so the bold style affects only this string.
        Font f = game.backGraphics.getFont();
        Font bold = Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
        game.backGraphics.setFont(bold);
        game.backGraphics.drawString(text, x, y - 2, Graphics.TOP | Graphics.LEFT);
        game.backGraphics.setFont(f);
    }

    /**
     * Returns the shared buffer field, replacing it only when it is missing or too small. A later
     * smaller request returns the same larger array: requests for 100 and then 50 both get the
     * 100-element array.
     */
    public final int[] ensureBuffer(int size) {
        if (buffer == null || buffer.length < size) {
            buffer = null;
            buffer = new int[size];
        }
        return buffer;
    }
}
