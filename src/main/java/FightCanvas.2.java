import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener {
   private DefJamFight game;
   private final int canvasWidth;
   
   private static int cameraX = 0;
   private static int cameraY = 0;
   private static int pageIndex = 0;
   private static int levelIndex = 0;
   private static int frameCounter = 0;
   private static byte[][] mapTiles;
   private static int menuCount = 0;
   private static int counter2 = 0;
   private static int phase = 1;
   
   private int actorHealth = 100;
   private String[] labels;
   private Image bgImage;
   private Image spriteSheet;
   private Graphics bufferGraphics;
   private static Image fontImage;
   private static byte[][][] frameData3 = new byte[5][][];
   private static int[] glyphLengths;
   private static byte[][] animTable2;
   private boolean busy = false;
   private boolean demoMode = false;
   private static int activeLevel;
   private int pendingAction = 0;
   private static boolean inputLocked = false;
   public int rightX = 0;
   public int leftX = 122;
   public int buttonY = 189;
   private static int keyState;
   private static int heldKeys;
   private static int heldKeys2;
   private static int heldKeys3;
   private static int cursorRow;
   private static int cursorCol;
   private static int extraReleased;
   private int choiceIndex;
   
   private static int bonusTimer;
   private static int comboCount;
   private static int blockFlag;
   private static int grabFlag;
   private static int hitCount;
   private static int hitCount2;
   private static int bonus;
   private static int attackFlag;
   private static int dirLeft;
   private static int dirRight;
   private static int comboCount2;
   private static int dirDown;
   private static int maskN;
   
   public SlotList actors;
   private static int[][] actorStates = (int[][])null;
   private static int activeActor = -1;
   private static int leftActor = -1;
   private static int rightActor = -1;
   private static int stateActor = -1;
   private static int groundFighter = -1;
   private static int altIndex = -1;
   private static int armIndex = -1;
   public boolean confirmPending;
   private boolean canContinue;
   public boolean usedLastAction;
   private boolean hasSave;
   private int lastTick;
   private static int savedSide;
   private static int savedSide2;
   private static int savedFlags;
   private static int countAb = 0;
   private static int countAc = 0;
   private static int prevMenuA = -1;
   private int menuIndex;
   private int armUsageBits;
   private int armUsageBitsB;
   public boolean finished;
   
   private final void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      // Shifts the image so the source rectangle lands on (x, y); anchor 20 is TOP | LEFT. The
      // clip is then reset to the full 176x204 screen.
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      graphics.setClip(0, 0, 176, 204);
   }

   private final int measureString(String text) {
      // Width in pixels is 8 per character plus 1, e.g. "MENU" gives 33. Characters are counted,
      // not glyphs.
      return text.length() * 8 + 1;
   }

   private final int measureBytes(byte[] bytes) {
      return this.measureString(new String(bytes));
   }

   private final void drawBytesAt(Graphics graphics, byte[] bytes, int x, int y) {
      drawGlyphText(graphics, bytes, x, y, 0, 0, this.measureBytes(bytes), 9);
   }

   private final void drawStringAt(Graphics graphics, String text, int x, int y) {
      this.drawBytesAt(graphics, text.getBytes(), x, y);
   }

   private final void drawCenteredString(Graphics graphics, String text, int y) {
      // 88 is half of the 176-pixel screen width, so "MENU" (33 wide) starts at 88 - 16 = 72.
      this.drawBytesAt(graphics, text.getBytes(), 88 - (this.measureString(text) >> 1), y);
   }

   // Draws text with the bitmap font: glyphs are 9x9 cells, 18 per row in the font image,
   // and a glyph may stand for a sequence of several bytes.
   private final void drawGlyphText(Graphics graphics, byte[] bytes, int x, int y, int offX, int offY, int clipW, int clipH) {
      int index = 0;
      int penX = x - offX;

      while (true) {
         if (index < bytes.length) {
            // A zero byte ends the text even before the end of the array.
            if (bytes[index] != 0) {
               if (bytes[index] == 32) {
                  index++;
                  penX += 8;
                  continue;
               }

               // The byte '@' (64) is overwritten with a space in the caller's array. Unlike a
               // plain space, it is then looked up and drawn as a glyph.
               if (bytes[index] == 64) {
                  bytes[index] = 32;
               }

               int glyphIndex = 0;

               while (true) {
                  if (glyphIndex < animTable2.length) {
                     int matchLen;
                     // The first table entry whose whole byte sequence matches at index wins, so
                     // an entry that is a prefix of a longer one must come after it. An entry of
                     // length 0 matches any byte.
                     for(matchLen = 0; matchLen < glyphLengths[glyphIndex] && animTable2[glyphIndex][matchLen] == bytes[index + matchLen]; ++matchLen) {
                     }

                     if (matchLen != glyphLengths[glyphIndex]) {
                        ++glyphIndex;
                        continue;
                     }

                     // penOffset is the glyph's right edge measured from x. With offX = 4 the
                     // first glyph starts at x - 4, so penOffset = 5, tile = 4 and tileW = 5: its
                     // 4 leftmost columns are skipped and the rest is drawn at x. A glyph that
                     // starts beyond clipW gets width 0.
                     int penOffset = (penX + 9) - x;
                     int srcLeft = penOffset < 0 ? 0 : penOffset;
                     int tile = srcLeft < 9 ? 9 - srcLeft : 0;
                     int tileW;
                     if (srcLeft > clipW) {
                        tileW = srcLeft - 9 > clipW ? 0 : 9 - srcLeft % clipW;
                     } else {
                        tileW = srcLeft < 9 ? srcLeft : 9;
                     }

                     int tileH = clipH < 9 ? clipH : 9;
                     // Glyph n sits in font column n % 18 and row n / 18, each cell 9 pixels
                     // square. Glyph 20 is at (18, 9) plus offY. The pen moves only 8, so
                     // neighbouring glyphs overlap by one column.
                     this.drawClippedImage(graphics, fontImage, penX + tile, y, glyphIndex % 18 * 9 + tile, glyphIndex / 18 * 9 + offY, tileW, tileH);
                     if (glyphLengths[glyphIndex] > 0) {
                        index += glyphLengths[glyphIndex] - 1;
                     }
                  }

                  // An unmatched byte leaves a blank 8-pixel gap. A matched glyph consumes its
                  // whole byte sequence.
                  ++index;
                  penX += 8;
                  break;
               }

               continue;
            }
         }

         return;
      }
   }

   private final void drawGlyphString(Graphics graphics, String text, int x, int y, int offX, int offY, int clipW, int clipH) {
      this.drawGlyphText(graphics, text.getBytes(), x, y, offX, offY, clipW, clipH);
   }
   private final void drawTwoButtons(Graphics graphics, String left, String right) {
      // A null label hides that button. Each button is a 54x15 outline around a 52x13 fill, with
      // the label centred inside; a 17-pixel label starts 18 pixels in. The left label goes at
      // leftX (122) and the right one at rightX (0).
      graphics.setColor(255, 255, 255);
      if (left != null) {
         graphics.drawRect(this.leftX, this.buttonY, 53, 14);
      }

      if (right != null) {
         graphics.drawRect(this.rightX, this.buttonY, 53, 14);
      }

      graphics.setColor(59, 40, 29);
      if (left != null) {
         graphics.fillRect(this.leftX + 1, this.buttonY + 1, 52, 13);
      }

      if (right != null) {
         graphics.fillRect(this.rightX + 1, this.buttonY + 1, 52, 13);
      }

      if (left != null) {
         this.drawBytesAt(graphics, left.getBytes(), this.leftX + (54 - this.measureString(left) >> 1), this.buttonY + 3);
      }

      if (right != null) {
         this.drawBytesAt(graphics, right.getBytes(), this.rightX + (54 - this.measureString(right) >> 1), this.buttonY + 3);
      }
   }

   private final void drawRoundedFrame(Graphics graphics, int x, int y, int w, int h, int radius) {
      // Draws radius nested outlines, each one pixel further in. The horizontal lines stop one
      // pixel short of each end, so the corner pixels are drawn only by the vertical lines.
      for(int pass = 0; pass < radius; ++pass) {
         int cw = w - (pass << 1);
         int ch = h - (pass << 1);
         graphics.drawLine(x + pass, y + pass, x + pass, y + pass + ch);
         graphics.drawLine(x + pass + cw, y + pass, x + pass + cw, y + pass + ch);
         graphics.drawLine(x + pass + 1, y + pass, x + pass + 1 + (cw - 2), y + pass);
         graphics.drawLine(x + pass + 1, y + pass + ch, x + pass + 1 + (cw - 2), y + pass + ch);
      }

   }

   // Fills the rectangle with diagonal hatching lines two pixels apart.
   private final void drawDiamondFrame(Graphics graphics, int x, int y, int w, int h) {
      // The lines run at 45 degrees; the two branches differ only in which side is longer, and the
      // shorter side bounds each line.
      if (w >= h) {
         for(int pass = (w - h >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x + (pass << 1), y, x + h + (pass << 1), y + h);
         }

         for(int pass = (h >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x, y + (pass << 1), x + h - (pass << 1), y + h);
            graphics.drawLine(x + w - h - (w + h) % 2 + (pass << 1), y, x + w - (w + h) % 2, y + h - (pass << 1));
         }
      } else {
         for(int pass = (w >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x + (pass << 1), y, x + w, y + w - (pass << 1));
            graphics.drawLine(x, y + h - w - (w + h) % 2 + (pass << 1), x + w - (pass << 1), y + h - (w + h) % 2);
         }

         for(int pass = (h - w >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x, y + (pass << 1), x + w, y + w + (pass << 1));
         }
      }

   }

   private final void drawGradientBorder(Graphics graphics, int x, int y, int w, int h, int levels) {
      int right = x + w;
      int bottom = y + h;

      // Each level draws one ring and moves one pixel in. Top and left are dark and get lighter by
      // 15 per level; bottom and right are light and get darker by 20 per level. Only the
      // innermost ring gets the extra boost, clamped to 0..255. With levels = 3 the innermost dark
      // red is 40 + 45 + 30 = 115, and its light red is min(226 + 60, 255) - 40 = 215.
      for(int level = 0; level < levels; ++level) {
         int lightBoost;
         int darkBoost;
         if (levels - 1 == level) {
            lightBoost = levels * 20;
            darkBoost = levels * 15;
         } else {
            lightBoost = 0;
            darkBoost = 0;
         }

         graphics.setColor(40 + darkBoost + level * 15 > 255 ? 255 : 40 + darkBoost + level * 15, 27 + darkBoost + level * 15 > 255 ? 255 : 27 + darkBoost + level * 15, 18 + darkBoost + level * 15 > 255 ? 255 : 18 + darkBoost + level * 15);
         graphics.drawLine(x, y, x, bottom);
         graphics.drawLine(x, y, right, y);
         int red = 226 + lightBoost > 255 ? 255 : 226 + lightBoost;
         int green = 206 + lightBoost > 255 ? 255 : 206 + lightBoost;
         int blue = 181 + lightBoost > 255 ? 255 : 181 + lightBoost;
         graphics.setColor(red - level * 20 < 0 ? 0 : red - level * 20, green - level * 20 < 0 ? 0 : green - level * 20, blue - level * 20 < 0 ? 0 : blue - level * 20);
         graphics.drawLine(right, y + 1, right, bottom);
         graphics.drawLine(x + 1, bottom, right, bottom);
         ++x;
         ++y;
         --right;
         --bottom;
      }

      // After the loop, x, y, right and bottom sit just inside the rings. These two diagonals fill
      // the top-left and bottom-right corners across all levels.
      graphics.setColor(90, 77, 68);
      graphics.drawLine(x - 1, y - 1, x - levels, y - levels);
      graphics.setColor(176, 156, 131);
      graphics.drawLine(right + 1, bottom + 1, right + levels, bottom + levels);
   }

   public final void resetInputState() {
      keyState = 0;
      heldKeys2 = 0;
      heldKeys = 0;
      heldKeys3 = 0;
      cursorRow = 0;
      cursorCol = 0;
      extraReleased = 0;
   }

   public final void KEYPRESSED(int keyCode) {
      // -8 shares the bit of soft key 21.
      if (keyCode == -8) {
         keyCode = 21;
      }

      // choiceIndex counts keys down: it goes up on press and down on release.
      ++this.choiceIndex;
      int mask = this.keyCodeToMask(0, keyCode);
      // A second press of a key already pressed in this tick goes to cursorCol and cancels any
      // release recorded for it, so a quick press-release-press still reads as held.
      if ((cursorRow & mask) != 0) {
         cursorCol |= mask;
         extraReleased &= ~cursorCol;
      } else {
         cursorRow |= mask;
      }

   }

   public final void KEYRELEASED(int keyCode) {
      if (keyCode == -8) {
         keyCode = 21;
      }

      --this.choiceIndex;
      extraReleased |= this.keyCodeToMask(0, keyCode);
   }

   // Turns the key events gathered since the last tick into the per-frame key bit masks.
   private final void updateKeyState() {
      // choiceIndex counts presses minus releases. Below zero the events are out of step, so every
      // mask is cleared.
      if (this.choiceIndex < 0) {
         this.choiceIndex = 0;
         this.resetInputState();
      }

      // keyState gets the keys pressed this tick that were not already held, and heldKeys2 keeps
      // them until a release arrives. heldKeys collects the keys released this tick plus the keys
      // pressed twice within it.
      keyState = ~heldKeys2 & cursorRow;
      heldKeys2 = (heldKeys2 | keyState) & ~extraReleased;
      heldKeys = cursorRow & cursorCol | extraReleased;
      heldKeys3 = cursorCol;
      cursorRow = 0;
      cursorCol = 0;
      // Each tick starts with both soft key bits (131072 | 262144) marked as released. A soft key
      // therefore shows up in keyState on the tick it is pressed but never stays in heldKeys2,
      // unless it was pressed twice within that tick.
      extraReleased = 393216;
   }

   // Maps a key code (type 0) or a soft key number (type 1) to its key bit.
   private final int keyCodeToMask(int type, int keyCode) {
      if (type == 0) {
         // Digits 0-9 map to 32 << digit, e.g. '5' (53) gives 1024. '#' gives 32768, '*' 65536,
         // and the soft keys 131072 and 262144. Other keys fall back to game actions: LEFT 1,
         // RIGHT 2, UP 4, DOWN 8, FIRE 16. A key with no mapping gives 0.
         switch (keyCode) {
            case -22:
            case 22:
               return 131072;
            case -21:
            case 21:
               return 262144;
            case -8:
               return 262144;
            case 35:
               return 32768;
            case 42:
               return 65536;
            case 48:
               return 32;
            case 49:
               return 64;
            case 50:
               return 128;
            case 51:
               return 256;
            case 52:
               return 512;
            case 53:
               return 1024;
            case 54:
               return 2048;
            case 55:
               return 4096;
            case 56:
               return 8192;
            case 57:
               return 16384;
            default:
               switch (this.getGameAction(keyCode)) {
                  case 1:
                     return 4;
                  case 2:
                     return 1;
                  case 5:
                     return 2;
                  case 6:
                     return 8;
                  case 8:
                     return 16;
               }
         }
      } else if (type == 1) {
         switch (keyCode) {
            case 0:
               return 262144;
            case 1:
               return 131072;
         }
      }

      return 0;
   }

   private final void initLevelFlags(int mode) {
      this.saveSoundMode();
      // Each mask joins a game-action bit with keypad digit bits. In the four direction masks mode
      // 1 uses the digit one below mode 0. For example, dirLeft is 1 | 1024 (digit 5) in mode 0
      // and 1 | 512 (digit 4) in mode 1. hitCount2 and maskN pair digit 0 with '*' in mode 0 and
      // with '#' in mode 1.
      if (mode == 0) {
         bonusTimer = 512;
         comboCount = 64;
         grabFlag = 4096;
         blockFlag = 32768;
         hitCount2 = 65568;
         maskN = 65568;
         hitCount = 4096;
         bonus = 131072;
         dirLeft = 1025;
         dirRight = 2050;
         comboCount2 = 388;
         dirDown = 24584;
      } else {
         bonusTimer = 2048;
         comboCount = 256;
         grabFlag = 16384;
         blockFlag = 65536;
         hitCount2 = 32800;
         maskN = 32800;
         hitCount = 16384;
         bonus = 131072;
         dirLeft = 513;
         dirRight = 1026;
         comboCount2 = 196;
         dirDown = 12296;
      }

      // attackFlag is the union of the four direction masks.
      attackFlag = dirLeft | dirRight | comboCount2 | dirDown;
   }

   private final int passThrough(int index, int value) {
      return value;
   }

   private final int createEntry(int index) {
      int slot = this.actors.allocNode(index);

      // The row is zeroed before the entry's action first runs, so set-up code starts from zeros.
      // Cached indices are refreshed afterwards because that action may set masks.
      for(int j = 0; j < actorStates[slot].length; ++j) {
         actorStates[slot][j] = 0;
      }

      this.dispatchAction(slot);
      this.refreshIndices();
      return slot;
   }

   private final void releaseEntry(int index) {
      this.actors.freeNode(index);
      // The cache is refreshed after every free as well as after every allocation.
      this.refreshIndices();
   }

   private final void setEntryValue(int slot, int key, int value) {
      // The active actor's kind is saved and put back, so retagging the others leaves it as it
      // was.
      int savedKind = this.actors.getKind(activeActor);
      this.actors.retagOthers(slot, key, value);
      this.actors.setKind(activeActor, savedKind);
   }

   public final void dispatchAction(int entry) {
      // Nothing runs while inputLocked is set or the entry is not special, and unlisted codes do
      // nothing. The codes that call resetGame do so before their set-up.
      if (!inputLocked && this.actors.isSpecial(entry)) {
         switch (this.actors.getData(entry)) {
            case 0:
               this.discardEntry(entry);
               break;
            case 1:
               this.runStateM(entry);
               break;
            case 2:
               this.runStateO(entry);
               break;
            case 3:
               this.runStateP(entry);
               break;
            case 4:
               this.runStateQ(entry);
               break;
            case 5:
               this.setStateWait(entry);
               break;
            case 6:
               this.checkIdleTimeout(entry);
               break;
            case 7:
               this.resetGame();
               this.setStateHit(entry);
               break;
            case 8:
               this.stepLoadPhaseA(entry);
               break;
            case 9:
               this.resetGame();
               this.setStateRecover(entry);
               break;
            case 10:
               this.stepLoadPhaseB(entry);
               break;
            case 11:
               this.setupSimpleActor(entry);
               break;
            case 12:
               this.handleConfirmInput(entry);
               break;
            case 13:
               this.setupFighter(entry);
               break;
            case 14:
               this.updateMenuSelection(entry);
               break;
            case 15:
               this.setupSelectionScreen(entry);
               break;
            case 16:
               this.updateSelectionIndex(entry);
               break;
            case 17:
               this.resetGame();
               this.setStateKnockdown(entry);
               break;
            case 18:
               this.stepLoadPhaseC(entry);
               break;
            case 19:
               this.initPlayerRoster(entry);
               break;
            case 20:
               this.updateMainMenu(entry);
               break;
            case 22:
               this.resetGame();
               this.initPanel(entry);
               break;
            case 23:
               this.runPhaseSequence(entry);
               break;
            case 24:
               this.initDataRow(entry);
               break;
            case 26:
               this.resetGame();
               this.initVersus(entry);
               break;
            case 27:
               this.loadChapterSequence(entry);
               break;
            case 28:
               this.initStatsScreen(entry);
               break;
            case 29:
               this.handleMenuEvent(entry);
               break;
            case 31:
               this.resetItem(entry);
               break;
            case 32:
               this.handleSelect(entry);
               break;
            case 33:
               this.initMenu(entry);
               break;
            case 34:
               this.handleMenuKey(entry);
               break;
            case 35:
               this.resetGame();
               this.initHelp(entry);
               break;
            case 36:
               this.updateLoading(entry);
               break;
            case 37:
               this.initSlot(entry);
               break;
            case 38:
               this.handleToggle(entry);
               break;
            case 39:
               this.resetGame();
               this.initConfirm(entry);
               break;
            case 40:
               this.loadResources(entry);
               break;
            case 41:
               this.initRecord(entry);
               break;
            case 42:
               this.handleStep(entry);
               break;
            case 44:
               this.resetGame();
               this.setStateThrow(entry);
               break;
            case 45:
               this.stepLoadPhaseD(entry);
               break;
            case 46:
               this.initTitle(entry);
               break;
            case 47:
               this.handleMainMenu(entry);
               break;
            case 48:
               this.updateRecords(entry);
               break;
            case 49:
               this.resetGame();
               this.setStateStopMusic(entry);
               break;
            case 50:
               this.stepLoadAssets(entry);
               break;
            case 51:
               this.startRound(entry);
               break;
            case 52:
               this.updateFighters(entry);
               break;
            case 53:
               this.enterFightState(entry);
               break;
            case 54:
               this.handleMenuKeys(entry);
               break;
            case 56:
               this.setupEntry(entry);
               break;
            case 57:
            case 58:
            case 59:
            case 66:
            case 67:
            case 72:
            case 87:
            default:
               break;
            case 60:
               this.resetGame();
               this.setStateVictory(entry);
               break;
            case 61:
               this.stepLoadFinal(entry);
               break;
            case 62:
               this.startChapter(entry);
               break;
            case 63:
               this.prepareScreen(entry);
               break;
            case 64:
               this.updateScreen(entry);
               break;
            case 65:
               this.handleVersusSelect(entry);
               break;
            case 68:
               this.resetGame();
               this.stopPlayback(entry);
               break;
            case 69:
               this.runLoadStep(entry);
               break;
            case 70:
               this.setIdleState(entry);
               break;
            case 71:
               this.updateTurn(entry);
               break;
            case 73:
               this.setWaitState(entry);
               break;
            case 74:
               this.exitIfBack(entry);
               break;
            case 75:
               this.initFighter(entry);
               break;
            case 76:
               this.tickFighterTimer(entry);
               break;
            case 77:
               this.setStateStart(entry);
               break;
            case 78:
               this.advanceCountdown(entry);
               break;
            case 79:
               this.setStateEnter(entry);
               break;
            case 80:
               this.setStateEnd(entry);
               break;
            case 81:
               this.initMenuEntity(entry);
               break;
            case 82:
               this.updateSelectionState(entry);
               break;
            case 83:
               this.resetGame();
               this.setResultState(entry);
               break;
            case 84:
               this.runResultStep(entry);
               break;
            case 85:
               this.spawnUnit(entry);
               break;
            case 86:
               this.tickUnit(entry);
               break;
            case 88:
               this.initHitEntity(entry);
               break;
            case 89:
               this.updateHitEffect(entry);
               break;
            case 90:
               this.initSpecialEntity(entry);
               break;
            case 91:
               this.updateSpecialEntity(entry);
               break;
            case 92:
               this.initSpawnEntity(entry);
               break;
            case 93:
               this.updateSpawnEntity(entry);
               break;
            case 94:
               this.initReadyEntity(entry);
               break;
            case 95:
               this.advanceFrame3(entry);
               break;
            case 96:
               this.initJump(entry);
               break;
            case 97:
               this.tickAnimation(entry);
               break;
            case 98:
               this.initFall(entry);
               break;
            case 99:
               this.updateWalk(entry);
               break;
            case 100:
               this.resetSprite(entry);
               break;
            case 101:
               this.checkReady(entry);
               break;
            case 102:
               this.initActor(entry);
               break;
            case 103:
               this.advanceAnimation(entry);
               break;
            case 104:
               this.initObject(entry);
               break;
            case 105:
               this.updateFighter(entry);
               break;
            case 106:
               this.setupFighterAlt(entry);
               break;
            case 107:
               this.openMoreGames(entry);
         }

      }
   }

   public final void paintEntry(Graphics graphics, int slot) {
      // A slot of -2 is skipped. While a stateActor exists and its column 5 or 6 is nonzero,
      // entries whose mask is above 128 are not painted.
      if (slot != -2) {
         if (!inputLocked && this.actors.isSpecial(slot)) {
            if (stateActor == -1 || actorStates[stateActor][6] == 0) {
               if (stateActor != -1 && actorStates[stateActor][5] != 0) {
                  if (this.actors.getMask(slot) > 128) {
                     return;
                  }
               }
            } else if (this.actors.getMask(slot) > 128) {
               return;
            }

            switch (this.actors.getSlot(slot)) {
               case 1:
                  this.drawLoadingBar(graphics, slot);
                  break;
               case 2:
                  this.drawEntity(graphics, slot);
                  break;
               case 3:
                  this.drawHelpScreen(graphics, slot);
                  break;
               case 4:
                  this.drawItemList(graphics, slot);
                  break;
               case 5:
                  this.drawMessagePage(graphics, slot);
                  break;
               case 6:
                  this.drawCharacterGrid(graphics, slot);
                  break;
               case 7:
                  this.drawStatusScreen(graphics, slot);
                  break;
               case 8:
                  this.drawPanel(graphics, slot);
                  break;
               case 9:
                  this.drawMenuItems(graphics, slot);
                  break;
               case 10:
                  this.drawSetup(graphics, slot);
                  break;
               case 11:
                  this.drawStats(graphics, slot);
                  break;
               case 12:
                  this.drawOptions(graphics, slot);
                  break;
               case 13:
                  this.drawMenuText(graphics, slot);
                  break;
               case 14:
                  this.drawBackground(graphics, slot);
                  break;
               case 15:
                  this.drawOptionsMenu(graphics, slot);
                  break;
               case 16:
                  this.drawBorderFrame(graphics, slot);
                  break;
               case 17:
                  this.drawSubMenu(graphics, slot);
                  break;
               case 18:
                  this.paintBottomBar(graphics, slot);
                  break;
               case 19:
                  this.drawUnitDetail(graphics, slot);
                  break;
               case 20:
                  this.drawMap(graphics, slot);
                  break;
               case 21:
                  this.drawTitle(graphics, slot);
                  break;
               case 22:
                  this.drawHighlightBar(graphics, slot);
                  break;
               case 23:
                  this.drawCommandBar(graphics, slot);
                  break;
               case 24:
                  this.drawFighterBars(graphics, slot);
                  break;
               case 25:
                  this.drawUnitInfo(graphics, slot);
                  break;
               case 26:
                  this.drawTurnMarker(graphics, slot);
                  break;
               case 27:
                  this.drawTargetMarker(graphics, slot);
                  break;
               case 28:
                  this.drawSpawnEntity(graphics, slot);
                  break;
               case 29:
                  this.drawActor(graphics, slot);
                  break;
               case 30:
                  this.drawBars(graphics, slot);
                  break;
               case 31:
                  this.drawSprite(graphics, slot);
                  break;
               case 32:
                  this.usedLastAction = true;
                  this.drawFighterHud(graphics, slot);
                  break;
               case 33:
                  this.drawTitleMenu(graphics, slot);
            }

         }
      }
   }

   private final int createAndSelect(int index, int newIndex) {
      // Key state is cleared first so keys held on the old screen do not reach the new entry.
      this.resetInputState();
      this.releaseEntry(index);
      int created = this.createEntry(newIndex);
      return created;
   }

   private final void discardEntry(int index) {
      this.releaseEntry(index);
   }

   private void refreshIndices() {
      // These cached slot lookups by mask bit must be rerun after every allocation or free.
      leftActor = this.actors.findByMask(1);
      rightActor = this.actors.findByMask(2);
      activeActor = this.actors.findByMask(4);
      stateActor = this.actors.findByMask(128);
      groundFighter = this.actors.findByMask(256);
      altIndex = this.actors.findByMask(1024);
      armIndex = this.actors.findByMask(2048);
   }

   private final void setupEntry(int slot) {
      // Data 57 has no action in dispatchAction, and slot 18 paints the soft key bar. Mask 4 is
      // the bit refreshIndices looks up for activeActor.
      this.actors.setData(slot, 57);
      this.actors.setSlot(slot, 18);
      this.actors.setMask(slot, 4);
      this.actors.setPriorityKey(slot, 327680);
   }

   // Draws the soft key labels at the bottom of the screen for the current screen state.
   private final void paintBottomBar(Graphics graphics, int slot) {
      graphics.setClip(0, 0, 176, 204);
      // Column 1 of the state row selects which labels are shown. The bottom 17 rows are blacked
      // out unless no stateActor exists or the code is 84.
      if (stateActor != -1 && 84 != actorStates[slot][1]) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 187, 176, 17);
      }

      switch (actorStates[slot][1]) {
         case 12:
         case 55:
         case 74:
            if (this.hasSave) {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         case 14:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[22]);
            break;
         case 16:
            this.drawTwoButtons(graphics, null, this.labels[3]);
            break;
         case 20:
         case 34:
         case 38:
         case 63:
         case 65:
         case 71:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[3]);
            break;
         case 21:
         case 66:
         case 67:
         case 72:
            this.drawTwoButtons(graphics, null, this.labels[3]);
            break;
         case 29:
            this.drawTwoButtons(graphics, this.labels[1], this.labels[3]);
            break;
         case 30:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 32:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 42:
            if (!this.busy) {
               this.drawTwoButtons(graphics, this.labels[13], this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            }
            break;
         case 43:
            this.drawTwoButtons(graphics, this.labels[13], this.labels[62]);
            break;
         case 47:
            if (this.confirmPending) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            } else {
               this.drawTwoButtons(graphics, this.labels[2], this.labels[3]);
            }
            break;
         case 48:
            if (!this.finished && this.canContinue) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            } else {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            }
            break;
         case 52:
            this.drawTwoButtons(graphics, this.labels[10], null);
            break;
         case 54:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[11]);
            break;
         case 86:
            // While busy, no buttons are drawn for this state.
            if (!this.busy) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         case 87:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 107:
            if (this.demoMode) {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         default:
            this.drawTwoButtons(graphics, null, null);
      }

      graphics.setClip(0, 0, 176, 204);
   }
}
