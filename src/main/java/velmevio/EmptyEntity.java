package velmevio;

final class EmptyEntity extends DataBase {
}
