import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener
{
//~ Instance/static variables ..................................................

    private DefJamFight engine;
	
	private final int canvasWidth;
	private final int viewHeight;
	
	private static int cameraX = 0;
	private static int camAnchor = 0;
	
	private static int cameraY = 0;
	private static int viewAnchor = 0;

	private static int tileIndex = 0;
    private static int pageY = 0;

    private static byte [][] background;

    private static int stage;
    private static int round;
    
    private static int fightMode = 1;
    
    private int actorHealth = 100;

    private String []STR;

    private static byte frameData [][][][] = new byte[5][58][][];

    private Image portrait;
    private Image spriteSheet;
    private Graphics backBuffer;

    private static int stats [][][][] = new int[2][3][5][3];
	private static byte frameData3 [][][] = new byte[5][][];

    private boolean busy = false;
    private boolean fullHealth = false;

    private static int mpplayerStatus;

    private int frameCount = 0;
    
    public int buttonY = 189;
    
    private static int keyMatrix;
    
    public SlotList actors;
	
    private static int actorStates[][] = null;
    private static int actState = -1;
    private static int actLeft = -1;
    private static int actRight = -1;
    private static int actView = -1;
    private static int actAlt = -1;
    private static int actArm = -1;

    private boolean hasSave;

    private int leftFighter;
    private int rightFighter;

    private int [] tmpValues;

    private static int lastTick;
    private static int elapsedTick;
    private static int frameDelay;
    private static int frameLimit;

    private static int pendingAction = 0;
    private static int pendingArgument = 0;

    private static boolean wakeflag = true;

    private static int pendingEntry = -1;
    private static int focusedEntry = -1;

    private int armUsageBits;
	
	private final void scrollCamera(int counter) {
		int offset2,offset1;				
        camAnchor = cameraX;

        viewAnchor = cameraY;
        if(background[0].length * 16> 176 ) {
	        offset1=getOffsetX(actLeft);
			offset2=getOffsetX(actRight);
			
			// Offsets are signed distances past the edge margins, negative on the left. If both
			// fighters are out on the same side, the camera takes the larger signed value. If they
			// are out on opposite sides, it does not move horizontally.
			if(offset1 * offset2 > 0) {
				cameraX += offset1 >= offset2 ? offset1 : offset2;
			} else if(offset1 * offset2 == 0){
				// Tries the left fighter's correction, halving it (12, 6, 3, 1) until the move no
				// longer pushes the right fighter out on the other side. Each rejected try
				// restores camAnchor, and reaching 0 leaves the camera unmoved. getOffsetX reads
				// cameraX, so cameraX must be changed before that check.
				for (; offset1 != 0; offset1 /= 2) {
					cameraX += offset1;
					if(offset1*getOffsetX(actRight)>=0) break;
					cameraX = camAnchor;
				}
				for (; offset2 != 0; offset2 /= 2) {
					cameraX += offset2;
					if(offset2*getOffsetX(actLeft)>=0) break;
					cameraX = camAnchor;
				}
			}
	        if (cameraX < 0) {
	            cameraX = 0;
	        }
	        // Keeps the view inside the stage. For a 20-tile (320 px) stage, cameraX stays within
	        // 0..143.
	        if (cameraX >= background[0].length * 16 - 176) {
	            cameraX = background[0].length * 16 - 176 - 1;
	        }
        }
        
        offset1=getOffsetY(actLeft);
		offset2=getOffsetY(actRight);
				
		// Uses the halving search unless both fighters are out the same way. In that case it takes
		// the smaller signed value.
		if(offset1 * offset2 <= 0)
		{	
			for (; offset1 != 0; offset1 /= 2) {
				cameraY += offset1;
				if((offset1*getOffsetY(actRight))>=0) break;
				cameraY = viewAnchor;
			}
			for (; offset2 != 0; offset2 /= 2) {
				cameraY += offset2;
				if((offset2*getOffsetY(actLeft))>=0) break;
				cameraY = viewAnchor;
			}
		} else {
			cameraY += offset1 >= offset2 ? offset2 : offset1;
		}
		offset1 =  (cameraY - viewAnchor);
         
		// limit the vertical scroll speed
		if(( offset1 < 0 ? -offset1 : offset1  ) > 5) {
			// Caps the vertical move at 5 pixels per call, so a wanted jump from 0 to -12 becomes
			// -5.
			if(cameraY > viewAnchor) {
				cameraY = viewAnchor + 5;
			} else {
				cameraY = viewAnchor - 5;
			}
		}
        
        // These three clamps run in this order, so the last one (view bottom at 145 or more) wins
        // whenever they conflict.
        if( cameraY  > 0) {
			cameraY = 0;
		}
        
        offset2 = 187 - actorStates[actView][12];
		if( cameraY  < offset2 - 160) {
			cameraY = offset2 - 160; 
		}
			
        if( cameraY + viewHeight < 145) {
			cameraY = 145 - viewHeight;
		}        
        
        // The back buffer is a ring canvasWidth pixels wide. tileIndex is where the view's left
        // edge falls, counted back from the ring's end, in 1..canvasWidth. For example,
        // canvasWidth 192 and cameraX 200 give 192 - 8 = 184. A negative cameraX counts as 0.
        tileIndex = canvasWidth - (cameraX < 0? 0 : cameraX) % canvasWidth;
        pageY = -cameraY;

        // redraw the tile column that scrolled into view
		if(background[0].length * 16 >= 176 && cameraX/16 != camAnchor/16) {
			int column = cameraX < 0 ?- cameraX : cameraX;
			if(cameraX - camAnchor > 0) {
				// Moving right, the new column is the one at world x cameraX + 176. Its ring slot
				// is ((canvasWidth + 176 - tileIndex) % canvasWidth) / 16.
				offset1 = (canvasWidth + (176 - tileIndex)) % canvasWidth/16;
				
				// The row count rounds viewHeight up to whole tiles, so 150 gives 10 rows.
				for (int y = 0; y < (viewHeight/16 + (viewHeight % 16 > 0 ? 1 : 0));y++) {
	            	// Tile ids index a tileset 12 tiles wide, so id 29 is column 5, row 2.
	            	int tileX=background[y][(column+176)/16]%12;
	            	int tileY=background[y][(column + 176)/16]/12;            	
	            	drawClippedImage(backBuffer,portrait, offset1*16,y*16, tileX *16,tileY*16, 16,16);
	            }
			} else {
				offset1= (canvasWidth - tileIndex)/16;
				
				for (int y = 0; y < (viewHeight/16 + (viewHeight % 16 > 0 ? 1 : 0));y++) {
	            	int tileX=background[y][column/16]%12;
	            	int tileY=background[y][column/16]/12;            	
	            	drawClippedImage(backBuffer,portrait, offset1*16,y*16, tileX *16,tileY*16, 16,16);
	            }
			}
		}
	}         
	
	private final int getOffsetX(int actorId) {
		int heroOne = 0;		
		int pos;
        if ( actorId != -1) {
				// Positions are fixed point with 10 fraction bits, so >> 10 gives pixels.
				pos = actorStates[actorId][0]>>10;
				// Distance past a 22-pixel margin (16 + 6) inside either view edge: negative on
				// the left, 0 inside. For example, cameraX 100 and pos 110 give -12.
				heroOne = pos < cameraX + 16 + 6 ? pos - (cameraX + 16 + 6) : (pos > cameraX + 176 - (16 + 6)? pos - (cameraX + 176 - (16 + 6)) : 0);
		}
		
		return heroOne;
	}      
	
	private final int getOffsetY(int actorId) {
		int heroOne = 0;
		if (actorId != -1) {
			int yPos = actorStates[actorId][1] >> 10;
			int heroTwoYPos;
            // Needs both actLeft and actRight set, because the other fighter is read without a -1
            // check.
            if ( actorId == actLeft) {
				heroTwoYPos = actorStates[actRight][1] >> 10;
			} else {
				heroTwoYPos = actorStates[actLeft][1] >> 10;
			}
			
			// offs is minus the vertical gap between the fighters, so the allowed band rises by
			// that gap.
			int offs = yPos - heroTwoYPos >=0 ?heroTwoYPos-yPos: yPos-heroTwoYPos;
			// Signed distance of the actor's y plus actView's [12] outside a 6-pixel screen band
			// (165..171, shifted by offs and cameraY).
			heroOne = (yPos + actorStates[actView][12] )< 165 + offs - cameraY ?
											(165 + offs - cameraY - (yPos + actorStates[actView][12])) : 
												( ( yPos + actorStates[actView][12] ) > 171 + offs - cameraY ?
														( 171 + offs - cameraY - ( yPos + actorStates[actView][12] ) ) : 0);			
					
		}
		return heroOne;
	}    

	private final void drawBackground(Graphics g, int actorId) {

        int offsetY = (actorStates[actorId][12] + actorStates[actorId][9]);
        
        if (actorStates[actorId][6] > 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // Margin that centres a narrow stage: 8 tiles (128 px) give 24, so the clip is x 24,
            // width 128. The fill stays below the 42-pixel HUD, and the old clip is restored so
            // the HUD is not cut.
            int widthDiff = (176 - background[0].length * 16) >> 1;
            
            g.setClip(widthDiff, 42, 176 - (widthDiff << 1), viewHeight);
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillRect(0, offsetY, 176, actorStates[actorId][13]);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else if (actorStates[actorId][5] != 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            int widthDiff = (176 - background[0].length * 16) >> 1;
            
            g.setClip(widthDiff, 42, 176 - (widthDiff << 1), viewHeight);
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, offsetY, 176, actorStates[actView][13]);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
            // first, clear..

            g.setColor(0, 0, 0);
            g.fillRect(0, 42, 176, 162);

            // The visible strip may wrap past the ring's end, and then it is drawn in two pieces.
            // The ring from 0 is placed tileIndex pixels in, and the ring's last tileIndex pixels
            // go at the left edge. When tileIndex is 176 or more, one piece covers the view.
            if (176 - tileIndex > 0) {
                drawClippedImage(g, spriteSheet, actorStates[actorId][8] + tileIndex, offsetY, 0, pageY,
                                   176, actorStates[actorId][13]);
                drawClippedImage(g, spriteSheet, actorStates[actorId][8], offsetY, canvasWidth - tileIndex, pageY,
                                   tileIndex, actorStates[actorId][13]);
            } else {
                drawClippedImage(g, spriteSheet, actorStates[actorId][8], offsetY, canvasWidth - tileIndex, pageY,
                				176, actorStates[actorId][13]);
            }
        }

        drawHud(g, actorId);
    }

    private final void drawHud(Graphics g, int actorId) {
        int[] actor = actorStates[actorId];
        // actor[7] asks for the full HUD frame and is cleared at the end, so later calls redraw
        // only the bars.
        int fullRedraw = actor[7];
        int healthPercLeft = actor[0];
        int timer = actor[2];

        int fm = (-1 != actAlt) ? 1 : 0;

        // first, clear..
        
        if (fullRedraw != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 42);
            
            if (-1 == actArm) {
	            // Divides by 10, so 12345 shows as 1234.
	            int maxStage = stats[fm][stage][0][0] * 100 / 1000;

	            String str =  STR[97] + formatNumber(maxStage, 4);
    	        drawCenteredString(g, str, 2);
            }
            
            int ndx;
            
            ndx = actorStates[actLeft][11];
            drawStringAt(g, STR[83 + ndx], 2, 14);
            ndx = actorStates[actRight][11];
            drawStringAt(g, STR[83 + ndx], 174 - measureString(STR[83 + ndx]), 14);
        }
        
        boolean firstRound = ((fullRedraw > 0) || ((healthPercLeft * 1000 % 100 == 0) ? true : false));
        
        if (firstRound) {
	        if (fullRedraw == 0) {
	            g.setColor(0, 0, 0);
	            g.fillRect(70, 28, 36, 9);
	        }
	
	        int percentageStats = healthPercLeft * 100 / 1000;
	        drawCenteredString(g, formatNumber(percentageStats, 4), 28);
        }
        
        if (fullRedraw > 0) {
        
	        // bg color
    	    g.setColor(0xE4, 0xD7, 0xB5);
    	    g.fillRect(2, 26, 64, 8);
        	g.fillRect(110, 26, 64, 8);
    	    g.fillRect(2, 34, 42, 6);
	        g.fillRect(132, 34, 42, 6);
        }
        
        // preparing drawing the HUD
        
        g.setColor(105, 99, 82);

        // The empty tracks repaint every call, erasing last frame's fills.
        g.fillRect(4, 28, 60, 4);
        g.fillRect(112, 28, 60, 4);
        g.fillRect(4, 34, 38, 4);
        g.fillRect(134, 34, 38, 4);
        
        // Pins only the left fighter's two health values to its maximum.
        if (fullHealth) {
            actorStates[actLeft][24] = actorStates[actLeft][23];
            actorStates[actLeft][25] = actorStates[actLeft][23];
        }
        
        // draw left fighter's bars
        
        int actorHp = actorStates[actLeft][24];
        int actorMaxHp = actorStates[actLeft][23];
        int actorCurrentHp = actorStates[actLeft][25];

        int actorSpecial = actorStates[actLeft][27];

        // Below one eighth of maximum, the bar turns red and cycles three shades, two ticks each.
        // Draw order matters: first the [24] bar, then the previous value from actor[3] in white,
        // then the current [25] value on top. The white part therefore shows only what was lost
        // since the last draw. actorMaxHp must be nonzero.
        if (actorCurrentHp < (actorMaxHp >> 3)) {
            g.setColor(149, 78, 78);
            g.fillRect(4, 28, 60 * actorHp / actorMaxHp, 4);

            if (actor[3] != actorStates[actLeft][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(4, 28, 60 * actor[3] / actorMaxHp, 4);
            }
            
            if (timer % 6 < 2) {
                g.setColor(203, 87, 87);
            } else if (timer % 6 < 4) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(245, 118, 118);
            }
            g.fillRect(4, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        } else {
            g.setColor(85, 164, 107);        	
            g.fillRect(4, 28, 60 * actorHp / actorMaxHp, 4);

            if (actor[3] != actorStates[actLeft][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(4, 28, 60 * actor[3] / actorMaxHp, 4);
            }
            
            g.setColor(91, 233, 131);
            
            g.fillRect(4, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        }


        // A full special meter (100) flashes white for two ticks out of every four.
        if ((actorSpecial >= 100) && ((timer % 4) >= 2)) {
            g.setColor(0xFF, 0xFF, 0xFF);
        } else {
            g.setColor(255, 228, 0);
        }

        g.fillRect(4, 34, 38 * actorSpecial / 100, 4);

        // draw right fighter's bars

        actorHp = actorStates[actRight][24];
        actorMaxHp = actorStates[actRight][23];
        actorCurrentHp = actorStates[actRight][25];

        actorSpecial = actorStates[actRight][27];

        if (actorCurrentHp < (actorMaxHp >> 3)) {
            g.setColor(149, 78, 78);
            // Right bars end at x 172, mirroring the left ones that start at 4. A full 60-pixel
            // bar starts at 112.
            g.fillRect(174 - (60 * actorHp / actorMaxHp) - 2, 28, 60 * actorHp / actorMaxHp, 4);

            if (actor[4] != actorStates[actRight][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(174 - (60 * actor[4] / actorMaxHp) - 2, 28, 60 * actor[4] / actorMaxHp, 4);
            }
            
            if (timer % 6 < 2) {
                g.setColor(203, 87, 87);
            } else if (timer % 6 < 4) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(245, 118, 118);
            }
            g.fillRect(174 - (60 * actorCurrentHp / actorMaxHp) - 2, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        } else {
            g.setColor(85, 164, 107);
            g.fillRect(174 - (60 * actorHp / actorMaxHp) - 2, 28, 60 * actorHp / actorMaxHp, 4);

            if (actor[4] != actorStates[actRight][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(174 - (60 * actor[4] / actorMaxHp) - 2, 28, 60 * actor[4] / actorMaxHp, 4);
            }

            g.setColor(91, 233, 131);

            g.fillRect(174 - (60 * actorCurrentHp / actorMaxHp) - 2, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        }

        if ((actorSpecial >= 100) && ((timer % 4) >= 2)) {
            g.setColor(0xFF, 0xFF, 0xFF);
        } else {
            g.setColor(255, 228, 0);
        }
        g.fillRect(174 - (38 * actorSpecial / 100) - 2, 34, 38 * actorSpecial / 100, 4);

        // Stores this frame's health so the next white segment shows only new damage.
        actor[3] = actorStates[actLeft][25];
        actor[4] = actorStates[actRight][25];
        
        actor[7] = 0;
    }

    //
    // main menu -------------------------------------------
    //

    private final void enterFightState(int x) {

		actors.setData(x, 54);
        actors.setSlot(x, 15);
        
		actors.setMask(x, 0);
		actors.setPriorityKey(x, 0);

		actorStates[x][0] = 0; // current option

        actorHealth = 100;
        
		actorStates[actState][1] = 54;
		
		setEntryValue(x, 2, 1);
		
		keyMatrix = 0;
	}

    private final void handleMenuKeys(int x) {
		if (actorStates[actState][1] == 54) {
	        if ((keyMatrix & 0x84) != 0) 
			{
	            // Adding 4 modulo 5 steps up with wrap-around, so option 0 goes to 4.
	            actorStates[x][0] = (actorStates[x][0] - 1 + 6 - 1) % 5;
				return;
			} else 
				if ( (keyMatrix & 0x2008)!= 0)
				{
				    actorStates[x][0] = (actorStates[x][0] + 1) % 5;
					return;
				} else
					if ( (keyMatrix & 0x20410)!= 0)
					{
						setTrackIndex(1);
						switch(actorStates[x][0]) {
							case 0:
								// Option 0 and the back key leave the menu the same way; keep them
								// in step.
								SlotList.cancelled = true;
								setEntryValue(x, 1, 2); 
								actorHealth = 100;
								actorStates[actView][7] = 1;
								actorStates[actState][1] = 52;
								
								releaseEntry(x);
								break;
							case 1:
								wakeflag = !wakeflag;
								break;
							case 2:								
								if( 0 == fightMode) {
									fightMode = 1;
								} else {  
									fightMode = 0;
								}
								initLevelFlags(fightMode);
								break;	
							case 3:
								hasSave = true;
								// Option 3 opens a 9-page text view (STR[137]..STR[145]). Option 4
								// opens the confirm screen without pages.
								actorStates[x][6] = 9;
								actors.setSlot(x, 17);
								actorStates[actState][1] = 55;
								break;
							case 4:
								setTrackIndex(4);
								actors.setSlot(x, 17);
								actorStates[actState][1] = 55;
								break;	
							default:
								break;
						}
						return;
					} else		
					if ((0 != (keyMatrix & 0x40000))) 
					{
						SlotList.cancelled = true;
						setEntryValue(x, 1, 2);
					    actorHealth = 100;
					    actorStates[actView][7] = 1;
						actorStates[actState][1] = 52;
						releaseEntry(x);
						return;	
					}
		} else if (actorStates[actState][1] == 55) {
			if( hasSave) {
				if ( ( keyMatrix & 0x40000) != 0)
				{
					setTrackIndex(4);
					actors.setSlot(x, 15);
					actorStates[actState][1] = 54;
					hasSave = false;
					return;
				} else
				if ( ( keyMatrix & 0x201) != 0)
				{
					actorStates[x][4]--;
					if(actorStates[x][4] < 0) {
						actorStates[x][4] = 0;
						return;
					}
				} else
				if ( ( keyMatrix & 0x802)!= 0)
				{
					actorStates[x][4]++;
					if(actorStates[x][4] >= actorStates[x][6]) {
						actorStates[x][4] = actorStates[x][6] - 1;
						return;
					}
				}
			} else {
				if ( ( keyMatrix & 0x20410)!= 0)
				{	
					setTrackIndex(1);
					createAndSelect(actView, 9);
					int c;
					// The next entry is fetched before the current one is released, so the walk
					// survives the release.
					for( int b = actors.head(); actors.isValid(b);  b = c) {
						c = actors.nextOf(b);
						if(actors.hasMask(b,3067,true))
							releaseEntry(b);						
					} 
					setEntryValue(x, 1, 2);
					releaseEntry( x );		
					return;
				} else
				if ((0 != (keyMatrix & 0x40000))) 
				{
					setTrackIndex(4);
					actors.setSlot(x, 15);
					actorStates[actState][1] = 54;
					return;	
				}
			}			
		
		} else {
			// In any other menu state, confirm ends the MIDlet and back returns to the options
			// menu.
			if ( ( keyMatrix & 0x20410) != 0)
			{
				((MIDlet) engine).notifyDestroyed();
                return;
			}
			if ( 0 != (keyMatrix & 0x40000)) 
			{
				setTrackIndex(4);
				actors.setSlot(x, 15);
				actorStates[actState][1] = 54;
			}
		}
	}
	
	private final void drawOptionsMenu(Graphics g, int x) {
        int[] opt;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 204);

		int yOff = 27;
        
        g.setColor(239, 231, 189);
		g.drawRect(6, 8, 176 - 12, 204 - 54);
        g.drawRect(7, 9, 176 - 12 - 2, 204 - 54 - 2);

        opt = actorStates[x];

        int cOpt = opt[0];

        // The highlight must stay in step with the text rows, which start at 27 and are 25 pixels
        // apart.
        yOff += cOpt * 25;
        
        drawGradientBar(g, yOff);
        
        String str = STR[58];
        drawCenteredString(g, str, 27);
		
		str = STR[48] + (wakeflag ? STR[49]: STR[50]);
        drawCenteredString(g, str, 52);		

        drawCenteredString(g, STR[ 59 + fightMode ], 77);		

		drawCenteredString(g, STR[ 61 ], 102);
        
        drawCenteredString(g, STR[ 62 ], 127);
    }
	

    private final void drawSubMenu(Graphics g, int x) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 204);

		if(hasSave) {
			String str = STR[56];
			
			drawCenteredString(g, str, 8);

			// Arrows show only when there is a page in that direction. [2] nudges them sideways.
			if (actorStates[x][4] > 0) {
				str = STR[120];
				drawStringAt(g, str, 12 + actorStates[x][2], 8);
			}
			if (actorStates[x][4] < actorStates[x][6] - 1) {
				str = STR[121];
				int w = measureString(str);
				drawStringAt(g, str, 176 - w - 12 - actorStates[x][2], 8);
			}

			str = STR[ 137 + actorStates[x][4] ];

			drawWrappedText(g, str, 15, 39, 145, false);
		} else {
			String str = STR[63];
			drawCenteredString(g, str, 65);
			
			str = STR[64];
			drawCenteredString(g, str, 93);
		}
	}
	
    private final void startChapter(int x) {
		actors.setData(x, 63);
        actors.setSlot(x, 19);
		actors.setMask(x, 0);
		actors.setPriorityKey(x, 0);

		leftFighter = 1;
		rightFighter = -1;

		actorStates[x][5] = 0; // animation delay
		actorStates[x][4] = 25; // animation
		actorStates[x][2] = 0; // image scroll
		actorStates[x][8] = 0; // selection confirmed

        actorHealth = 100;
		
		actorStates[actState][1] = 63;
		
		ResourceLoader.load("/ch"+leftFighter+".res", 5);
			
	}

    private final void handleChapterSelect(int x) {

		// Records the fighter before this call's keys, so a change triggers a reload below.
		actorStates[x][3] = leftFighter;

        if (actorStates[x][8] == 1) {

            // After confirming, waits two more calls before moving on.
            if (actorStates[x][9] >= 2) {

                if (-1 != actAlt) {
                    if (0 == actorStates[actAlt][1]) {
                        shuffleTeams(x);
                    }
                    createAndSelect(x, 26);
                    return;
                }

                actors.setData(x, 64);
                return;
            } else {
                
                actorStates[x][9] += 1;
            }
        } else if (( keyMatrix & 0x201) != 0)
		{
			leftFighter--;
        } else if (( keyMatrix & 0x802)!= 0) 
		{
			leftFighter++;
		} else if (( keyMatrix & 0x20410)!= 0 ) 
									{                	

            // While busy, only fighter 1 can be chosen. Otherwise a fighter needs fullHealth or
            // its bit in armUsageBits.
            if (!busy || 1 == leftFighter) {
                if (fullHealth || (!fullHealth && 1 == ((armUsageBits >> leftFighter) & 1))) {
			// The opponent defaults to whichever of fighters 1 and 2 was not taken.
			if( 1 == leftFighter) {
				rightFighter = 2;
			} else {
				rightFighter = 1;
			}					
                actorStates[x][8] = 1;
                actorStates[x][9] = 0;
                }
            }
			
        }  else if (( keyMatrix & 0x40000)!= 0) {
			createAndSelect(x, 35);
			return;
		}
		// Wraps to 0..4. This must run before the armUsageBits shift below.
		if( leftFighter < 0) leftFighter = 4;
			else if ( leftFighter > 4) leftFighter = 0;
		 					
		if( busy) {
			if( leftFighter != 1) {
				// 66 marks the shown fighter as locked and 63 as selectable.
				actorStates[actState][1] = 66;
			} else {			
				actorStates[actState][1] = 63;
			}
		} else if (!fullHealth && (0 == ((armUsageBits >> leftFighter) & 1))) {
			actorStates[actState][1] = 66;
		} else {			
			actorStates[actState][1] = 63;
		}						

		// select
		
        if (leftFighter != actorStates[x][3]) {
			ResourceLoader.load("/ch"+leftFighter+".res", 5);
			
			actorStates[x][2] = 0;
        } else if ((0 == actorStates[x][2]) && (null != ResourceLoader.getCurrent())) {
            actorStates[x][5] = 0; // animation delay
            actorStates[x][4] = 25; // animation
            actorStates[x][2] = 1; // image scroll
        } else {
			advanceAnimation2(x);
		}
	}			

    
    private final void startVersusSelect(int x) {
		actors.setData(x, 65);
        actors.setSlot(x, 19);
		actors.setMask(x, 0);
		actors.setPriorityKey(x, 65536);

		actorStates[x][5] = 0; // animation delay
		actorStates[x][4] = 25; // animation
		actorStates[x][2] = 0; // image scroll
		actorStates[x][8] = 0; // selection confirmed
		
		actorStates[actState][1] = 65;
		
		ResourceLoader.load("/ch"+rightFighter+".res", 5);
			
	}

    private final void handleVersusSelect(int x) {

		actorStates[x][3] = rightFighter;

        if (actorStates[x][8] == 1) {

            if (actorStates[x][9] >= 2) {

                if (-1 != actArm) {

					// A fight starts with stage, round and pending action reset and both fighter
					// entries created.
					stage = 0;
					round = 0;
					pendingAction = 0;
                    actLeft = createEntry(1);
					actRight = createEntry(3);
									
					actorStates[actLeft][11] = leftFighter;
					actorStates[actRight][11] = rightFighter;

					prepareActor(actLeft);
					prepareActor(actRight);

					createAndSelect(x, 49);
					return;
                }

                createAndSelect(x, 68);
                return;

            } else {

                actorStates[x][9] += 1;

            }
		} else if (( keyMatrix & 0x201) != 0)
		{
			rightFighter--;
        } else if (( keyMatrix & 0x802)!= 0) 
		{						
			rightFighter++;
		} else if (( keyMatrix & 0x20410)!= 0 ) 
									{                	

            if (!busy || 2 == rightFighter) {
                // The right fighter must differ from the left unless fullHealth is set. While
                // busy, only fighter 2 can be chosen.
                if (fullHealth || (!fullHealth && rightFighter != leftFighter && 1 == ((armUsageBits >> rightFighter) & 1))) {
                actorStates[x][8] = 1;
                actorStates[x][9] = 0;
                }
            }
        }else if (( keyMatrix & 0x40000)!= 0)
		{
			actors.setData(x, 62);
			return;
		}
		if( rightFighter < 0) rightFighter = 4;
			else if ( rightFighter > 4) rightFighter = 0;
		
		if( busy) {
			if( rightFighter != 2) {
				actorStates[actState][1] = 67;
			} else {			
				actorStates[actState][1] = 65;
			}
		} else if (!fullHealth && ((0 == ((armUsageBits >> rightFighter) & 1)) || (rightFighter == leftFighter)) ) {
			actorStates[actState][1] = 67;
		} else {			
			actorStates[actState][1] = 65;
		}						

		// select
		
        if (rightFighter != actorStates[x][3]) {
			
			ResourceLoader.load("/ch"+rightFighter+".res", 5);
			
			actorStates[x][2] = 0;
        } else if ((0 == actorStates[x][2]) && (null != ResourceLoader.getCurrent())) {
            actorStates[x][5] = 0; // animation delay
            actorStates[x][4] = 25; // animation
            actorStates[x][2] = 1; // image scroll
        } else {
			advanceAnimation2(x);
		}
	}			
    

    private final void advanceAnimation2(int x) {
        int idx;
		int p = actorStates[x][4];
		
        if (actors.getData(x) == 63) {
            idx = leftFighter;
        } else if (actors.getData(x) == 65) {
            idx = rightFighter;
        } else {
            return;
        }
                
        actorStates[x][5] += 1;
        
        // Sequence 25 plays once, then 30 once, then 0 loops. Any other sequence restarts itself.
        if (actorStates[x][5] >= frameData[idx][p].length) {
            actorStates[x][5] = 0;

            if (p == 25) {
                actorStates[x][4] = 30;
            } else if (p == 30) {
                actorStates[x][4] = 0;
            }
        }
        
        actorStates[x][6] += 1;
        if ((actorStates[x][6] % 2) == 0) {
            // Every second call, [7] toggles between 0 and 5.
            actorStates[x][7] = (actorStates[x][7] + 5) % 10; 
            actorStates[x][6] = 0;
        }
    }

    
}
