package com.valrino.PathPixLib;

public interface Direction3<DIR extends Enum<DIR>> {
    Direction3 opposite();
    boolean isValid();
    int getIndex();
    int getBitmask();
}
