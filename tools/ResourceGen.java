import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resource files the game reads into src/main/resources.
 * Run from the repository root: java tools/ResourceGen.java
 * Every byte layout follows the loader that reads the file (see the comment on each writer).
 * Numbers are big-endian; "table" = u16 rows, u16 cols, u8 pad, then rows*cols values.
 */
public class ResourceGen {

    static final Path OUT = Paths.get("src/main/resources");

    // ---------------------------------------------------------------- text.res
    // Labels by index; the code reads them as labels[N] / lang[N] / STR[N].
    // "" = index never read. '\n' breaks a line in wrapped text; '@' shows as a space.
    static final String[] LABELS = {
        /*   0 loading caption  */ "LOADING",
        /*   1 soft key ok      */ "OK",
        /*   2 soft key select  */ "SELECT",
        /*   3 soft key back    */ "BACK",
        /*   4 soft key yes     */ "YES",
        /*   5 soft key no      */ "NO",
        /*   6-9 unused         */ "", "", "", "",
        /*  10 fight: pause key */ "MENU",
        /*  11 pause: back key  */ "RESUME",
        /*  12 unused           */ "",
        /*  13 records: switch  */ "CHANGE",
        /*  14 sound question   */ "ENABLE SOUND?",
        /*  15-22 main menu     */ "PLAY", "OPTIONS", "RECORDS", "", "HELP", "ABOUT", "MORE GAMES", "EXIT",
        /*  23-25 unused        */ "", "", "",
        /*  26-28 play modes    */ "QUICK FIGHT", "ARCADE", "TUTORIAL",
        /*  29-30 unused        */ "", "",
        /*  31 arcade title     */ "NEXT FIGHT",
        /*  32 arcade caption   */ "OPPONENT",
        /*  33 arcade caption   */ "VENUE",
        /*  34 arcade title     */ "FIRST FIGHT",
        /*  35-37 difficulty    */ "EASY", "NORMAL", "HARD",
        /*  38 controls title   */ "CONTROLS",
        /*  39 controls text    */ "CHOOSE KEYS",
        /*  40 key set value 0  */ "KEY SET A",
        /*  41 key set value 1  */ "KEY SET B",
        /*  42 records title    */ "RECORDS",
        /*  43-47 ranks         */ "1ST", "2ND", "3RD", "4TH", "5TH",
        /*  48-50 sound + on/off*/ "SOUND ", "ON", "OFF",
        /*  51 options item     */ "UNSUBSCRIBE",
        /*  52 options item     */ "RESET RECORDS",
        /*  53 unused           */ "",
        /*  54 help row prefix  */ "HELP: ",
        /*  55-57 help topics   */ "BASICS", "MOVES", "ITEMS",
        /*  58 pause row 0      */ "CONTINUE",
        /*  59-60 pause keys    */ "KEYS: SET A", "KEYS: SET B",
        /*  61 pause move list  */ "MOVE LIST",
        /*  62 pause quit       */ "QUIT",
        /*  63-64 quit fight    */ "QUIT FIGHT?", "ARE YOU SURE?",
        /*  65-66 select title  */ "YOUR FIGHTER", "OPPONENT",
        /*  67-71 stat bars     */ "PUNCH", "KICK", "SPEED", "DEFENCE", "HEALTH",
        /*  72-73 arrows        */ "<", ">",
        /*  74 locked           */ "LOCKED",
        /*  75-76 sprite wait   */ "LOADING", "PLEASE WAIT",
        /*  77 venue title      */ "CHOOSE VENUE",
        /*  78-79 venue names   */ "WAREHOUSE", "ROOFTOP",
        /*  80-82 unused        */ "", "", "",
        /*  83-87 fighter names */ "ACE", "BOULDER", "ZIP", "BLAZE", "ANVIL",
        /*  88-92 fighter bios  */ "ALL-ROUNDER", "SLOW BUT STRONG", "FAST AND LIGHT", "HARD HITTER",
                                   "TOUGH DEFENDER",
        /*  93-94 exit game     */ "EXIT GAME?", "ARE YOU SURE?",
        /*  95-96 unused        */ "", "",
        /*  97 best prefix      */ "BEST ",
        /*  98 unused           */ "",
        /*  99 results title    */ "RESULTS",
        /* 100-101 unused       */ "", "",
        /* 102 results footer   */ "PLAY AGAIN?",
        /* 103-104 badge        */ "YOU WIN", "YOU LOSE",
        /* 105 time prefix      */ "TIME ",
        /* 106 difficulty       */ "DIFFICULTY",
        /* 107 unused           */ "",
        /* 108 total prefix     */ "TOTAL ",
        /* 109 arcade won       */ "ON TO THE NEXT FIGHT!",
        /* 110 arcade lost      */ "GAME OVER",
        /* 111 arcade done      */ "ARCADE CLEARED!",
        /* 112 demo footer      */ "DEMO VERSION",
        /* 113 unlock title     */ "UNLOCKED",
        /* 114-115 unused       */ "", "",
        /* 116 nothing unlocked */ "NOTHING NEW",
        /* 117 record store     */ "fightdata",
        /* 118 record store     */ "fightopts",
        /* 119 demo end text    */ "THANK YOU FOR PLAYING THE DEMO.",
        /* 120-121 page arrows  */ "<", ">",
        /* 122-127 about pages  */ "FIGHTING GAME\nVERSION @version",
                                   "A SMALL STREET FIGHTING GAME FOR PHONES.",
                                   "FIVE FIGHTERS, TWO VENUES, QUICK FIGHT, ARCADE AND TUTORIAL.",
                                   "ART, TEXT AND MUSIC ARE SIMPLE PLACEHOLDERS.",
                                   "SEE HELP AND THE TUTORIAL TO LEARN THE KEYS.",
                                   "THANK YOU FOR PLAYING!",
        /* 128-136 help: basics */ "MOVE WITH THE ARROWS, OR 5 6 2 8 (SET A) OR 4 5 2 8 (SET B). UP AND DOWN MOVE"
                                   + " INTO AND OUT OF THE SCREEN.",
                                   "TAP A DIRECTION TWICE AND HOLD IT TO RUN.",
                                   "HOLD BLOCK TO STOP ATTACKS. WALKING AWAY FROM AN ATTACK ALSO BLOCKS IT.",
                                   "THE LONG BAR IS YOUR HEALTH. IT SLOWLY COMES BACK WHEN YOU ARE NOT HIT.",
                                   "WHEN YOUR HEALTH IS LOW THE NEXT HARD HIT KNOCKS YOU OUT.",
                                   "THE SHORT BAR IS YOUR POWER METER. HITS AND CHARGING FILL IT.",
                                   "WITH A FULL METER PRESS SPECIAL FOR A SHORT TIME OF SPECIAL POWER.",
                                   "A FIGHT ENDS WITH A KNOCK OUT. THE CLOCK SHOWS HOW LONG IT TOOK.",
                                   "KEY SET A:\n4 PUNCH, 1 KICK\n7 GRAB, # BLOCK\n* OR 0 SPECIAL\n\n"
                                   + "KEY SET B:\n6 PUNCH, 3 KICK\n9 GRAB, * BLOCK\n# OR 0 SPECIAL",
        /* 137-145 help: moves  */ "PUNCH: TAP PUNCH. PRESS IT AGAIN DURING A PUNCH FOR A COMBO.",
                                   "KICK: TAP KICK. PRESS IT AGAIN DURING A KICK FOR A COMBO.",
                                   "THE THIRD HIT OF A COMBO KNOCKS DOWN.",
                                   "HOLD PUNCH OR KICK FOR A STRONG ATTACK THAT KNOCKS DOWN.",
                                   "GRAB: TAP GRAB WHEN CLOSE. HOLD GRAB FOR A STRONG GRAB.",
                                   "WHILE HOLDING, PRESS PUNCH OR KICK TO THROW.",
                                   "WHILE HOLDING, HOLD A DIRECTION TO DRAG. TAP IT TWICE TO THROW THAT WAY.",
                                   "WHILE HOLDING, PRESS GRAB TO LET GO.",
                                   "WITH SPECIAL POWER, GRAB AND PRESS PUNCH FOR A SPECIAL LIFT.",
        /* 146-152 help: items  */ "ITEMS APPEAR ON THE FLOOR DURING A FIGHT.",
                                   "STAND BY AN ITEM AND PRESS GRAB TO PICK IT UP.",
                                   "PUNCH OR KICK TO SWING THE ITEM. HOLD FOR A STRONG SWING.",
                                   "AN ITEM BREAKS AFTER A FEW HITS.",
                                   "BLOCKING DOES NOT STOP AN ITEM SWING.",
                                   "A FIGHTER THROWN INTO A PROP OR THE STAGE EDGE GETS HURT.",
                                   "A FIGHTER WHO JUST GOT UP CANNOT BE GRABBED FOR A MOMENT.",
        /* 153-154 reset ask    */ "RESET ALL RECORDS?", "ARE YOU SURE?",
        /* 155-156 reset done   */ "RECORDS RESET", "PRESS BACK",
        /* 157-162 more games   */ "MORE GAMES", "ARE WAITING", "IN THE GAMES", "MENU OF", "YOUR PHONE.", "",
        /* 163 unused           */ "",
        /* 164 more games demo  */ "MORE GAMES ARE WAITING IN THE GAMES MENU OF YOUR PHONE.",
    };

    // ---------------------------------------------------------------- tutorialtext.res
    // Per step: title, text for key set A, text for key set B; steps 16, 17 and 21 add the
    // text shown once the step's condition holds (set A, set B). Then 75-77 for the end.
    static final String[] TUTORIAL = {
        /*  0 run x3      */ "RUNNING", "TAP 5 OR 6 TWICE AND HOLD IT TO RUN. RUN 3 TIMES.",
                              "TAP 4 OR 5 TWICE AND HOLD IT TO RUN. RUN 3 TIMES.",
        /*  1 punch       */ "PUNCH", "PRESS 4 TO PUNCH.", "PRESS 6 TO PUNCH.",
        /*  2 punch combo */ "PUNCH COMBO", "PRESS 4, THEN 4 AGAIN DURING THE PUNCH.", "PRESS 6, THEN 6 AGAIN DURING THE PUNCH.",
        /*  3 kick        */ "KICK", "PRESS 1 TO KICK.", "PRESS 3 TO KICK.",
        /*  4 kick combo  */ "KICK COMBO", "PRESS 1, THEN 1 AGAIN DURING THE KICK.", "PRESS 3, THEN 3 AGAIN DURING THE KICK.",
        /*  5 strong punch*/ "STRONG PUNCH", "HOLD 4 FOR A STRONG PUNCH.", "HOLD 6 FOR A STRONG PUNCH.",
        /*  6 strong kick */ "STRONG KICK", "HOLD 1 FOR A STRONG KICK.", "HOLD 3 FOR A STRONG KICK.",
        /*  7 grab        */ "GRAB", "STAND CLOSE AND PRESS 7 TO GRAB.", "STAND CLOSE AND PRESS 9 TO GRAB.",
        /*  8 throw       */ "THROW", "GRAB WITH 7, THEN PRESS 4 TO THROW.", "GRAB WITH 9, THEN PRESS 6 TO THROW.",
        /*  9 strong grab */ "STRONG GRAB", "HOLD 7 FOR A STRONG GRAB.", "HOLD 9 FOR A STRONG GRAB.",
        /* 10 strong throw*/ "STRONG THROW", "HOLD 7 TO GRAB, THEN PRESS 4 TO THROW.", "HOLD 9 TO GRAB, THEN PRESS 6 TO THROW.",
        /* 11 let go      */ "LET GO", "GRAB WITH 7, THEN PRESS 7 AGAIN TO LET GO.", "GRAB WITH 9, THEN PRESS 9 AGAIN TO LET GO.",
        /* 12 drag x3     */ "DRAG", "GRAB, THEN HOLD A DIRECTION TO DRAG. DRAG 3 TIMES.", "GRAB, THEN HOLD A DIRECTION TO DRAG. DRAG 3 TIMES.",
        /* 13 aimed x3    */ "AIMED THROW", "WHILE DRAGGING TAP THE DIRECTION TWICE. DO IT 3 TIMES.", "WHILE DRAGGING TAP THE DIRECTION TWICE. DO IT 3 TIMES.",
        /* 14 throw hurt  */ "THROW DAMAGE", "HURT YOUR OPPONENT WITH AN AIMED THROW.", "HURT YOUR OPPONENT WITH AN AIMED THROW.",
        /* 15 pick up     */ "PICK UP", "STAND BY THE ITEM AND PRESS 7.", "STAND BY THE ITEM AND PRESS 9.",
        /* 16 swing       */ "ITEM ATTACK", "PICK UP THE ITEM WITH 7 FIRST.", "PICK UP THE ITEM WITH 9 FIRST.",
                              "PRESS 4 TO SWING THE ITEM.", "PRESS 6 TO SWING THE ITEM.",
        /* 17 strong swing*/ "STRONG ITEM ATTACK", "PICK UP THE ITEM WITH 7 FIRST.", "PICK UP THE ITEM WITH 9 FIRST.",
                              "HOLD 4 FOR A STRONG SWING.", "HOLD 6 FOR A STRONG SWING.",
        /* 18 block x5    */ "BLOCK", "HOLD # TO BLOCK.", "HOLD * TO BLOCK.",
        /* 19 charge      */ "CHARGE UP", "PRESS * TO CHARGE YOUR METER.", "PRESS # TO CHARGE YOUR METER.",
        /* 20 full meter  */ "FULL METER", "CHARGE OR LAND HITS UNTIL THE METER IS FULL.", "CHARGE OR LAND HITS UNTIL THE METER IS FULL.",
        /* 21 lift        */ "SPECIAL LIFT", "PRESS * WITH A FULL METER FOR SPECIAL POWER.", "PRESS # WITH A FULL METER FOR SPECIAL POWER.",
                              "NOW GRAB WITH 7 AND PRESS 4 TO LIFT.", "NOW GRAB WITH 9 AND PRESS 6 TO LIFT.",
        /* 22 final       */ "FINAL TEST", "KNOCK OUT YOUR OPPONENT!", "KNOCK OUT YOUR OPPONENT!",
        /* 75-77 end      */ "WELL DONE!", "TUTORIAL COMPLETE", "PRESS ANY KEY",
    };
    // First TUTORIAL index of each step 0..22 (animTable).
    static final int[] TUTORIAL_STEPS = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 53, 58, 61, 64, 67, 72};

    // ---------------------------------------------------------------- array.res
    // behaviorParams, one row per fighter: forward, back, depth speed (1/1024 px per tick),
    // health (<= 2500), defence (0..5), AI attack chance and scan chance while holding (/256).
    static final int[][] FIGHTER_STATS = {
        {3072, 2048, 2048, 1000, 2, 40, 32},  // 0 ACE, all-rounder
        {2048, 1536, 1536, 1300, 4, 48, 24},  // 1 BOULDER, slow and strong
        {4096, 3072, 2560, 800, 1, 32, 48},   // 2 ZIP, fast and light
        {3072, 2048, 2048, 900, 2, 56, 32},   // 3 BLAZE, hard hitter
        {2560, 2048, 1792, 1200, 3, 40, 32},  // 4 ANVIL, tough defender
    };
    // levelData: animation that follows when animation a (the index) ends. 0-4, 12, 14, 23,
    // 39, 40, 43, 44 repeat (the code ends them); thrown 9-11 fall (16); knock-downs 16-18
    // lie (19); 19 gets up (20); everything else returns to idle (0).
    static final int[] NEXT_ANIM = {
        0, 1, 2, 3, 4, 0, 0, 0, 0, 16,         // 0-9
        16, 16, 12, 0, 14, 0, 19, 19, 19, 20,  // 10-19
        0, 0, 0, 23, 0, 0, 0, 0, 0, 0,         // 20-29
        0, 0, 0, 0, 0, 0, 0, 0, 0, 39,         // 30-39
        40, 0, 0, 43, 44, 0, 0, 0, 0, 0,       // 40-49
        0, 0, 0, 0, 0, 0, 0, 0,                // 50-57
    };
    // paletteData, one row per pick-up item: carried attack box width, height, depth; item
    // width, height (px); damage it adds to a hit; durability (hits).
    static final int[][] ITEMS = {
        {30, 20, 14, 20, 6, 0, 12},  // 0 stick
        {24, 24, 14, 12, 10, 0, 8},  // 1 brick
    };

    // ---------------------------------------------------------------- fighter poses
    // Pose = one plain rectangle of the fighter's colour: w, h, x offset facing right, x offset
    // facing left (feet at the origin), then the hand anchor x, y (carried item, hit sparks).
    // Pose p is frameData2 row p and sprite cells 2p (facing right) and 2p+1 (facing left).
    static final int[][] POSES = {
        {24, 48, -12, -12, 10, -30},  // 0 s stand
        {40, 48, -12, -28, 26, -36},  // 1 a attack (reaches forward)
        {24, 40, -12, -12, 6, -28},   // 2 h hurt
        {48, 12, -24, -24, 0, -8},    // 3 l lying
        {32, 48, -12, -20, 18, -30},  // 4 g grab / hold
        {24, 56, -12, -12, 8, -52},   // 5 w arms up (charge, win)
        {28, 36, -14, -14, 12, -24},  // 6 c crouch (block, get up)
    };
    static final String POSE_LETTERS = "sahlgwc";

    // Box sets (frameTable rows): box 0 body, box 1 hurt, box 2 attack; each box is
    // x offset, height offset, depth offset, width, height, depth (all zero = no box).
    static final int[] BODY = {-10, -48, -3, 20, 48, 6};
    static final int[] HURT = {-12, -48, -4, 24, 48, 8};
    static final int[] NONE = {0, 0, 0, 0, 0, 0};
    static final int[][][] BOX_SETS = {
        {BODY, HURT, NONE},                           // 0 normal
        {BODY, HURT, {6, -44, -8, 26, 16, 16}},       // 1 punch
        {BODY, HURT, {6, -30, -8, 30, 16, 16}},       // 2 kick
        {BODY, HURT, {4, -44, -8, 18, 24, 16}},       // 3 grab (tested against the body box)
        {{-20, -12, -3, 40, 12, 6}, NONE, NONE},      // 4 lying, cannot be hit
        {BODY, HURT, {0, -48, -10, 32, 48, 20}},      // 5 throw (victim stands 12 px ahead)
        {BODY, HURT, {6, -40, -8, 24, 20, 16}},       // 6 item swing (size comes from ITEMS)
        {BODY, NONE, NONE},                           // 7 body only (flying, getting up, win)
    };

    // Animations 0..57. Frame token: pose letter, box set digit, ":row" of the attack data
    // (none = no attack), ">n" step in px along the attack direction.
    static final String[] ANIMS = {
        "s0 s0", "s0 s0", "s0 s0", "c0 c0", "h0 h0 s0 s0",        // 0 idle 1 walk 2 run 3 block 4 dizzy
        "h0 h0 h0", "h0 h0 h0", "h0 h0 h0", "h0 h0 h0",           // 5-8 hit reactions
        "h7 h7 h7 h7", "h7 h7 h7 h7", "h7 h7 h7 h7",              // 9-11 thrown
        "h0 h0", "h0 h0", "h0 h0", "c0 c0",                       // 12 held 13 (unused) 14 dragged 15 blocked
        "h7 l4 l4", "l4 l4", "l4 l4", "l4 l4 l4 l4", "c7 c7",     // 16-18 knocked down 19 lying 20 get up
        "s0", "w0 w0 w0 w0 w0 w0", "s7 w7", "c0 c0 c0",           // 21 turn 22 charge 23 win 24 pick up
        "s0 a1:0>2 a1:0 s0", "s0 a1:1>2 a1:1 s0",                 // 25 punch 26 punch 2
        "s0 a1:2>2 a1:2 s0", "s0 a1:6>2 a1:6 s0 s0",              // 27 punch 3 28 punch finisher
        "c0 a1:7>2 a1:7 a1:7 s0 s0",                              // 29 strong punch
        "s0 a2:3>2 a2:3 s0", "s0 a2:4>2 a2:4 s0",                 // 30 kick 31 kick 2
        "s0 a2:5>2 a2:5 s0", "s0 a2:8>2 a2:8 s0 s0",              // 32 kick 3 33 kick finisher
        "c0 a2:9>2 a2:9 a2:9 s0 s0",                              // 34 strong kick
        "s0 a6:10>2 a6:10 s0", "c0 a6:11>2 a6:11 s0 s0",          // 35 item swing 36 strong swing
        "s0 g3 g3 s0", "s0 g3 g3 g3 s0", "g0 g0", "g0 g0",        // 37 grab 38 strong grab 39-40 hold
        "g5:12 a5:12 a0 s0", "g5:12 a5:12 a0 s0", "g0 g0", "g0 g0",  // 41-42 throw 43-44 drag
        "g5:13 a5:13 a0 s0", "g5:13 a5:13 a0 s0",                 // 45-46 aimed throw
        "g5:13 a5:13 a0 s0", "g5:13 a5:13 a0 s0",                 // 47-48 aimed throw
        "g5:14 w5:14 w0 s0",                                      // 49 special lift
        "h0 h0", "h0 h0", "h0 h0", "h0 h0", "h0 h0", "h0 h0", "h0 h0", "h0 h0",  // 50-57 special hits
    };

    // Attack data rows (frameData). Column 0 says what the damage adds to: 0 = the fighter's
    // punch power P, 1 = kick power K, 2 = nothing. Then: damage, stun, meter, push px, hit
    // pause, re-hit cooldown, reaction flags, effect flags, follow-up delay, window, animation
    // on punch, on kick. Reaction flags: 0x1 0x2 allow the punch / kick follow-up, 0x8 K.O. at
    // low health, 0x10 stagger when blocked, 0x20 0x40 0x80 knock down, 0x100 0x200 0x400
    // 0x800 hit reactions 7, 8, 5, 6, 0x1000 thrown. Effects: 0x1 shake, 0x4 impact, 0x8 spark,
    // 0x10 sound.
    static final int[][] ATTACKS = {
        {0, 0, 40, 8, 4, 2, 2, 0x40B, 0x18, 2, 4, 26, 31},    // 0 punch (25)
        {0, 5, 40, 8, 4, 2, 2, 0x80B, 0x18, 2, 4, 27, 32},    // 1 punch 2 (26), the select screen's PUNCH bar
        {0, 10, 50, 10, 6, 2, 2, 0x40B, 0x19, 2, 4, 28, 33},  // 2 punch 3 (27)
        {1, 0, 40, 8, 5, 2, 2, 0x10B, 0x18, 2, 4, 26, 31},    // 3 kick (30), the select screen's KICK bar
        {1, 5, 40, 8, 5, 2, 2, 0x20B, 0x18, 2, 4, 27, 32},    // 4 kick 2 (31)
        {1, 10, 50, 10, 6, 2, 2, 0x10B, 0x19, 2, 4, 28, 33},  // 5 kick 3 (32)
        {0, 20, 80, 12, 8, 3, 3, 0x38, 0x15, 0, 0, 0, 0},     // 6 punch finisher (28)
        {0, 25, 90, 12, 10, 3, 3, 0x38, 0x15, 0, 0, 0, 0},    // 7 strong punch (29)
        {1, 20, 80, 12, 8, 3, 3, 0x58, 0x15, 0, 0, 0, 0},     // 8 kick finisher (33)
        {1, 25, 90, 12, 10, 3, 3, 0x98, 0x15, 0, 0, 0, 0},    // 9 strong kick (34)
        {0, 15, 60, 10, 6, 2, 2, 0x408, 0x18, 0, 0, 0, 0},    // 10 item swing (35)
        {0, 30, 80, 12, 10, 3, 3, 0x28, 0x15, 0, 0, 0, 0},    // 11 strong item swing (36)
        {2, 60, 100, 15, 10, 3, 3, 0x28, 0x15, 0, 0, 0, 0},   // 12 throw (41, 42): must knock down
        {2, 50, 100, 15, 6, 3, 3, 0x1008, 0, 0, 0, 0, 0},     // 13 aimed throw (45-48)
        {2, 90, 150, 0, 10, 4, 3, 0x28, 0x15, 0, 0, 0, 0},    // 14 special lift (49)
    };
    // Punch power P and kick power K of fighters 0..4 (select screen bars are value / 80).
    static final int[][] POWER = {{30, 32}, {36, 38}, {26, 28}, {34, 36}, {30, 30}};

    // CPU choices (frameData3), 16 per row, picked with weights 15,15,10,10,10,8,8,5,5,3,3,2,2,2,1,1.
    // 0 wait, 1 charge/special, 3/4 punch/strong, 5/6 kick/strong, 7/8 grab/strong, 11 approach,
    // 12/13 back off, 14 step aside, 15 line up, 16 approach in depth, 17 go for the item,
    // 18-57 key combos, 58-63 follow-up strings. 2 (block until hit) is not used.
    static final int[] AI_CLOSE = {3, 5, 60, 7, 61, 4, 6, 18, 22, 8, 62, 12, 0, 63, 1, 14};
    static final int[] AI_MID = {11, 3, 5, 11, 58, 59, 16, 0, 4, 1, 15, 7, 6, 17, 12, 14};
    static final int[] AI_FAR = {11, 11, 16, 11, 0, 1, 15, 17, 11, 12, 0, 14, 13, 1, 0, 11};
    static final int[] AI_STUCK = {14, 12, 0, 3, 5, 11, 0, 13, 1, 15, 14, 12, 0, 3, 5, 0};
    static final int[] AI_SPECIAL = {7, 8, 7, 11, 3, 5, 9, 10, 11, 0, 1, 12, 15, 14, 0, 16};
    static final int[] AI_ITEM = {3, 4, 5, 6, 11, 3, 5, 0, 11, 16, 12, 0, 15, 1, 14, 13};
    // Row use: 0-5 within 30 px, 6-11 within 60, 12-23 farther, 24 after a long time without
    // control, 25-28 low health or opponent armed, 29-32 with special power, 33-36 armed.
    static final int[][] AI_ROWS = {
        AI_CLOSE, AI_CLOSE, AI_CLOSE, AI_CLOSE, AI_CLOSE, AI_CLOSE,
        AI_MID, AI_MID, AI_MID, AI_MID, AI_MID, AI_MID,
        AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR, AI_FAR,
        AI_STUCK, AI_CLOSE, AI_MID, AI_FAR, AI_FAR,
        AI_SPECIAL, AI_SPECIAL, AI_SPECIAL, AI_SPECIAL, AI_ITEM, AI_ITEM, AI_ITEM, AI_ITEM,
    };

    // ---------------------------------------------------------------- objdata.res, venues
    // hitData, one row per stage object kind: sprite slot (-1 none), cell, reaction when hit
    // (0 = stays), unused, box x, y offset, box width, depth (px), damage, stun, meter given
    // to a fighter thrown into it. Row 0 is the stage edge.
    static final int[][] OBJECTS = {
        {-1, 0, 0, 0, 0, 0, 0, 0, 40, 60, 10},     // 0 stage edge
        {0, 0, 0, 0, -12, -4, 24, 8, 40, 60, 10},  // 1 crate (venue 0)
        {1, 0, 0, 0, -8, -4, 16, 8, 40, 60, 10},   // 2 barrel (venue 1)
    };
    // Venue: wall colour, floor colour, prop kind, prop x, y, prop colour, prop w, h.
    static final int[][] VENUES = {
        {0x6E5A46, 0x46372A, 1, 104, 100, 0xA0783C, 24, 24},  // 0 WAREHOUSE
        {0x4A6078, 0x2C3A4C, 2, 216, 100, 0x8C8C96, 16, 32},  // 1 ROOFTOP
    };
    static final int MAP_ROWS = 10, MAP_COLS = 20, FLOOR_ROW = 6;

    // Plain colours (0xRRGGBB).
    static final int[] FIGHTER_COLOURS = {0xC83232, 0x3250C8, 0x32AA3C, 0xE68C14, 0x8C3CB4};
    static final int[] ITEM_COLOURS = {0xC8B478, 0xAA3C28};

    // ================================================================ main
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        write("logo.png", png(120, 40, 0xC8C8C8));
        write("logo2.png", png(120, 30, 0x969696));
        write("title.png", png(160, 100, 0xA02828));
        write("gameName.png", png(160, 60, 0xC8A028));
        write("ESRB_T_logo.png", png(30, 40, 0xF0F0F0));
        write("font.res", font());
        if (LABELS.length != 165) {
            throw new IllegalStateException("text needs 165 labels, has " + LABELS.length);
        }
        write("text.res", segments(strings(LABELS)));
        write("tutorialtext.res", tutorial());
        write("array.res", segments(table(FIGHTER_STATS, true), byteList(NEXT_ANIM), table(ITEMS, false)));
        for (int f = 0; f < 5; f++) {
            write("array_ch0" + f + ".res", segments(channel(f)));
            write("ch" + f + ".res", segments(fighterSprite(FIGHTER_COLOURS[f])));
        }
        write("objdata.res", segments(table(OBJECTS, true)));
        write("mid.res", midiFile());
        write("title.res", segments(box(120, 40, 0xB41E1E)));
        write("menu.res", menu());
        for (int v = 0; v < VENUES.length; v++) {
            write("venue" + v + ".res", venue(VENUES[v]));
        }
        write("arm.res", segments(itemSprite()));
        write("effect.res", effects());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + " " + data.length);
    }

    // ================================================================ containers and tables

    /** Segment file: s32 count, s32 size of each segment, the segments back to back. */
    static byte[] segments(byte[]... parts) throws IOException {
        Bytes b = new Bytes();
        b.s32(parts.length);
        for (byte[] p : parts) {
            b.s32(p.length);
        }
        for (byte[] p : parts) {
            b.bytes(p);
        }
        return b.get();
    }

    /** Table of s16 (wide) or u8 values. */
    static byte[] table(int[][] rows, boolean wide) throws IOException {
        Bytes b = new Bytes();
        b.u16(rows.length);
        b.u16(rows.length == 0 ? 0 : rows[0].length);
        b.u8(0);
        for (int[] row : rows) {
            for (int v : row) {
                if (wide) {
                    b.u16(v);
                } else {
                    b.u8(v);
                }
            }
        }
        return b.get();
    }

    /** Byte list: u16 count, u16 1, u8 0, the bytes. */
    static byte[] byteList(int[] values) throws IOException {
        int[][] rows = new int[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new int[] {values[i]};
        }
        return table(rows, false);
    }

    /** String list: u16 count, u16 1, u8 0, then u16 length + UTF-8 bytes per string. */
    static byte[] strings(String[] list) throws IOException {
        Bytes b = new Bytes();
        b.u16(list.length);
        b.u16(1);
        b.u8(0);
        for (String s : list) {
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            b.u16(u.length);
            b.bytes(u);
        }
        return b.get();
    }

    /** tutorialtext.res: segment header, dialog strings, step table (read from the stream). */
    static byte[] tutorial() throws IOException {
        if (TUTORIAL.length != 78) {
            throw new IllegalStateException("tutorial needs 78 strings, has " + TUTORIAL.length);
        }
        return segments(strings(TUTORIAL), byteList(TUTORIAL_STEPS));
    }

    /** array_chNN.res: poses, box sets, 58 animations, attack data, CPU table. */
    static byte[] channel(int fighter) throws IOException {
        Bytes b = new Bytes();
        int[][] poses = new int[POSES.length][];
        for (int p = 0; p < POSES.length; p++) {
            poses[p] = new int[] {2 * p, POSES[p][4], POSES[p][5]};
        }
        b.bytes(table(poses, false));
        int[][] boxes = new int[BOX_SETS.length][18];
        for (int s = 0; s < BOX_SETS.length; s++) {
            for (int n = 0; n < 3; n++) {
                System.arraycopy(BOX_SETS[s][n], 0, boxes[s], 6 * n, 6);
            }
        }
        b.bytes(table(boxes, false));
        for (String anim : ANIMS) {
            String[] tokens = anim.split(" ");
            int[][] frames = new int[tokens.length][];
            for (int i = 0; i < tokens.length; i++) {
                frames[i] = frame(tokens[i]);
            }
            b.bytes(table(frames, false));
        }
        int[][] attacks = new int[ATTACKS.length][];
        for (int r = 0; r < ATTACKS.length; r++) {
            attacks[r] = new int[12];
            System.arraycopy(ATTACKS[r], 1, attacks[r], 0, 12);
            if (ATTACKS[r][0] < 2) {
                attacks[r][0] += POWER[fighter][ATTACKS[r][0]];
            }
        }
        b.bytes(table(attacks, true));
        b.bytes(table(AI_ROWS, false));
        return b.get();
    }

    /** One animation frame: cell (pose), x, y, step, attack row (-1), box set, draw-order bias. */
    static int[] frame(String token) {
        int pose = POSE_LETTERS.indexOf(token.charAt(0));
        int boxSet = token.charAt(1) - '0';
        int row = -1;
        int step = 0;
        String rest = token.substring(2);
        if (rest.contains(">")) {
            step = Integer.parseInt(rest.substring(rest.indexOf('>') + 1));
            rest = rest.substring(0, rest.indexOf('>'));
        }
        if (rest.startsWith(":")) {
            row = Integer.parseInt(rest.substring(1));
        }
        return new int[] {pose, 0, 0, step, row, boxSet, 0};
    }

    // ================================================================ sprites

    /**
     * SpriteData bytes. images: {w, h, 0xRRGGBB} plain PNGs; regions: {image, x, y, w, h};
     * sequences: each a list of {region, transform, dx, dy} drawn in order; layout k shows
     * sequence k; cells: {layout, offsetX, offsetY, loop ticks}, one record active all loop.
     */
    static byte[] sprite(int[][] images, int[][] regions, int[][][] sequences, int[][] cells) throws IOException {
        Bytes b = new Bytes();
        b.u8(0);
        b.u8(0);
        b.u8(0);
        b.u8(0);
        b.u8(0);  // name length
        b.u8(images.length);
        b.u8(images.length);
        for (int i = 0; i < images.length; i++) {
            byte[] p = png(images[i][0], images[i][1], images[i][2]);
            b.u8(i);
            b.u8(0);  // plain PNG
            b.s32(p.length);
            b.bytes(p);
        }
        b.u8(regions.length);
        for (int[] r : regions) {
            for (int v : r) {
                b.u8(v);
            }
        }
        b.u8(sequences.length);
        b.u8(sequences.length);
        for (int s = 0; s < sequences.length; s++) {
            b.u8(s);
            b.u16(sequences[s].length * 5 + 1);
            for (int[] op : sequences[s]) {
                b.u8(0);  // op 0: region
                b.u8(op[1]);
                b.u8(op[0]);
                b.u8(op[2]);
                b.u8(op[3]);
            }
            b.u8(0xFF);
        }
        b.u8(sequences.length);
        b.u8(sequences.length);
        for (int s = 0; s < sequences.length; s++) {
            b.u8(s);
            b.u8(1);
            b.u8(s);
            b.u8(1);  // one entry: sequence s for 1 tick
        }
        b.u8(cells.length);
        b.u8(cells.length);
        for (int c = 0; c < cells.length; c++) {
            b.u8(c);
            b.u16(14);  // cell length
            b.u16(cells[c][3]);  // loop length
            b.u8(0);  // record type 0
            b.u16(0);
            b.u16(cells[c][3] - 1);  // active over the whole loop
            b.u8(5);  // payload bytes - 1
            b.u16(cells[c][1]);
            b.u16(cells[c][2]);
            b.u8(0);  // no motion
            b.u8(cells[c][0]);
        }
        return b.get();
    }

    /** Sequence k = region k drawn untransformed at the origin, for k < n. */
    static int[][][] plain(int n) {
        int[][][] s = new int[n][][];
        for (int k = 0; k < n; k++) {
            s[k] = new int[][] {{k, 0, 0, 0}};
        }
        return s;
    }

    /** A single w x h rectangle: sequence 0 and cell 0 at the origin. */
    static byte[] box(int w, int h, int rgb) throws IOException {
        return sprite(new int[][] {{w, h, rgb}}, new int[][] {{0, 0, 0, w, h}}, plain(1), new int[][] {{0, 0, 0, 1}});
    }

    /** chN.res sprite: one rectangle per pose, cells 2p / 2p+1 with feet at the origin. */
    static byte[] fighterSprite(int rgb) throws IOException {
        int[][] regions = new int[POSES.length][];
        int[][] cells = new int[2 * POSES.length][];
        for (int p = 0; p < POSES.length; p++) {
            regions[p] = new int[] {0, 0, 0, POSES[p][0], POSES[p][1]};
            cells[2 * p] = new int[] {p, POSES[p][2], -POSES[p][1], 1};
            cells[2 * p + 1] = new int[] {p, POSES[p][3], -POSES[p][1], 1};
        }
        return sprite(new int[][] {{48, 56, rgb}}, regions, plain(POSES.length), cells);
    }

    /**
     * arm.res: item i uses cells 4i (on the floor / swung, facing right), 4i+1 (facing left),
     * 4i+2 and 4i+3 (carried upright: the same rectangle turned by transform 5, 90 degrees).
     */
    static byte[] itemSprite() throws IOException {
        int[][] images = new int[ITEMS.length][];
        int[][] regions = new int[ITEMS.length][];
        int[][][] sequences = new int[2 * ITEMS.length][][];
        int[][] cells = new int[4 * ITEMS.length][];
        for (int i = 0; i < ITEMS.length; i++) {
            int w = ITEMS[i][3];
            int h = ITEMS[i][4];
            images[i] = new int[] {w, h, ITEM_COLOURS[i]};
            regions[i] = new int[] {i, 0, 0, w, h};
            sequences[2 * i] = new int[][] {{i, 0, 0, 0}};
            sequences[2 * i + 1] = new int[][] {{i, 5, 0, 0}};
            cells[4 * i] = new int[] {2 * i, 0, -h, 4};
            cells[4 * i + 1] = new int[] {2 * i, -w, -h, 4};
            cells[4 * i + 2] = new int[] {2 * i + 1, -h / 2, -w, 4};
            cells[4 * i + 3] = new int[] {2 * i + 1, -h / 2, -w, 4};
        }
        return sprite(images, regions, sequences, cells);
    }

    /**
     * effect.res, exactly 4 sprites. 0: HUD banners, sequences 0-7 (round start parts, K.O.
     * halves, low-health mark, special banner, new-record mark, new-record banner).
     * 1: hit spark (cells 0, 1 = side). 2: impact. 3: dust. Effects live one loop of cell 0.
     */
    static byte[] effects() throws IOException {
        int[][] banners = {
            {0, 0, 0, 30, 12}, {0, 0, 0, 92, 16}, {1, 0, 0, 16, 16}, {1, 0, 0, 16, 16},
            {1, 0, 0, 45, 8}, {0, 0, 0, 52, 12}, {0, 0, 0, 24, 9}, {0, 0, 0, 80, 16},
        };
        byte[] hud = sprite(new int[][] {{92, 16, 0xF0C828}, {45, 16, 0xDC1E1E}}, banners, plain(8),
                new int[][] {{0, 0, 0, 1}});
        byte[] spark = sprite(new int[][] {{12, 12, 0xFFFFFF}}, new int[][] {{0, 0, 0, 12, 12}}, plain(1),
                new int[][] {{0, -6, -6, 4}, {0, -6, -6, 4}});
        byte[] impact = sprite(new int[][] {{16, 16, 0xFFA020}}, new int[][] {{0, 0, 0, 16, 16}}, plain(1),
                new int[][] {{0, -8, -8, 5}});
        byte[] dust = sprite(new int[][] {{10, 6, 0xB4B4AA}}, new int[][] {{0, 0, 0, 10, 6}}, plain(1),
                new int[][] {{0, -5, -6, 4}});
        return segments(hud, spark, impact, dust);
    }

    /**
     * menu.res: banner sprite (drawn into the 240x60 tile source), tile map of 22 px tiles
     * (10 rows x 8 cols, tile 0 everywhere), cursor sprite.
     */
    static byte[] menu() throws IOException {
        return segments(box(240, 60, 0x1E1E3C), table(new int[10][8], false), box(14, 20, 0xFFC800));
    }

    /**
     * venueN.res: tile map (walls above FLOOR_ROW, floor below), tileset sprite drawn into the
     * 192x128 tile source (tiles 0-47 wall colour, 48-95 floor colour), object placements
     * {kind, x, y}, then the one prop sprite.
     */
    static byte[] venue(int[] v) throws IOException {
        int[][] map = new int[MAP_ROWS][MAP_COLS];
        for (int r = FLOOR_ROW; r < MAP_ROWS; r++) {
            Arrays.fill(map[r], 48);
        }
        byte[] tiles = sprite(new int[][] {{192, 64, v[0]}, {192, 64, v[1]}},
                new int[][] {{0, 0, 0, 192, 64}, {1, 0, 0, 192, 64}},
                new int[][][] {{{0, 0, 0, 0}, {1, 0, 0, 64}}}, new int[][] {{0, 0, 0, 1}});
        byte[] prop = sprite(new int[][] {{v[6], v[7], v[5]}}, new int[][] {{0, 0, 0, v[6], v[7]}}, plain(1),
                new int[][] {{0, -v[6] / 2, -v[7], 1}});
        return segments(table(map, false), tiles, table(new int[][] {{v[2], v[3], v[4]}}, true), prop);
    }

    // ================================================================ images

    /** A plain w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * font.res: s32 2, s32 PNG size, s32 glyph table size, the PNG, u16 glyph count, then
     * u8 1 + the byte per glyph. Glyph i is byte 0x20 + i, in the 9x9 cell (i % 18, i / 18):
     * white, 7x7 at most, with a black outline, on a transparent background.
     */
    static byte[] font() throws IOException {
        BufferedImage img = new BufferedImage(162, 54, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
        g.setColor(Color.WHITE);
        for (int i = 0; i < 95; i++) {
            String s = String.valueOf((char) (0x20 + i));
            int x = i % 18 * 9;
            int y = i / 18 * 9;
            g.setClip(x + 1, y + 1, 7, 7);
            g.drawString(s, x + 1 + (7 - g.getFontMetrics().stringWidth(s)) / 2, y + 8);
        }
        g.dispose();
        int[] px = img.getRGB(0, 0, 162, 54, null, 0, 162);
        for (int y = 0; y < 54; y++) {
            for (int x = 0; x < 162; x++) {
                if (px[y * 162 + x] == 0 && touchesGlyph(px, x, y)) {
                    img.setRGB(x, y, 0xFF000000);
                }
            }
        }
        byte[] image = encode(img);
        Bytes glyphs = new Bytes();
        glyphs.u16(95);
        for (int i = 0; i < 95; i++) {
            glyphs.u8(1);
            glyphs.u8(0x20 + i);
        }
        Bytes b = new Bytes();
        b.s32(2);
        b.s32(image.length);
        b.s32(glyphs.get().length);
        b.bytes(image);
        b.bytes(glyphs.get());
        return b.get();
    }

    /** True if a neighbour of (x, y) in the same 9x9 cell is a glyph (white) pixel. */
    static boolean touchesGlyph(int[] px, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < 162 && ny < 54 && nx / 9 == x / 9 && ny / 9 == y / 9
                        && px[ny * 162 + nx] == 0xFFFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    // ================================================================ sound

    // mid.res tracks 0-5 (menu music, select, round start / knock-down, unused, back / block,
    // special): program, note length in ticks (96 per beat), MIDI note numbers.
    static final int[][] TRACKS = {
        {0, 48, 60, 64, 67, 72, 67, 64, 60, 55},
        {80, 12, 84},
        {56, 24, 60, 67, 72},
        {0, 24, 60},
        {80, 12, 60},
        {56, 24, 72, 76, 79, 84},
    };

    /** Six format-0 MIDI files as one segment file. */
    static byte[] midiFile() throws IOException {
        byte[][] files = new byte[TRACKS.length][];
        for (int t = 0; t < TRACKS.length; t++) {
            files[t] = midi(TRACKS[t]);
        }
        return segments(files);
    }

    static byte[] midi(int[] track) throws IOException {
        Bytes events = new Bytes();
        events.bytes(new byte[] {0, (byte) 0xC0, (byte) track[0]});  // program change
        for (int i = 2; i < track.length; i++) {
            events.bytes(new byte[] {0, (byte) 0x90, (byte) track[i], 100});  // note on
            events.bytes(new byte[] {(byte) track[1], (byte) 0x80, (byte) track[i], 0});  // note off
        }
        events.bytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});  // end of track
        Bytes b = new Bytes();
        b.bytes("MThd".getBytes(StandardCharsets.US_ASCII));
        b.s32(6);
        b.u16(0);  // format 0
        b.u16(1);  // one track
        b.u16(96);  // ticks per beat
        b.bytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        b.s32(events.get().length);
        b.bytes(events.get());
        return b.get();
    }

    // ================================================================ byte writer

    /** Big-endian byte writer. */
    static class Bytes {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        void u8(int v) throws IOException {
            out.writeByte(v);
        }

        void u16(int v) throws IOException {
            out.writeShort(v);
        }

        void s32(int v) throws IOException {
            out.writeInt(v);
        }

        void bytes(byte[] v) throws IOException {
            out.write(v);
        }

        byte[] get() {
            return buffer.toByteArray();
        }
    }
}
