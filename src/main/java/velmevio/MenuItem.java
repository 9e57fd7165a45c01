package velmevio;

final class MenuItem {

    SoundPlayer player = new SoundPlayer();
    int frameIndex;
    int loopCount;
    boolean active;
    boolean visible;
    long startTime;
    int priority;
}
