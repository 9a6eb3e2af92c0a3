/*
 * Names the six sides of a flat-topped hexagon plus two non-sides: dirSelf for the same cell and
 * dirNowhere for no link. Each side overrides opposite() to return the side across from it. Index
 * and bitmask come from declaration order, so reordering the constants changes stored side flags.
 */
package com.valrino.PathPixLib;

import java.util.EnumSet;

enum HexDirection implements GridDirection<HexDirection> {

    dirLU {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirRD;
        }
    },
    dirU {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirD;
        }
    },
    dirRU {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirLD;
        }
    },

    dirRD {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirLU;
        }
    },
    dirD {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirU;
        }
    },
    dirLD {
        @Override
        public GridDirection<HexDirection> opposite() {
            return dirRU;
        }
    },
    dirSelf,
    dirNowhere;

    /**
     * EnumSet iterates in declaration order, so loops over SIDES run LU, U, RU, RD, D, LD.
     */
    public static final EnumSet<HexDirection> SIDES = EnumSet.of(dirLU, dirU, dirRU, dirRD, dirD, dirLD);

    // directions without an opposite side map to themselves
    @Override
    public GridDirection<HexDirection> opposite() {
        return this;
    }

    @Override
    public boolean isValid() {
        switch (this) {
            case dirU:
            case dirD:
            case dirLU:
            case dirLD:
            case dirRU:
            case dirRD:
                return true;
            case dirNowhere:
            case dirSelf:
            default:
                return false;
        }
    }

    @Override
    public int getIndex() {
        return ordinal();
    }

    /**
     * The sides take bits 0 to 5 in declaration order, dirLU = 1 up to dirLD = 32; dirSelf and
     * dirNowhere get 64 and 128.
     */
    @Override
    public int getBitmask() {
        return 1 << ordinal();
    }

}
