package velmevio;

final class Equipment {

    short kind;
    short level;
    short attack;
    short defense;
    short agility;
    short luck;
    short cost;

    public final int read(byte[] buf, int index) {
        this.kind = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.level = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.attack = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.defense = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.agility = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.luck = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.cost = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        ++index; // skip
        index += 2; // skip
        index += 2; // skip
        return index;
    }
}
