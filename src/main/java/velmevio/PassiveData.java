package velmevio;

final class PassiveData extends DataBase {
}
