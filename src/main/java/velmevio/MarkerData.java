package velmevio;

final class MarkerData extends DataBase {
}
