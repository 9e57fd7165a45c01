package velmevio;

final class Vec3 {
    short x;
    short y;
    short z;
}
