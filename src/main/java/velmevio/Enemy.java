package velmevio;

final class Enemy {

    int x;
    int y;
    int width;
    int height;
}
