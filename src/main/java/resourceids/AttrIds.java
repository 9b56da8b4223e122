/*
 * Holds fixed data and no behaviour: 189 int constants, styleIndex1 to styleIndex189, and 34 int
 * arrays, styleableAttrs1 to styleableAttrs34. Nothing in this class ties a styleIndex constant to
 * a particular array, so any pairing lives in the code that reads them. The scalar fields are
 * compile-time constants that the Java compiler copies into each class reading them, so a changed
 * value only takes effect once those classes are rebuilt. For the arrays, final fixes only the
 * reference: every reader shares one array object per field, and a write to an element is seen by
 * all of them.
 */
package resourceids;

/**
 * Declared abstract with no constructor written, so it cannot be created with new; every member is
 * static and is read through the class name.
 */
public abstract class AttrIds {

    /**
     * The values range from 0 to 126 and many repeat: styleIndex1 and styleIndex11 are both 2, so
     * a value alone does not tell which constant was used. Only twelve constants exceed 29:
     * styleIndex5 and the run noted at styleIndex9.
     */
    public static final int styleIndex1 = 2;
    public static final int styleIndex2 = 1;
    public static final int styleIndex3 = 4;
    public static final int styleIndex4 = 3;
    /**
     * styleIndex5 stands alone at 86; no other constant holds 85 or 87.
     */
    public static final int styleIndex5 = 86;
    /**
     * Several counting runs are interleaved in declaration order: styleIndex6, 10, 14, 17 and 20
     * hold 5, 6, 7, 8 and 9, while the constants between them belong to other runs. Each value has
     * to be set by hand when a run changes.
     */
    public static final int styleIndex6 = 5;
    public static final int styleIndex7 = 0;
    public static final int styleIndex8 = 4;
    /**
     * styleIndex9, 13, 16, 19, 23, 27, 31, 35, 39, 43 and 47 count up by one from 116 to 126, the
     * highest value in the class.
     */
    public static final int styleIndex9 = 116;
    public static final int styleIndex10 = 6;
    public static final int styleIndex11 = 2;
    public static final int styleIndex12 = 5;
    public static final int styleIndex13 = 117;
    public static final int styleIndex14 = 7;
    public static final int styleIndex15 = 3;
    public static final int styleIndex16 = 118;
    public static final int styleIndex17 = 8;
    public static final int styleIndex18 = 4;
    public static final int styleIndex19 = 119;
    public static final int styleIndex20 = 9;
    public static final int styleIndex21 = 5;
    public static final int styleIndex22 = 0;
    public static final int styleIndex23 = 120;
    public static final int styleIndex24 = 10;
    public static final int styleIndex25 = 6;
    public static final int styleIndex26 = 1;
    public static final int styleIndex27 = 121;
    public static final int styleIndex28 = 11;
    public static final int styleIndex29 = 7;
    public static final int styleIndex30 = 2;
    public static final int styleIndex31 = 122;
    public static final int styleIndex32 = 12;
    public static final int styleIndex33 = 8;
    public static final int styleIndex34 = 3;
    public static final int styleIndex35 = 123;
    public static final int styleIndex36 = 13;
    public static final int styleIndex37 = 9;
    public static final int styleIndex38 = 4;
    public static final int styleIndex39 = 124;
    public static final int styleIndex40 = 14;
    public static final int styleIndex41 = 10;
    public static final int styleIndex42 = 5;
    public static final int styleIndex43 = 125;
    public static final int styleIndex44 = 15;
    public static final int styleIndex45 = 11;
    public static final int styleIndex46 = 6;
    public static final int styleIndex47 = 126;
    public static final int styleIndex48 = 16;
    public static final int styleIndex49 = 12;
    public static final int styleIndex50 = 7;
    public static final int styleIndex51 = 17;
    public static final int styleIndex52 = 13;
    /**
     * From here the counts restart near zero: styleIndex53, 58, 62 and 66 hold 0, 1, 2 and 3, and
     * styleIndex59, 63, 67 and 70 repeat the same 0 to 3 count.
     */
    public static final int styleIndex53 = 0;
    public static final int styleIndex54 = 18;
    public static final int styleIndex55 = 14;
    public static final int styleIndex56 = 19;
    public static final int styleIndex57 = 15;
    public static final int styleIndex58 = 1;
    public static final int styleIndex59 = 0;
    public static final int styleIndex60 = 20;
    public static final int styleIndex61 = 16;
    public static final int styleIndex62 = 2;
    public static final int styleIndex63 = 1;
    public static final int styleIndex64 = 21;
    public static final int styleIndex65 = 17;
    public static final int styleIndex66 = 3;
    public static final int styleIndex67 = 2;
    public static final int styleIndex68 = 22;
    public static final int styleIndex69 = 18;
    public static final int styleIndex70 = 3;
    public static final int styleIndex71 = 19;
    public static final int styleIndex72 = 0;
    public static final int styleIndex73 = 1;
    public static final int styleIndex74 = 20;
    public static final int styleIndex75 = 1;
    public static final int styleIndex76 = 0;
    public static final int styleIndex77 = 5;
    public static final int styleIndex78 = 21;
    public static final int styleIndex79 = 2;
    public static final int styleIndex80 = 1;
    public static final int styleIndex81 = 7;
    public static final int styleIndex82 = 22;
    public static final int styleIndex83 = 3;
    public static final int styleIndex84 = 2;
    public static final int styleIndex85 = 8;
    public static final int styleIndex86 = 23;
    public static final int styleIndex87 = 3;
    public static final int styleIndex88 = 24;
    public static final int styleIndex89 = 0;
    public static final int styleIndex90 = 0;
    public static final int styleIndex91 = 25;
    public static final int styleIndex92 = 1;
    public static final int styleIndex93 = 2;
    public static final int styleIndex94 = 26;
    public static final int styleIndex95 = 0;
    public static final int styleIndex96 = 2;
    public static final int styleIndex97 = 0;
    public static final int styleIndex98 = 27;
    public static final int styleIndex99 = 1;
    public static final int styleIndex100 = 3;
    public static final int styleIndex101 = 1;
    public static final int styleIndex102 = 28;
    public static final int styleIndex103 = 2;
    public static final int styleIndex104 = 4;
    public static final int styleIndex105 = 2;
    public static final int styleIndex106 = 0;
    /**
     * styleIndex107 holds 29, the largest value among the constants declared after styleIndex47.
     */
    public static final int styleIndex107 = 29;
    public static final int styleIndex108 = 3;
    public static final int styleIndex109 = 5;
    public static final int styleIndex110 = 3;
    public static final int styleIndex111 = 1;
    public static final int styleIndex112 = 7;
    public static final int styleIndex113 = 6;
    public static final int styleIndex114 = 4;
    public static final int styleIndex115 = 0;
    public static final int styleIndex116 = 9;
    public static final int styleIndex117 = 5;
    public static final int styleIndex118 = 4;
    public static final int styleIndex119 = 10;
    public static final int styleIndex120 = 1;
    public static final int styleIndex121 = 6;
    public static final int styleIndex122 = 0;
    public static final int styleIndex123 = 12;
    public static final int styleIndex124 = 2;
    public static final int styleIndex125 = 7;
    public static final int styleIndex126 = 1;
    public static final int styleIndex127 = 0;
    public static final int styleIndex128 = 13;
    public static final int styleIndex129 = 3;
    public static final int styleIndex130 = 8;
    public static final int styleIndex131 = 2;
    public static final int styleIndex132 = 1;
    public static final int styleIndex133 = 14;
    public static final int styleIndex134 = 4;
    public static final int styleIndex135 = 3;
    public static final int styleIndex136 = 2;
    public static final int styleIndex137 = 15;
    public static final int styleIndex138 = 5;
    public static final int styleIndex139 = 4;
    public static final int styleIndex140 = 17;
    public static final int styleIndex141 = 6;
    public static final int styleIndex142 = 0;
    public static final int styleIndex143 = 0;
    public static final int styleIndex144 = 20;
    public static final int styleIndex145 = 7;
    public static final int styleIndex146 = 1;
    public static final int styleIndex147 = 1;
    public static final int styleIndex148 = 22;
    public static final int styleIndex149 = 8;
    public static final int styleIndex150 = 0;
    public static final int styleIndex151 = 2;
    public static final int styleIndex152 = 25;
    public static final int styleIndex153 = 9;
    public static final int styleIndex154 = 0;
    public static final int styleIndex155 = 1;
    public static final int styleIndex156 = 26;
    public static final int styleIndex157 = 10;
    public static final int styleIndex158 = 1;
    public static final int styleIndex159 = 2;
    public static final int styleIndex160 = 27;
    public static final int styleIndex161 = 11;
    public static final int styleIndex162 = 2;
    public static final int styleIndex163 = 3;
    public static final int styleIndex164 = 28;
    public static final int styleIndex165 = 12;
    public static final int styleIndex166 = 3;
    public static final int styleIndex167 = 4;
    public static final int styleIndex168 = 13;
    public static final int styleIndex169 = 4;
    public static final int styleIndex170 = 5;
    public static final int styleIndex171 = 0;
    public static final int styleIndex172 = 14;
    public static final int styleIndex173 = 5;
    public static final int styleIndex174 = 10;
    public static final int styleIndex175 = 15;
    public static final int styleIndex176 = 11;
    public static final int styleIndex177 = 0;
    public static final int styleIndex178 = 18;
    public static final int styleIndex179 = 0;
    public static final int styleIndex180 = 12;
    public static final int styleIndex181 = 19;
    public static final int styleIndex182 = 1;
    public static final int styleIndex183 = 13;
    public static final int styleIndex184 = 2;
    public static final int styleIndex185 = 14;
    public static final int styleIndex186 = 0;
    public static final int styleIndex187 = 0;
    public static final int styleIndex188 = 3;
    public static final int styleIndex189 = 15;

    /**
     * 29 entries. Like every other non-empty array in this class, its entries are in strictly
     * ascending order. The run 2130968868 to 2130968873 recurs in styleableAttrs31, and five of
     * its values also make up all but one entry of styleableAttrs5.
     */
    public static final int[] styleableAttrs1 = {2130968643, 2130968650, 2130968651, 2130968868, 2130968869,
            2130968870, 2130968871, 2130968872, 2130968873, 2130968914, 2130968932, 2130968933, 2130968965,
            2130969082, 2130969090, 2130969096, 2130969097, 2130969101, 2130969114, 2130969137, 2130969255,
            2130969377, 2130969425, 2130969432, 2130969433, 2130969538, 2130969542, 2130969664, 2130969678};
    /**
     * Single-entry array; its one value is also the first entry of styleableAttrs19.
     */
    public static final int[] styleableAttrs2 = {16842931};
    public static final int[] styleableAttrs3 = {16843071};
    /**
     * Zero-length array, separate from styleableAttrs8. Each new int[0] makes its own object, so
     * the two fields are never == even though both are empty, and loops over either run zero
     * times.
     */
    public static final int[] styleableAttrs4 = new int[0];
    /**
     * Six entries; every one except 2130968785 also appears in styleableAttrs1.
     */
    public static final int[] styleableAttrs5 = {2130968643, 2130968650, 2130968785, 2130969082, 2130969542,
            2130969678};
    public static final int[] styleableAttrs6 = {2130968992, 2130969121};
    /**
     * Eight entries; its first value, 16842994, also appears in styleableAttrs34.
     */
    public static final int[] styleableAttrs7 = {16842994, 2130968715, 2130968718, 2130969244, 2130969245,
            2130969373, 2130969487, 2130969495};
    /**
     * Empty like styleableAttrs4 but a distinct object.
     */
    public static final int[] styleableAttrs8 = new int[0];
    public static final int[] styleableAttrs9 = {16843033, 2130969508, 2130969661, 2130969662};
    public static final int[] styleableAttrs10 = {16843074, 2130969655, 2130969656, 2130969657};
    /**
     * Seven entries; its first value, 16842804, also opens styleableAttrs12 and styleableAttrs27.
     */
    public static final int[] styleableAttrs11 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};
    /**
     * 22 entries; 2130969061, 2130969070, 2130969584 and 2130969633 appear here and are also the
     * last four entries of styleableAttrs30.
     */
    public static final int[] styleableAttrs12 = {16842804, 2130968636, 2130968637, 2130968638, 2130968639,
            2130968640, 2130968945, 2130968946, 2130968947, 2130968948, 2130968950, 2130968951, 2130968952,
            2130968953, 2130968969, 2130969025, 2130969061, 2130969070, 2130969165, 2130969237, 2130969584,
            2130969633};
    /**
     * The longest array in the class; its two smaller values come first, followed by a long
     * ascending run of larger ones.
     */
    public static final int[] styleableAttrs13 = {16842839, 16842926, 2130968576, 2130968577, 2130968578,
            2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
            2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595,
            2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968615, 2130968616,
            2130968617, 2130968618, 2130968634, 2130968688, 2130968707, 2130968708, 2130968709, 2130968710,
            2130968711, 2130968720, 2130968721, 2130968738, 2130968749, 2130968798, 2130968799, 2130968800,
            2130968802, 2130968803, 2130968804, 2130968805, 2130968830, 2130968832, 2130968854, 2130968883,
            2130968929, 2130968930, 2130968931, 2130968935, 2130968940, 2130968958, 2130968959, 2130968962,
            2130968963, 2130968964, 2130969096, 2130969112, 2130969240, 2130969241, 2130969242, 2130969243,
            2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253,
            2130969254, 2130969403, 2130969404, 2130969405, 2130969424, 2130969426, 2130969437, 2130969439,
            2130969440, 2130969441, 2130969460, 2130969461, 2130969462, 2130969463, 2130969505, 2130969506,
            2130969549, 2130969607, 2130969609, 2130969610, 2130969611, 2130969613, 2130969614, 2130969615,
            2130969616, 2130969622, 2130969623, 2130969681, 2130969682, 2130969684, 2130969685, 2130969721,
            2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737,
            2130969738, 2130969739};
    public static final int[] styleableAttrs14 = {2130968619};
    public static final int[] styleableAttrs15 = {16843016, 2130968735, 2130968736, 2130968737};
    public static final int[] styleableAttrs16 = {16843015, 2130968712, 2130968722, 2130968723};
    public static final int[] styleableAttrs17 = {2130968630, 2130968631, 2130968671, 2130968797, 2130968949,
            2130969076, 2130969504, 2130969636};
    /**
     * Nine entries; 2130968933 also appears in styleableAttrs1.
     */
    public static final int[] styleableAttrs18 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968933,
            2130968938, 2130969320, 2130969482};
    public static final int[] styleableAttrs19 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] styleableAttrs20 = {16843436, 16843437};
    /**
     * Six entries; all but 16843232 also appear in styleableAttrs22.
     */
    public static final int[] styleableAttrs21 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * 23 entries, sharing five of its values with styleableAttrs21.
     */
    public static final int[] styleableAttrs22 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609,
            2130968611, 2130968621, 2130968867, 2130969107, 2130969108, 2130969384, 2130969480, 2130969687};
    public static final int[] styleableAttrs23 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969430, 2130969532};
    /**
     * Three entries; 16843126 is shared with styleableAttrs28.
     */
    public static final int[] styleableAttrs24 = {16843126, 16843465, 2130969392};
    public static final int[] styleableAttrs25 = {2130969518};
    public static final int[] styleableAttrs26 = {2130969394, 2130969401};
    /**
     * 29 entries, the same length as styleableAttrs1; 2130968652 also appears in styleableAttrs33.
     */
    public static final int[] styleableAttrs27 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296,
            16843364, 2130968623, 2130968624, 2130968635, 2130968642, 2130968652, 2130968778, 2130968859,
            2130968923, 2130969078, 2130969081, 2130969089, 2130969109, 2130969167, 2130969434, 2130969435,
            2130969457, 2130969458, 2130969459, 2130969537, 2130969546, 2130969716, 2130969723};
    /**
     * Five entries; its last value, 2130969425, also appears in styleableAttrs1 and
     * styleableAttrs31.
     */
    public static final int[] styleableAttrs28 = {16842930, 16843126, 16843131, 16843362, 2130969425};
    /**
     * 14 entries; 16843074 also opens styleableAttrs10.
     */
    public static final int[] styleableAttrs29 = {16843044, 16843045, 16843074, 2130969486, 2130969507,
            2130969547, 2130969548, 2130969550, 2130969647, 2130969648, 2130969649, 2130969692, 2130969704,
            2130969705};
    /**
     * 16 entries, ending with four values that also appear in styleableAttrs12.
     */
    public static final int[] styleableAttrs30 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969061, 2130969070, 2130969584,
            2130969633};
    /**
     * Shares several entries with styleableAttrs1, including the run 2130968868 to 2130968873 and
     * the values 2130969255, 2130969425, 2130969538 and 2130969664.
     */
    public static final int[] styleableAttrs31 = {16842927, 16843072, 2130968713, 2130968786, 2130968787,
            2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130969255, 2130969257,
            2130969312, 2130969321, 2130969374, 2130969375, 2130969425, 2130969538, 2130969540, 2130969541,
            2130969664, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969675,
            2130969676};
    public static final int[] styleableAttrs32 = {16842752, 16842970, 2130969396, 2130969399, 2130969635};
    public static final int[] styleableAttrs33 = {16842964, 2130968652, 2130968653};
    /**
     * Three entries; 16842960 also appears in styleableAttrs21 and styleableAttrs22, and 16842994
     * opens styleableAttrs7.
     */
    public static final int[] styleableAttrs34 = {16842960, 16842994, 16842995};
}
