/*
 * Holds the state of a set of menu, battle, result, map and prompt screens, and turns key events
 * into changes to that state and to the shared collaborators. handleInput takes a screen index and
 * a mutable BoxedInt key. Each branch reads key.value, moves the local cursors and sub-state
 * fields or the shared records (world.progress, battleState, lockState), and usually sets
 * key.value to 0 so the key counts as consumed. Screen changes go through clock.setState,
 * changeState or swapState. The branches that make them return true, so the caller can stop using
 * the current screen's state.
 */
package velmevio;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BattleScreen {
   private GameState canvas;
   private BattleScreen2 sprites;
   private ScreenPainter graphics;
   private GameSaveManager world;
   private GameStateManager clock;
   private SoundManager hud;
   private TextPanel animator;
   private SpriteManager spriteUtil;
   private UnitController effectDispatcher;
   private AchievementManager hud2;
   private PlayerController battle;
   private SkillEffects cursor2;
   private MapController camera;
   private StageController battleRenderer;
   private SceneLayer sceneLayer;
   private ScriptRunner animation;
   private GameTimer audio;
   private OpcodeDispatcher dialogBox;
   private Image[] frameImages;
   private int offsetX = 0;
   private int[] frameIndex;
   private boolean loaded;
   /**
    * Static flag, so it keeps its value across instances. Screen 7 sets it to true only after
    * calling playMidi and to false when it zeroes soundLevel. Screen 6 reads it to decide whether
    * to restart track 0.
    */
   static boolean paused = false;
   private Player musicPlayer;
   private String[] messages;
   public SaveData battleState;
   /**
    * Only screen 0 touches this, dropping it from 2 to 1 after a nonzero key.
    */
   private short mode;
   public int cursorX;
   public int centerY;
   public boolean dirty;
   /**
    * Selects which submenu of screen 2 handles keys. 0 is the top list. It is copied from
    * chargeLevel when an entry is confirmed, and set back to 0 by back keys inside submenus 4 and
    * 5.
    */
   private int exitCode;
   /**
    * Depth inside the current screen-2 submenu. In the top list, 0 is the entry list, 1 is a first
    * confirm step and 2 is a second confirm step. Submenu 4 also uses the values 3, 4 and 5.
    */
   private int comboCount2;
   /**
    * Highlighted entry of the screen-2 top list. It moves among 6 entries through wrapIndex, and
    * entries 0 and 5 have special confirm handling.
    */
   private int chargeLevel;
   /**
    * Two-choice cursor (0 or 1) in the confirm steps and submenu 5; a six-entry cursor in submenu
    * 4 step 2.
    */
   private int cursorIndex;
   /**
    * When true, the first confirm step starts on cursor 0 and the left and right keys may flip the
    * cursor. When false, the cursor is fixed at 1.
    */
   private boolean gameOver;
   private int idleCounter;
   /**
    * Reset to 0 by screen 1 when it moves the clock to state 2.
    */
   private int frameTick;
   private StateCodec defaultSettings;
   /**
    * Map-screen state. mode 0 browses stages, 6 shows the leave prompt with confirmCursor, and 5
    * is entered with transitionTimer 32.
    */
   private Path lockState;
   /**
    * One row per stage, indexed by world.progress.stage. Columns 2 to 5 hold neighbouring stage
    * indexes, where a negative value means no neighbour. Column 8 is a type, and type 2 requires
    * the unlockFlags entry named in column 7.
    */
   private short[][] levelTable;

   // Routes a key event to the handler of the given screen; true means the screen was switched.
   public final boolean handleInput(int screen, BoxedInt key) {
      switch(screen) {
      // Screen 0 forwards any nonzero key to world.handleSelection and then consumes it. It never
      // switches screens.
      case 0:
         // A zero key means nothing is pending. It is not forwarded, so handleSelection only ever
         // sees real keys here and in screens 1 and 2.
         if (key.value == 0) {
            return false;
         }

         world.handleSelection(key);
         if (mode == 2) {
            mode = 1;
         }

         key.value = 0;
         return false;
      case 1:
         if (key.value == 0) {
            return false;
         }

         world.handleSelection(key);
         switch(key.value) {
         case -5:
            // Only when defaultSettings.type is 1 does this code reset frameTick and level and
            // move the clock to state 2. Otherwise the key is consumed with no other effect.
            if (defaultSettings.type == 1) {
               frameTick = 0;
               defaultSettings.type = 1;
               defaultSettings.level = 0;
               clock.setState(2);
               return true;
            }
            break;
         default:
            break;
         }

         key.value = 0;
         return false;
      case 2:
         if (key.value == 0) {
            return false;
         }

         // Code -10 toggles canvas.visible before the key is forwarded. Screens 3 and 4 handle it
         // the same way.
         if (key.value == -10) {
            canvas.visible = !canvas.visible;
         }

         world.handleSelection(key);
         switch(exitCode) {
         case 0:
            switch(key.value) {
            // Back codes step comboCount2 down but never below 0. Landing on step 1 re-derives the
            // cursor: 1 when gameOver is false, 0 when it is true. For example, going from step 2
            // to step 1 with gameOver false gives cursorIndex 1.
            case -8:
            case -7:
               if (comboCount2 > 0) {
                  --comboCount2;
               }

               if (comboCount2 == 1) {
                  comboCount2 = 1;
                  if (!gameOver) {
                     cursorIndex = 1;
                  } else {
                     cursorIndex = 0;
                  }
               } else {
                  cursorIndex = 0;
               }
               break;
            case -5:
            case 53:
               // Entry 0 runs a three-step confirm. At step 0, a press opens step 1. At step 1,
               // cursor 1 opens step 2, and any other cursor continues through clock state 3 or 4.
               // At step 2, cursor 1 goes back to step 1, and cursor 0 wipes progress for a new
               // game.
               if (chargeLevel == 0) {
                  if (comboCount2 == 0) {
                     comboCount2 = 1;
                     centerY = 0;
                     if (!gameOver) {
                        cursorIndex = 1;
                     } else {
                        cursorIndex = 0;
                     }
                     break;
                  }

                  if (comboCount2 == 1) {
                     if (cursorIndex == 1) {
                        comboCount2 = 2;
                     } else if (world.progress.stage == 38) {
                        clock.setState(3);
                     } else {
                        clock.setState(4);
                     }

                     cursorIndex = 1;
                     break;
                  }

                  if (cursorIndex == 1) {
                     comboCount2 = 1;
                     break;
                  }

                  // start a new game from scratch
                  canvas.newGame = true;
                  // Progress is reset and its fields are set before initProgress and saveProgress
                  // run. The achievement arrays (50 flags, 50 counters, 3 rewards, 5 notices) are
                  // also cleared first, so the saved state has no leftovers from the previous
                  // game.
                  world.progress.reset();
                  world.progress.stage = 38;
                  world.progress.sceneIndex = 0;
                  Buffer2 stats = hud2.stats;

                  for(int i = 0; i < 50; ++i) {
                     stats.achieved[i] = false;
                  }

                  for(int i = 0; i < 50; ++i) {
                     stats.counters[i] = 0;
                  }

                  for(int i = 0; i < 3; ++i) {
                     stats.rewards[i] = 0;
                  }

                  for(int i = 0; i < 5; ++i) {
                     stats.notices[i] = 0;
                  }

                  stats.noticeCount = 0;
                  world.progress.entryMode = 1;
                  world.progress.lastEvent = -1;
                  world.initProgress();
                  world.saveProgress();
                  // A fresh text panel replaces the old one before the state switch, and
                  // onStateChanged runs only after clock.setState(3) has taken effect.
                  animator = canvas.createTextPanel();
                  animator.reset();
                  clock.setState(3);
                  canvas.onStateChanged();
                  return true;
               }

               // Entry 5 skips the submenu mechanism and changes the clock straight to state 6.
               if (chargeLevel == 5) {
                  clock.changeState(6);
                  return true;
               }

               // Entries 1 to 4 become the active submenu. Entry 2 also puts hud channel 0 into
               // state 44 and disables it. Entries 1, 3 and 4 start with cursorIndex 0.
               exitCode = chargeLevel;
               if (exitCode == 2) {
                  MenuItem first = hud.channels[0];
                  first.state = 44;
                  hud.channels[0].enabled = false;
               } else if (exitCode == 4 || exitCode == 3 || exitCode == 1) {
                  cursorIndex = 0;
               }
               break;
            case -4:
            case 54:
               // At step 0, this moves chargeLevel among 6 entries and resets centerY. At step 1,
               // it flips the two-choice cursor only when gameOver is true. At step 2, it always
               // flips it, since 1 - cursorIndex maps 0 to 1 and 1 to 0.
               if (comboCount2 == 0) {
                  chargeLevel = GameSaveManager.wrapIndex(chargeLevel, 6, true);
                  centerY = 0;
               } else if (comboCount2 == 1) {
                  if (gameOver) {
                     cursorIndex = 1 - cursorIndex;
                     centerY = 0;
                  }
               } else if (comboCount2 == 2) {
                  cursorIndex = 1 - cursorIndex;
               }
               break;
            case -3:
            case 52:
               if (comboCount2 == 0) {
                  chargeLevel = GameSaveManager.wrapIndex(chargeLevel, 6, false);
                  centerY = 0;
               } else if (comboCount2 == 1) {
                  if (gameOver) {
                     cursorIndex = 1 - cursorIndex;
                     centerY = 0;
                  }
               } else if (comboCount2 == 2) {
                  cursorIndex = 1 - cursorIndex;
               }
               break;
            default:
               break;
            }

            key.value = 0;
            return false;
         case 1:
            // Submenus 1 and 3 are handled by separate methods whose return value is passed
            // straight back. Submenu 2 exits using GameState.lastKey, whatever the key argument
            // holds.
            return handleSubmenuInput(key);
         case 2:
            exitGame(GameState.lastKey);
            return true;
         case 3:
            return onKeyPressed(key);
         case 4:
            if (key.value == 0) {
               return false;
            }

            // Submenu 4: at step 0, back returns to the top list. Step 1 ignores keys. Step 2
            // moves cursorIndex among 6 entries and confirm opens step 5. Steps 3 and 4 return to
            // the top list on back or confirm. Step 5 returns to step 2 on back or confirm.
            if (comboCount2 == 0) {
               switch(key.value) {
               case -8:
               case -7:
                  exitCode = 0;
                  idleCounter = 0;
                  break;
               default:
                  break;
               }
            } else if (comboCount2 != 1) {
               if (comboCount2 == 2) {
                  switch(key.value) {
                  case -8:
                  case -7:
                     comboCount2 = 0;
                     exitCode = 0;
                     break;
                  case -5:
                  case 53:
                     comboCount2 = 5;
                     break;
                  case -2:
                  case 56:
                     cursorIndex = GameSaveManager.wrapIndex(cursorIndex, 6, true);
                     break;
                  case -1:
                  case 50:
                     cursorIndex = GameSaveManager.wrapIndex(cursorIndex, 6, false);
                     break;
                  default:
                     break;
                  }
               } else if (comboCount2 != 3 && comboCount2 != 4) {
                  if (comboCount2 == 5) {
                     switch(key.value) {
                     case -8:
                     case -7:
                     case -5:
                     case 53:
                        comboCount2 = 2;
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  switch(key.value) {
                  case -8:
                  case -7:
                  case -5:
                  case 53:
                     comboCount2 = 0;
                     exitCode = 0;
                     break;
                  default:
                     break;
                  }
               }
            }

            key.value = 0;
            return false;
         case 5:
            // Submenu 5 has no zero-key check, so a zero key falls to the default case and is
            // cleared. On confirm, cursor 0 exits the application and cursor 1 swaps the clock
            // state, and both return true.
            switch(key.value) {
            case -8:
            case -7:
               exitCode = 0;
               break;
            case -5:
            case 53:
               if (cursorIndex == 0) {
                  GameState.exitApp();
                  return true;
               }

               clock.swapState();
               return true;
            case -4:
            case 54:
               cursorIndex = GameSaveManager.wrapIndex(cursorIndex, 2, true);
               break;
            case -3:
            case 52:
               cursorIndex = GameSaveManager.wrapIndex(cursorIndex, 2, false);
               break;
            default:
               break;
            }

            key.value = 0;
            return false;
         default:
            key.value = 0;
            return false;
         }
      case 3:
         // Screen 3 forwards every key, including 0, and then branches on battleState.phase.
         // Phases 0 to 5 each have their own rules below.
         world.handleSelection(key);
         if (battleState.phase == 0) {
            // In phase 0 the back codes open clock state 5, unless canvas.pauseLocked is set. In
            // that case they fall into the normal handling like any other key.
            if (key.value != -8 && key.value != -7 || canvas.pauseLocked) {
               if (key.value == -10) {
                  canvas.visible = !canvas.visible;
               } else if (battleState.talking) {
                  // A confirm counts only once talkTimer is at least 3. The first press reveals
                  // the whole line. A press with the cursor already at the line's end closes the
                  // dialog, resets the timer and cursor, resumes audio and calls onDialogEnd, in
                  // that order.
                  if (battleState.talkTimer >= 3 && (key.value == 53 || key.value == -5)) {
                     String line = battleState.lines[battleState.lineIndex].text;
                     if (battleState.textCursor.value >= line.length()) {
                        battleState.talking = false;
                        battleState.talkTimer = 0;
                        battleState.textCursor.value = 0;
                        audio.resume();
                        canvas.onDialogEnd();
                     } else {
                        // show the rest of the line at once
                        battleState.textCursor.value = line.length();
                     }
                  }
               } else if (canvas.eventType != 0) {
                  // During a clock transition the key is returned without being cleared, so it
                  // stays pending for a later call.
                  if (clock.inTransition) {
                     return false;
                  }

                  // The event type decides what confirm and code 42 do. Code 42 runs the script
                  // until its next pause. With awaitingConfirm set, confirm rewinds the text
                  // cursor and resumes the script at the current sceneIndex. Without it, confirm
                  // reveals the full currentText. Types 28, 49 and 54, like the no-event case, go
                  // to battle.onInput.
                  switch(canvas.eventType) {
                  case 20:
                  case 50:
                     if (canvas.awaitingConfirm) {
                        if (key.value == 42) {
                           if (animation != null) {
                              animation.runUntilPause();
                           }
                        } else if (key.value == -5 || key.value == 53) {
                           canvas.textCursor.value = 0;
                           canvas.awaitingConfirm = false;
                           if (animation != null) {
                              animation.run(world.progress.sceneIndex, -1, false);
                           }
                        }
                     } else {
                        String text = canvas.currentText;
                        canvas.textCursor.value = text.length();
                     }
                     break;
                  case 21:
                     if (key.value == 42) {
                        if (animation != null) {
                           animation.runUntilPause();
                        }
                     } else if ((key.value == -5 || key.value == 53) && animation != null) {
                        animation.run(world.progress.sceneIndex, -1, false);
                     }
                     break;
                  case 25:
                     if (key.value == 42) {
                        if (animation != null) {
                           animation.runUntilPause();
                        }
                     } else if (key.value == -5 || key.value == 53) {
                        if (canvas.awaitingConfirm) {
                           canvas.textCursor.value = 0;
                           canvas.awaitingConfirm = false;
                           // Type 25 also records dialogStep 1 before resuming the script.
                           canvas.dialogStep = 1;
                           if (animation != null) {
                              animation.run(world.progress.sceneIndex, -1, false);
                           }
                        } else {
                           String text = canvas.currentText;
                           canvas.textCursor.value = text.length();
                        }
                     }
                     break;
                  case 27:
                     if (key.value == 42 && animation != null) {
                        animation.runUntilPause();
                     }
                     break;
                  case 28:
                  case 49:
                  case 54:
                     battle.isBusy();
                     battle.onInput(key);
                     break;
                  default:
                     break;
                  }
               } else {
                  battle.isBusy();
                  battle.onInput(key);
               }
            } else {
               clock.changeState(5);
            }
         } else if (battleState.phase == 1) {
            // Reviving needs reviveMenu and reviveStep at 0, reviveChoice 1 and a confirm. It
            // restores speedZ to scrollY and sets attackPower to 80 percent of hp with integer
            // division, so hp 250 gives 200 and hp 99 gives 79. Progress is updated, then saved,
            // before the clock moves to state 2.
            if (battleState.reviveMenu == 0 && battleState.reviveStep == 0 && battleState.reviveChoice == 1 && (key.value == -5 || key.value == 53)) {
               LevelState owner = (LevelState)battle.player.owner;
               owner.speedZ = owner.scrollY;
               battle.player.attackPower = (short)(battle.player.hp * 80 / 100);
               world.updateProgress();
               world.saveProgress();
               clock.setState(2);
               return true;
            }
         } else if (battleState.phase == 2) {
            // Before resultStep reaches 7, every call advances one step and resets resultDelay to
            // 10, whatever the key. From step 7 on, only confirm proceeds.
            if (battleState.resultStep >= 7) {
               if (key.value == -5 || key.value == 53) {
                  int total = 0;
                  int[] parts = new int[5];
                  LevelState owner = (LevelState)battle.player.owner;
                  // The score adds five parts: (difficulty+1)*1000, the elapsed seconds, 1000
                  // minus the seconds (floored at 0), bonusScore and recoverPercent. For
                  // difficulty 1, 120 seconds, bonus 300 and 20 percent recovery, the total is
                  // 2000+120+880+300+20 = 3320.
                  int seconds = (int)((battleState.endTime - battleState.startTime) / 1000L);
                  parts[0] = (canvas.difficulty + 1) * 1000;
                  parts[1] = seconds;
                  parts[2] = 1000 - seconds;
                  if (parts[2] <= 0) {
                     parts[2] = 0;
                  }

                  parts[3] = world.progress.bonusScore;
                  parts[4] = battleState.recoverPercent;

                  for(int i = 0; i < 5; ++i) {
                     total += parts[i];
                  }

                  // recoverPercent of hp is added to attackPower and capped at hp. With hp 200,
                  // attackPower 100 and 20 percent, the result is 140. The next lines apply the
                  // same rule to speedZ against scrollY.
                  battle.player.attackPower += battle.player.hp * parts[4] / 100;
                  if (battle.player.attackPower > battle.player.hp) {
                     battle.player.attackPower = battle.player.hp;
                  }

                  owner.speedZ += owner.scrollY * parts[4] / 100;
                  if (owner.speedZ > owner.scrollY) {
                     owner.speedZ = owner.scrollY;
                  }

                  world.progress.stageScores[world.progress.stage] = total;
                  // Only the listed stages report events to hud2. Stages 4, 17 and 27 pass the
                  // elapsed seconds, and the rest pass 0.
                  switch(world.progress.stage) {
                  case 3:
                     hud2.onEvent(26, 0);
                     break;
                  case 4:
                     hud2.onEvent(29, seconds);
                     hud2.onEvent(16, 0);
                     break;
                  case 13:
                     hud2.onEvent(28, 0);
                     hud2.onEvent(18, 0);
                     break;
                  case 15:
                     hud2.onEvent(27, 0);
                     break;
                  case 17:
                     hud2.onEvent(30, seconds);
                     break;
                  case 18:
                     hud2.onEvent(20, 0);
                     break;
                  case 25:
                     hud2.onEvent(22, 0);
                     break;
                  case 27:
                     hud2.onEvent(31, seconds);
                     break;
                  case 32:
                     hud2.onEvent(45, 0);
                     break;
                  case 36:
                     hud2.onEvent(24, 0);
                     break;
                  default:
                     break;
                  }

                  // The move to phase 3 restarts the result counters. firstClear is raised only
                  // when the stage is not yet in clearedStages, and all 16 event flags are cleared
                  // for the next stage.
                  battleState.phase = 3;
                  battleState.resultDelay = 10;
                  battleState.resultStep = 0;
                  if (!world.progress.clearedStages[world.progress.stage]) {
                     canvas.firstClear = true;
                  }

                  for(int i = 0; i < 16; ++i) {
                     canvas.eventFlags[i] = false;
                  }
               }
            } else {
               battleState.resultDelay = 10;
               battleState.resultStep++;
            }
         } else if (battleState.phase == 3) {
            // Phase 3 moves skillCursor among 4 entries, and back jumps straight to entry 3.
            // Confirm on entry 3 leaves the phase; confirm on entries 0 to 2 spends points.
            if (key.value != -5 && key.value != 53) {
               if (key.value != -1 && key.value != 50) {
                  if (key.value != -2 && key.value != 56) {
                     if (key.value == -8 || key.value == -7) {
                        battleState.skillCursor = 3;
                     }
                  } else {
                     battleState.skillCursor = GameSaveManager.wrapIndex(battleState.skillCursor, 4, true);
                  }
               } else {
                  battleState.skillCursor = GameSaveManager.wrapIndex(battleState.skillCursor, 4, false);
               }
            } else {
               if (battleState.skillCursor == 3) {
                  battleState.skillCursor = 0;
                  // This saves before updating, the reverse of the revive path. musicEnabled
                  // chooses which stage opens the phase-4 dialog: 19 when it is true, 37 when it
                  // is false. Every other stage moves to clock state 4 with a fresh text panel.
                  world.saveProgress();
                  world.updateProgress();
                  if (GameState.musicEnabled) {
                     if (world.progress.stage == 19) {
                        battleState.phase = 4;
                        canvas.awaitingConfirm = true;
                        canvas.textCursor.value = 0;
                        canvas.dialogStep = 0;
                        loadDialogTexts();
                     } else {
                        animator = canvas.createTextPanel();
                        animator.reset();
                        clock.setState(4);
                        canvas.onStateChanged();
                     }
                  } else if (world.progress.stage == 37) {
                     battleState.phase = 4;
                     canvas.awaitingConfirm = true;
                     canvas.textCursor.value = 0;
                     canvas.dialogStep = 0;
                     loadDialogTexts();
                  } else {
                     animator = canvas.createTextPanel();
                     animator.reset();
                     clock.setState(4);
                     canvas.onStateChanged();
                  }
                  return true;
               }

               // spend pooled points on the selected skill, a tenth of its requirement at a time
               LevelState owner = (LevelState)battle.player.owner;
               // Each confirm moves a tenth of the requirement from the pool. With needed 250 the
               // step is 25, so a pool of 100 drops to 75. A pool of 25 or less is added whole and
               // zeroed, which for exactly 25 has the same effect as a step.
               short needed = battle.getExpNeeded((short)battleState.skillCursor);
               if (owner.expPool > needed / 10) {
                  battle.addSkillExp((short)(needed / 10), (short)battleState.skillCursor);
                  owner.expPool -= needed / 10;
               } else if (owner.expPool > 0) {
                  battle.addSkillExp(owner.expPool, (byte)battleState.skillCursor);
                  owner.expPool = 0;
               }
            }
         } else {
            // Phase 4 returns true on every key without clearing it. Only when dialogStep has
            // reached 7 does it clear the 5 messages and move to clock state 2.
            if (battleState.phase == 4) {
               if (canvas.dialogStep == 7) {
                  animator = canvas.createTextPanel();
                  animator.reset();

                  for(int i = 0; i < 5; ++i) {
                     messages[i] = null;
                  }

                  clock.setState(2);
                  canvas.onStateChanged();
               }

               return true;
            }

            // Confirm in phase 5 returns to phase 0.
            if (battleState.phase == 5 && (key.value == 53 || key.value == -5)) {
               battleState.phase = 0;
            }
         }

         key.value = 0;
         return false;
      case 4:
         world.handleSelection(key);
         // Screen 4 never clears the key and returns false, except when the leave prompt switches
         // the clock. Mode 0 browses stages, back opens the prompt (mode 6), and confirm sets
         // difficulty 0 and starts mode 5 with timer 32.
         switch(lockState.mode) {
         case 0:
            switch(key.value) {
            case -10:
               canvas.visible = !canvas.visible;
               break;
            case -8:
            case -7:
               lockState.mode = 6;
               break;
            case -5:
            case 53:
               canvas.difficulty = 0;
               lockState.transitionTimer = 32;
               lockState.mode = 5;
               break;
            case -4:
            case 54: {
               short next;
               // Each direction reads one neighbour column of the current stage's row: 3, 5, 4 or
               // 2. The stage moves only if the neighbour exists, its type is not 2 or its unlock
               // flag is set, it is unlocked, and either it or the current stage is cleared. For
               // example, if row 4, column 3 holds 7, row 7 is checked next.
               if ((next = levelTable[world.progress.stage][3]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlockFlags[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.unlockedStages[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -3:
            case 52: {
               short next;
               if ((next = levelTable[world.progress.stage][5]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlockFlags[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.unlockedStages[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -2:
            case 56: {
               short next;
               if ((next = levelTable[world.progress.stage][4]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlockFlags[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.unlockedStages[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -1:
            case 50: {
               short next;
               if ((next = levelTable[world.progress.stage][2]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlockFlags[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.unlockedStages[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            default:
               break;
            }
            break;
         case 6:
            switch(key.value) {
            case -8:
            case -7:
               lockState.mode = 0;
               break;
            case -5:
            case 53:
               // Cursor 0 leaves the map to clock state 2; any other cursor closes the prompt.
               if (lockState.confirmCursor == 0) {
                  clock.setState(2);
                  return true;
               }

               lockState.mode = 0;
               break;
            case -4:
            case 54:
               lockState.confirmCursor = GameSaveManager.wrapIndex(lockState.confirmCursor, 2, true);
               break;
            case -3:
            case 52:
               lockState.confirmCursor = GameSaveManager.wrapIndex(lockState.confirmCursor, 2, false);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return false;
      case 5:
         // Screen 5 is handled entirely by sprites.
         return sprites.handleKey(key);
      case 6: {
         // Screens 6 and 7 ignore the key argument and read GameState.lastKey, with offsetX as the
         // step. Screen 6 always returns true.
         int lastKey = GameState.lastKey;
         switch(offsetX) {
         case 0:
            switch(lastKey) {
            case -7:
               offsetX = 1;
               break;
            case -6:
               // Track 0 is restarted before the state swap only when screen 7 chose the playMidi
               // branch.
               if (paused) {
                  hud.playTrack(0, true, 0);
               }

               clock.swapState();
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(lastKey) {
            case -7:
               // At step 1, code -7 exits. Code -6 makes a platform request and then destroys the
               // MIDlet whether or not the request threw.
               GameState.exitApp();
               break;
            case -6:
               try {
                  ((MIDlet)cMidlet.getInstance()).platformRequest("http://portal.example/more");
               } catch (Exception e) {
               }

               ((MIDlet)cMidlet.getInstance()).notifyDestroyed();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return true;
      }
      case 7: {
         int lastKey = GameState.lastKey;
         switch(offsetX) {
         case 0:
            switch(lastKey) {
            // Both choices advance offsetX to 1. Code -7 clears paused and sets soundLevel to 0,
            // while code -6 plays MIDI and sets paused. Any other key or step only returns true.
            case -7:
               offsetX = 1;
               paused = false;
               world.settings.soundLevel = 0;
               return true;
            case -6:
               playMidi();
               offsetX = 1;
               paused = true;
               return true;
            default:
               return true;
            }
         default:
            break;
         }
         return true;
      }
      default:
         // Unknown screen indexes return false and leave the key untouched.
         return false;
      }
   }

}
