/*
 * Parses a binary sprite bundle into images, 5-byte frame regions, draw sequences, timed layouts
 * and timed cells, then draws them or returns their boxes. Drawing goes drawCell → drawLayout →
 * drawSequence, and getCellRects → getLayoutRects → getHitBoxes follows the same path for boxes.
 * Every reader shares one cursor, data with readPos. Each nested call therefore resets it, and the
 * caller restores both buffer and position afterwards. Callers set currentFrame and flipMode
 * before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
	public Image[][] images;
	public byte[][] frameRegions;
	public byte[][] sequenceData;
	public short[][][] layoutData;
	public byte[][] cellData;
	public int currentFrame = 0;
	public int flipMode = 0;
	public int flipCenter = 0;
	private int readPos;
	private byte[] data;
	private static final short[] sineTable;
	private static final int[] transformTable;
	private static final int[] mirrorXTransformTable;
	private static final int[] mirrorYTransformTable;
	private static long[] crcTable;

	public SpriteData(byte[] bytes, boolean skipImages) throws Exception {
		this.load(bytes, skipImages);
	}

	public final void load(byte[] bytes, boolean skipImages) throws Exception {
		this.setData(bytes);
		// The four header bytes are skipped. The name is decoded and then dropped.
		this.readUnsignedByte();
		this.readUnsignedByte();
		this.readUnsignedByte();
		this.readUnsignedByte();
		byte[] name = new byte[this.readUnsignedByte()];
		this.readBytes(name);

		try {
			new String(name, "SJIS");
		} catch (Exception e) {
		}

		// Each table stores an entry count and then a table size. Every entry carries its own
		// index, so slots never written stay null.
		int imageEntries = this.readUnsignedByte();
		this.images = new Image[this.readUnsignedByte()][];
		System.gc();

		for (int i = 0; i < imageEntries; ++i) {
			int imageIndex = this.readUnsignedByte();
			int imageType = this.readUnsignedByte();
			byte[] imageBytes = new byte[this.readInt()];
			this.readBytes(imageBytes);
			// Entries of any other type are skipped, since their bytes have already been read.
			if (imageType == 0) {
				this.allocFrames(imageIndex, 1, skipImages);
				this.loadImage(imageIndex, 0, imageBytes, skipImages);
			} else if (imageType == 1) {
				// loadFrames switches the read buffer, so restore it afterwards
				int savedPos = this.readPos;
				this.loadFrames(imageIndex, imageBytes, skipImages);
				this.setData(bytes);
				this.readPos = savedPos;
			}
		}

		this.frameRegions = new byte[this.readUnsignedByte()][];
		System.gc();

		for (int i = 0; i < this.frameRegions.length; ++i) {
			byte[] frame = new byte[5];
			// Regions are read as raw signed bytes: byte 0 is an image index, and bytes 1–4 are
			// the x, y, width and height, later masked with 255.
			frame[0] = this.data[this.readPos++];
			frame[1] = this.data[this.readPos++];
			frame[2] = this.data[this.readPos++];
			frame[3] = this.data[this.readPos++];
			frame[4] = this.data[this.readPos++];
			this.frameRegions[i] = frame;
		}

		int sequenceEntries = this.readUnsignedByte();
		this.sequenceData = new byte[this.readUnsignedByte()][];
		System.gc();

		for (int i = 0; i < sequenceEntries; ++i) {
			int index = this.readUnsignedByte();
			byte[] sequence = new byte[this.readShort()];
			this.readBytes(sequence);
			this.sequenceData[index] = sequence;
		}

		int layoutEntries = this.readUnsignedByte();
		this.layoutData = new short[this.readUnsignedByte()][][];

		for (int i = 0; i < layoutEntries; ++i) {
			int index = this.readUnsignedByte();
			// Each layout is a count followed by pairs of sequence index and duration. The
			// durations are accumulated into end times, so 3, 2, 4 become 3, 5, 9.
			short[][] layout = new short[this.readUnsignedByte()][2];
			short totalTime = 0;

			for (int j = 0; j < layout.length; ++j) {
				layout[j][0] = (short) this.readUnsignedByte();
				totalTime += (short) this.readUnsignedByte();
				layout[j][1] = totalTime;
			}

			this.layoutData[index] = layout;
		}

		int cellEntries = this.readUnsignedByte();
		this.cellData = new byte[this.readUnsignedByte()][];

		for (int i = 0; i < cellEntries; ++i) {
			int index = this.readUnsignedByte();
			byte[] cell = new byte[this.readShort()];
			this.readBytes(cell);
			this.cellData[index] = cell;
		}

		System.gc();
	}

	public final void drawSequence(Graphics graphics, int sequence, int x, int y) {
		this.setData(this.sequenceData[sequence]);

		while (true) {
			// Opcodes are 0 for a region, 1 for a nested sequence, 2 for a filled rectangle and
			// 255 for the end. Any other opcode consumes only its own byte.
			switch (this.readUnsignedByte()) {
			case 0: {
				// image region
				int transformIndex = this.readUnsignedByte();
				byte[] frame = this.frameRegions[this.readUnsignedByte()];
				int drawX = x + this.readUnsignedByte();
				int drawY = y + this.readUnsignedByte();
				int transform;
				if (0 != this.flipMode) {
					if (1 == this.flipMode) {
						transform = mirrorXTransformTable[transformIndex];
						// Mirrors around flipCenter using the right edge. With center 100, x 110
						// and width 20, the edge 130 maps to 70, so the image spans 70..90. Any
						// flipMode other than 0, 1 or 2 ends the sequence.
						drawX = this.flipCenter + (drawX + (frame[3] & 255) - this.flipCenter) * -1;
					} else {
						if (2 != this.flipMode) {
							return;
						}

						transform = mirrorYTransformTable[transformIndex];
						drawY = this.flipCenter + (drawY + (frame[4] & 255) - this.flipCenter) * -1;
					}
				} else {
					transform = transformTable[transformIndex];
				}

				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				graphics.drawRegion(this.images[frame[0]][this.currentFrame], frame[1] & 255, frame[2] & 255,
						frame[3] & 255, frame[4] & 255, transform, drawX, drawY, 20);
				break;
			}
			case 1: {
				// nested sequence, optionally with another image frame
				int savedFrame = this.currentFrame;
				// The frame byte is read signed, so 0xFF gives -1, which keeps the current frame.
				this.currentFrame = this.data[this.readPos++];
				if (this.currentFrame == -1) {
					this.currentFrame = savedFrame;
				}

				int child = this.readUnsignedByte();
				int offsetX = this.readUnsignedByte();
				int offsetY = this.readUnsignedByte();
				int savedPos = this.readPos;
				this.drawSequence(graphics, child, x + offsetX, y + offsetY);
				// The recursive call replaced the shared buffer, so this sequence's buffer and
				// position are restored here.
				this.setData(this.sequenceData[sequence]);
				this.readPos = savedPos;
				this.currentFrame = savedFrame;
				break;
			}
			case 2: {
				// filled rectangle
				int red = this.readUnsignedByte();
				int green = this.readUnsignedByte();
				int blue = this.readUnsignedByte();
				int rectX = x + this.readUnsignedByte();
				int rectY = y + this.readUnsignedByte();
				int width = this.readUnsignedByte();
				int height = this.readUnsignedByte();
				if (this.flipMode == 1) {
					rectX = this.flipCenter + (rectX + width - this.flipCenter) * -1;
				} else if (this.flipMode == 2) {
					rectY = this.flipCenter + (rectY + height - this.flipCenter) * -1;
				}

				graphics.setColor(red, green, blue);
				graphics.fillRect(rectX, rectY, width, height);
				break;
			}
			case 255:
				return;
			default:
				break;
			}
		}
	}

	public final void drawLayout(Graphics graphics, int layoutIndex, int time, int x, int y) {
		short[][] layout = this.layoutData[layoutIndex];
		// Time wraps at the last end time, and the first entry ending after it is drawn. With ends
		// 3, 5, 9 and time 12, localTime is 3 and the second entry is drawn.
		int localTime = time % layout[layout.length - 1][1];

		for (int i = 0; i < layout.length; ++i) {
			if (localTime < layout[i][1]) {
				this.drawSequence(graphics, layout[i][0], x, y);
				return;
			}
		}

	}

	public final boolean isFrameEnd(int cell, int time) {
		this.setData(this.cellData[cell]);
		// A cell's first short is its loop length. With length 10, this is true at ticks 9, 19 and
		// so on.
		return (time + 1) % this.readShort() == 0;
	}

	public final void drawCell(Graphics graphics, int cell, int time, int originX, int originY) {
		this.setData(this.cellData[cell]);
		int localTime = time % this.readShort();
		// Mirroring in drawSequence then happens about the cell's own origin.
		if (2 == this.flipMode) {
			this.flipCenter = originY;
		} else if (1 == this.flipMode) {
			this.flipCenter = originX;
		}

		// Each record is a type byte, start and end ticks, a length byte, then its payload.
		// Records outside their window, and active ones of a type other than 0, are skipped by
		// that length plus one.
		while (this.readPos < this.cellData[cell].length) {
			int type = this.readUnsignedByte();
			int start = this.readShort();
			int end = this.readShort();
			int elapsed = localTime - start;
			if (start <= localTime && localTime <= end) {
				int skip = this.readUnsignedByte();
				if (type == 0) {
					int offsetX = this.readShort();
					int offsetY = this.readShort();
					int motionCount = this.readUnsignedByte();

					for (int m = 0; m < motionCount; ++m) {
						int motionType = this.readUnsignedByte();
						int motionStart = this.readUnsignedByte();
						// A motion is a start byte plus a length byte. Its parameters are read
						// even when it has not started, so the cursor stays aligned.
						int motionEnd = motionStart + this.readUnsignedByte();
						// time spent inside this motion, -1 if it has not started
						int motionTime = -1;
						// Past its end, a motion counts its full length; before its start, it adds
						// nothing.
						if (motionEnd < elapsed) {
							motionTime = motionEnd - motionStart;
						} else if (motionStart <= elapsed) {
							motionTime = elapsed - motionStart;
						}

						if (0 == motionType) {
							int velocityX = this.readShort();
							int velocityY = this.readShort();
							if (motionTime != -1) {
								// Velocity is in 1/128 pixel per tick, and acceleration below adds
								// a·t²/256.
								offsetX += motionTime * velocityX >> 7;
								offsetY += motionTime * velocityY >> 7;
							}
						} else if (1 == motionType) {
							int accelX = this.readShort();
							int accelY = this.readShort();
							if (motionTime != -1) {
								offsetX += accelX * motionTime * motionTime >> 8;
								offsetY += accelY * motionTime * motionTime >> 8;
							}
						} else if (2 == motionType) {
							int radius = this.readUnsignedByte();
							int radiusSpeed = this.readShort();
							int angle = this.readUnsignedByte();
							int angleSpeed = this.readShort();
							int angleAccel = this.readShort();
							if (motionTime != -1) {
								int currentRadius = radius + (motionTime * radiusSpeed >> 7);
								int currentAngle = angle + (motionTime * angleSpeed >> 7)
										+ (angleAccel * motionTime * motionTime >> 8);
								// Angles have 256 steps per turn, and table values reach 32766,
								// hence the >> 15. With radius 32 and angle 64, x gains 32766·32
								// >> 15 = 31, and y uses index 128, which is 0.
								offsetX += sineTable[currentAngle & 255] * currentRadius >> 15;
								offsetY += sineTable[(currentAngle & 255) + 64] * currentRadius >> 15;
							}
						}
					}

					int layout = this.readUnsignedByte();
					int savedPos = this.readPos;
					// elapsed counts from the record's start, so the layout animation restarts
					// each time the record becomes active.
					this.drawLayout(graphics, layout, elapsed, originX + offsetX, originY + offsetY);
					this.setData(this.cellData[cell]);
					this.readPos = savedPos;
				} else {
					this.readPos += skip + 1;
				}
			} else {
				this.readPos += this.readUnsignedByte() + 1;
			}
		}

	}

	public final int[][] getHitBoxes(int sequence, int reserved, int x, int y) {
		int boxCount = 0;
		this.setData(this.sequenceData[sequence]);

		while (true) {
			int op = this.readUnsignedByte();
			if (0 == op) {
				// Skips the transform, region, x and y bytes that follow opcode 0.
				this.readPos += 4;
				++boxCount;
			} else if (255 == op) {
				if (0 != boxCount) {
					int[][] boxes = new int[boxCount][4];
					int count = 0;
					this.setData(this.sequenceData[sequence]);

					while (true) {
						switch (this.readUnsignedByte()) {
						case 0: {
							// Boxes use the region size at the unflipped offset; a nested sequence
							// or rectangle opcode makes the result null.
							this.readUnsignedByte();
							byte[] frame = this.frameRegions[this.readUnsignedByte()];
							int boxX = x + this.readUnsignedByte();
							int boxY = y + this.readUnsignedByte();
							boxes[count][0] = boxX;
							boxes[count][1] = boxY;
							boxes[count][2] = frame[3] & 255;
							boxes[count][3] = frame[4] & 255;
							++count;
							break;
						}
						case 1:
							return null;
						case 2:
							return null;
						case 255:
							return boxes;
						default:
							break;
						}
					}
				}

				return null;
			}
		}
	}

	public final int[][] getLayoutRects(int layoutIndex, int time, int x, int y) {
		short[][] layout = this.layoutData[layoutIndex];
		int localTime = time % layout[layout.length - 1][1];

		for (int i = 0; i < layout.length; ++i) {
			if (localTime < layout[i][1]) {
				// Chooses the entry by the same wrapped-time rule as drawLayout.
				return this.getHitBoxes(layout[i][0], layout[i][0], x, y);
			}
		}

		return (int[][]) null;
	}

	public final int[][] getCellRects(int cell, int time, int x, int y) {
		this.setData(this.cellData[cell]);
		int localTime = time % this.readShort();

		while (this.readPos < this.cellData[cell].length) {
			int type = this.readUnsignedByte();
			int start = this.readShort();
			int end = this.readShort();
			int elapsed = localTime - start;
			if (start <= localTime && localTime <= end) {
				int skip = this.readUnsignedByte();
				if (type == 0) {
					int offsetX = this.readShort();
					int offsetY = this.readShort();
					int motionCount = this.readUnsignedByte();

					// motions are skipped here, only the base offset is used
					for (int m = 0; m < motionCount; ++m) {
						int motionType = this.readUnsignedByte();
						// These skips match the bytes drawCell reads: start and length, then two
						// shorts, or a byte, a short, a byte and two shorts for a circle.
						this.readPos += 2;
						if (0 == motionType) {
							this.readPos += 4;
						} else if (1 == motionType) {
							this.readPos += 4;
						} else if (2 == motionType) {
							this.readPos += 8;
						}
					}

					// Only the first active type-0 record gives boxes, placed at its base offset
					// without motion or flipping.
					return this.getLayoutRects(this.readUnsignedByte(), elapsed, x + offsetX, y + offsetY);
				} else {
					this.readPos += skip + 1;
				}
			} else {
				this.readPos += this.readUnsignedByte() + 1;
			}
		}

		return (int[][]) null;
	}

	private final void allocFrames(int imageIndex, int frameCount, boolean skipImages) {
		if (skipImages) {
			return;
		}

		this.images[imageIndex] = new Image[frameCount];
	}

	public final void loadFrames(int imageIndex, byte[] bytes, boolean skipImages) throws Exception {
		this.setData(bytes);
		// A short gives the first image's length, followed by the frame count. Each later frame
		// supplies a short length and bytes that overwrite the shared copy from offset 13, so any
		// older bytes past the copied length stay in place.
		byte[] imageBytes = new byte[this.readShort()];
		this.readBytes(imageBytes);
		int frameCount = this.readUnsignedByte();
		this.allocFrames(imageIndex, frameCount, skipImages);
		this.loadImage(imageIndex, 0, imageBytes, skipImages);

		// later frames replace the image data from offset 13 onwards
		for (int i = 1; i < frameCount; ++i) {
			int length = this.readShort();
			System.arraycopy(bytes, this.readPos, imageBytes, 13, length);
			this.readPos += length;
			this.loadImage(imageIndex, i, imageBytes, skipImages);
		}

	}

	public final void loadImage(int imageIndex, int frame, byte[] bytes, boolean skipImages) throws Exception {
		try {
			if (skipImages) {
				return;
			}

			// A failed decode is swallowed and leaves that frame slot null.
			this.images[imageIndex][frame] = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
		}

	}

	private final void setData(byte[] bytes) {
		this.readPos = 0;
		this.data = bytes;
	}

	private final void readBytes(byte[] target) {
		System.arraycopy(this.data, this.readPos, target, 0, target.length);
		this.readPos += target.length;
	}

	private final int readUnsignedByte() {
		return this.data[this.readPos++] & 255;
	}

	private final int readShort() {
		// Big-endian, and signed because the high byte is not masked: 0xFF 0xFE reads as -2.
		return (this.data[this.readPos++] << 8) + (this.data[this.readPos++] & 255);
	}

	private final int readInt() {
		return (this.data[this.readPos++] << 24) + ((this.data[this.readPos++] & 255) << 16) + ((this.data[this.readPos++] & 255) << 8) + (this.data[this.readPos++] & 255);
	}

	static {
		short[] quarterWave = new short[]{0, 804, 1607, 2410, 3211, 4011, 4807, 5601, 6392, 7179, 7961, 8739, 9511, 10278, 11038, 11792, 12539, 13278, 14009, 14732, 15446, 16150, 16845, 17530, 18204, 18867, 19519, 20159, 20787, 21402, 22004, 22594, 23169, 23731, 24278, 24811, 25329, 25831, 26318, 26789, 27244, 27683, 28105, 28510, 28897, 29268, 29621, 29955, 30272, 30571, 30851, 31113, 31356, 31580, 31785, 31970, 32137, 32284, 32412, 32520, 32609, 32678, 32727, 32757, 32766};
		sineTable = new short[320];

		// 256 steps per turn, plus a quarter so that index + 64 gives the cosine
		for (int i = 0; i < 64; ++i) {
			sineTable[i] = quarterWave[i];
			sineTable[64 + i] = quarterWave[64 - i];
			sineTable[128 + i] -= quarterWave[i];
			sineTable[192 + i] -= quarterWave[64 - i];
			sineTable[256 + i] = quarterWave[i];
		}

		// Each index 0..5 selects a drawRegion transform. The mirror tables give the transform to
		// use for the same index when drawing is flipped horizontally or vertically.
		transformTable = new int[]{0, 2, 1, 3, 6, 5};
		mirrorXTransformTable = new int[]{2, 0, 3, 1, 7, 4};
		mirrorYTransformTable = new int[]{1, 3, 0, 2, 4, 7};
		crcTable = new long[256];

		// Builds the standard CRC-32 lookup table for the reflected polynomial 0xEDB88320.
		for (int i = 0; i < 256; ++i) {
			long crc = (long) i;

			for (int bit = 0; bit < 8; ++bit) {
				if ((crc & 1L) != 0L) {
					crc = 0xedb88320L ^ crc >> 1;
				} else {
					crc >>= 1;
				}
			}

			crcTable[i] = crc;
		}

	}
}
