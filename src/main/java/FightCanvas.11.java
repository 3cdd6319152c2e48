import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Fight logic for the game canvas: hit detection, collision resolution,
// movement and state updates for fighters.
public final class FightCanvas
  extends FullCn
  implements Runnable, PlayerListener
{
  private DefJamFight engine;
  private final int canvasWidth;
  private static byte[][][] collisionBoxes = new byte[5][][];
  private static byte[][][][] animFrames = new byte[5][58][][];
  private SpriteData animator;
  private Image spriteSheet;
  private SpriteData[] sprites2 = new SpriteData[5];
  private int[] objectLoaded = new int[5];
  private static SpriteData cursor;
  private static int[] bonusValues = new int[3];
  private static short[][][] frameData = new short[5][][];
  private static byte[] levelData = null;
  private static byte[][][] frameData3 = new byte[5][][];
  private static short[][] hitData = (short[][]) null;
  private static short[][] objectPlacements = (short[][]) null;
  private static int[] glyphLengths;
  private static byte[][] animTable;
  private static int activeLevel;
  private int pendingAction = 0;
  private static int dirLeft;
  private static int dirRight;
  public ActorLayer actors;
  private static int[][] actorStates = (int[][]) null;
  private static int leftActor = -1;
  private static int rightActor = -1;
  private static int projectileActor = -1;
  private static int groundFighter = -1;
  private static int armIndex = -1;
  public static long roundStartTime;
  private boolean roundOver;
  
  // Positions and box sizes are fixed point with 10 fractional bits.
  private final boolean boxesOverlap(int[] actor, int boxA, int[] other, int boxB)
  {
    // Each box is six bytes: offsets in [0], [1] and [2], sizes in [3], [4] and [5]. The frame's
    // [5] selects the box set.
    byte[] actorFrame = animFrames[actor[11]][actor[6]][actor[8]];
    byte[] otherFrame = animFrames[other[11]][other[6]][other[8]];
    
    byte actorBoxSet = actorFrame[5];
    byte otherBoxSet = otherFrame[5];
    
    int actorScaleX = actorFrame[1] << 10;
    int actorScaleY = actorFrame[2] << 10;
    int otherScaleX = otherFrame[1] << 10;
    int otherScaleY = otherFrame[2] << 10;
    
    byte[] actorBoxes = collisionBoxes[actor[11]][actorBoxSet];
    byte[] otherBoxes = collisionBoxes[other[11]][otherBoxSet];
    
    int actorDir = actor[5];
    int otherDir = other[5];
    
    // The anchor is shifted by frame[1] whole units toward the facing side. With frame[1] 3 and
    // dir -1, the shift is -3072.
    int actorX = actor[0] + actorScaleX * actorDir;
    int actorY = actor[1];
    
    int otherX = other[0] + otherScaleX * otherDir;
    int otherY = other[1];
    
    // a box with a zero size is not active
    if ((actorBoxes[boxA * 6 + 3] == 0) || (actorBoxes[boxA * 6 + 4] == 0) || (actorBoxes[boxA * 6 + 5] == 0)) {
      return false;
    }
    if ((otherBoxes[boxB * 6 + 3] == 0) || (otherBoxes[boxB * 6 + 4] == 0) || (otherBoxes[boxB * 6 + 5] == 0)) {
      return false;
    }
    int actorBoxW;
    int actorBoxH;
    int actorBoxD;
    // With box 2 against box 1 and actor bit 2 of [42] set, the size comes from slots 15 to 17 of
    // the groundFighter entry, not from the frame table.
    if ((2 == boxA) && (1 == boxB) && (0 != (actor[42] & 2)))
    {
      actorBoxW = actorStates[groundFighter][15] << 10;
      
      actorBoxH = actorStates[groundFighter][16] << 10;
      
      actorBoxD = actorStates[groundFighter][17] << 10;
    }
    else
    {
      actorBoxW = actorBoxes[boxA * 6 + 3] << 10;
      
      actorBoxH = actorBoxes[boxA * 6 + 4] << 10;
      
      actorBoxD = actorBoxes[boxA * 6 + 5] << 10;
    }
    int otherBoxW = otherBoxes[boxB * 6 + 3] << 10;
    int otherBoxH = otherBoxes[boxB * 6 + 4] << 10;
    int otherBoxD = otherBoxes[boxB * 6 + 5] << 10;
    
    int actorLeft;
    int actorRight;
    // When facing left, the offset runs leftward, so the right edge is computed first and left
    // stays below right. With x 50<<10, offset 4, width 10 and dir -1, right is 46<<10 and left is
    // 36<<10.
    if (-1 == actorDir)
    {
      actorRight = actorX + (actorBoxes[boxA * 6 + 0] << 10) * actorDir;
      
      actorLeft = actorRight + actorBoxW * actorDir;
    }
    else
    {
      actorLeft = actorX + (actorBoxes[boxA * 6 + 0] << 10) * actorDir;
      
      actorRight = actorLeft + actorBoxW * actorDir;
    }
    // the body box is stretched back to the previous position
    if (boxA == 0)
    {
      // Stretching the body box back to the position in [58] means a fast step still overlaps
      // anything it moved past. For example, moving right by 2048 lowers the left edge by 2048.
      if (actorX - actor[58] > 0) {
        actorLeft -= actorX - actor[58];
      } else if (actorX - actor[58] < 0) {
        actorRight -= actorX - actor[58];
      }
    }
    int otherLeft;
    int otherRight;
    if (-1 == otherDir)
    {
      otherRight = otherX + (otherBoxes[boxB * 6 + 0] << 10) * otherDir;
      
      otherLeft = otherRight + otherBoxW * otherDir;
    }
    else
    {
      otherLeft = otherX + (otherBoxes[boxB * 6 + 0] << 10) * otherDir;
      
      otherRight = otherLeft + otherBoxW * otherDir;
    }
    // Edges that only touch do not count as overlap.
    if ((actorRight <= otherLeft) || (otherRight <= actorLeft)) {
      return false;
    }
    // Separation is written to [37] before the depth and vertical axes are tested, so it stays set
    // even when the method later returns false. The smaller overlap wins and the two actors get
    // opposite signs.
    if (actorRight - otherLeft < otherRight - actorLeft)
    {
      actor[37] = (-(actorRight - otherLeft));
      
      other[37] = (actorRight - otherLeft);
    }
    else
    {
      actor[37] = (otherRight - actorLeft);
      
      other[37] = (-(otherRight - actorLeft));
    }
    int actorTop = actorY + (actorBoxes[boxA * 6 + 2] << 10);
    
    int actorBottom = actorTop + actorBoxD;
    
    int otherTop = otherY + (otherBoxes[boxB * 6 + 2] << 10);
    
    int otherBottom = otherTop + otherBoxD;
    
    if ((actorBottom <= otherTop) || (otherBottom <= actorTop)) {
      return false;
    }
    // As with [37], [38] is written before the last axis test and keeps its value if that test
    // fails.
    if (actorBottom - otherTop < otherBottom - actorTop)
    {
      actor[38] = (-(actorBottom - otherTop));
      
      other[38] = (actorBottom - otherTop);
    }
    else
    {
      actor[38] = (otherBottom - actorTop);
      
      other[38] = (-(otherBottom - actorTop));
    }
    // The third axis is not mirrored by facing and stores no separation.
    int actorFront = actorScaleY + (actorBoxes[boxA * 6 + 1] << 10);
    
    int actorBack = actorFront + actorBoxH;
    
    int otherFront = otherScaleY + (otherBoxes[boxB * 6 + 1] << 10);
    
    int otherBack = otherFront + otherBoxH;
    
    if ((actorBack <= otherFront) || (otherBack <= actorFront)) {
      return false;
    }
    return true;
  }
  
  public final boolean isHit(int[] actor, int[] other, int[] target)
  {
    // Only the first box of the current box set is tested.
    byte[] frame = animFrames[actor[11]][actor[6]][actor[8]];
    
    byte boxSet = frame[5];
    
    int scaleX = frame[1] << 10;
    byte[] boxes = collisionBoxes[actor[11]][boxSet];
    
    int dir = actor[5];
    
    int actorX = actor[0] + scaleX * dir;
    int actorY = actor[1];
    
    int targetX = target[0];
    int targetY = target[1];
    // The target counts only with bit 2 of [18] set and bit 4 clear.
    if ((0 == (target[18] & 2)) || (0 != (target[18] & 4))) {
      return false;
    }
    int actorLeft;
    int actorRight;
    if (-1 == dir)
    {
      actorRight = actorX + (boxes[0] << 10) * dir;
      
      actorLeft = actorRight + (boxes[3] << 10) * dir;
    }
    else
    {
      actorLeft = actorX + (boxes[0] << 10) * dir;
      
      actorRight = actorLeft + (boxes[3] << 10) * dir;
    }
    // The target is a fixed box 20 units wide and 10 tall, centred on its position.
    int targetLeft = targetX - 10240;
    
    int targetRight = targetLeft + 20480;
    if ((actorRight <= targetLeft) || (targetRight <= actorLeft)) {
      return false;
    }
    int actorTop = actorY + (boxes[2] << 10);
    
    int actorBottom = actorTop + (boxes[5] << 10);
    
    int targetTop = targetY - 5120;
    
    int targetBottom = targetTop + 10240;
    
    if ((actorBottom <= targetTop) || (targetBottom <= actorTop)) {
      return false;
    }
    // An actor within 32 whole units of other (1024 is 32 squared) never hits. The fractions are
    // dropped before squaring.
    int dx = other[0] - actor[0];
    
    int dy = other[1] - actor[1];
    int distSq;
    if ((distSq = (dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) < 1024) {
      return false;
    }
    return true;
  }
  
  private final void faceTarget(int[] actor, int[] other)
  {
    int oldDir = actor[5];
    // Only moves 0, 3, 12, 14 and 16 may turn. At equal x the facing is kept.
    if ((0 == actor[6]) || (3 == actor[6]) || (16 == actor[6]) || (12 == actor[6]) || (14 == actor[6]))
    {
      int selfX = actor[0];
      int targetX = other[0];
      if (selfX > targetX) {
        actor[5] = -1;
      } else if (selfX < targetX) {
        actor[5] = 1;
      }
      // turning around while idle plays the turn animation
      if ((0 == actor[6]) && (oldDir != actor[5]))
      {
        actor[8] = 0;
        actor[9] = 1;
        actor[6] = 21;
        actor[7] = 21;
      }
    }
  }
  
  private final void applyMovement(int slotA, int slotB)
  {
    int[] actor = actorStates[slotA];
    int[] other = actorStates[slotB];
    
    int moveId = actor[6];
    int dx = actor[2];
    int dxBig = actor[3];
    int dy = actor[4];
    int dir = actor[5];
    int flags = actor[10];
    // Move 2 doubles all speeds, while moves 43 and 44 halve them. The shift rounds negative
    // speeds down, so -3 becomes -2.
    if (2 == moveId)
    {
      dx <<= 1;
      
      dxBig <<= 1;
      
      dy <<= 1;
    }
    else if ((43 == moveId) || (44 == moveId))
    {
      dx >>= 1;
      
      dxBig >>= 1;
      dy >>= 1;
    }
    // Input movement is ignored while a push in [22] is active, but the frame still advances.
    if (0 == actor[22])
    {
      if (0 != (flags & 0x1))
      {
        // Moving toward the facing side uses [2], and moving away uses [3]. Moves 43 and 44 drag
        // the other actor by the same amount.
        if (-1 == dir)
        {
          actor[0] -= dx;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] -= dx;
          }
        }
        else
        {
          actor[0] -= dxBig;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] -= dxBig;
          }
        }
      }
      if (0 != (flags & 0x2))
      {
        if (1 == dir)
        {
          actor[0] += dx;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] += dx;
          }
        }
        else
        {
          actor[0] += dxBig;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] += dxBig;
          }
        }
      }
      if (0 != (flags & 0x4))
      {
        actor[1] -= dy;
        if ((43 == moveId) || (44 == moveId)) {
          other[1] -= dy;
        }
      }
      if (0 != (flags & 0x8))
      {
        actor[1] += dy;
        if ((43 == moveId) || (44 == moveId)) {
          other[1] += dy;
        }
      }
    }
    advanceFrame(slotA);
  }
  
  private final void tryEnterBlock(int[] actor, int[] other)
  {
    // Blocking needs a walking actor holding away from its facing, against attack moves 25 to 34
    // whose box 2 is active.
    if (((1 == actor[6]) || (2 == actor[6])) && ((25 == other[6]) || (26 == other[6]) || (27 == other[6]) || (28 == other[6]) || (29 == other[6]) || (30 == other[6]) || (31 == other[6]) || (32 == other[6]) || (33 == other[6]) || (34 == other[6])) && (hasActiveBox(other, 2)) && ((-1 == actor[5]) && (0 != (actor[14] & dirRight)) || (1 == actor[5]) && (0 != (actor[14] & dirLeft))))
    {
      actor[8] = 0;
      actor[9] = 0;
      actor[6] = 3;
      actor[7] = 3;
    }
  }
  
  private final void applyHitStun(int[] actor, int[] other)
  {
    int kind = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    if (animFrames[kind][moveId][frameIndex][4] < 0) {
      return;
    }
    int hitStun;
    switch (moveId)
    {
    case 25: 
    case 26: 
    case 27: 
    case 28: 
    case 30: 
    case 31: 
    case 32: 
    case 33: 
      hitStun = 4;
      
      break;
    case 29: 
    case 34: 
      hitStun = 5;
      
      break;
    case 35: 
      hitStun = 4;
      actorStates[groundFighter][14] -= 4;
      break;
    case 36: 
      hitStun = 5;
      actorStates[groundFighter][14] -= 5;
      break;
    default: 
      return;
    }
    // For moves 35 and 36 against a blocking target with bit 2 set, the groundFighter meter is
    // reduced twice.
    if ((other[42] & 2) != 0) {
      if (3 == other[6]) {
        actorStates[groundFighter][14] -= hitStun;
      } else {
        attachCarrier();
      }
    }
    // The round only ends when either side has bit 2 of [42]. Bit 4 of [18] is set just once, and
    // only if bit 1 is clear.
    if (actorStates[groundFighter][14] <= 0)
    {
      if (((actor[42] & 2) != 0) || ((other[42] & 2) != 0))
      {
        this.roundOver = true;
        roundStartTime = System.currentTimeMillis();
      }
      if ((0 == (actorStates[groundFighter][18] & 1)) && (0 == (actorStates[groundFighter][18] & 4)))
      {
        actorStates[groundFighter][18] |= 4;
        if (0 == actorStates[groundFighter][2]) {
          actorStates[groundFighter][5] = 13;
        }
      }
    }
  }
  
  private final void applyHitEffects(int[] actor, int[] other)
  {
    int kind = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    
    int facing = actor[5];
    
    // Integer percent computed before the early return. [23] must be nonzero or this throws
    // ArithmeticException.
    int healthPercent = other[24] * 100 / other[23];
    
    int velocity = 0;
    
    short[] frame = null;
    if (animFrames[kind][moveId][frameIndex][4] < 0) {
      return;
    }
    frame = frameData[kind][animFrames[kind][moveId][frameIndex][4]];
    // Moves 35 and 36 are always treated as unblocked.
    if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      other[22] = ((frame[3] << 10) * facing);
      
      velocity = frame[4];
    }
    else
    {
      // a blocked hit pushes half as far
      other[22] = ((frame[3] << 9) * facing);
      
      velocity = frame[4] >> 1;
    }
    actor[21] = velocity;
    
    other[21] = velocity;
    if (((35 == moveId) || (36 == moveId) || (3 != other[6])) && (frame[0] > 0))
    {
      int gain = frame[2];
      // repeating the same move gains less
      if (moveId == actor[40])
      {
        // Gains for repeats of one move with frame[2] 10 run 10, 10, 5, then 1 for every later
        // repeat, until a different move resets [41].
        if (actor[41] > 1) {
          gain = 1;
        } else if (actor[41] > 0) {
          gain = frame[2] >> 1;
        }
        actor[41] += 1;
      }
      else
      {
        actor[40] = moveId;
        
        actor[41] = 0;
      }
      if (actor[27] < 100)
      {
        actor[27] += gain;
        
        actor[30] = 20;
        if (actor[27] >= 100)
        {
          actor[27] = 100;
          
          actor[28] = 360;
        }
      }
      actor[39] += 1;
      
      other[40] = 0;
      // While the victim's [28] or [29] timer runs, a hit drains it by 20 instead of the meter. On
      // expiry the meter is set to 36 or 24.
      if (other[28] > 0)
      {
        other[28] -= 20;
        if (other[28] <= 0)
        {
          other[28] = 0;
          
          other[27] = 36;
        }
      }
      else if (other[29] > 0)
      {
        other[29] -= 20;
        if (other[29] <= 0)
        {
          other[29] = 0;
          
          other[27] = 24;
        }
      }
      else
      {
        // Outside those timers the victim loses half the gain, but never drops below 24.
        other[27] -= (frame[2] >> 1);
        
        other[30] = 20;
        if (other[27] < 24) {
          other[27] = 24;
        }
      }
      other[32] = 0;
    }
    if (((35 == moveId) || (36 == moveId) || (3 != other[6])) && (frame[1] > 0))
    {
      // Lower victim health means a smaller threshold, so more pressure builds up. With frame[1]
      // 40, health 25% adds 30, while health 60% adds nothing. Reaching 600 in [31] is handled in
      // applyMoveFlags.
      int pressure = 0;
      if (healthPercent < 30) {
        pressure = 10;
      } else if (healthPercent < 50) {
        pressure = 30;
      } else {
        pressure = 50;
      }
      if (0 < frame[1] - pressure) {
        other[31] += frame[1] - pressure;
      }
    }
  }
  
  private final void applyMoveFlags(int[] actor, int[] other)
  {
    int kind = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    
    short[] frame = null;
    if (animFrames[kind][moveId][frameIndex][4] < 0) {
      return;
    }
    frame = frameData[kind][animFrames[kind][moveId][frameIndex][4]];
    // A blocked hit only reacts to 0x10, and deals no damage.
    if ((35 != moveId) && (36 != moveId) && (3 == other[6]))
    {
      if (0 != (frame[6] & 0x10))
      {
        other[9] = 0;
        other[7] = 15;
      }
    }
    else if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      if (49 == moveId) {
        actorStates[projectileActor][6] = 2;
      }
      int damage = frame[0];
      if (0 != (actor[42] & 2)) {
        damage += actorStates[groundFighter][13];
      }
      if (damage > 0)
      {
        other[25] -= (damage - other[26]) * 3;
        other[24] -= (damage - other[26]);
      }
      if (other[25] < 0) {
        other[25] = 0;
      }
      // Health cannot fall below 1% of [23] by integer division. A maximum of 250 gives a floor of
      // 2.
      if (other[24] < other[23] / 100) {
        other[24] = (other[23] / 100);
      }
      other[9] = 0;
      
      other[7] = 0;
      // Later checks overwrite [7], so the last matching flag wins. The pressure break, 0x1000,
      // 0xE0, 0x2000 and the push all override the earlier results.
      if (0 != (frame[6] & 0x100)) {
        other[7] = 7;
      }
      if (0 != (frame[6] & 0x200)) {
        other[7] = 8;
      }
      if (0 != (frame[6] & 0x400)) {
        other[7] = 5;
      }
      if (0 != (frame[6] & 0x800)) {
        other[7] = 6;
      }
      if (other[31] >= 600)
      {
        other[31] = 0;
        
        other[32] = 30;
        
        other[7] = 16;
      }
      if (0 != (frame[6] & 0x1000))
      {
        other[7] = 9;
        // A throw performed while holding away from the facing side swaps both fighters' facing.
        if ((-1 == actor[5]) && (0 != (actor[10] & 2)))
        {
          actor[5] = 1;
          
          other[5] = -1;
        }
        else if ((1 == actor[5]) && (0 != (actor[10] & 1)))
        {
          actor[5] = -1;
          
          other[5] = 1;
        }
        else if (4 == actor[10])
        {
          other[7] = 10;
        }
        else if (8 == actor[10])
        {
          other[7] = 11;
        }
        other[10] = actor[10];
      }
      if (0 != (frame[6] & 0xE0))
      {
        other[7] = 16;
        if (0 != (frame[6] & 0xC0)) {
          other[42] |= 0x8;
        }
        if (0 != (frame[6] & 0x80)) {
          other[42] |= 0x10;
        }
        if ((41 == moveId) || (42 == moveId))
        {
          actor[12] = -1;
          
          other[12] = -1;
          
          actorStates[projectileActor][6] = 2;
        }
      }
      if (0 != (frame[6] & 0x8))
      {
        clearStance(other);
        if (49 == moveId)
        {
          actor[12] = -1;
          
          other[12] = -1;
          
          actorStates[projectileActor][1] = 0;
          
          actorStates[projectileActor][6] = 2;
          
          actorStates[projectileActor][5] = 0;
        }
      }
      // Move kinds 0 to 7 map to moves 50 to 57. Any other kind falls back to move 12.
      if (0 != (frame[6] & 0x2000))
      {
        other[8] = 0;
        
        other[9] = 1;
        switch (actor[11])
        {
        case 0: 
          other[6] = 50;
          
          break;
        case 1: 
          other[6] = 51;
          
          break;
        case 2: 
          other[6] = 52;
          
          break;
        case 3: 
          other[6] = 53;
          
          break;
        case 4: 
          other[6] = 54;
          
          break;
        case 5: 
          other[6] = 55;
          
          break;
        case 6: 
          other[6] = 56;
          
          break;
        case 7: 
          other[6] = 57;
          
          break;
        default: 
          other[6] = 12;
        }
        other[7] = other[6];
        other[10] = 0;
      }
      // Result 16 pushes the victim 8 units away and turns it toward the actor. At equal x the
      // actor's own facing sets the push direction.
      if (other[7] == 16)
      {
        int push = actor[5];
        if (actor[0] < other[0])
        {
          push = 1;
          
          other[5] = -1;
        }
        else if (actor[0] > other[0])
        {
          push = -1;
          
          other[5] = 1;
        }
        other[22] = (8192 * push);
      }
      // Direction bits follow applyMovement: 1 moves left, 2 moves right.
      if (other[22] > 0) {
        other[10] = 2;
      } else if (other[22] < 0) {
        other[10] = 1;
      }
    }
    // This runs for blocked hits as well.
    actor[35] = (frame[5] + 1);
  }
  
  private final void knockBack(int[] actor, int[] other)
  {
    int facing = actor[5];
    if (37 == actor[6])
    {
      actor[7] = 39;
      
      actor[34] = 30;
    }
    else if (38 == actor[6])
    {
      actor[7] = 40;
      
      actor[34] = 20;
    }
    actor[9] = 0;
    other[10] = actor[10];
    
    actor[19] = 0;
    actor[20] = 0;
    other[7] = 12;
    other[9] = 0;
    other[32] = 0;
    if (0 != (other[42] & 2)) {
      attachCarrier();
    }
    // The victim is placed 12 units in front of the actor, at the same y.
    other[0] = (actor[0] + 12288 * facing);
    
    other[1] = actor[1];
  }
  
  private final void updatePosition(int[] actor, int[] other)
  {
    int velocity = 0;
    if (0 != (velocity = actor[22]))
    {
      int newX = actor[0] + velocity;
      
      int adjust = 0;
      // When the boundary clamps, both actors shift by the same amount, so their spacing is kept.
      if (0 != (adjust = boundaryAdjust(newX, actor)))
      {
        actor[0] = (newX + adjust);
        
        other[0] += adjust;
      }
      else
      {
        actor[0] = newX;
      }
    }
    // the push halves every step and stops when small
    int decay = velocity >> 1;
    
    int absDecay = decay >= 0 ? decay : -decay;
    if (absDecay < 512) {
      decay = 0;
    }
    actor[22] = decay;
  }
  
  private final void clearStance(int[] actor)
  {
    // With armIndex set and its [13] zero, the stance is left unchanged.
    if ((-1 != armIndex) && (0 == actorStates[armIndex][13])) {
      return;
    }
    if (0 != (actor[42] & 4))
    {
      actor[42] |= 0x28;
      
      actor[9] = 0;
      actor[7] = 16;
      
      actor[25] = 0;
      actorStates[leftActor][12] = 0;
      actorStates[rightActor][12] = 0;
    }
  }
  
  private final void applyAttackFlags(int slotA, int slotB)
  {
    int[] actor = actorStates[slotA];
    int[] other = actorStates[slotB];
    
    int kind = actor[11];
    int moveId = actor[6];
    int frameIndex = actor[8];
    if (animFrames[kind][moveId][frameIndex][4] < 0) {
      return;
    }
    if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      short stance = frameData[kind][animFrames[kind][moveId][frameIndex][4]][6];
      
      short flags = frameData[kind][animFrames[kind][moveId][frameIndex][4]][7];
      // Frames with no stance flags, or with throw flag 0x1000, trigger no sound or effect.
      if ((0 == stance) || (0 != (stance & 0x1000))) {
        return;
      }
      int targetSlot;
      // The target is whichever side does not share the actor's kind. If both share it, rightActor
      // is chosen.
      if (kind == actorStates[leftActor][11]) {
        targetSlot = rightActor;
      } else {
        targetSlot = leftActor;
      }
      if (0 != (flags & 0x1)) {
        queueAttack(1);
      } else if (0 != (flags & 0x2)) {
        queueAttack(0);
      }
      if (0 != (flags & 0x4)) {
        spawnEffect(16, targetSlot);
      } else if (0 != (flags & 0x8)) {
        spawnEffect(32, targetSlot);
      }
      if ((0 != (flags & 0x10)) || (0 != (flags & 0x20))) {
        setTrackIndex(1);
      }
    }
    else
    {
      // A blocked hit plays track 4.
      setTrackIndex(4);
    }
  }
  
  private final void spawnActor(short[] data)
  {
    // Data is kind, then x and y in whole units. If createEntry returns -1, nothing is spawned.
    int index = 0;
    short kind = data[index++];
    int slot;
    if (-1 != (slot = createEntry(102)))
    {
      actorStates[slot][0] = kind;
      
      actorStates[slot][1] = (data[index++] << 10);
      
      actorStates[slot][2] = (data[index++] << 10);
      
      actorStates[slot][3] = hitData[kind][0];
      
      actorStates[slot][4] = hitData[kind][1];
      
      actorStates[slot][7] = hitData[kind][2];
      
      actorStates[slot][8] = hitData[kind][3];
      
      actorStates[slot][9] = (hitData[kind][4] << 10);
      
      actorStates[slot][10] = (hitData[kind][5] << 10);
      
      actorStates[slot][11] = (hitData[kind][6] << 10);
      
      actorStates[slot][12] = (hitData[kind][7] << 10);
      
      actorStates[slot][13] = hitData[kind][8];
      
      actorStates[slot][14] = hitData[kind][9];
      
      actorStates[slot][15] = hitData[kind][10];
    }
  }
  
  private final void initActor(int slot)
  {
    this.actors.setKind(slot, 103);
    
    this.actors.setMask(slot, 31);
    
    this.actors.setScale(slot, 512);
    
    this.actors.setOrder(slot, 65536);
    
    actorStates[slot][4] = 0;
    actorStates[slot][5] = 0;
    actorStates[slot][6] = 0;
  }
  
  private final void advanceAnimation(int slot)
  {
    int[] state = actorStates[slot];
    
    int sprite = state[3];
    int anim = state[7];
    // Animation runs only with a sprite index of 0 or more and a positive [6]. A finished type 1
    // entry is released and skips the draw order update. Depth 40<<10 gives order 65576.
    if ((0 <= sprite) && (0 < state[6]))
    {
      state[5] += 1;
      if (this.sprites2[sprite].frameFinished(state[4], state[5]))
      {
        state[6] = 0;
        
        state[5] = 0;
        if (1 == anim)
        {
          releaseEntry(slot);
          return;
        }
        state[4] += 1;
      }
    }
    // draw order follows the depth coordinate
    this.actors.setOrder(slot, 65536 + (state[2] >> 10 & 0xFFFF));
  }
  
  private final void updateFighter2(int slot)
  {
    int[] state = actorStates[slot];
    
    int stateKind = state[7];
    // A type 1 entry stops reacting once [5] is nonzero.
    if ((0 != state[5]) && (1 == stateKind)) {
      return;
    }
    int[] strongest = actorStates[groundFighter];
    
    int hit = 0;
    // Both fighters are checked, so one entry can register hits from either side.
    if (checkAttackHit(slot, leftActor, rightActor)) {
      hit = 1;
    }
    if (checkAttackHit(slot, rightActor, leftActor)) {
      hit = 1;
    }
    if (hit != 0)
    {
      setTrackIndex(1);
      switch (stateKind)
      {
      case 1: 
        state[6] = 1;
        // Bit 2 of [16] takes priority over bit 1 when choosing state 1, 2 or 3.
        if ((state[16] & 0x2) != 0)
        {
          state[4] = 1;
        }
        else if ((state[16] & 0x1) != 0)
        {
          state[4] = 2;
        }
        else
        {
          state[4] = 3;
        }
        break;
      case 2: 
        state[6] = 1;
        state[4] -= 1;
        break;
      case 3: 
        state[6] = 1;
        state[7] = state[8];
        state[4] += 1;
        break;
      case 4: 
      case 5: 
        state[6] = 1;
        state[7] -= 1;
        state[4] += 1;
      }
    }
    if (checkThrowOverlap(strongest, state))
    {
      // The shift uses the overlap stored in [17] and [18] of this entry.
      int differX = state[17] >= 0 ? state[17] : -state[17];
      
      int differY = state[18] >= 0 ? state[18] : -state[18];
      // push out along the axis with the smaller overlap
      if (differX < differY) {
        strongest[0] += state[17];
      } else {
        strongest[1] += state[18];
      }
    }
  }
}
