package velmevio;

import java.io.InputStream;

public class Dialog {

    public RecordTable records;

    private GameState game;
    private ScreenPainter screen;
    private ResourceLoader loader;
    private GameStateManager state;

    public Dialog() {
        this.records = new RecordTable();
        this.game = GameState.instance;
    }

    public final void bindDependencies() {
        this.screen = this.game.screen;
        this.loader = this.game.loader;
        this.state = this.game.stateManager;
    }

    private void release(int index) {
        if (this.records.entries[index].used) {
            ImageSprite sprite = this.records.entries[index].sprite;
            sprite.image = null;
            this.records.slotByImage[this.records.entries[index].imageId] = -1;
            this.records.entries[index].imageId = -1;
            this.records.entries[index].used = false;
        }
    }

    public final boolean releaseAll() {
        for (int index = 0; index < this.records.size; ++index) {
            this.release(index);
        }
        return true;
    }

    private ImageSprite load(int imageIdx, int imageSlot, byte[] data) {
        String imagePathPart1 = "/r/img";
        int imagePathPart2 = 2;
        String imagePathPart3 = "/";
        String imagePathPart4 = ".png";
        String imagePath = (new StringBuffer(String.valueOf(imagePathPart1))).append(
                        imagePathPart2).append(imagePathPart3).append(imageIdx)
                .append(imagePathPart4).toString();

        try {
            InputStream input;
            int offset = 0;
            int length = 24;

            input = Dialog.class.getResourceAsStream(imagePath);

            if (input == null) {
                return null;
            }

            input.read(this.loader.buffer, offset, length);
            input.close();
        } catch (Exception ex) {
            GameState.log("ImageCacher_Put failed. " + imagePath);
            return null;
        }

        if (ScreenPainter.loadImage(imagePathPart2, imageIdx,
                this.records.entries[imageSlot].sprite)) {
            this.records.slotByImage[imageIdx] = (short) imageSlot;
            this.records.entries[imageSlot].imageId = (short) imageIdx;
            this.records.entries[imageSlot].used = true;
            return this.records.entries[imageSlot].sprite;
        } else {
            return null;
        }
    }

    public final ImageSprite getImage(int imageIdx, boolean clearBuffer) {
        if (imageIdx >= 320) {
            return null;
        }

        if (this.records.slotByImage[imageIdx] == -1) {
            int slot = 0;
            for (int i = 0; i < this.records.size; ++i) {
                if (!this.records.entries[i].used) {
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
            return this.records.entries[this.records.slotByImage[imageIdx]].sprite;
        }
    }

}
