/*
 * Paints every screen of the game from one entry point, dispatchEvent, which switches on a screen
 * type and draws that screen. Drawing is shared out among helpers. Renderer (graphics) does fills,
 * tints and colour conversion. Chance (world) does aligned sprites, wrapped text and digits.
 * FontLoader (bitmapBank) hands out numbered bitmaps. The canvas's graphics draws raw images.
 * Everything lives in fields that other code sets before each call: menu selectors, cursor values,
 * the Player2 battleState that picks the battle sub-screen and overlay step, and the Game canvas
 * that holds the current script event and its text. Besides drawing, a call writes back only a few
 * things: frame counters, defaultSettings.pendingState, canvas.textDone, the clamped typewriter
 * count, and the one-shot battleState flags fadePending and iconId.
 */
package velmevio;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds no logic outside dispatchEvent; the fields below carry the state from one call to the
 * next, so the order in which outside code sets them decides what the next call draws.
 */
public final class BattleScreen {
    private GameState canvas;
    private Layout sprites;
    private ScreenPainter graphics;
    private Chance world;
    private Input2 clock;
    private Hud hud;
    /**
     * Despite its type name, nothing in dispatchEvent uses this field.
     */
    private Label animator;
    private EffectPlayer spriteUtil;
    private Collision hud2;
    private Battle battle;
    private CursorState cursor2;
    private Camera camera;
    private Dialog battleRenderer;
    private Dialog bitmapBank;
    private ScriptRunner animation;
    private EffectPlayer2 dialog;
    private DialogController audio;
    private Shop shop;
    private BattleSystem dialogBox;
    private ByteReader effects;
    private Image background;
    private Image cursorImage;
    private Image arrowIcon;
    private Image[] effectFrames;
    /**
     * Logical screen size used by the exit and confirm screens; other branches hard-code 240 and
     * 320 instead, so changing these two alone does not resize the whole screen.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;
    /**
     * Read by event types 6 and 7 in place of the arg parameter, so callers must set it before
     * dispatching those types.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int[] frameIndex;
    private boolean loaded;
    /**
     * Static, so one value is shared by all instances; dispatchEvent never reads it.
     */
    static boolean paused = false;
    private Player musicPlayer;
    private String[] messages;
    public Player2 battleState;
    private String title;
    /**
     * Only the value 2 matters here: event 0 then draws title in red over the white screen.
     */
    private short mode;
    /**
     * Sets the height of the solid black bars, in steps of 10 pixels, at the top and bottom of
     * event type 2; 0 gives no solid bar, only the tinted bands.
     */
    private int flashCount;
    /**
     * Only its value modulo 3 is read; it chooses how far the menu arrows sit from the centre.
     */
    public int cursorX;
    /**
     * Values 1, 2 and 3 place the highlighted menu item 10 px left, 10 px right, or centred with a
     * grey tint; any other value draws it centred and plain.
     */
    public int centerY;
    public boolean dirty;
    /**
     * Advanced in event type 2 whenever Chance.stepCounter fires with period 30, and wrapped at
     * 1,000,000.
     */
    private int frameCount;
    /**
     * Holds the stepCounter accumulator behind frameCount; it goes through a BoxedInt so the
     * callee can update it, and must be written back after each call.
     */
    private int bonusPoints;
    /**
     * Chooses the sub-screen of event type 2: 0 is the bar menu, 1 the intro page, 2 the image
     * screen, 3 settings and 4 the world map.
     */
    private int exitCode;
    /**
     * Chooses the variant of the bar menu: 1 draws a row picked by cursorIndex, 2 draws the
     * reset-save confirm dialog, and anything else draws a row picked by chargeLevel.
     */
    private int comboCount2;
    private int chargeLevel;
    /**
     * Used in two ways: as the yes/no choice in the confirm dialog, where 0 means the left button,
     * and as a menu row offset, where the sprite row is (cursorIndex + 7) * 14.
     */
    private int cursorIndex;
    /**
     * Drives the blink of the hint image in event type 1, and wraps at 1,000,000 so it can never
     * overflow.
     */
    private int frame;
    private int frameCounter;
    /**
     * Its state is read in event types 1 and 2; state 1 shows the blinking hint, and state 3 is
     * moved on to pendingState 4 when event type 2 draws.
     */
    private StateCodec defaultSettings;


    /**
     * 按类型绘制画面
     * @param event 画面类型
     * @param arg 参数
     */
    public final void dispatchEvent(int event, int arg) {
        // Each case copies this into a local thisB before drawing. Cases 0 to 3 use the arg
        // parameter as the elapsed value for frame stepping. Cases 6 and 7 ignore arg and read
        // offsetX. Types outside 0 to 7 draw nothing.
        switch (event) {
            case 0:
                {
                    BattleScreen thisB = this;
                    // Event type 0 is a plain white screen that shows the title text only when
                    // mode is 2.
                    thisB.graphics.clearWhite();
                    if (thisB.mode == 2) {
                        // Wraps title around x=120 (mid-screen on a 240-wide display), starting at
                        // y=90, in pure red converted to the renderer's colour format.
                        thisB.world.drawWrappedText(thisB.title, 120, 90, 18, 25, null, thisB.graphics.toRgb565(255, 0, 0), 0, 0, 4, false);
                    }
                    return;
                }
            case 1:
                {
                    int value = arg;
                    BattleScreen thisB = this;
                    // Event type 1 draws the map cell first so the blinking hint lands on top of
                    // it.
                    thisB.drawMapCell();
                    // frame % 8 < 5 shows the hint on 5 of every 8 frames, for example on frames 0
                    // to 4, then hides it on frames 5 to 7.
                    if (thisB.defaultSettings.state == 1 && thisB.frame % 8 < 5) {
                        ImageSprite hintImage = thisB.bitmapBank.getBitmap(290, true);
                        // Bitmap 290 is drawn at full size, centred horizontally on world.centerX,
                        // at y=307 near the bottom of a 320-high screen.
                        thisB.world.drawAlignedSprite(thisB.world.centerX, 307, hintImage.width, hintImage.height, hintImage, 0, 0, 0, 0, 0, 7);
                    }
                    // The counter is boxed so Chance.stepCounter can change it. It is handed
                    // period 100 and the elapsed value, and frame advances only on the calls where
                    // it returns true.
                    BoxedInt counter = new BoxedInt(thisB.frameCounter);
                    if (Chance.stepCounter(counter, 100, value)) {
                        thisB.frame = (thisB.frame + 1) % 1000000;
                    }
                    // Writes the boxed count back; without this the accumulated time would be lost
                    // and frame would step at the wrong rate.
                    thisB.frameCounter = counter.value;
                    return;
                }
            case 2:
                {
                    int value = arg;
                    BattleScreen thisB = this;
                    // Event type 2 first clears to black, then draws the map cell, the edge bars
                    // and the sub-screen chosen by exitCode, in that order, so later layers cover
                    // earlier ones.
                    thisB.graphics.clearBlack();
                    if (thisB.defaultSettings.state == 3) {
                        // Draws move defaultSettings from state 3 to pendingState 4; this happens
                        // on every draw made while state is 3.
                        thisB.defaultSettings.pendingState = 4;
                    }
                    thisB.drawMapCell();
                    // 上下边缘
                    thisB.graphics.fillRect(0, 0, 240, thisB.flashCount * 10, 0);
                    // The two tinted 10 px bands below the top bar use tint values 16 and then 28.
                    // With flashCount 3 the solid bar covers y 0–30, then y 30–40 and 40–50 get
                    // the bands.
                    thisB.graphics.fillTinted(0, thisB.flashCount * 10, 240, 10, 0, 16, 16);
                    thisB.graphics.fillTinted(0, (thisB.flashCount + 1) * 10, 240, 10, 0, 28, 16);
                    // The bottom bands are placed in reverse order. With flashCount 3, y 270–280
                    // gets 28, y 280–290 gets 16, and the solid bar fills y 290–320.
                    thisB.graphics.fillTinted(0, 320 - thisB.flashCount * 10 - 20, 240, 10, 0, 28, 16);
                    thisB.graphics.fillTinted(0, 320 - thisB.flashCount * 10 - 10, 240, 10, 0, 16, 16);
                    thisB.graphics.fillRect(0, 320 - thisB.flashCount * 10, 240, thisB.flashCount * 10, 0);
                    switch (thisB.exitCode) {
                        case 0:
                            {
                                // arrowOffset stays 0 when cursorX is negative, because Java's %
                                // then gives a negative remainder that matches none of the cases.
                                int arrowOffset = 0;
                                // Bitmap 226 is a sprite sheet. Menu rows are taken 14 px apart at
                                // source x 0, and the arrow pieces come from source x 16, y 147
                                // and from source x 0, y 141.
                                ImageSprite menuImage = thisB.bitmapBank.getBitmap(226, true);
                                // The three offsets make the arrows step outward and back. With
                                // centerX 120 and cursorX 1, arrowOffset is 17, so the left arrow
                                // sits at 120-25-17 = 78 and the right one at 162.
                                switch (thisB.cursorX % 3) {
                                    case 0:
                                        arrowOffset = 12;
                                        break;
                                    case 1:
                                        arrowOffset = 17;
                                        break;
                                    case 2:
                                        arrowOffset = 13;
                                        break;
                                    default:
                                        break;
                                }
                                // comboCount2 1 draws the row picked by cursorIndex. Each centerY
                                // branch ends with break, so the shared 13x18 arrows after this
                                // if/else are drawn only on the unshifted path.
                                if (thisB.comboCount2 == 1) {
                                    if (thisB.centerY == 1) {
                                        // For cursorIndex 1 the source row is (1 + 7) * 14 = 112.
                                        // The 60x14 strip is drawn 10 px left of centre with a
                                        // grey tint.
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 10, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        // The right arrow differs from the left only by the 2048
                                        // argument and alignment 3 instead of 5.
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 2) {
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 10, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 3) {
                                        thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // If centerY is outside 1 to 3, the row is drawn centred with
                                    // no tint, and control falls through to the larger arrows
                                    // below.
                                    thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, 0, 0, 0, 4);
                                } else {
                                    if (thisB.comboCount2 == 2) {
                                        // 确认初始化存档的对话框
                                        thisB.graphics.drawRect(thisB.world.centerX - 68, thisB.world.centerY - 73, 136, 164, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.drawRect(thisB.world.centerX - 67, thisB.world.centerY - 72, 134, 162, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.drawRect(thisB.world.centerX - 66, thisB.world.centerY - 71, 132, 160, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.fillRect(thisB.world.centerX - 66, thisB.world.centerY - 71, 133, 161, thisB.graphics.toRgb565(203, 160, 98));
                                        thisB.graphics.drawRect(thisB.world.centerX - 64, thisB.world.centerY - 69, 128, 136, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.fillRect(thisB.world.centerX - 63, thisB.world.centerY - 68, 127, 135, thisB.graphics.toRgb565(255, 216, 139));
                                        thisB.world.drawAlignedText(thisB.world.centerX, thisB.world.centerY - 31, "保存的游戏", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        thisB.world.drawAlignedText(thisB.world.centerX, thisB.world.centerY - 31 + 20, "会被初始化，", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        thisB.world.drawAlignedText(thisB.world.centerX, thisB.world.centerY - 31 + 40, "继续进行吗？", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        // The highlight box follows cursorIndex: 0 picks the left
                                        // button and any other value the right. With centerX 120
                                        // the left box starts at x 58 and the right one at x 132,
                                        // both at y centerY+70.
                                        if (thisB.cursorIndex == 0) {
                                            thisB.graphics.drawRect((thisB.world.centerX - 55 + 7) - 7, thisB.world.centerY + 62 + 8, 42, 19, thisB.graphics.toRgb565(89, 46, 30));
                                            thisB.graphics.fillRect((thisB.world.centerX - 54 + 7) - 7, thisB.world.centerY + 63 + 8, 41, 18, thisB.graphics.toRgb565(254, 249, 157));
                                        } else {
                                            thisB.graphics.drawRect((thisB.world.centerX + 19) - 7, thisB.world.centerY + 62 + 8, 42, 19, thisB.graphics.toRgb565(89, 46, 30));
                                            thisB.graphics.fillRect((thisB.world.centerX + 20) - 7, thisB.world.centerY + 63 + 8, 41, 18, thisB.graphics.toRgb565(254, 249, 157));
                                        }
                                        // The last argument is true only for the selected button,
                                        // so "是" and "否" are drawn differently depending on
                                        // cursorIndex.
                                        thisB.world.drawAlignedText((thisB.world.centerX - 27) - 7, thisB.world.centerY + 65 + 8, "是", thisB.graphics.toRgb565(89, 46, 30), 0, 1, thisB.cursorIndex == 0);
                                        thisB.world.drawAlignedText((thisB.world.centerX + 40) - 7, thisB.world.centerY + 65 + 8, "否", thisB.graphics.toRgb565(89, 46, 30), 0, 1, thisB.cursorIndex != 0);
                                        break;
                                    }
                                    // Picks the row from chargeLevel. Item 2 draws arrowIcon as a
                                    // separate image instead of a sheet row, and items above 2
                                    // shift up one row to fill the gap. For example item 3 reads
                                    // source y 28.
                                    int menuItem = thisB.chargeLevel;
                                    System.out.println(new StringBuffer("nMainBar===================").append(menuItem).toString());
                                    // Item 5 is mapped to 7, so its row is (7 - 1) * 14 = 84.
                                    if (menuItem == 5) {
                                        menuItem = 7;
                                    }
                                    if (thisB.centerY == 1) {
                                        if (menuItem == 2) {
                                            // arrowIcon is drawn 35 px left of the row's centre at
                                            // y=263, 7 px above the 270 row line, matching the
                                            // sheet rows' position.
                                            thisB.canvas.graphics.drawImage(thisB.arrowIcon, (thisB.world.centerX - 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX - 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX - 10, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 2) {
                                        if (menuItem == 2) {
                                            thisB.canvas.graphics.drawImage(thisB.arrowIcon, (thisB.world.centerX + 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX + 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX + 10, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 3) {
                                        if (menuItem == 2) {
                                            thisB.canvas.graphics.drawImage(thisB.arrowIcon, thisB.world.centerX - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // Unshifted path: item 2 puts arrowIcon at centerX-32 rather
                                    // than -35, and items read from the sheet get no tint.
                                    if (menuItem == 2) {
                                        thisB.canvas.graphics.drawImage(thisB.arrowIcon, thisB.world.centerX - 32, 263, 0);
                                    } else if (menuItem > 2) {
                                        thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, 0, 0, 0, 4);
                                    } else {
                                        thisB.world.drawAlignedSprite(thisB.world.centerX, 270, 60, 14, menuImage, 0, menuItem * 14, 0, 0, 0, 4);
                                    }
                                }
                                // These 13x18 arrows come from source y 141 and are drawn only
                                // when no centerY branch has already left via break.
                                thisB.world.drawAlignedSprite(thisB.world.centerX - 25 - arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 0, 5);
                                thisB.world.drawAlignedSprite(thisB.world.centerX + 25 + arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 2048, 3);
                                break;
                            }
                        case 1:
                            // Sub-screens 1, 3 and 4 hand off to their own drawing methods; the
                            // flags passed here are false then true.
                            thisB.drawIntroPage(false, true);
                            break;
                        case 2:
                            thisB.canvas.graphics.setColor(0);
                            thisB.canvas.graphics.fillRect(0, 0, thisB.screenWidth, thisB.screenHeight);
                            // Sub-screen 2 blanks the screen to black and centres cursorImage at
                            // the screen's midpoint (120,160 at the default size). It then places
                            // effectFrames[1] and effectFrames[0] at the bottom-left and
                            // bottom-right corner points.
                            thisB.canvas.graphics.drawImage(thisB.cursorImage, thisB.screenWidth >> 1, thisB.screenHeight >> 1, 3);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[1], 0, thisB.screenHeight, 36);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[0], thisB.screenWidth, thisB.screenHeight, 40);
                            break;
                        case 3:
                            thisB.drawSettingsMenu(false, true);
                            break;
                        case 4:
                            thisB.drawWorldMap();
                            break;
                        default:
                            break;
                    }
                    // Same boxed stepping as event type 1, but with period 30 and feeding
                    // frameCount through bonusPoints.
                    BoxedInt counter = new BoxedInt(thisB.bonusPoints);
                    if (Chance.stepCounter(counter, 30, value)) {
                        thisB.frameCount = (thisB.frameCount + 1) % 1000000;
                    }
                    thisB.bonusPoints = counter.value;
                    return;
                }
            case 3:
                {
                    BattleScreen thisB = this;
                    // Screen 0 is the battle view. A pending fade is drawn in place of the battle
                    // for one call only, because the flag is cleared straight after.
                    if (thisB.battleState.screen == 0) {
                        if (thisB.battleState.fadePending) {
                            thisB.drawFade();
                            thisB.battleState.fadePending = false;
                            break;
                        }
                        thisB.drawBattle();
                        // While a dialog is active, the dialog is drawn over the battle and script
                        // overlays, counters, icons, HUD and status messages are all skipped.
                        if (thisB.battleState.dialogActive) {
                            thisB.audio.draw();
                            break;
                        }
                        // Script overlays are drawn only when canvas.phase is -1 or 2. In any
                        // other phase the method returns after the battle view, with no counter,
                        // icon, HUD or messages.
                        if (thisB.canvas.phase == -1 || thisB.canvas.phase == 2) {
                            switch (thisB.canvas.event) {
                                case 20:
                                // Events 20 and 50 show a speech line with the speaker's name and
                                // a marker near the speaker's sprite.
                                case 50:
                                    {
                                        String text = thisB.canvas.text;
                                        // The mirror flag is the roster entry's own flag when the
                                        // speaker faces one way, and its inverse otherwise.
                                        // getBounds then measures frame 0 of the current action in
                                        // that orientation.
                                        boolean mirrored = thisB.canvas.speaker.facing ? thisB.battleRenderer.roster.entries[thisB.canvas.speaker.type].mirrored : !thisB.battleRenderer.roster.entries[thisB.canvas.speaker.type].mirrored;
                                        Rect bounds = thisB.spriteUtil.getBounds(thisB.battleRenderer.roster.entries[thisB.canvas.speaker.type], thisB.canvas.speaker.animation.action, 0, mirrored);
                                        // Converts the speaker's world position to screen space by
                                        // removing the camera's tile and scroll offsets and adding
                                        // the view origin. For example x 300, tileWidth 16, column
                                        // 10, scrollX 4 and originX 0 give 136.
                                        int baseX = thisB.canvas.speaker.position.x - thisB.camera.view.tileWidth * thisB.camera.view.column - thisB.camera.view.scrollX + thisB.camera.view.originX;
                                        int baseY = thisB.canvas.speaker.position.y - thisB.camera.view.tileHeight * thisB.camera.view.row - thisB.camera.view.scrollY + thisB.camera.view.originY;
                                        int markerY = baseY + bounds.height - 20;
                                        // Moves the marker a quarter of the sprite width toward
                                        // the facing side. A 40 px wide frame shifts it 10 px
                                        // right when facing is true, or 10 px left otherwise.
                                        int markerX = baseX + (thisB.canvas.speaker.facing ? bounds.width >> 2 : -(bounds.width >> 2));
                                        if (thisB.canvas.speaker.type == 29) {
                                            markerX -= 30;
                                        }
                                        // Clamps markerX to 0–240 so the marker stays on the
                                        // screen. This runs after the type 29 shift, so that shift
                                        // is clamped too.
                                        if (markerX < 0) {
                                            markerX = 0;
                                        } else if (markerX > 240) {
                                            markerX = 240;
                                        }
                                        // Types 31 and 32 move the marker 20 px lower, type 29
                                        // moves it 40 px lower, and all other types keep markerY.
                                        if (thisB.canvas.speaker.type != 32 && thisB.canvas.speaker.type != 31) {
                                            if (thisB.canvas.speaker.type == 29) {
                                                markerY += 40;
                                            }
                                        } else {
                                            markerY += 20;
                                        }
                                        // 说话者名字
                                        String nameLabel;
                                        // The name comes from fixed labels for speaker type 0 on
                                        // level 38, for types 35 and 36, and for event 50. Every
                                        // other case asks battleRenderer for the speaker's name
                                        // and wraps it in "< " and " >".
                                        if (thisB.canvas.speaker.type == 0 && thisB.world.level.id == 38) {
                                            nameLabel = "< 少年魔王 >";
                                        } else if (thisB.canvas.speaker.type != 36 && thisB.canvas.speaker.type != 35) {
                                            if (thisB.canvas.event == 50) {
                                                nameLabel = "< 斯伯德 >";
                                            } else {
                                                nameLabel = new StringBuffer("< ").append(thisB.battleRenderer.getName(thisB.canvas.speaker)).append(" >").toString();
                                            }
                                        } else {
                                            nameLabel = "< 穆里斯 >";
                                        }
                                        // The name goes at x=10 on the text row, originY + rowSize
                                        // * row. The speech text starts 20 px lower, which gives
                                        // the name one line of its own.
                                        thisB.world.drawAlignedText(10, thisB.camera.view.originY + thisB.camera.view.rowSize * thisB.camera.view.row, nameLabel, thisB.graphics.toRgb565(255, 20, 20), 0, 0, false);
                                        // drawWrappedText reveals the text step by step through
                                        // canvas.typewriter. Its return value is stored in
                                        // canvas.textDone, which the script and case 61 read
                                        // later.
                                        thisB.canvas.textDone = thisB.world.drawWrappedText(text, 10, thisB.camera.view.originY + thisB.camera.view.rowSize * thisB.camera.view.row + 20, 18, 22, thisB.canvas.typewriter, thisB.graphics.toRgb565(255, 255, 255), 0, 0, 0, false);
                                        thisB.spriteUtil.drawAnimation(thisB.sprites.common.indicator, 25, 0, markerX, markerY, !thisB.canvas.speaker.facing, 0, 0, 0, 0);
                                        thisB.drawSelectionCursor();
                                        break;
                                    }
                                case 25:
                                    {
                                        String text = thisB.canvas.text;
                                        // Clamps the reveal count to the text length, so the count
                                        // can never point past the end of the string.
                                        if (thisB.canvas.typewriter.count > text.length()) {
                                            thisB.canvas.typewriter.count = text.length();
                                        }
                                        thisB.graphics.clearBlack();
                                        // Steps 0, 1 and 2 draw only a tinted panel of growing
                                        // size: 40x28 in the middle, then a full-width 8 px strip,
                                        // then 55 px. The text appears only in the default case,
                                        // which covers step 3 and above and also negative steps,
                                        // inside an 80 px panel.
                                        switch (thisB.battleState.step) {
                                            case 0:
                                                thisB.graphics.fillTinted(100, 146, 40, 28, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 1:
                                                thisB.graphics.fillTinted(thisB.camera.view.originX, 156, 240, 8, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 2:
                                                thisB.graphics.fillTinted(thisB.camera.view.originX, 133, 240, 55, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            default:
                                                System.out.println(new StringBuffer("pText+++++++++++++++++++++++++++").append(text).toString());
                                                thisB.graphics.fillTinted(thisB.camera.view.originX, 125, 240, 80, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.canvas.textDone = thisB.world.drawWrappedText(text, thisB.camera.view.originX + 10, 131, 18, 22, thisB.canvas.typewriter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                                break;
                                        }
                                        thisB.drawSelectionCursor();
                                        break;
                                    }
                                case 33:
                                    {
                                        System.out.println("88888888888888888888888888888888888888888888888888");
                                        ImageSprite image = thisB.bitmapBank.getBitmap(225, true);
                                        thisB.graphics.clearBlack();
                                        // Event 33 fades in bitmap 225 at the centre. The
                                        // typewriter count is passed as the tint amount, so the
                                        // picture's look depends on how far the reveal has gone.
                                        thisB.world.drawAlignedSprite(120, 160, image.width, image.height, image, 0, 0, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.typewriter.count, 32, 4);
                                        break;
                                    }
                                case 37:
                                    {
                                        System.out.println("777777777777777777777777777777777777777777777");
                                        // Event 37 blanks a 50x20 box before writing displayValue
                                        // in green, so the previous number does not show through.
                                        thisB.graphics.fillRect(thisB.camera.view.originX + 120, thisB.camera.view.originY + 50, 50, 20, 0);
                                        String text = new StringBuffer().append(thisB.canvas.displayValue).toString();
                                        thisB.graphics.drawText(thisB.camera.view.originX + 120, thisB.camera.view.originY + 50, text, thisB.graphics.toRgb565(0, 255, 0));
                                        break;
                                    }
                                case 39:
                                    System.out.println("66666666666666666666666666666666666666666666666666");
                                    // Event 39 tints the whole screen black by an amount taken
                                    // from the typewriter count.
                                    thisB.graphics.fillTinted(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.typewriter.count, 16);
                                    break;
                                case 56:
                                    {
                                        System.out.println("555555555555555555555555555555555555555555555555");
                                        int textX = 120;
                                        // The band line is (rowSize - 5) * 16 px below originY.
                                        // For example rowSize 15 puts it at originY + 160.
                                        int lineY = thisB.camera.view.originY + ((thisB.camera.view.rowSize - 5) << 4);
                                        String text = thisB.canvas.text;
                                        // Steps 3/26, 4/25 and 5 draw a band 2, 18 and then 30 px
                                        // tall around lineY. Steps 6 to 24 instead set a
                                        // horizontal offset for the text, which is drawn in a 36
                                        // px band.
                                        switch (thisB.battleState.step) {
                                            case 3:
                                            case 26:
                                                thisB.graphics.fillRect(0, lineY, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, lineY + 1, 240, 2, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, lineY + 3, 240, 1, 0);
                                                break;
                                            case 4:
                                            case 25:
                                                thisB.graphics.fillRect(0, lineY - 9, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, (lineY - 9) + 1, 240, 18, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, (lineY - 9) + 19, 240, 1, 0);
                                                break;
                                            case 5:
                                                thisB.graphics.fillRect(0, lineY - 15, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, (lineY - 15) + 1, 240, 30, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, (lineY - 15) + 30, 240, 1, 0);
                                                break;
                                            case 6:
                                                // The text lands at textX + 40. Step 6 gives 120 +
                                                // 150 + 40 = 310, past the 240 px width. Step 24
                                                // gives 120 - 150 + 40 = 10. Step 22 keeps the
                                                // default and gives 160.
                                                textX += 150;
                                                break;
                                            case 7:
                                                textX += 80;
                                                break;
                                            case 8:
                                                textX += 50;
                                                break;
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                            case 18:
                                            case 19:
                                                textX += 52;
                                                break;
                                            case 20:
                                                textX += 54;
                                                break;
                                            case 21:
                                                textX += 52;
                                                break;
                                            case 23:
                                                textX -= 50;
                                                break;
                                            case 24:
                                                textX -= 150;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Only steps 6 to 24 draw the 36 px band and the text. The
                                        // text is drawn in full, with no typewriter, and the
                                        // result is stored in canvas.textDone.
                                        if (thisB.battleState.step >= 6 && thisB.battleState.step <= 24) {
                                            thisB.graphics.fillRect(0, lineY - 18, 240, 1, 0);
                                            thisB.graphics.fillTinted(0, (lineY - 18) + 1, 240, 36, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                            thisB.graphics.fillRect(0, (lineY - 18) + 36, 240, 1, 0);
                                            System.out.println(new StringBuffer("pText=============================").append(text).toString());
                                            thisB.canvas.textDone = thisB.world.drawWrappedText(text, textX + 40, lineY - 15, 18, 22, null, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 2, false);
                                        }
                                        break;
                                    }
                                case 58:
                                    thisB.graphics.clearBlack();
                                    // Event 58 draws the line on black. Its fifth argument is 32 -
                                    // step, so the value falls as step rises; step 32 makes it 0.
                                    thisB.world.drawAlignedText(120, 130, "新的魔王诞生了", thisB.graphics.toRgb565(255, 255, 255), 32 - thisB.battleState.step, 1, false);
                                    break;
                                case 59:
                                    System.out.println("444444444444444444444444444444444444444444444444444444");
                                    thisB.graphics.fillTinted(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.typewriter.count, 16);
                                    break;
                                case 60:
                                    {
                                        System.out.println("3333333333333333333333333333333333333333333333333333333");
                                        String text = thisB.canvas.text;
                                        // Event 60 draws the text over whatever is already there,
                                        // with no clear, starting at 120,130.
                                        thisB.canvas.textDone = thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.typewriter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                case 61:
                                    {
                                        String text = thisB.canvas.text;
                                        ImageSprite image = thisB.bitmapBank.getBitmap(225, true);
                                        thisB.graphics.clearBlack();
                                        // After the text has finished revealing, event 61 draws
                                        // bitmap 225 with no tint. Before that it uses the same
                                        // count-driven fade as event 33, and the text is drawn in
                                        // both cases.
                                        if (thisB.canvas.textDone) {
                                            thisB.world.drawAlignedSprite(120, 160, image.width, image.height, image, 0, 0, 0, 0, 0, 4);
                                            thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.typewriter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                            break;
                                        }
                                        thisB.world.drawAlignedSprite(120, 160, image.width, image.height, image, 0, 0, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.typewriter.count, 32, 4);
                                        thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.typewriter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            thisB.bitmapBank.getBitmap(231, true);
                            // The digit strip is bitmap 232. Each glyph cell is taken as a tenth
                            // of its width, as the drawDigitsOutlined calls below show.
                            ImageSprite digits = thisB.bitmapBank.getBitmap(232, true);
                            // 带框的数字
                            if (thisB.battleState.showCounter) {
                                switch (thisB.battleState.counterStyle) {
                                    case 0:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getBitmap(231, true);
                                            thisB.world.drawRegionAligned(209, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 8, 32, 0);
                                            thisB.world.drawDigitsOutlined(thisB.battleState.counterValue, 216, 162, digits.width / 10 + 0 / 100, digits.height + 0 / 10, digits, null, 0, 2, 0, 8, 32);
                                            break;
                                        }
                                    case 1:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getBitmap(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getBitmap(232, true);
                                            thisB.world.drawRegionAligned(173, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 16, 268435488, 0);
                                            thisB.world.drawDigitsOutlined(thisB.battleState.counterValue, 190, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 16, 268435488);
                                            break;
                                        }
                                    case 2:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getBitmap(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getBitmap(232, true);
                                            thisB.world.drawRegionAligned(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            thisB.world.drawDigitsOutlined(thisB.battleState.counterValue, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    case 3:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getBitmap(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getBitmap(232, true);
                                            thisB.world.drawRegionAligned(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, thisB.graphics.toRgb565(255, 255, 255), 32, 16, 0);
                                            thisB.world.drawDigitsOutlined(thisB.battleState.counterValue, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, thisB.graphics.toRgb565(255, 255, 255), 32, 16);
                                            break;
                                        }
                                    case 4:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getBitmap(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getBitmap(232, true);
                                            thisB.world.drawRegionAligned(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            thisB.world.drawDigitsOutlined(thisB.battleState.counterValue, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // An iconId of 0 or less draws no icon.
                            if (thisB.battleState.iconId > 0) {
                                ImageSprite icon = thisB.bitmapBank.getBitmap(thisB.battleState.iconId, true);
                                // The slot sets x = 180 - 15 * slot, so slot 4 sits at 120 and
                                // slot 9 at 45. Slots 0 and 1 use alignment 1 and the rest use 7.
                                switch (thisB.battleState.iconSlot) {
                                    case 0:
                                        thisB.world.drawRegionAligned(180, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 1:
                                        thisB.world.drawRegionAligned(165, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 2:
                                        thisB.world.drawRegionAligned(150, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 3:
                                        thisB.world.drawRegionAligned(135, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 4:
                                        thisB.world.drawRegionAligned(120, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 5:
                                        thisB.world.drawRegionAligned(105, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 6:
                                        thisB.world.drawRegionAligned(90, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 7:
                                        thisB.world.drawRegionAligned(75, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 8:
                                        thisB.world.drawRegionAligned(60, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 9:
                                        thisB.world.drawRegionAligned(45, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    default:
                                        // Any slot outside 0 to 9 clears iconId, so the icon stays
                                        // hidden until a new one is set.
                                        thisB.battleState.iconId = 0;
                                        break;
                                }
                            }
                            // The HUD and status messages are drawn last so they sit above every
                            // script overlay.
                            thisB.hud2.render();
                            thisB.drawStatusMessages();
                            break;
                        }
                    } else if (thisB.battleState.screen == 1) {
                        // Screen 1 has two modes. While a transition runs, the screen is black,
                        // the actor is drawn only when phase and alpha are both 0, and the target
                        // is drawn unless the level is 32 or 33. Otherwise it draws the battle
                        // darkened by alpha.
                        if (thisB.battleState.transition != 0) {
                            thisB.graphics.fillRect(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0));
                            if (thisB.battleState.phase == 0 && thisB.battleState.alpha == 0) {
                                // pose 0 draws from animation row 0 and any other pose from row 1,
                                // using part 0's frame. Part 2 is drawn 35 px higher, at posY-20
                                // against posY+15.
                                if (thisB.battleState.pose == 0) {
                                    thisB.spriteUtil.drawFrame(thisB.battleState.actor, 0, thisB.battleState.parts[0].frame, thisB.battleState.posX, thisB.battleState.posY + 15, false);
                                } else {
                                    thisB.spriteUtil.drawFrame(thisB.battleState.actor, 1, thisB.battleState.parts[0].frame, thisB.battleState.posX, thisB.battleState.posY + 15, false);
                                }
                                thisB.spriteUtil.drawFrame(thisB.battleState.actor, 2, thisB.battleState.parts[2].frame, thisB.battleState.posX, thisB.battleState.posY - 20, false);
                            }
                            if (thisB.world.level.id != 32 && thisB.world.level.id != 33) {
                                // The target's roster entry is drawn with its current action and
                                // frame, 40 px below posY, mirrored opposite to its facing flag.
                                thisB.spriteUtil.drawFrame(thisB.battleRenderer.roster.entries[thisB.battleState.target.type], thisB.battleState.target.animation.action, thisB.battleState.target.animation.frame, thisB.battleState.posX, thisB.battleState.posY + 40, !thisB.battleState.target.facing);
                            }
                            break;
                        }
                        thisB.drawBattle();
                        // The tint amount comes from battleState.alpha, so the battle view fades
                        // as alpha changes.
                        thisB.graphics.fillTinted(0, 0, 240, 320, 0, thisB.battleState.alpha, 16);
                    } else {
                        // Screens 2 to 5 each hand off to a single drawing method. Any other
                        // screen value draws nothing.
                        if (thisB.battleState.screen == 2) {
                            thisB.drawReviveDialog();
                            break;
                        }
                        if (thisB.battleState.screen == 3) {
                            thisB.drawAboutScreen();
                            break;
                        }
                        if (thisB.battleState.screen == 4) {
                            thisB.drawDialogPage();
                            break;
                        }
                        if (thisB.battleState.screen == 5) {
                            thisB.drawFifthScreen();
                        }
                    }
                    return;
                }
            case 4:
                // Types 4 and 5 hand off to drawMainView and to the Layout's own draw.
                drawMainView();
                return;
            case 5:
                sprites.draw();
                return;
            case 6:
                {
                    // 退出确认
                    int value = offsetX;
                    BattleScreen thisB = this;
                    thisB.canvas.graphics.setColor(0);
                    thisB.canvas.graphics.fillRect(0, 0, thisB.screenWidth, thisB.screenHeight);
                    switch (value) {
                        // Layout 0 writes the confirm text centred at the top-centre anchor point,
                        // with effectFrames 0 and 1 at the bottom corners. Layout 1 shows
                        // cursorImage with effectFrames 3 and 2, and has no text.
                        case 0:
                            thisB.canvas.graphics.setColor(255, 255, 255);
                            thisB.canvas.graphics.drawString("确认退出", thisB.screenWidth >> 1, thisB.screenHeight >> 1, 17);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[0], 0, thisB.screenHeight, 36);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[1], thisB.screenWidth, thisB.screenHeight, 40);
                            return;
                        case 1:
                            thisB.canvas.graphics.drawImage(thisB.cursorImage, thisB.screenWidth >> 1, thisB.screenHeight >> 1, 3);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[3], 0, thisB.screenHeight, 36);
                            thisB.canvas.graphics.drawImage(thisB.effectFrames[2], thisB.screenWidth, thisB.screenHeight, 40);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 7:
                // Type 7 also takes offsetX as the intro page selector and ignores arg.
                drawIntro(offsetX);
                break;
            default:
                break;
        }
    }
}
