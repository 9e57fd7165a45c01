package velmevio;

public final class SpriteManager {
   private GameState gameState;
   private ResourceLoader resourceLoader;
   private Dialog dialog;
   private ScreenPainter painter;
   private GameSaveManager saveManager;
   private byte[] scratchBuffer = new byte[768];

   public SpriteManager() {
      this.gameState = GameState.instance;
   }

   public final void bindResources() {
      this.resourceLoader = this.gameState.loader; this.dialog = this.gameState.dialog; this.painter = this.gameState.screen; this.saveManager = this.gameState.saveManager;
   }

   public final void loadSprite(String name, int index, MoveTarget sprite) {
      if(sprite.locked) {
         return;
      }

      GameState.log(new StringBuffer(String.valueOf(name)).append("_").append(index).append(".spr").toString());
      byte[] data;
      if((data = this.resourceLoader.readSprite(name, index)) == null) {
         return;
      }

      int offset = 0;
      sprite.x = (short)ResourceLoader.readIntLE(data, 0, 1);
      ++offset;
      if(sprite.x > 0) {
         sprite.indices = new short[sprite.x];
         short[] imageIds = sprite.indices;
         int imageSlot = 0;
         for(int imageIndex = 0; imageIndex < sprite.x; ++imageIndex) {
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

               ResourceLoader.copyBytes(data, this.scratchBuffer, offset, blockLength);
               offset += blockLength;
            }
         }

         sprite.y = (byte)ResourceLoader.readIntLE(data, offset, 1);
         ++offset;
         if(sprite.y > 0) {
            sprite.sets = new ActionSet[sprite.y];

            for(int poseIndex = 0; poseIndex < sprite.y; ++poseIndex) {
               sprite.sets[poseIndex] = new ActionSet();
               ActionSet actionSet;
               (actionSet = sprite.sets[poseIndex]).count = (short)ResourceLoader.readIntLE(data, offset, 1);
               ++offset;
               short actionCount;
               actionSet.actions = new GroupData[actionCount = actionSet.count];

               for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
                  actionSet.actions[actionIndex] = new GroupData();
                  GroupData pose;
                  (pose = actionSet.actions[actionIndex]).flags = ResourceLoader.readIntLE(data, offset, 2);
                  offset += 2;
                  pose.id = (short)ResourceLoader.readIntLE(data, offset, 1);
                  ++offset;
                  if(pose.id > 0) {
                     BulletSlot[] bullets = new BulletSlot[pose.id];
                     pose.slots = bullets;
                     short bulletCount = pose.id;

                     for(int bulletIndex = 0; bulletIndex < bulletCount; ++bulletIndex) {
                        bullets[bulletIndex] = new BulletSlot();
                        BulletSlot bullet;
                        (bullet = bullets[bulletIndex]).kind = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        bullet.state.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        bullet.state.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        bullet.state.width = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        bullet.state.height = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                     }
                  }

                  pose.type = (byte)ResourceLoader.readIntLE(data, offset, 1);
                  ++offset;
                  if(pose.type > 0) {
                     Camera[] parts = new Camera[pose.type];
                     pose.cameras = parts;
                     short partCount = pose.type;

                     for(int partIndex = 0; partIndex < partCount; ++partIndex) {
                        pose.cameras[partIndex] = new Camera();
                        Camera part;
                        (part = pose.cameras[partIndex]).offsetX = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        part.queue.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.queue.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.queue.width = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.queue.height = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.offsetY = (short)ResourceLoader.readIntLE(data, offset, 1);
                        ++offset;
                        if(ResourceLoader.readIntLE(data, offset, 1) == 0) {
                           part.locked = false;
                        } else {
                           part.locked = true;
                        }

                        ++offset;
                        part.pool.x = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        part.pool.y = ResourceLoader.readIntLE(data, offset, 4);
                        offset += 4;
                        // scale the stored 0..255 value down to 0..32
                        part.offsetY = (short)((part.offsetY << 5) / 255);
                     }

                     computeBounds(pose, parts);
                  }
               }
            }
         }

         sprite.locked = true;
      }
   }

   public final void unloadSprite(MoveTarget sprite) {
      if(sprite != null && sprite.locked) {
         sprite.locked = false;
         short poseCount = sprite.y;

         for(int poseIndex = 0; poseIndex < poseCount; ++poseIndex) {
            ActionSet actionSet;
            short actionCount = (actionSet = sprite.sets[poseIndex]).count;

            for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
               GroupData pose;
               (pose = actionSet.actions[actionIndex]).cameras = null;
               pose.slots = null;
            }

            actionSet.actions = null;
         }

         sprite.sets = null;
         sprite.indices = null;
      }
   }

   public static ActionSet getFrame(MoveTarget sprite, int poseIndex) {
      return poseIndex >= sprite.y?null:sprite.sets[poseIndex];
   }

   private GroupData getPose(MoveTarget sprite, int poseIndex, int actionIndex) {
      ActionSet actionSet;
      return (actionSet = getFrame(sprite, poseIndex)) == null?null:(actionIndex >= actionSet.count?null:actionSet.actions[actionIndex]);
   }

   public final Rect getFrameBox(MoveTarget sprite, StateCodec state, boolean flip) {
      GroupData pose;
      Rect box = (pose = this.getPoseAt(sprite, state)).area;

      if(flip) {
         int mirroredX = -box.x - box.width;
         GameState.setRect(pose.innerArea, mirroredX, box.y, box.width, box.height);
         box = pose.innerArea;
      }

      return box;
   }

   public final Rect getPoseBox(MoveTarget sprite, int poseIndex, int actionIndex, boolean flip) {
      GroupData pose;
      Rect box = (pose = getPose(sprite, (short)poseIndex, (short)actionIndex)).area;
      if(flip) {
         int mirroredX = -box.x - box.width;
         GameState.setRect(pose.innerArea, mirroredX, box.y, box.width, box.height);
         box = pose.innerArea;
      }

      return box;
   }

   public final Camera getPart(MoveTarget sprite, int poseIndex, int actionIndex, int partIndex) {
      GroupData pose;
      return (pose = getPose(sprite, (short)poseIndex, (short)actionIndex)).cameras[partIndex];
   }

   public final Rect getDefaultBox(MoveTarget sprite, int poseIndex, int actionIndex, int partIndex) {
      Camera part = getPart(sprite, 7, 0, 0);
      Rect box;
      (box = new Rect()).x = part.queue.x;
      box.y = part.queue.y;
      box.width = part.queue.width;
      box.height = part.queue.height;
      return box;
   }

   public final GroupData getPoseAt(MoveTarget sprite, StateCodec state) {
      return getPose(sprite, state.type, state.level);
   }

   private ActionSet getFrameAt(MoveTarget sprite, StateCodec state) {
      return getFrame(sprite, state.type);
   }

   public static void setFrame(MoveTarget sprite, StateCodec state, int poseIndex) {
      if(poseIndex >= sprite.y) {
         return;
      }

      state.type = (byte)poseIndex;
      state.level = 0;
   }

   public static void resetState(StateCodec state) {
      state.extra = 1;
      state.count = 0;
      state.level = 0;
      state.flags = -1;
   }

   public final boolean advanceFrame(MoveTarget sprite, StateCodec state) {
      if(state.flags >= 0) {
         state.type = state.flags;
         resetState(state);
         return false;
      } else {
         ++state.count;
         GroupData pose = this.getPoseAt(sprite, state);
         if(pose.flags <= state.extra) {
            state.extra = 1;
            ++state.level;
            ActionSet actionSet = this.getFrameAt(sprite, state);
            if(state.level > actionSet.count - 1) {
               state.count = 0;
               state.extra = 1;
               state.level = 0;
               return true;
            }
         } else {
            ++state.extra;
         }

         return false;
      }
   }

   public final boolean advancePose(MoveTarget sprite, StateCodec state) {
      ActionSet actionSet = this.getFrameAt(sprite, state);
      GroupData pose = this.getPoseAt(sprite, state);
      if(state.flags >= 0) {
         state.type = state.flags;
         resetState(state);
         return false;
      } else {
         ++state.count;
         if(pose.flags <= state.extra) {
            state.extra = 1;
            ++state.level;
            if(state.level > actionSet.count - 1) {
               --state.level;
               return true;
            }
         } else {
            ++state.extra;
         }

         return false;
      }
   }

   private static void computeBounds(GroupData pose, Camera[] parts) {
      int minX = 10000;
      int minY = 10000;
      int maxX = -10000;
      int maxY = -10000;

      int index;
      for(index = 0; index < pose.type; ++index) {
         if(parts[index].pool.x < minX) {
            minX = parts[index].pool.x;
         }

         if(maxX < parts[index].pool.x + parts[index].queue.width) {
            maxX = parts[index].pool.x + parts[index].queue.width;
         }

         if(minY > parts[index].pool.y) {
            minY = parts[index].pool.y;
         }

         if(maxY < parts[index].pool.y + parts[index].queue.height) {
            maxY = parts[index].pool.y + parts[index].queue.height;
         }
      }

      pose.area.x = minX;
      pose.area.y = minY;
      pose.area.width = maxX - minX;
      pose.area.height = maxY - minY;
   }

   public final void drawPoseOrMarker(MoveTarget sprite, int poseIndex, int actionIndex, int x, int y, boolean flip) {
      if(poseIndex >= sprite.y) {
         this.drawMarker(x, y);
      } else if(actionIndex >= getFrame(sprite, poseIndex).count) {
         this.drawMarker(x, y);
      } else {
         this.drawPoseParts(sprite, (short)poseIndex, (short)actionIndex, x, y, flip);
      }
   }

   public final void drawFrameOrMarker(MoveTarget sprite, StateCodec state, int x, int y, boolean flip) {
      if(state.type >= sprite.y) {
         this.drawMarker(x, y);
      } else {
         ActionSet actionSet = this.getFrameAt(sprite, state);
         if(state.level >= actionSet.count) {
            this.drawMarker(x, y);
         } else {
            this.drawPoseParts(sprite, state.type, state.level, x, y, flip);
         }
      }
   }

   // draws a crossed box where a missing pose would be
   private void drawMarker(int x, int y) {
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
      if(attackerPose.id != 0 && targetPose.id != 0) {
         short attackerCount = attackerPose.id;
         GroupData attackerBoxes = this.getPose(attacker, attackerPoseIndex, attackerActionIndex);
         short targetCount = targetPose.id;
         GroupData targetBoxes = this.getPose(target, targetPoseIndex, targetActionIndex);

         for(int attackerIndex = 0; attackerIndex < attackerCount; ++attackerIndex) {
            BulletSlot attackBox = attackerBoxes.slots[attackerIndex];

            for(int targetIndex = 0; targetIndex < targetCount; ++targetIndex) {
               BulletSlot targetBox;
               if((targetBox = targetBoxes.slots[targetIndex]).kind >= 10 && attackBox.kind <= 1) {
                  Rect attackRect = new Rect();
                  Rect targetRect = new Rect();
                  // mirror the box around the anchor when flipped
                  if(attackerFlip) {
                     int mirroredX = -attackBox.state.x + attackerX;
                     GameState.setRect(attackRect, mirroredX - attackBox.state.width, attackerY + attackBox.state.y, attackBox.state.width, attackBox.state.height);
                  } else {
                     GameState.setRect(attackRect, attackerX + attackBox.state.x, attackerY + attackBox.state.y, attackBox.state.width, attackBox.state.height);
                  }

                  if(targetFlip) {
                     int mirroredX = -targetBox.state.x + targetX;
                     GameState.setRect(targetRect, mirroredX - targetBox.state.width, targetY + targetBox.state.y, targetBox.state.width, targetBox.state.height);
                  } else {
                     GameState.setRect(targetRect, targetX + targetBox.state.x, targetY + targetBox.state.y, targetBox.state.width, targetBox.state.height);
                  }

                  if(this.gameState.intersect(overlap, attackRect, targetRect)) {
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
       short[] imageRefs = poseSource.indices;
       short partCount = pose.type;

       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, (byte) i);
           Dialog dialog = this.dialog;
           ImageSprite image = dialog.getImage(imageRefs[camera.offsetX], true);
           short transparency = camera.offsetY;

           if (flip) {
               int flippedX = -camera.pool.x + screenX - (camera.queue.width - 1);
               if (camera.locked) {
                   this.painter.drawTinted(flippedX, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                           image, camera.queue.x, camera.queue.y, 0, transparency, transparency > 0 ? 32 : 0);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   int flags = 2048;
                   if (transparency > 0) {
                       flags = 2080;
                   }

                   painter.drawTinted(flippedX, drawY, width, height, image, sourceX, sourceY, 0, transparency, flags);
               }
           } else {
               if (camera.locked) {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   int flags = 2048;
                   if (transparency > 0) {
                       flags = 2080;
                   }

                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, 0, transparency, flags);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   int flags = 0;
                   if (transparency > 0) {
                       flags = 32;
                   }

                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, 0, transparency, flags);
               }
           }
       }
   }

   public final void drawPoseTinted(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintA, int tintB, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.indices;
       short partCount = pose.type;

       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           Dialog dialog = this.dialog;
           ImageSprite image = dialog.getImage(imageRefs[camera.offsetX], true);
           short transparency = camera.offsetY;

           if (transparency < 32) {
               flags |= 0x20;
           }

           if (flip) {
               int flippedX = -camera.pool.x + screenX - (camera.queue.width - 1);
               if (camera.locked) {
                   this.painter.drawTinted(flippedX, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                           image, camera.queue.x, camera.queue.y, tintA, tintB, flags);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   painter.drawTinted(flippedX, drawY, width, height, image, sourceX, sourceY, tintA, tintB, flags | 2048);
               }
           } else {
               if (camera.locked) {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, tintA, tintB, flags | 2048);
               } else {
                   ScreenPainter painter = this.painter;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   painter.drawTinted(drawX, drawY, width, height, image, sourceX, sourceY, tintA, tintB, flags);
               }
           }
       }
   }

   public final void drawPoseDefault(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintA, int tintB, int flags, int extra) {
       getPoseBox(poseSource, 25, 0, false);
       drawPoseTinted(poseSource, 25, 0, screenX, screenY, flip, 0, 0, 0);
   }

   public final void drawPoseAdditive(MoveTarget poseSource, short poseIndex, short actionIndex, int screenX, int screenY, int extraX, boolean flip, int tintA, int tintB, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.indices;
       short partCount = pose.type;

       for (short i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           Dialog dialog = this.dialog;
           ImageSprite image = dialog.getImage(imageRefs[camera.offsetX], true);
           short transparency = camera.offsetY;

           if (transparency < 32) {
               flags |= 0x20;
           }

           if (camera.locked) {
               this.painter.drawScaled(screenX + camera.pool.x, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                       image, camera.queue.x, camera.queue.y, 1, 0, 32, flags | 2048);
           } else {
               this.painter.drawScaled(screenX + camera.pool.x, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                       image, camera.queue.x, camera.queue.y, 1, 0, 32, flags);
           }
       }
   }

   public static void copySprite(MoveTarget source, MoveTarget destination) {
      destination.x = source.x;
      destination.indices = source.indices;
      destination.y = source.y;
      destination.sets = source.sets;
      destination.locked = true;
   }

   public final void drawPoseBlended(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, boolean flip, int tintA, int tintB, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.indices;
       short partCount = pose.type;

       for (int i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           Dialog dialog = this.dialog;
           ImageSprite image = dialog.getImage(imageRefs[camera.offsetX], true);
           short transparency = camera.offsetY;

           if (transparency < 32) {
               flags |= 0x20;
           }

           if (flip) {
               int flippedX = -camera.pool.x + screenX - (camera.queue.width - 1);
               if (camera.locked) {
                   this.saveManager.drawSpriteFlipped(flippedX, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                           image, camera.queue.x, camera.queue.y, 0, 32, flags);
               } else {
                   GameSaveManager blender = this.saveManager;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   blender.drawSpriteFlipped(flippedX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags | 2048);
               }
           } else {
               if (camera.locked) {
                   GameSaveManager blender = this.saveManager;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   blender.drawSpriteFlipped(drawX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags | 2048);
               } else {
                   GameSaveManager blender = this.saveManager;
                   int drawX = screenX + camera.pool.x;
                   int drawY = screenY + camera.pool.y;
                   int width = camera.queue.width;
                   int height = camera.queue.height;
                   int sourceX = camera.queue.x;
                   int sourceY = camera.queue.y;
                   blender.drawSpriteFlipped(drawX, drawY, width, height, image, sourceX, sourceY, 0, 32, flags);
               }
           }
       }
   }

   public final void drawPoseMapped(MoveTarget poseSource, int poseIndex, int actionIndex, int screenX, int screenY, int extraX, boolean flip, int tintA, int tintB, int flags) {
       GroupData pose = getPose(poseSource, poseIndex, actionIndex);
       short[] imageRefs = poseSource.indices;
       short partCount = pose.type;

       for (short i = 0; i < partCount; i++) {
           Camera camera = getPart(poseSource, poseIndex, actionIndex, i);
           Dialog dialog = this.dialog;
           ImageSprite image = dialog.getImage(imageRefs[camera.offsetX], true);
           boolean locked = camera.locked;
           this.saveManager.copyBackBuffer(screenX + camera.pool.x, screenY + camera.pool.y, camera.queue.width, camera.queue.height,
                   camera.queue.x, camera.queue.y, 2);
       }
   }
}
