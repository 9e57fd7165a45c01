/*
 * Turns sprite resource bytes into a MoveTarget tree of images, poses, actions, hit boxes and
 * drawable parts, then steps animations, tests hit boxes and draws parts. The constructor takes
 * GameState.instance, and bindResources must run before loadSprite or any draw call, since it sets
 * the loader, dialog, painter and save-manager references they use. A pose is addressed as a pose
 * index, then an action index: getActionSet and getPose resolve them and return null when out of
 * range, and most callers use the result directly. The animation position lives in a StateCodec
 * (type, frame, tick counters) that advanceFrame and advancePose update.
 */
package velmevio;

public final class SpriteManager {
   private GameState gameState;
   private ResourceLoader resourceLoader;
   private Dialog dialog;
   private ScreenPainter painter;
   private GameSaveManager saveManager;
   /**
    * Receives each image block read by loadSprite; 768 bytes long.
    */
   private byte[] scratchBuffer = new byte[768];

   public SpriteManager() {
      // GameState.instance must already be set when this runs.
      this.gameState = GameState.instance;
   }

   public final void bindResources() {
      // Copies the current GameState references once; a later replacement of any of them in
      // GameState is not seen here.
      this.resourceLoader = this.gameState.loader; this.dialog = this.gameState.dialog; this.painter = this.gameState.screen; this.saveManager = this.gameState.saveManager;
   }

   public final void loadSprite(String name, int index, MoveTarget sprite) {
      // A loaded sprite is left as it is; unloadSprite clears the flag so it can be loaded again.
      if(sprite.loaded) {
         return;
      }

      GameState.log(new StringBuffer(String.valueOf(name)).append("_").append(index).append(".spr").toString());
      byte[] data;
      // A null read leaves the sprite unloaded.
      if((data = this.resourceLoader.readSprite(name, index)) == null) {
         return;
      }

      int offset = 0;
      // Layout starts with a 1-byte image count, then per image a 2-byte id, a 2-byte block length
      // and that many block bytes.
      sprite.imageCount = (short)ResourceLoader.readIntLE(data, 0, 1);
      ++offset;
      if(sprite.imageCount > 0) {
         sprite.imageIds = new short[sprite.imageCount];
         short[] imageIds = sprite.imageIds;
         int imageSlot = 0;
         for(int imageIndex = 0; imageIndex < sprite.imageCount; ++imageIndex) {
            int imageId = ResourceLoader.readIntLE(data, offset, 2);
            offset += 2;
            imageIds[imageSlot] = (short)imageId;
            ++imageSlot;
            int blockLength = ResourceLoader.readIntLE(data, offset, 2);
            offset += 2;
            if(blockLength > 0) {
               if(blockLength > this.scratchBuffer.length) {
                  GameState.log("WookSpr_Load Error");
               }

               // The block is copied into the scratch buffer and the offset moves past it; only
               // the id goes into imageIds.
               ResourceLoader.copyBytes(data, this.scratchBuffer, offset, blockLength);
               offset += blockLength;
            }
         }

         // After the images come a 1-byte pose count, then per pose a 1-byte action count, then
         // per action a 2-byte duration, its boxes and its parts.
         sprite.poseCount = (byte)ResourceLoader.readIntLE(data, offset, 1);
         ++offset;
         if(sprite.poseCount > 0) {
            sprite.poses = new ActionSet[sprite.poseCount];

            for(int poseIndex = 0; poseIndex < sprite.poseCount; ++poseIndex) {
               sprite.poses[poseIndex] = new ActionSet();
               ActionSet actionSet;
               (actionSet = sprite.poses[poseIndex]).actionCount = (short)ResourceLoader.readIntLE(data, offset, 1);
               ++offset;
               short actionCount;
               actionSet.actions = new GroupData[actionCount = actionSet.actionCount];

               for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
                  actionSet.actions[actionIndex] = new GroupData();
                  GroupData pose;
                  (pose = actionSet.actions[actionIndex]).duration = ResourceLoader.readIntLE(data, offset, 2);
                  offset += 2;
                  pose.boxCount = (short)ResourceLoader.readIntLE(data, offset, 1);
                  ++offset;
                  if(pose.boxCount > 0) {
                     BulletSlot[] boxes = new BulletSlot[pose.boxCount];
                     pose.boxes = boxes;
                     short boxCount = pose.boxCount;

                     for(int boxIndex = 0; boxIndex < boxCount; ++boxIndex) {
                        boxes[boxIndex] = new BulletSlot();
                        BulletSlot slot;
                        (slot = boxes[boxIndex]).kind = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        slot.box.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        slot.box.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        slot.box.width = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        slot.box.height = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                     }
                  }

                  pose.partCount = (byte)ResourceLoader.readIntLE(data, offset, 1);
                  ++offset;
                  if(pose.partCount > 0) {
                     Camera[] parts = new Camera[pose.partCount];
                     pose.parts = parts;
                     short partCount = pose.partCount;

                     for(int partIndex = 0; partIndex < partCount; ++partIndex) {
                        pose.parts[partIndex] = new Camera();
                        Camera part;
                        (part = pose.parts[partIndex]).imageIndex = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        part.source.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.source.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.source.width = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.source.height = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.alpha = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        // Any nonzero flag byte means mirrored.
                        if(ResourceLoader.readIntLE(data, offset, 1) == 0) {
                           part.mirrored = false;
                        } else {
                           part.mirrored = true;
                        }

                        ++offset;
                        part.offset.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.offset.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        // scale the stored 0..255 value down to 0..32
                        part.alpha = (short)((part.alpha << 5) / 255);
                     }

                     // Bounds are computed only for actions that have parts; an action without
                     // parts keeps its bounds as they were.
                     computeBounds(pose, parts);
                  }
               }
            }
         }

         // loaded is set only when imageCount is above 0, so a file with no images stays unloaded
         // and is read again on the next call.
         sprite.loaded = true;
      }
   }

   public final void unloadSprite(MoveTarget sprite) {
      // Clears the flag first, then drops the arrays of every action and pose so the next
      // loadSprite rebuilds them; ActionSet objects shared through copySprite lose their actions
      // too.
      if(sprite != null && sprite.loaded) {
         sprite.loaded = false;
         short poseCount = sprite.poseCount;

         for(int poseIndex = 0; poseIndex < poseCount; ++poseIndex) {
            ActionSet actionSet;
            short actionCount = (actionSet = sprite.poses[poseIndex]).actionCount;

            for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
               GroupData pose;
               (pose = actionSet.actions[actionIndex]).parts = null;
               pose.boxes = null;
            }

            actionSet.actions = null;
         }

         sprite.poses = null;
         sprite.imageIds = null;
      }
   }

   public static ActionSet getActionSet(MoveTarget sprite, int poseIndex) {
      // Returns null for an index at or past poseCount; a negative index is not checked and
      // reaches the array access.
      return poseIndex >= sprite.poseCount?null:sprite.poses[poseIndex];
   }

   private GroupData getPose(MoveTarget sprite, int poseIndex, int actionIndex) {
      ActionSet actionSet;
      // Null when either index is out of range; getFrameBox, getPoseBox, getPart and the draw
      // methods dereference the result, so they need valid indices.
      return (actionSet = getActionSet(sprite, poseIndex)) == null?null:(actionIndex >= actionSet.actionCount?null:actionSet.actions[actionIndex]);
   }

   public final Rect getFrameBox(MoveTarget sprite, StateCodec state, boolean flip) {
      GroupData pose;
      // bounds is the union of the part rectangles computed at load time, relative to the sprite
      // anchor.
      Rect box = (pose = this.getPoseAt(sprite, state)).bounds;

      if(flip) {
         // Mirrors around x = 0: a box at x -5 with width 12 (spanning -5..7) becomes x -7
         // (spanning -7..5).
         int mirroredX = -box.x - box.width;
         // The result is written into the pose's own mirroredBounds, so a later flipped call on
         // the same pose overwrites a Rect returned earlier.
         GameState.setRect(pose.mirroredBounds, mirroredX, box.y, box.width, box.height);
         box = pose.mirroredBounds;
      }

      return box;
   }

   public final Rect getPoseBox(MoveTarget sprite, int poseIndex, int actionIndex, boolean flip) {
      GroupData pose;
      // Same as getFrameBox, but with explicit indices instead of a StateCodec.
      Rect box = (pose = getPose(sprite, (short)poseIndex, (short)actionIndex)).bounds;
      if(flip) {
         int mirroredX = -box.x - box.width;
         GameState.setRect(pose.mirroredBounds, mirroredX, box.y, box.width, box.height);
         box = pose.mirroredBounds;
      }

      return box;
   }

   public final Camera getPart(MoveTarget sprite, int poseIndex, int actionIndex, int partIndex) {
      GroupData pose;
      return (pose = getPose(sprite, (short)poseIndex, (short)actionIndex)).parts[partIndex];
   }

   public final Rect getDefaultBox(MoveTarget sprite, int poseIndex, int actionIndex, int partIndex) {
      // Reads pose 7, action 0, part 0 whatever the arguments are, and returns a new Rect holding
      // a copy of that part's source rectangle.
      Camera part = getPart(sprite, 7, 0, 0);
      Rect box;
      (box = new Rect()).x = part.source.x;
      box.y = part.source.y;
      box.width = part.source.width;
      box.height = part.source.height;
      return box;
   }

   public final GroupData getPoseAt(MoveTarget sprite, StateCodec state) {
      // type selects the pose, and frame selects the action inside it.
      return getPose(sprite, state.type, state.frame);
   }

   private ActionSet getActionSetAt(MoveTarget sprite, StateCodec state) {
      return getActionSet(sprite, state.type);
   }

   public static void setPose(MoveTarget sprite, StateCodec state, int poseIndex) {
      // An out-of-range pose leaves the state unchanged; ticks and frameTicks are not reset here.
      if(poseIndex >= sprite.poseCount) {
         return;
      }

      state.type = (byte)poseIndex;
      state.frame = 0;
   }

   public static void resetState(StateCodec state) {
      // frameTicks starts at 1 because the advance methods compare it with duration before
      // incrementing; nextType -1 means no pending switch.
      state.frameTicks = 1;
      state.ticks = 0;
      state.frame = 0;
      state.nextType = -1;
   }

   public final boolean advanceFrame(MoveTarget sprite, StateCodec state) {
      // A pending nextType takes effect on this call and resets the counters instead of advancing.
      if(state.nextType >= 0) {
         state.type = state.nextType;
         resetState(state);
         return false;
      } else {
         ++state.ticks;
         GroupData pose = this.getPoseAt(sprite, state);
         // An action lasts duration calls: with duration 3, frameTicks goes from 1 to 2, then 2 to
         // 3, and the third call advances; a duration of 0 or 1 advances on every call.
         if(pose.duration <= state.frameTicks) {
            state.frameTicks = 1;
            ++state.frame;
            ActionSet actionSet = this.getActionSetAt(sprite, state);
            // Past the last action the animation wraps to frame 0 and returns true, once per loop.
            if(state.frame > actionSet.actionCount - 1) {
               state.ticks = 0;
               state.frameTicks = 1;
               state.frame = 0;
               return true;
            }
         } else {
            ++state.frameTicks;
         }

         return false;
      }
   }

   public final boolean advancePose(MoveTarget sprite, StateCodec state) {
      // These are looked up before the nextType check, so the current type and frame must be valid
      // even while a switch is pending.
      ActionSet actionSet = this.getActionSetAt(sprite, state);
      GroupData pose = this.getPoseAt(sprite, state);
      if(state.nextType >= 0) {
         state.type = state.nextType;
         resetState(state);
         return false;
      } else {
         ++state.ticks;
         if(pose.duration <= state.frameTicks) {
            state.frameTicks = 1;
            ++state.frame;
            // Unlike advanceFrame, this holds on the last action: the frame steps back, ticks is
            // kept, and true comes back each time that action's duration runs out again.
            if(state.frame > actionSet.actionCount - 1) {
               --state.frame;
               return true;
            }
         } else {
            ++state.frameTicks;
         }

         return false;
      }
   }

   private static void computeBounds(GroupData pose, Camera[] parts) {
      // The first part's edges replace these start values when they lie inside ±10000. Example:
      // parts at offset (-5,-10) sized 10x20 and at (3,0) sized 4x4 give bounds x -5, y -10, width
      // 12, height 20.
      int minX = 10000;
      int minY = 10000;
      int maxX = -10000;
      int maxY = -10000;

      int index;
      for(index = 0; index < pose.partCount; ++index) {
         if(parts[index].offset.x < minX) {
            minX = parts[index].offset.x;
         }

         if(maxX < parts[index].offset.x + parts[index].source.width) {
            maxX = parts[index].offset.x + parts[index].source.width;
         }

         if(minY > parts[index].offset.y) {
            minY = parts[index].offset.y;
         }

         if(maxY < parts[index].offset.y + parts[index].source.height) {
            maxY = parts[index].offset.y + parts[index].source.height;
         }
      }

      pose.bounds.x = minX;
      pose.bounds.y = minY;
      pose.bounds.width = maxX - minX;
      pose.bounds.height = maxY - minY;
   }

   public final void drawPoseOrMarker(MoveTarget sprite, int poseIndex, int actionIndex, int x, int y, boolean flip) {
      // An out-of-range pose or action draws the marker instead of throwing.
      if(poseIndex >= sprite.poseCount) {
         this.drawMarker(x, y);
      } else if(actionIndex >= getActionSet(sprite, poseIndex).actionCount) {
         this.drawMarker(x, y);
      } else {
         this.drawPoseParts(sprite, (short)poseIndex, (short)actionIndex, x, y, flip);
      }
   }

   public final void drawFrameOrMarker(MoveTarget sprite, StateCodec state, int x, int y, boolean flip) {
      // Same range checks as drawPoseOrMarker, using the state's type and frame.
      if(state.type >= sprite.poseCount) {
         this.drawMarker(x, y);
      } else {
         ActionSet actionSet = this.getActionSetAt(sprite, state);
         if(state.frame >= actionSet.actionCount) {
            this.drawMarker(x, y);
         } else {
            this.drawPoseParts(sprite, state.type, state.frame, x, y, flip);
         }
      }
   }

   // draws a crossed box where a missing pose would be
   private void drawMarker(int x, int y) {
      // A 10x10 red square with an 8x8 white inside and two red diagonals between (x+2,y+2) and
      // (x+7,y+7); colors are given as 0..255 channels and converted by toRgb565.
      ScreenPainter target = this.painter;
      ScreenPainter colorSource = this.painter;
      short red = 255;
      short green = 0;
      short blue = 0;
      target.fillRect(x, y, 10, 10, colorSource.toRgb565(red, green, blue));
      target = this.painter;
      colorSource = this.painter;
      red = 255;
      green = 255;
      blue = 255;
      target.fillRect(x + 1, y + 1, 8, 8, colorSource.toRgb565(red, green, blue));
      target = this.painter;
      colorSource = this.painter;
      red = 255;
      green = 0;
      blue = 0;
      target.drawLine(x + 2, y + 2, x + 7, y + 7, colorSource.toRgb565(red, green, blue));
      target = this.painter;
      colorSource = this.painter;
      red = 255;
      green = 0;
      blue = 0;
      target.drawLine(x + 7, y + 2, x + 2, y + 7, colorSource.toRgb565(red, green, blue));
   }

   public final short checkHit(MoveTarget attacker, int attackerX, int attackerY, int attackerPoseIndex, int attackerActionIndex, boolean attackerFlip, MoveTarget target, int targetX, int targetY, int targetPoseIndex, int targetActionIndex, boolean targetFlip, Rect overlap) {
      GroupData attackerPose = this.getPose(attacker, attackerPoseIndex, attackerActionIndex);
      GroupData targetPose = this.getPose(target, targetPoseIndex, targetActionIndex);
      // If either pose has no boxes there is no hit, and the result is 0.
      if(attackerPose.boxCount != 0 && targetPose.boxCount != 0) {
         short attackerCount = attackerPose.boxCount;
         GroupData attackerBoxes = this.getPose(attacker, attackerPoseIndex, attackerActionIndex);
         short targetCount = targetPose.boxCount;
         GroupData targetBoxes = this.getPose(target, targetPoseIndex, targetActionIndex);

         for(int attackerIndex = 0; attackerIndex < attackerCount; ++attackerIndex) {
            BulletSlot attackBox = attackerBoxes.boxes[attackerIndex];

            for(int targetIndex = 0; targetIndex < targetCount; ++targetIndex) {
               BulletSlot targetBox;
               // Only attacker boxes of kind 1 or less are tested against target boxes of kind 10
               // or more; all other pairs are skipped.
               if((targetBox = targetBoxes.boxes[targetIndex]).kind >= 10 && attackBox.kind <= 1) {
                  Rect attackRect = new Rect();
                  Rect targetRect = new Rect();
                  // mirror the box around the anchor when flipped
                  if(attackerFlip) {
                     // Flipping mirrors the box around the anchor: with anchor 100, a box at x 10
                     // and width 20 spans 110..130 unflipped and 70..90 flipped.
                     int mirroredX = -attackBox.box.x + attackerX;
                     GameState.setRect(attackRect, mirroredX - attackBox.box.width, attackerY + attackBox.box.y, attackBox.box.width, attackBox.box.height);
                  } else {
                     GameState.setRect(attackRect, attackerX + attackBox.box.x, attackerY + attackBox.box.y, attackBox.box.width, attackBox.box.height);
                  }

                  if(targetFlip) {
                     int mirroredX = -targetBox.box.x + targetX;
                     GameState.setRect(targetRect, mirroredX - targetBox.box.width, targetY + targetBox.box.y, targetBox.box.width, targetBox.box.height);
                  } else {
                     GameState.setRect(targetRect, targetX + targetBox.box.x, targetY + targetBox.box.y, targetBox.box.width, targetBox.box.height);
                  }

                  // The first overlapping pair in loop order decides the result; overlap is passed
                  // to intersect together with both rects.
                  if(this.gameState.intersect(overlap, attackRect, targetRect)) {
                     // Returns 1 when the attacker box kind is 1, otherwise the target box kind,
                     // which is at least 10; 0 means no hit.
                     if(attackBox.kind == 1) {
                        return attackBox.kind;
                     }

                     return targetBox.kind;
                  }
               }
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   public final void drawPoseParts(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       // imageIds maps a part's local imageIndex to the id passed to dialog.getImage.
       short[] imageRefs = poseSource.imageIds;
       short partCount = pose.partCount;

       // Each part is drawn from its source rectangle at the screen position plus its offset, with
       // the part alpha as drawTinted's ninth argument.
       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, (byte) i);
           ImageSprite image = this.dialog.getImage(imageRefs[camera.imageIndex], true);
           short alpha = camera.alpha;

           // Flag 2048 is set when exactly one of flip and mirrored holds, so a mirrored part on a
           // flipped sprite is drawn without it; flag 32 is added when alpha is above 0.
           if (flip) {
               // Flip mirrors the part around screenX pixel for pixel: screenX 100, offset 10 and
               // width 20 draw 110..129 unflipped and 71..90 flipped.
               int flippedX = -camera.offset.x + screenX - (camera.source.width - 1);
               if (camera.mirrored) {
                   this.painter.drawTinted(flippedX, screenY + camera.offset.y, camera.source.width, camera.source.height,
                           image, camera.source.x, camera.source.y, 0, alpha, alpha > 0 ? 32 : 0);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   int flags = 2048;
                   if (alpha > 0) {
                       flags = 2080;
                   }

                   painter.drawTinted(flippedX, drawY, width, height, image, sourceX, sourceY, 0, alpha, flags);
               }
           } else {
               if (camera.mirrored) {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   int flags = 2048;
                   if (alpha > 0) {
                       flags = 2080;
                   }

                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, 0, alpha, flags);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   int flags = 0;
                   if (alpha > 0) {
                       flags = 32;
                   }

                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, 0, alpha, flags);
               }
           }
       }
   }

   public final void drawPoseTinted(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintColor, int tintWeight, int flags) {
       // Like drawPoseParts, but parts are drawn with the caller's tint color, weight and flags
       // instead of the part alpha.
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.imageIds;
       short partCount = pose.partCount;

       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           ImageSprite image = this.dialog.getImage(imageRefs[camera.imageIndex], true);
           short alpha = camera.alpha;

           // flags is the parameter itself, so once a part with alpha below 32 sets 0x20, every
           // later part keeps it.
           if (alpha < 32) {
               flags |= 0x20;
           }

           if (flip) {
               int flippedX = -camera.offset.x + screenX - (camera.source.width - 1);
               if (camera.mirrored) {
                   this.painter.drawTinted(flippedX, screenY + camera.offset.y, camera.source.width, camera.source.height,
                           image, camera.source.x, camera.source.y, tintColor, tintWeight, flags);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   // 2048 is added when exactly one of flip and mirrored holds, as in
                   // drawPoseParts.
                   painter.drawTinted(flippedX, drawY, width, height, image, sourceX, sourceY, tintColor, tintWeight, flags | 2048);
               }
           } else {
               if (camera.mirrored) {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, tintColor, tintWeight, flags | 2048);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, tintColor, tintWeight, flags);
               }
           }
       }
   }

   public final void drawPoseDefault(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintColor, int tintWeight, int flags, int extra) {
       // Draws pose 25, action 0 at the screen position with flip, using tint, weight and flags of
       // 0; the pose and action arguments do not change what is drawn.
       getPoseBox(poseSource, 25, 0, false);
       drawPoseTinted(poseSource, 25, 0, screenX, screenY, flip, 0, 0, 0);
   }

   public final void drawPoseAdditive(MoveTarget poseSource, short poseIndex, short actionIndex, int screenX, int screenY, int extraX, boolean flip, int tintColor, int tintWeight, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.imageIds;
       short partCount = pose.partCount;

       for (short i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           ImageSprite image = this.dialog.getImage(imageRefs[camera.imageIndex], true);
           short alpha = camera.alpha;

           if (alpha < 32) {
               flags |= 0x20;
           }

           // Parts are placed at the screen position plus their offset whatever flip is, through
           // drawScaled with the fixed arguments 1, 0 and 32; mirrored parts add 2048.
           if (camera.mirrored) {
               this.painter.drawScaled(screenX + camera.offset.x, screenY + camera.offset.y, camera.source.width, camera.source.height,
                       image, camera.source.x, camera.source.y, 1, 0, 32, flags | 2048);
           } else {
               this.painter.drawScaled(screenX + camera.offset.x, screenY + camera.offset.y, camera.source.width, camera.source.height,
                       image, camera.source.x, camera.source.y, 1, 0, 32, flags);
           }
       }
   }

   public static void copySprite(MoveTarget source, MoveTarget destination) {
      // Shares the source's arrays rather than copying them, and marks the destination loaded so
      // loadSprite skips it; unloading the source nulls the actions inside the shared ActionSets.
      destination.imageCount = source.imageCount;
      destination.imageIds = source.imageIds;
      destination.poseCount = source.poseCount;
      destination.poses = source.poses;
      destination.loaded = true;
   }

   public final void drawPoseBlended(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintColor, int tintWeight, int flags) {
       // Same placement and flag rules as drawPoseTinted, but drawing goes through the save
       // manager's drawSpriteFlipped with the fixed values 0 and 32 in place of tint color and
       // weight.
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.imageIds;
       short partCount = pose.partCount;

       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           ImageSprite image = this.dialog.getImage(imageRefs[camera.imageIndex], true);
           short alpha = camera.alpha;

           if (alpha < 32) {
               flags |= 0x20;
           }

           if (flip) {
               int flippedX = -camera.offset.x + screenX - (camera.source.width - 1);
               if (camera.mirrored) {
                   this.saveManager.drawSpriteFlipped(flippedX, screenY + camera.offset.y, camera.source.width, camera.source.height,
                           image, camera.source.x, camera.source.y, 0, 32, flags);
               } else {
                   GameSaveManager blender = this.saveManager;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   blender.drawSpriteFlipped(flippedX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags | 2048);
               }
           } else {
               if (camera.mirrored) {
                   GameSaveManager blender = this.saveManager;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   blender.drawSpriteFlipped(drawX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags | 2048);
               } else {
                   GameSaveManager blender = this.saveManager;
                   int drawX = screenX + camera.offset.x;
                   int drawY = screenY + camera.offset.y;
                   int width = camera.source.width;
                   int height = camera.source.height;
                   int sourceX = camera.source.x;
                   int sourceY = camera.source.y;
                   blender.drawSpriteFlipped(drawX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags);
               }
           }
       }
   }

   public final void drawPoseMapped(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, int extraX, boolean flip, int tintColor, int tintWeight, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.imageIds;
       short partCount = pose.partCount;

       for (short i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           ImageSprite image = this.dialog.getImage(imageRefs[camera.imageIndex], true);
           boolean mirrored = camera.mirrored;
           // For each part, copyBackBuffer gets a rectangle at the screen position plus the part
           // offset, sized and sourced from the part's source rect, with 2 as its last argument.
           this.saveManager.copyBackBuffer(screenX + camera.offset.x, screenY + camera.offset.y, camera.source.width, camera.source.height,
                   camera.source.x, camera.source.y, 2);
       }
   }
}
