import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener
{
	private DefJamFight engine;
	private static int posIntroCWN = 0;
	private static int intro = 0;
	private static int levelID = 0;
	private static int timeFrames = 0;
	private static int menuCount;
	private static int startStage;
	private static int mode = 1;
	private int imgOffset = 100;
	private String[] lang;
	private Image cenario;
	private Image mane_char;
	private SpriteData[] sprites = new SpriteData[4];
	private static int[][][][] char_location = new int[2][3][5][3];
	private static int[] bonusLogo = new int[3];
	private static byte[][][] bit_map = new byte[5][][];
	private boolean loaded = false;
	private static int key_pressed;
	private static int none;
	private static int teamCont;
	private int team;
	private static int mov_char;
	private static int flag_mov_char;
	private static int magic_counter;
	private static int wave_count;
	private static int wave_count_aux;
	private static int index_char;
	private static int index_flag;
	private static int bonus;
	private static int index_emy;
	private static int flag_mov_emy;
	private static int flag_mov_emy2;
	private static int count;
	private static int control_op;
	private static int control_flag;
	public SlotList P0;
	private static int[][] characters = (int[][]) null;
	private static int player1 = -1;
	private static int player2 = -1;
	private static int maxExperience = -1;
	private boolean fundo;
	private SpriteData seta2;
	public boolean QuiteAlert;
	private boolean selec;
	private boolean bloqSimLicenc;
	public boolean selecao;
	public static int totalmoves = 0;
	private static int control = 0;
	private static boolean sel_char1 = true;
	public boolean set_record;
	public static boolean game = false;

	private final void updateBoard(int modo)
	{
		this.P0.setData(modo, 32);
		this.P0.setSlot(modo, 8);
		this.P0.setMask(modo, 0);
		this.P0.setPriorityKey(modo, 0);

		this.imgOffset = 100;

		this.characters[player1][1] = 32;

		// Both fields are preset to -1. If J1order does not run or leaves them at -1, the entry
		// quits.
		this.characters[modo][0] = (-1);
		this.characters[modo][1] = (-1);
		if ((player2 != -1) && (this.characters[player2][1] == 4) && (menuCount >= 1)) {
			J1order(modo);

			savechar();
		}

		if ((this.characters[modo][0] == -1) && (this.characters[modo][1] == -1)) {
			setTransition(modo, 1, 2);
			// Player 1's state becomes 87 with a second player and 86 without one.
			if (player2 != -1)
				this.characters[player1][1] = 87;
			else {
				this.characters[player1][1] = 86;
			}
			quit(modo);
		} else {
			savechar();
		}
	}

	private final void loadMap(int entryId)
	{
		if ((key_pressed & 0x20410) != 0) {
			setTrackIndex(1);
			setTransition(entryId, 1, 2);
			if (-1 != player2)
				this.characters[player1][1] = 87;
			else {
				this.characters[player1][1] = 86;
			}
			quit(entryId);
		}
	}

	private final void drawMap(Graphics g, int entryId)
	{
		// The screen is 176 by 204. It is cleared to black before the background is tiled.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.lang[99], 6);
		drawFighterCard(g, entryId, 0, 24, 176, 118);
	}

	private final void loadFont(int font)
	{
		this.P0.setData(font, 34);
		this.P0.setSlot(font, 9);
		this.P0.setMask(font, 0);
		this.P0.setPriorityKey(font, 0);

		// The selection starts on the middle of three entries, with the slide-in offsets matching
		// those used in setImg.
		this.characters[font][0] = 1;
		this.characters[font][1] = 1;
		this.characters[font][2] = 0;
		this.characters[font][3] = -88;
		this.characters[font][4] = 176;
		this.imgOffset = 100;

		this.characters[player1][1] = 34;
	}

	private final void setImg(int font)
	{
		this.characters[font][1] = this.characters[font][0];
		if ((key_pressed & 0x84) != 0) {
			// Adding 3 before % keeps the index from going negative, since Java's % takes the sign
			// of the dividend. For example, 0 moves to 2.
			this.characters[font][0] = ((this.characters[font][0] - 1 + 3) % 3);
		} else if ((key_pressed & 0x2008) != 0) {
			this.characters[font][0] = ((this.characters[font][0] + 1) % 3);
		} else if ((key_pressed & 0x20410) != 0) {
			setTrackIndex(1);
			menuCount = this.characters[font][0];
			// the starting stage depends on the chosen entry and on whether a second player is present
			if (player2 != -1) {
				switch (this.characters[font][0]) {
				case 0:
					startStage = 0;
					break;
				case 1:
					startStage = 3;
					break;
				case 2:
					startStage = 5;
					break;
				}
			} else {
				switch (this.characters[font][0]) {
				case 0:
					startStage = 0;
					break;
				case 1:
					startStage = 4;
					break;
				case 2:
					startStage = 8;
					break;
				}
			}
			updateEntry(font, 37);
			return;
		} else if ((key_pressed & 0x40000) != 0) {
			setTrackIndex(4);
			updateEntry(font, 19);
			return;
		}
		// When the selection changes, the halves restart their slide. The left half starts 88 px
		// left of its centred spot, and the right half starts at x 176, off screen.
		if (this.characters[font][1] != this.characters[font][0]) {
			this.characters[font][2] = 0;
			this.characters[font][3] = -88;
			this.characters[font][4] = 176;
		}
		stepStateMachine(font, 2, 4, 3, 5);
	}

	private final void initCharSelect(Graphics g, int modo)
	{
		int y = 56;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawShakingCursor(g, modo, 5);

		for (int i = 0; i < 3; i++) {
			if (i == this.characters[modo][0]) {
				this.seta2.drawSequence(g, 0, 30, y - 6);
			}
			// While [2] is not 3, the label is drawn as two halves at the offsets in [3] and [4].
			// Otherwise it is drawn whole and centred. (176 - tam) >> 1 centres it; for example,
			// tam 60 gives x 58.
			if ((i == this.characters[modo][0]) && (this.characters[modo][2] != 3)) {
				int tam = measureString(this.lang[35 + i]);
				drawStringPart(g, this.lang[35 + i], this.characters[modo][3] + (176 - tam >> 1), y, 0, 0, tam >> 1, 9);

				drawStringPart(g, this.lang[35 + i], this.characters[modo][4], y, tam >> 1, 0, tam >> 1, 9);
			}
			else {
				drawCenteredString(g, this.lang[35 + i], y);
			}
			y += 20;
		}
	}

	private final void initLoadGame(int font)
	{
		this.P0.setData(font, 36);
		this.P0.setSlot(font, 1);
		this.P0.setMask(font, 0);
		this.P0.setPriorityKey(font, 0);

		this.characters[player1][1] = 36;
		setTransition(font, 2, 1);
	}

	private final void updateLoadGame(int font)
	{
		// Each call runs one loading step and then advances control. An exception leaves control
		// unchanged, so the same step runs again on the next call. Case 2 never increments
		// control, so it repeats until the entry changes.
		try {
			switch (control) {
			case 0:
				prepareLoading();
				loadTrack(1);
				// The shift binds looser than the subtraction, so this moves totalmoves halfway
				// toward 10000: from 0 it becomes 5000, and from 4000 it becomes 7000.
				totalmoves += 10000 - totalmoves >> 1;
				control++;
				break;
			case 1:
				loadGameResources();
				totalmoves = 10000;
				control++;
				break;
			case 2:
				finishLoading();
				setTransition(font, 1, 2);
				updateEntry(font, 37);
				break;
			}
		} catch (Throwable e) {
		}
	}

	private final void initChar(int modo)
	{
		this.P0.setData(modo, 38);
		this.P0.setSlot(modo, 10);
		this.P0.setMask(modo, 0);
		this.P0.setPriorityKey(modo, 0);

		this.characters[player1][1] = 38;
		this.characters[modo][0] = mode;
	}

	private final void updateChar(int modo)
	{
		if ((key_pressed & 0x84) != 0) {
			// This screen has two entries and wraps both ways.
			this.characters[modo][0] = ((this.characters[modo][0] - 1 + 2) % 2);
		} else if ((key_pressed & 0x2008) != 0) {
			this.characters[modo][0] = ((this.characters[modo][0] + 1) % 2);
		} else if ((key_pressed & 0x20410) != 0) {
			mode = this.characters[modo][0];
			initGameModes(mode);
			// The data id is read before updateEntry runs and is handed to the returned entry in
			// its field 0.
			int tmp_swi = this.P0.getData(modo);
			int tmp_aux = updateEntry(modo, 60);
			this.characters[tmp_aux][0] = tmp_swi;
			return;
		} else if ((key_pressed & 0x40000) != 0) {
			setTrackIndex(4);
			// Back goes to entry 19 once maxExperience is set, and to 33 otherwise.
			if (-1 != maxExperience)
				updateEntry(modo, 19);
			else
				updateEntry(modo, 33);
			return; }
	}

	private final void drawChar(Graphics g, int modo)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.lang[38], 34);
		drawCenteredString(g, this.lang[39], 56);
		int cursorY = 0;

		// Value 1 puts the arrow at y 86, beside the text at 92. Any other value puts it at y 118,
		// beside the text at 124.
		if (this.characters[modo][0] == 1)
			cursorY = 86;
		else cursorY = 118;
		this.seta2.drawSequence(g, 0, 30, cursorY);
		drawCenteredString(g, this.lang[41], 92);
		drawCenteredString(g, this.lang[40], 124);
	}

	private final void updateChest(int font)
	{
		this.P0.setData(font, 40);
		this.P0.setSlot(font, 1);
		this.P0.setMask(font, 0);
		this.P0.setPriorityKey(font, 0);

		this.characters[player1][1] = 40;
		setTransition(font, 2, 1);
	}

	private final void updateChestLoading(int font)
	{
		try {
			switch (control) {
			case 0:
				prepareLoading();
				// totalmoves counts loading progress out of 10000. Each step sets a fixed point on
				// that scale.
				totalmoves = 1000;
				control++;
				break;
			case 1:
				setTrackIndex(1);
				totalmoves = 4000;
				control++;
				break;
			case 2:
				loadMenuResources();
				totalmoves = 8000;
				control++;
				break;
			case 3:
			{
				// the resource starts with a table of chunk sizes; only the first chunk is read
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/effect.res"));
				// The resource starts with an int count, then that many int sizes, then the chunk
				// bytes. Only sizes[0] bytes are read. With a count of zero, sizes[0] throws, and
				// the step is retried on the next call.
				int[] sizes = new int[stream.readInt()];
				for (int j = 0; j < sizes.length; j++) {
					sizes[j] = stream.readInt();
				}
				byte[] data = new byte[sizes[0]];
				for (int j = 0; j < data.length; j++) {
					data[j] = (byte) stream.read();
				}
				this.sprites[0] = new SpriteData(data, false);
				System.gc();
				stream.close();
				System.gc();
				totalmoves = 10000;
				control++;
				break;
			}
			case 4:
				finishLoading();
				setTransition(font, 1, 2);
				updateEntry(font, 41);
				control++;
				break;
			}
		} catch (Throwable e) {
		}
	}

	private final void insert(int font)
	{
		this.P0.setData(font, 42);
		this.P0.setSlot(font, 11);
		this.P0.setMask(font, 0);
		this.P0.setPriorityKey(font, 0);
		if (-1 != player2) {
			this.characters[font][0] = 1;
			this.characters[font][1] = menuCount;
			this.characters[player1][1] = 43;
		}
		else {
			this.characters[font][0] = 0;
			this.characters[font][1] = 1;
			this.characters[player1][1] = 42;
		}
		this.characters[font][2] = 0;
		this.characters[font][3] = 0;
		this.characters[font][4] = 0;
	}

	private final void viewInsert(int entryId)
	{
		int lin = this.characters[entryId][0];
		int col = this.characters[entryId][1];
		// remember which tables have been viewed
		this.characters[entryId][4] |= 1 << lin * 3 + col;

		if ((key_pressed & 0x802) != 0)
			this.characters[entryId][1] = ((this.characters[entryId][1] + 1) % 3);
		else if ((key_pressed & 0x201) != 0)
			this.characters[entryId][1] = ((this.characters[entryId][1] + 3 - 1) % 3);
		else if ((key_pressed & 0x20410) != 0) {
			// Select flips the table row between 0 and 1, but only while loaded is false.
			if (!this.loaded) {
				setTrackIndex(1);
				this.characters[entryId][0] += 1;
				this.characters[entryId][0] %= 2;
			}
		} else if ((key_pressed & 0x40000) != 0) {
			setTrackIndex(4); int tempControl = 0;

			// On exit, every table viewed on this screen has the flag in [2] of all five rows
			// cleared, and then the tables are saved.
			while (tempControl < 2) {
				for (int j = 0; j < 3; j++) {
					if ((this.characters[entryId][4] >> tempControl * 3 + j & 1) != 0)
						for (int k = 0; k < 5; k++) {
							char_location[tempControl][j][k][2] = 0;
						}
				}
				tempControl++;
			}

			savechar();

			if (player2 != -1) {
				updateEntry(entryId, 9);
			}
			else {
				updateEntry(entryId, 9);
			}
			return;
		}

		this.characters[entryId][2] += 1;

		// Every 4 ticks [3] toggles between 0 and 5. This offsets the side arrows drawn in
		// drawRecort.
		if (this.characters[entryId][2] % 4 == 0) {
			this.characters[entryId][3] += 5;
			this.characters[entryId][3] %= 10;

			this.characters[entryId][2] = 0;
		}
	}

	private final void drawRecort(Graphics g, int entryId)
	{
		int lin = this.characters[entryId][0]; int col = this.characters[entryId][1];

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.lang[42], 6);

		g.setColor(255, 120, 0);
		g.fillRect(44, 22, 88, 16);

		g.setColor(206, 198, 174);
		g.fillRect(44, 44, 88, 16);
		g.setColor(255, 120, 0);
		drawRoundedFrame(g, 44, 44, 88, 16, 2);

		g.setColor(206, 198, 174);
		g.fillRect(8, 66, 160, 96);

		g.setColor(255, 120, 0);
		drawRoundedFrame(g, 8, 66, 160, 96, 2);

		drawCenteredString(g, this.lang[26 + lin], 25);
		drawCenteredString(g, this.lang[35 + col], 48);
		drawStringAt(g, this.lang[72], 13 - this.characters[entryId][3], 48);

		drawStringAt(g, this.lang[73], 163 - measureString(this.lang[73]) + this.characters[entryId][3], 48);
		int x;
		for (int i = 0; i < 5; i++) {
			// A row whose flag [2] is 1 shows a sprite in place of its rank label. A name index of
			// -1 marks an empty row.
			if (1 == char_location[lin][col][i][2]) {
				this.sprites[0].drawSequence(g, 6, 14, 74 + 18 * i);
			}
			else if (char_location[lin][col][i][1] != -1) {
				x = 14;
				drawStringAt(g, this.lang[43 + i], x, 74 + 18 * i);
			}

			if (char_location[lin][col][i][1] != -1) {
				drawStringAt(g, this.lang[83 + char_location[lin][col][i][1]], 44, 74 + 18 * i);
				// The stored score is shown divided by 10 with integer division, so the reset
				// value 10000 shows as 1000.
				drawStringAt(g, formatValue(char_location[lin][col][i][0] * 100 / 1000, 4), 130, 74 + 18 * i);
			}
		}
	}

	private final void updateOpcao(int font)
	{
		this.P0.setData(font, 47);
		this.P0.setSlot(font, 12);
		this.P0.setMask(font, 0);
		this.P0.setPriorityKey(font, 0);

		this.characters[font][0] = 0;

		this.imgOffset = 100;

		this.characters[player1][1] = 47;

		this.characters[font][2] = 0;
		this.characters[font][1] = 0;

		if (this.fundo)
			this.characters[font][0] = 4;
		else
			this.characters[font][0] = 0;
	}

	private final void drawOpcao(int font)
	{
		this.selec = true;
		int first;
		int last;

		if (this.fundo) {
			first = 4;
			last = 7;
		} else {
			first = 0;
			last = 3;
		}

		if ((key_pressed & 0x84) != 0) {
			// In the fundo menu the entries run 4 to 6, and last is exclusive here. Going up from
			// 4 wraps to 6, and going down from 6 wraps to 4.
			if (this.fundo) {
				this.characters[font][0] -= 1;
				if (this.characters[font][0] < 4) {
					this.characters[font][0] = last - 1;
					return;
				}
			} else {
				this.characters[font][0] -= 1;
				// skip entries that are not selectable
				boolean done = false;
				while (!done) {
					done = true;
					if ((this.characters[font][0] == 2) && (!engine.success)) {
						this.characters[font][0] -= 1;
						done = false;
					}
					if (this.characters[font][0] == 1) {
						this.characters[font][0] -= 1;
						done = false;
					}
					if (this.characters[font][0] < first) {
						this.characters[font][0] = last;
						done = false;
					}
				}
			}
		} else if ((key_pressed & 0x2008) != 0) {
			if (this.fundo) {
				this.characters[font][0] += 1;
				if (this.characters[font][0] >= last) {
					this.characters[font][0] = first;
					return;
				}
			} else {
				this.characters[font][0] += 1;
				boolean done = false;
				while (!done) {
					done = true;
					if ((this.characters[font][0] == 2) && (!engine.success)) {
						this.characters[font][0] += 1;
						done = false;
					}
					if (this.characters[font][0] == 1) {
						this.characters[font][0] += 1;
						done = false;
					}
					if (this.characters[font][0] > last) {
						this.characters[font][0] = first;
						done = false;
					}
				}
			}
		} else if ((key_pressed & 0x20410) != 0) {
			setTrackIndex(1);
			switch (this.characters[font][0])
			{
			case 0:
				sel_char1 = (!sel_char1);
				break;
			case 1:
				// The first select only raises the confirmation. A second select runs the game,
				// and back clears the confirmation instead of leaving the menu.
				if (this.QuiteAlert) {
					game = true;
					updateEntry(font, 44);
					this.QuiteAlert = false;
					runGame();
					break;
				}
				this.QuiteAlert = true;
				return;
			case 2:
				this.selec = false;
				if (this.QuiteAlert) {
					game = true;
					updateEntry(font, 44);
					this.QuiteAlert = false;
					runGame();
					break;
				}
				this.QuiteAlert = true;
				return;
			case 4:
				// [6] is the page count for the chosen help topic, used to clamp [4] in
				// updateDemo.
				this.characters[font][6] = 9;
				setTrackIndex(0);
				break;
			case 5:
				setTrackIndex(0);
				this.characters[font][6] = 9;
				break;
			case 6:
				this.characters[font][6] = 7;
				setTrackIndex(0);
				break;
			}
			if (this.characters[font][0] != 0) {
				this.characters[font][4] = 0;
				this.P0.setData(font, 48);
				this.P0.setSlot(font, 13);

				this.characters[player1][1] = 48;
				return;
			}
		} else if ((key_pressed & 0x40000) != 0) {
			if (this.QuiteAlert) {
				this.QuiteAlert = false;
				return;
			}
			setTrackIndex(4);
			setTransition(font, 1, 2);
			updateEntry(font, 9);
		}
	}

	private final void drawChest(Graphics g, int modo)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);

		if (!this.fundo)
		{
			int cursorX = 0;

			if (this.QuiteAlert) {
				drawWrappedText(g, "WOULD YOU LIKE TO CANCEL SUBSCRIPTION?  <APPLICATION WILL BE CLOSED>   EXIT THE GAME?", 15, 58, 145, true);
				return;
			}

			// cursorX counts the hidden entries below the selection, so the arrow lands on the
			// visible row. For example, with success false, index 3 maps to row 1, so y = 58 + 29
			// - 6 = 81.
			if (this.characters[modo][0] >= 2) {
				if (engine.success == false) cursorX++;
			}
			if (this.characters[modo][0] >= 1) cursorX++;

			this.seta2.drawSequence(g, 0, 30, 58 + 29 * (this.characters[modo][0] - cursorX) - 6);
			drawCenteredString(g, new StringBuffer().append(this.lang[48]).append(sel_char1 ? this.lang[49] : this.lang[50]).toString(), 58);

			if (engine.success == true) {
				drawCenteredString(g, this.lang[51], 87);
				drawCenteredString(g, this.lang[52], 116);
			}
			else {
				drawCenteredString(g, this.lang[52], 87);
			}
		}
		else
		{
			// fundo entries 4 to 6 map to rows at y 58, 87 and 116. The arrow sits 6 px above the
			// text.
			this.seta2.drawSequence(g, 0, 30, 29 + 29 * (this.characters[modo][0] - 3) - 6);
			drawCenteredString(g, new StringBuffer().append(this.lang[54]).append(this.lang[55]).toString(), 58);
			drawCenteredString(g, new StringBuffer().append(this.lang[54]).append(this.lang[56]).toString(), 87);
			drawCenteredString(g, new StringBuffer().append(this.lang[54]).append(this.lang[57]).toString(), 116);
		}
	}

	private final void updateDemo(int entryId)
	{
		// [5] keeps the page shown before this tick's input.
		this.characters[entryId][5] = this.characters[entryId][4];

		if ((key_pressed & 0x40000) != 0) {
			setTrackIndex(4);
			this.P0.setData(entryId, 47);
			this.P0.setSlot(entryId, 12);

			this.characters[player1][1] = 47;
		}
		if ((!this.set_record) && ((key_pressed & 0x20410) != 0)) {
			// wipe every record store and reset the record tables
			try {
				String[] recordsName = RecordStore.listRecordStores();

				for (int cont = 0; cont < recordsName.length; cont++) {
					// Each deletion has its own catch, so one failing store does not stop the
					// others from being deleted.
					try {
						RecordStore.deleteRecordStore(recordsName[cont]);
					}
					catch (RecordStoreException re) {
					}
				}
			}
			catch (Exception e) {
			}
			// An empty row has name index -1 and score 10000.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 3; j++) {
					for (int k = 0; k < 5; k++) {
						char_location[i][j][k][1] = (-1);
						char_location[i][j][k][0] = 10000;
					}
				}

			}

			savechar();
			// set_record blocks the wipe from running again while it stays set.
			this.set_record = true;
			for (int i = 0; i < 3; i++) {
				bonusLogo[i] = 0;
			}

			setTrackIndex(1);
			this.P0.setData(entryId, 48);
			this.P0.setSlot(entryId, 13);
		} else if ((key_pressed & 0x802) != 0) {
			this.characters[entryId][4] += 1;
		}
		else if ((key_pressed & 0x201) != 0)
			this.characters[entryId][4] -= 1;
		// The page [4] is clamped to the range 0 to [6] - 1.
		if (this.characters[entryId][4] < 0)
			this.characters[entryId][4] = 0;
		if (this.characters[entryId][4] >= this.characters[entryId][6])
			this.characters[entryId][4] = (this.characters[entryId][6] - 1);
		this.characters[entryId][1] += 1;

		// Every 2 ticks [2] toggles between 0 and 5 to bob the page arrows.
		if (this.characters[entryId][1] % 2 == 0) {
			this.characters[entryId][2] += 5;
			this.characters[entryId][2] %= 10;

			this.characters[entryId][1] = 0;
		}
	}

	private final void drawDemo(Graphics g, int entryId)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);

		// Entry value 3 is the reset screen. Its text depends on whether the wipe has already run.
		if ((this.characters[entryId][0] == 3) && (!this.set_record)) {
			this.bloqSimLicenc = true;

			drawCenteredString(g, this.lang[153], 53);
			drawCenteredString(g, this.lang[154], 68);
		}
		else if ((this.characters[entryId][0] == 3) && (this.set_record))
		{
			this.bloqSimLicenc = false;

			drawCenteredString(g, this.lang[155], 53);
			drawCenteredString(g, this.lang[156], 68);
		}
		else if (this.characters[entryId][0] == 4) {
			this.bloqSimLicenc = false;

			drawCenteredString(g, this.lang[55], 8);
		}
		else if (this.characters[entryId][0] == 5) {
			this.bloqSimLicenc = false;

			drawCenteredString(g, this.lang[56], 8);
		}
		else if (this.characters[entryId][0] == 6) {
			this.bloqSimLicenc = false;

			drawCenteredString(g, this.lang[57], 8);
		}

		if ((this.characters[entryId][4] > 0) && (this.selec)) {
			drawStringAt(g, this.lang[120], 12 + this.characters[entryId][2], 8);
		}

		if ((this.characters[entryId][4] < this.characters[entryId][6] - 1) && (this.selec)) {
			drawStringAt(g, this.lang[121], 176 - measureString(this.lang[121]) - 12 - this.characters[entryId][2], 8);
		}

		switch (this.characters[entryId][0]) {
		case 4:
			// The topic bases are 9 apart, matching at most 9 pages: 128 to 136, 137 to 145, and
			// from 146 on.
			drawWrappedText(g, this.lang[128 + this.characters[entryId][4]], 15, 39, 145, false);
			break;
		case 5:
			drawWrappedText(g, this.lang[137 + this.characters[entryId][4]], 15, 39, 145, false);
			break;
		case 6:
			drawWrappedText(g, this.lang[146 + this.characters[entryId][4]], 15, 39, 145, false);
		}
	}

	private final int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, boolean centered)
	{
		return drawWrappedLines(g, text, x, y, maxWidth, 10, centered);
	}

	private final int drawWrappedLines(Graphics g, String text, int x, int y, int maxWidth, int lineHeight, boolean centered)
	{
		int charWidth = 9;
		int length = text.length();
		int originalX = x;

		// The upward shift uses a fixed 9 px per character as its estimate. It is applied at most
		// once per set of selecao, because the flag is cleared straight after.
		if ((length * charWidth > maxWidth) && (this.selecao))
			y -= charWidth + 2;
		this.selecao = false;

		for (int from = 0; from + 1 <= length; ) {
			int pos;
			int finalPos = from + 1;
			// lines break at spaces, dots, slashes, closing parentheses and newlines
			for (pos = from + 1; measureString(text.substring(from, pos)) <= maxWidth; pos++) {
				if ((pos >= length) || (text.charAt(pos - 1) == '\n')) {
					finalPos = pos;
					break;
				}
				if ((text.charAt(pos) == ' ') || (text.charAt(pos) == '.') || (text.charAt(pos) == '/') || (text.charAt(pos) == ')')) {
					finalPos = pos + 1;
				}
			}
			// A newline ends the line but is not drawn.
			if (text.charAt(finalPos - 1) == '\n') {
				if (centered)
					drawCenteredString(g, text.substring(from, finalPos - 1), y);
				else {
					drawStringAt(g, text.substring(from, finalPos - 1), originalX, y);
				}
			}
			else if (centered)
				drawCenteredString(g, text.substring(from, finalPos), y);
			else {
				drawStringAt(g, text.substring(from, finalPos), originalX, y);
			}
			y += lineHeight;
			from = finalPos;
		}
		// Returns the y just below the last drawn line.
		return y;
	}

	private final void updateObject(int font)
	{
		this.P0.setData(font, 105);
		this.P0.setSlot(font, 32);
		this.P0.setMask(font, 2048);
		this.P0.setPriorityKey(font, 262144);

		this.characters[font][3] = 0;
		this.characters[font][2] = this.characters[font][3];
		this.characters[font][5] = 0;
		this.characters[font][4] = this.characters[font][5];

		this.characters[font][0] = 0;

		this.characters[font][14] = 0;

		this.characters[font][23] = 30;
		this.characters[font][24] = 0;

		this.characters[font][18] = 0;
		this.characters[font][19] = 0;

		this.characters[font][9] = 0;
		this.characters[font][10] = 0;

		this.characters[font][11] = 0;
		this.characters[font][12] = 0;

		this.characters[font][13] = 0;

		this.characters[font][1] = 0;
	}
}
