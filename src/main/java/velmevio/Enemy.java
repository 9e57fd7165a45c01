package velmevio;

final class Enemy {

    int level;
    int exp;
    int width;
    int height;
}
