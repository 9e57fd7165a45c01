/*
 * Image id and pose tables with their counts, a facing flag and a loaded flag.
 */
package velmevio;

final class MoveTarget {

    short imageCount;
    short poseCount;
    boolean facesLeft;
    boolean loaded = false;
    short[] imageIds;
    ActionSet[] poses;
}
