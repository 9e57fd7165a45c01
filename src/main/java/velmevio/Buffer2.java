package velmevio;

final class Buffer2 {
    boolean[] flags = new boolean[50];
    byte[] data = new byte[50];
    byte[] head = new byte[3];
    byte[] tail = new byte[5];
    int size;
}
