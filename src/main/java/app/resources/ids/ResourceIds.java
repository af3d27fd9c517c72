package app.resources.ids;

/**
 * Holds only public static final fields and no methods. Being final, it can't be subclassed, but
 * with no declared constructor Java gives it a public no-argument one. Each int field is set from
 * a literal, which makes it a compile-time constant: javac copies the value into every class that
 * reads it, so changing a number here only reaches those classes once they are recompiled too.
 * Reading one of these ints also does not start this class's initialization. The array fields, by
 * contrast, are built when the class is initialized and are read at run time.
 */
public final class ResourceIds {

    /**
     * The letter-only fields indexA through indexZ count up by one from 0 to 25, so indexA is 0,
     * indexM is 12 and indexZ is 25. Values repeat across the other groups: 0 is also held by
     * indexB0, indexC2, indexD1, indexD3 and many more. A value therefore never tells which field
     * it came from. Two fields with equal values can't both be case labels in one switch, because
     * javac rejects duplicate labels.
     */
    public static final int indexA = 0;
    /**
     * The fields ending in 1 do not follow one sequence. indexA1 is 19 and indexB1 is 20, then
     * indexD1 starts again at 0. indexE1 and indexH1 are both 1, and indexQ1 starts again at 0
     * before indexR1 through indexZ1 climb from 1 to 9.
     */
    public static final int indexA1 = 19;
    public static final int indexA2 = 4;
    public static final int indexA3 = 12;
    /**
     * In the fields ending in 4, indexA4 through indexH4 take 47 to 54 in steps of one. indexI4
     * then jumps to 57 and indexJ4 through indexP4 go on to 64. No int field in this class holds
     * 55 or 56.
     */
    public static final int indexA4 = 47;
    public static final int indexB = 1;
    /**
     * The fields ending in 0 restart more than once: indexB0 to indexD0 run 0, 1, 2, and indexF0
     * and indexI0 are back at 0. From indexJ0 at 1, the count climbs to 12 at indexU0, and then
     * indexV0 jumps to 15.
     */
    public static final int indexB0 = 0;
    public static final int indexB1 = 20;
    public static final int indexB3 = 14;
    public static final int indexB4 = 48;
    public static final int indexC = 2;
    public static final int indexC0 = 1;
    public static final int indexC2 = 0;
    public static final int indexC4 = 49;
    public static final int indexD = 3;
    public static final int indexD0 = 2;
    public static final int indexD1 = 0;
    public static final int indexD2 = 1;
    /**
     * In the fields ending in 3, indexA3 is 12 and indexB3 is 14. indexD3 and indexF3 are both 0,
     * and indexG3 through indexZ3 then climb from 1 to 20 without a gap.
     */
    public static final int indexD3 = 0;
    public static final int indexD4 = 50;
    public static final int indexE = 4;
    public static final int indexE1 = 1;
    public static final int indexE2 = 2;
    public static final int indexE4 = 51;
    public static final int indexF = 5;
    public static final int indexF0 = 0;
    public static final int indexF1 = 2;
    public static final int indexF2 = 3;
    public static final int indexF3 = 0;
    public static final int indexF4 = 52;
    public static final int indexG = 6;
    public static final int indexG0 = 1;
    /**
     * In the fields ending in 2, indexA2 and indexG2 are both 4. indexC2 to indexP2 climb from 0
     * to 13 with indexA2 and indexB aside, and the count starts again at 0 at indexR2, indexT2 and
     * indexV2.
     */
    public static final int indexG2 = 4;
    public static final int indexG3 = 1;
    public static final int indexG4 = 53;
    public static final int indexH = 7;
    public static final int indexH1 = 1;
    public static final int indexH2 = 5;
    public static final int indexH3 = 2;
    public static final int indexH4 = 54;
    public static final int indexI = 8;
    public static final int indexI0 = 0;
    public static final int indexI1 = 2;
    public static final int indexI2 = 6;
    public static final int indexI3 = 3;
    public static final int indexI4 = 57;
    public static final int indexJ = 9;
    public static final int indexJ0 = 1;
    public static final int indexJ1 = 3;
    public static final int indexJ2 = 7;
    public static final int indexJ3 = 4;
    public static final int indexJ4 = 58;
    public static final int indexK = 10;
    public static final int indexK0 = 2;
    public static final int indexK1 = 4;
    public static final int indexK2 = 8;
    public static final int indexK3 = 5;
    public static final int indexK4 = 59;
    public static final int indexL = 11;
    public static final int indexL0 = 3;
    public static final int indexL1 = 6;
    public static final int indexL2 = 9;
    public static final int indexL3 = 6;
    public static final int indexL4 = 60;
    public static final int indexM = 12;
    public static final int indexM0 = 4;
    public static final int indexM1 = 7;
    public static final int indexM2 = 10;
    public static final int indexM3 = 7;
    public static final int indexM4 = 61;
    public static final int indexN = 13;
    public static final int indexN0 = 5;
    public static final int indexN1 = 8;
    public static final int indexN2 = 11;
    public static final int indexN3 = 8;
    public static final int indexN4 = 62;
    public static final int indexO = 14;
    public static final int indexO0 = 6;
    public static final int indexO1 = 9;
    public static final int indexO2 = 12;
    public static final int indexO3 = 9;
    public static final int indexO4 = 63;
    public static final int indexP = 15;
    public static final int indexP0 = 7;
    public static final int indexP2 = 13;
    public static final int indexP3 = 10;
    public static final int indexP4 = 64;
    public static final int indexQ = 16;
    public static final int indexQ0 = 8;
    public static final int indexQ1 = 0;
    public static final int indexQ3 = 11;
    public static final int indexR = 17;
    public static final int indexR0 = 9;
    public static final int indexR1 = 1;
    public static final int indexR2 = 0;
    public static final int indexR3 = 12;
    /**
     * indexR4, indexS4 and indexT4 hold 0, 1 and 2. The next value in this group is indexLowerA4
     * at 21, and no field ending in 4 holds 3 through 20.
     */
    public static final int indexR4 = 0;
    public static final int indexS = 18;
    public static final int indexS0 = 10;
    public static final int indexS1 = 2;
    public static final int indexS3 = 13;
    public static final int indexS4 = 1;
    public static final int indexT = 19;
    public static final int indexT0 = 11;
    public static final int indexT1 = 3;
    public static final int indexT2 = 0;
    public static final int indexT3 = 14;
    public static final int indexT4 = 2;
    public static final int indexU = 20;
    public static final int indexU0 = 12;
    public static final int indexU1 = 4;
    public static final int indexU3 = 15;
    public static final int indexV = 21;
    public static final int indexV0 = 15;
    public static final int indexV1 = 5;
    public static final int indexV2 = 0;
    public static final int indexV3 = 16;
    public static final int indexW = 22;
    public static final int indexW0 = 16;
    public static final int indexW1 = 6;
    public static final int indexW2 = 1;
    public static final int indexW3 = 17;
    public static final int indexX = 23;
    public static final int indexX1 = 7;
    public static final int indexX2 = 2;
    public static final int indexX3 = 18;
    public static final int indexY = 24;
    public static final int indexY0 = 0;
    public static final int indexY1 = 8;
    public static final int indexY2 = 3;
    public static final int indexY3 = 19;
    public static final int indexZ = 25;
    public static final int indexZ1 = 9;
    public static final int indexZ2 = 4;
    public static final int indexZ3 = 20;
    /**
     * indexLowerA0 at 26 goes on from indexZ at 25. Counting on, indexLowerL0 is 37 and
     * indexLowerM0 is 39, so this series skips 38, which is held instead by indexLowerR4. The
     * series reaches 41 at indexLowerO0, then indexLowerQ0 starts again at 0.
     */
    public static final int indexLowerA0 = 26;
    public static final int indexLowerA1 = 0;
    public static final int indexLowerA3 = 5;
    /**
     * indexLowerA4 through indexLowerZ4 take 21 to 46 in steps of one. That run leads straight
     * into indexA4 at 47, so the group from indexLowerA4 to indexP4 covers 21 to 64 once each,
     * except 55 and 56.
     */
    public static final int indexLowerA4 = 21;
    /**
     * The lowercase letter-only fields restart several times. indexLowerB, indexLowerC and
     * indexLowerD are 0, 1 and 2, indexLowerF and indexLowerG are 0 and 1, and indexLowerI starts
     * again at 0.
     */
    public static final int indexLowerB = 0;
    public static final int indexLowerB0 = 27;
    public static final int indexLowerB1 = 1;
    public static final int indexLowerB2 = 0;
    public static final int indexLowerB3 = 6;
    public static final int indexLowerB4 = 22;
    public static final int indexLowerC = 1;
    public static final int indexLowerC0 = 28;
    public static final int indexLowerC2 = 1;
    public static final int indexLowerC3 = 7;
    public static final int indexLowerC4 = 23;
    public static final int indexLowerD = 2;
    public static final int indexLowerD0 = 29;
    public static final int indexLowerD1 = 0;
    public static final int indexLowerD3 = 8;
    public static final int indexLowerD4 = 24;
    public static final int indexLowerE0 = 30;
    public static final int indexLowerE1 = 1;
    public static final int indexLowerE2 = 0;
    public static final int indexLowerE3 = 9;
    public static final int indexLowerE4 = 25;
    public static final int indexLowerF = 0;
    public static final int indexLowerF0 = 31;
    public static final int indexLowerF1 = 2;
    public static final int indexLowerF2 = 1;
    public static final int indexLowerF4 = 26;
    public static final int indexLowerG = 1;
    public static final int indexLowerG0 = 32;
    public static final int indexLowerG3 = 0;
    public static final int indexLowerG4 = 27;
    public static final int indexLowerH0 = 33;
    public static final int indexLowerH1 = 0;
    public static final int indexLowerH2 = 0;
    public static final int indexLowerH3 = 1;
    public static final int indexLowerH4 = 28;
    /**
     * From indexLowerI at 0, the lowercase letter-only fields climb by one up to indexLowerY at
     * 16, for example indexLowerM 4 and indexLowerT 11. No letter-only field is declared for
     * lowercase a, e, h or z.
     */
    public static final int indexLowerI = 0;
    public static final int indexLowerI0 = 34;
    public static final int indexLowerI2 = 1;
    public static final int indexLowerI3 = 2;
    public static final int indexLowerI4 = 29;
    public static final int indexLowerJ = 1;
    public static final int indexLowerJ0 = 35;
    public static final int indexLowerJ1 = 0;
    public static final int indexLowerJ3 = 3;
    public static final int indexLowerJ4 = 30;
    public static final int indexLowerK = 2;
    public static final int indexLowerK0 = 36;
    public static final int indexLowerK1 = 1;
    public static final int indexLowerK2 = 0;
    public static final int indexLowerK3 = 4;
    public static final int indexLowerK4 = 31;
    public static final int indexLowerL = 3;
    public static final int indexLowerL0 = 37;
    public static final int indexLowerL1 = 2;
    public static final int indexLowerL2 = 1;
    public static final int indexLowerL3 = 5;
    public static final int indexLowerL4 = 32;
    public static final int indexLowerM = 4;
    public static final int indexLowerM0 = 39;
    public static final int indexLowerM1 = 3;
    public static final int indexLowerM2 = 2;
    public static final int indexLowerM3 = 6;
    public static final int indexLowerM4 = 33;
    public static final int indexLowerN = 5;
    public static final int indexLowerN0 = 40;
    public static final int indexLowerN1 = 4;
    public static final int indexLowerN3 = 7;
    public static final int indexLowerN4 = 34;
    public static final int indexLowerO = 6;
    public static final int indexLowerO0 = 41;
    public static final int indexLowerO1 = 5;
    public static final int indexLowerO2 = 0;
    public static final int indexLowerO4 = 35;
    public static final int indexLowerP = 7;
    public static final int indexLowerP1 = 6;
    public static final int indexLowerP2 = 1;
    public static final int indexLowerP3 = 0;
    public static final int indexLowerP4 = 36;
    public static final int indexLowerQ = 8;
    /**
     * indexLowerQ0 restarts the fields ending in 0 at 0. indexLowerR0 through indexLowerW0 then
     * run 1 to 6, and indexLowerY0 and indexLowerZ0 are 0 and 1.
     */
    public static final int indexLowerQ0 = 0;
    public static final int indexLowerQ1 = 7;
    public static final int indexLowerQ2 = 2;
    public static final int indexLowerQ3 = 1;
    public static final int indexLowerQ4 = 37;
    public static final int indexLowerR = 9;
    public static final int indexLowerR0 = 1;
    public static final int indexLowerR1 = 8;
    public static final int indexLowerR3 = 2;
    public static final int indexLowerR4 = 38;
    public static final int indexLowerS = 10;
    public static final int indexLowerS0 = 2;
    public static final int indexLowerS1 = 9;
    public static final int indexLowerS2 = 0;
    public static final int indexLowerS3 = 3;
    public static final int indexLowerS4 = 39;
    public static final int indexLowerT = 11;
    public static final int indexLowerT0 = 3;
    public static final int indexLowerT1 = 10;
    public static final int indexLowerT2 = 1;
    public static final int indexLowerT3 = 4;
    public static final int indexLowerT4 = 40;
    public static final int indexLowerU = 12;
    public static final int indexLowerU0 = 4;
    public static final int indexLowerU1 = 11;
    public static final int indexLowerU2 = 2;
    public static final int indexLowerU3 = 5;
    public static final int indexLowerU4 = 41;
    public static final int indexLowerV = 13;
    public static final int indexLowerV0 = 5;
    public static final int indexLowerV1 = 12;
    public static final int indexLowerV3 = 6;
    public static final int indexLowerV4 = 42;
    public static final int indexLowerW = 14;
    public static final int indexLowerW0 = 6;
    public static final int indexLowerW1 = 13;
    public static final int indexLowerW2 = 0;
    public static final int indexLowerW3 = 7;
    public static final int indexLowerW4 = 43;
    public static final int indexLowerX = 15;
    public static final int indexLowerX1 = 14;
    public static final int indexLowerX2 = 1;
    public static final int indexLowerX3 = 8;
    public static final int indexLowerX4 = 44;
    public static final int indexLowerY = 16;
    public static final int indexLowerY0 = 0;
    public static final int indexLowerY1 = 15;
    public static final int indexLowerY2 = 2;
    public static final int indexLowerY3 = 9;
    public static final int indexLowerY4 = 45;
    public static final int indexLowerZ0 = 1;
    public static final int indexLowerZ1 = 16;
    public static final int indexLowerZ2 = 3;
    public static final int indexLowerZ3 = 10;
    public static final int indexLowerZ4 = 46;

    /**
     * The entries in each array of this class are in ascending numeric order, and that includes
     * the one- and two-entry arrays. Keeping new entries in that order preserves the pattern.
     * final fixes only which array the field refers to, not the elements inside it. This array
     * holds three entries that are consecutive numbers.
     */
    public static final int[] resourceIdsLowerA = { 
        0x7f040270, 0x7f040271, 0x7f040272
    };

    public static final int[] resourceIdsLowerE = { 
        0x01010140, 0x7f040205
    };

    /**
     * Holds 18 entries. Because of the ascending order, the two entries beginning 0x0101 come
     * before the sixteen beginning 0x7f04.
     */
    public static final int[] resourceIdsLowerH = { 
        0x0101011f, 0x01010440, 0x7f040049, 0x7f040057, 0x7f040058, 0x7f040059, 0x7f04005a, 
        0x7f04005b, 0x7f04005d, 0x7f04005e, 0x7f04005f, 0x7f0401cf, 0x7f0402f3, 0x7f0402f5, 
        0x7f0402f6, 0x7f0402f9, 0x7f040357, 0x7f04035a
    };

    /**
     * Holds 42 entries, from 0x01010034 at position 0 to 0x7f0403e3 at position 41. The first
     * seven begin with 0x0101, and the rest begin with 0x7f04.
     */
    public static final int[] resourceIdsLowerZ = { 
        0x01010034, 0x01010095, 0x01010098, 0x010100ab, 0x0101011f, 0x0101014f, 0x010101e5, 
        0x7f040093, 0x7f040094, 0x7f040097, 0x7f040098, 0x7f04009a, 0x7f04009b, 0x7f04009c, 
        0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f0400a1, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 
        0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f0400ad, 0x7f0400ba, 0x7f0400bb, 0x7f0400bc, 
        0x7f0400bd, 0x7f0400be, 0x7f0400bf, 0x7f0400c0, 0x7f040184, 0x7f0401db, 0x7f0401e8, 
        0x7f0401ec, 0x7f04033c, 0x7f040357, 0x7f04035a, 0x7f04036b, 0x7f0403df, 0x7f0403e3
    };

    /**
     * Holds seven entries. Its last two, 0x7f040371 and 0x7f040372, are consecutive. Its fifth and
     * seventh entries also appear in resourceIdsCUpper1.
     */
    public static final int[] resourceIdsP0 = { 
        0x7f040092, 0x7f0400a5, 0x7f0400a6, 0x7f0400a7, 0x7f040353, 0x7f040371, 0x7f040372
    };

    /**
     * resourceIdsX0 and resourceIdsXUpper0 further down are separate fields with different
     * contents, so check which one a reader means.
     */
    public static final int[] resourceIdsX0 = { 
        0x7f0400b6, 0x7f0400b9
    };

    public static final int[] resourceIdsA0 = { 
        0x7f0400b7, 0x7f0402a8, 0x7f040354
    };

    public static final int[] resourceIdsE0 = { 
        0x7f040055, 0x7f040056
    };

    /**
     * Holds 17 entries, and only the first begins with 0x0101. Several of its entries, such as
     * 0x7f040184 and 0x7f0401db, also appear in resourceIdsLowerZ.
     */
    public static final int[] resourceIdsH0 = { 
        0x0101000e, 0x7f040049, 0x7f04004a, 0x7f040060, 0x7f040177, 0x7f040184, 0x7f04019f, 
        0x7f0401a0, 0x7f0401db, 0x7f0401e6, 0x7f0402b4, 0x7f040323, 0x7f04033c, 0x7f040357, 
        0x7f04035a, 0x7f04036b, 0x7f04042b
    };

    /**
     * Its single entry is the same number as the first entry of resourceIdsE0. The two arrays are
     * still distinct objects with different lengths.
     */
    public static final int[] resourceIdsXUpper0 = { 
        0x7f040055
    };

    public static final int[] resourceIdsZ0 = { 
        0x7f040215, 0x7f040278
    };

    /**
     * resourceIdsC1 and resourceIdsCUpper1 are unrelated in content: this one's three entries
     * share no value with the other's.
     */
    public static final int[] resourceIdsC1 = { 
        0x01010109, 0x01010200, 0x7f0401cb
    };

    /**
     * Holds one entry. resourceIdsGUpper1 is a separate field, and its first entry is a different
     * number.
     */
    public static final int[] resourceIdsG1 = { 
        0x01010220
    };

    /**
     * Holds 21 entries, the first six beginning with 0x0101. It shares 0x010101b7 to 0x010101ba
     * with the first four entries of resourceIdsP1.
     */
    public static final int[] resourceIdsI1 = { 
        0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x010101e5, 0x7f040049, 
        0x7f04004a, 0x7f04010c, 0x7f040177, 0x7f0401e7, 0x7f0401e9, 0x7f0401ea, 0x7f0401eb, 
        0x7f0401ed, 0x7f0401ee, 0x7f04033c, 0x7f040357, 0x7f04035a, 0x7f040393, 0x7f040394
    };

    public static final int[] resourceIdsCUpper1 = { 
        0x7f040091, 0x7f040353, 0x7f040372
    };

    /**
     * Holds ten entries, among them two runs of consecutive values: 0x7f040146 to 0x7f040149 and
     * 0x7f040447 to 0x7f040449.
     */
    public static final int[] resourceIdsGUpper1 = { 
        0x0101020d, 0x7f040146, 0x7f040147, 0x7f040148, 0x7f040149, 0x7f0402e6, 0x7f04032b, 
        0x7f040447, 0x7f040448, 0x7f040449
    };

    public static final int[] resourceIdsP1 = { 
        0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f040203, 0x7f04020e, 0x7f04020f, 
        0x7f040216, 0x7f040217, 0x7f04021b
    };

    /**
     * resourceIdsA2 and resourceIdsD2 hold the same two numbers in the same order but are separate
     * array objects. == between them is false, while Arrays.equals returns true. Writing an
     * element of one leaves the other unchanged.
     */
    public static final int[] resourceIdsA2 = { 
        0x7f04007e, 0x7f04042c
    };

    public static final int[] resourceIdsD2 = { 
        0x7f04007e, 0x7f04042c
    };

    /**
     * Its two entries, 0x7f040357 and 0x7f04035a, also appear side by side in resourceIdsLowerH,
     * resourceIdsLowerZ, resourceIdsH0, resourceIdsI1 and resourceIdsE3.
     */
    public static final int[] resourceIdsG2 = { 
        0x7f040357, 0x7f04035a
    };

    /**
     * resourceIdsJ2 and resourceIdsN2 share their last two entries and differ only at position 0.
     */
    public static final int[] resourceIdsJ2 = { 
        0x010104b6, 0x0101057f, 0x7f040277
    };

    public static final int[] resourceIdsN2 = { 
        0x01010034, 0x0101057f, 0x7f040277
    };

    public static final int[] resourceIdsR2 = { 
        0x7f0402e0, 0x7f04039b, 0x7f0403f9
    };

    public static final int[] resourceIdsV2 = { 
        0x01010155, 0x01010159, 0x010101a5, 0x7f04028e, 0x7f040357
    };

    /**
     * Holds 14 entries, all beginning with 0x7f04. Its twelfth entry, 0x7f04021b, is also the last
     * entry of resourceIdsP1.
     */
    public static final int[] resourceIdsB2 = { 
        0x7f040049, 0x7f040177, 0x7f040201, 0x7f040202, 0x7f040207, 0x7f040208, 0x7f04020b, 
        0x7f04020c, 0x7f04020d, 0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f040222, 0x7f0402ba
    };

    public static final int[] resourceIdsQ2 = { 
        0x7f0402a8
    };

    public static final int[] resourceIdsS2 = { 
        0x7f04005c
    };

    /**
     * Holds ten entries running from 0x7f040107 to 0x7f040111. 0x7f04010c is not among them, while
     * resourceIdsI1 holds it.
     */
    public static final int[] resourceIdsU2 = { 
        0x7f040107, 0x7f040108, 0x7f040109, 0x7f04010a, 0x7f04010b, 0x7f04010d, 0x7f04010e, 
        0x7f04010f, 0x7f040110, 0x7f040111
    };

    /**
     * Holds eight entries. Only the first begins with 0x0101, and it is the same number that opens
     * resourceIdsLowerH.
     */
    public static final int[] resourceIdsF3 = { 
        0x0101011f, 0x7f040022, 0x7f040032, 0x7f040046, 0x7f040049, 0x7f04004a, 0x7f040177, 
        0x7f0402b0
    };

    /**
     * Holds 16 entries: twelve beginning with 0x0101, followed by four beginning with 0x7f04.
     */
    public static final int[] resourceIdsO3 = { 
        0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 
        0x01010162, 0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f0401bf, 0x7f0401c8, 
        0x7f0403c6, 0x7f0403e2
    };

    public static final int[] resourceIdsC3 = { 
        0x7f0403e0
    };

    /**
     * At 65 entries, this is the longest array in the class. The first five begin with 0x0101, and
     * the rest form runs of consecutive values such as 0x7f040066 to 0x7f040070.
     */
    public static final int[] resourceIdsE3 = { 
        0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150, 0x7f040066, 0x7f040067, 
        0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04006b, 0x7f04006c, 0x7f04006d, 0x7f04006e, 
        0x7f04006f, 0x7f040070, 0x7f040114, 0x7f040115, 0x7f040116, 0x7f040117, 0x7f040118, 
        0x7f040119, 0x7f04017c, 0x7f04017d, 0x7f04017e, 0x7f04017f, 0x7f040180, 0x7f040181, 
        0x7f040185, 0x7f040186, 0x7f040187, 0x7f040188, 0x7f040189, 0x7f04018a, 0x7f04018b, 
        0x7f04018e, 0x7f0401d6, 0x7f0401d7, 0x7f0401d8, 0x7f0401d9, 0x7f0401de, 0x7f0401df, 
        0x7f0401e0, 0x7f0401e1, 0x7f0402ff, 0x7f040300, 0x7f040301, 0x7f040302, 0x7f040303, 
        0x7f040317, 0x7f040318, 0x7f040319, 0x7f04031f, 0x7f040320, 0x7f040321, 0x7f040357, 
        0x7f04035a, 0x7f040385, 0x7f040386, 0x7f040387, 0x7f040388, 0x7f040389, 0x7f04039f, 
        0x7f0403a0, 0x7f0403a1
    };

    /**
     * Holds three entries. Its first, 0x01010034, is also the first entry of resourceIdsLowerZ and
     * resourceIdsN2.
     */
    public static final int[] resourceIdsQ4 = { 
        0x01010034, 0x7f040182, 0x7f040183
    };

}
