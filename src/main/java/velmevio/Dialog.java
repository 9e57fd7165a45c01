/*
 * Caches PNG images in a fixed table of slots. getImage returns a cached sprite, or else picks a
 * free slot, probes the resource and asks ScreenPainter to load into that slot's sprite.
 * records.tileIndex maps an image id to its slot and tiles[slot].index maps back. release clears
 * both mappings and the sprite's image.
 */
package velmevio;

import java.io.InputStream;

public class Dialog {

    public RecordTable records;

    private GameState game;
    private ScreenPainter screen;
    private ResourceLoader loader;
    private GameStateManager stateManager;

    public Dialog() {
        this.records = new RecordTable();
        this.game = GameState.instance;
    }

    public final void bindDependencies() {
        this.screen = this.game.screen;
        this.loader = this.game.loader;
        this.stateManager = this.game.stateManager;
    }

    private void release(int index) {
        // Only visible slots hold a mapping; other slots are left as they are.
        if (this.records.tiles[index].visible) {
            ImageSprite sprite = this.records.tiles[index].image;
            sprite.image = null;
            this.records.tileIndex[this.records.tiles[index].index] = -1;
            this.records.tiles[index].index = -1;
            this.records.tiles[index].visible = false;
        }
    }

    public final boolean releaseAll() {
        for (int index = 0; index < this.records.count; ++index) {
            this.release(index);
        }
        return true;
    }

    private ImageSprite load(int imageIdx, int imageSlot, byte[] data) {
        int imageSet = 2;
        // imageSet is fixed at 2, so image id 15 gives /r/img2/15.png.
        String imagePath = (new StringBuffer("/r/img")).append(
                        imageSet).append("/").append(imageIdx)
                .append(".png").toString();

        try {
            InputStream input;
            int offset = 0;
            int length = 24;

            input = Dialog.class.getResourceAsStream(imagePath);

            // A missing resource returns null and leaves the slot untouched. Otherwise its first
            // 24 bytes are read into loader.buffer.
            if (input == null) {
                return null;
            }

            input.read(this.loader.buffer, offset, length);
            input.close();
        } catch (Exception ex) {
            GameState.log("ImageCacher_Put failed. " + imagePath);
            return null;
        }

        if (ScreenPainter.loadImage(imageSet, imageIdx,
                this.records.tiles[imageSlot].image)) {
            // Both directions of the mapping are set only after loadImage succeeds.
            this.records.tileIndex[imageIdx] = (short) imageSlot;
            this.records.tiles[imageSlot].index = (short) imageIdx;
            this.records.tiles[imageSlot].visible = true;
            return this.records.tiles[imageSlot].image;
        } else {
            return null;
        }
    }

    public final ImageSprite getImage(int imageIdx, boolean clearBuffer) {
        // Ids of 320 and above are refused with null before tileIndex is indexed.
        if (imageIdx >= 320) {
            return null;
        }

        if (this.records.tileIndex[imageIdx] == -1) {
            // Takes the first slot that is not visible. If every slot is visible, the default 0
            // stays and release evicts slot 0.
            int slot = 0;
            for (int i = 0; i < this.records.count; ++i) {
                if (!this.records.tiles[i].visible) {
                    slot = i;
                    break;
                }
            }
            this.release(slot);

            ImageSprite sprite = this.load(imageIdx, slot, null);

            if (clearBuffer) {
                this.screen.buffer = null;
            }

            return sprite;
        } else {
            return this.records.tiles[this.records.tileIndex[imageIdx]].image;
        }
    }

}
