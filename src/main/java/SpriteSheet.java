/*
 * Unpacks a packed sheet of images and rebuilds each frame as a complete PNG on demand. The
 * constructor reads the whole stream into sheetData: byte 0 is the frame count, then one 12-byte
 * record per frame (width, height, 16-bit data offset, 16-bit data length, signed x and y draw
 * offsets, 4 bytes placed after the header), then a 16-bit length and the chunk bytes all frames
 * share. buildImage joins the fixed header, the frame's 4 bytes, the shared chunk, the frame's
 * data and the fixed trailer and decodes the result. drawFrame uses the optional per-frame Image
 * cache, otherwise builds anew, and can skip frames lying outside the screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private byte[] sheetData;     // raw sprite sheet data
	private int cacheMode;        // 0 = store images in memory
	private Image[] imageCache;   // in-memory image cache
	private int extraChunkLength; // length of the chunk data shared by all frames


	private final static byte[] pngHeader = {
		(byte) 137, // PNG signature
	    80, 78, 71, 13, 10, 26, 10,
	    0, 0, 0, 13, // IHDR chunk length
	    73, 72, 68, 82, // IHDR chunk type
	    0, 0, 0, 0, // width placeholder
	    0, 0, 0, 0, // height placeholder
	    8, 3, // bit depth 8, indexed colour
	    0, 0, 0 // compression, filtering, interlace
	};

	private final static byte[] pngTrailer = {
		0, 0, 0, 0, // IEND chunk length
	    73, 69, 78, 68, // IEND chunk
	    (byte) 174, (byte) 66, (byte) 96, (byte) 130,
	};

	private int screenWidth, screenHeight;

	public SpriteSheet(int cacheMode, InputStream stream, int screenWidth, int screenHeight) throws IOException {
		this.cacheMode = cacheMode;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		sheetData = readStream(stream);
		// With zero frames the shared length stays 0 and no cache array is created.
		if (sheetData[0] > 0) {
			// The shared-chunk length sits just past the records: with 3 frames it is read from
			// bytes 37 and 38, and the chunk itself starts at byte 39.
			extraChunkLength = (sheetData[12 * sheetData[0] + 1] << 8) | (sheetData[12 * sheetData[0] + 2] & 0xff);
			if (cacheMode == 0)
				imageCache = new Image[sheetData[0]];
		}
		// The most recently constructed sheet is also reachable through the static instance field.
		instance = this;
	}

	// ====== Query ======

	public int getFrameCount() {
		if (stateCode17 != Guard._BB[17]) return 0;
		return sheetData[0];
	}

	// ====== Cache management ======

	public void clearImage(int frameIndex) {
		if (stateCode15 != Guard._BB[15]) return;
		if (cacheMode == 0)
			imageCache[frameIndex] = null;
	}

	public void cacheImage(int frameIndex) {
		if (stateCode17 != Guard._BB[17]) return;
		if (cacheMode == 0)
			imageCache[frameIndex] = buildImage(frameIndex);
	}

	// ====== Image building ======

	public Image buildImage(int frameIndex) {
		if (stateCode17 != Guard._BB[17]) return null;
		// Records start at byte 1, so frame 2's record spans bytes 25 to 36.
		int idx = 12 * frameIndex + 1;

		// The offset is an absolute position in sheetData with both bytes read unsigned; the
		// length's high byte is read signed.
		int frameOffset = ((sheetData[idx + 2] & 0xff) << 8) | (sheetData[idx + 3] & 0xff);
		int frameLength = (sheetData[idx + 4] << 8) | (sheetData[idx + 5] & 0xff);

		// Size is 29 header bytes, 4 per-frame bytes, the shared chunk, the frame data and 12
		// trailer bytes; a shared chunk of 100 and frame data of 200 give 345.
		byte[] pngData = new byte[pngHeader.length + 4 + extraChunkLength
		                          + frameLength + pngTrailer.length];
		int pos = 0;

		// PNG header
		System.arraycopy(pngHeader, 0, pngData, pos, pngHeader.length);
		pos += pngHeader.length;

		// IHDR CRC stored per frame
		System.arraycopy(sheetData, idx + 8, pngData, pos, 4);
		pos += 4;

		// Extra chunk data
		System.arraycopy(sheetData, 12 * sheetData[0] + 3, pngData, pos, extraChunkLength);
		pos += extraChunkLength;

		// PNG image data
		System.arraycopy(sheetData, frameOffset, pngData, pos, frameLength);
		pos += frameLength;

		// IEND chunk
		System.arraycopy(pngTrailer, 0, pngData, pos, pngTrailer.length);

		// Copy width/height from sprite data into the IHDR chunk
		int IHDR_WIDTH_POS = 19;
		int IHDR_HEIGHT_POS = 23;
		// Width and height each come from a single byte written into the low byte of the
		// big-endian IHDR fields (bytes 16 to 19 and 20 to 23), so each is at most 255.
		pngData[IHDR_WIDTH_POS] = sheetData[idx];
		pngData[IHDR_HEIGHT_POS] = sheetData[idx + 1];

		return Image.createImage(pngData, 0, pngData.length);
	}

	// ====== Bounds testing ======

	public boolean intersects(int frameIndex, int drawX, int drawY,
			int rectX1, int rectY1, int rectX2, int rectY2) {
		if (stateCode14 != Guard._BB[14]) return false;
		if (frameIndex >= sheetData[0])
			return false;
		int idx = 12 * frameIndex;
		// Indexes here are relative to 12 * frameIndex, so idx + 7 and idx + 8 are the signed x
		// and y offsets and idx + 1 and idx + 2 the width and height. A frame whose left edge
		// lands exactly on rectX2 still counts as overlapping; one whose right edge lands on
		// rectX1 does not.
		return (drawX + sheetData[idx + 7] <= rectX2)
		    && (drawY + sheetData[idx + 8] <= rectY2)
		    && (drawX + sheetData[idx + 7] + (sheetData[idx + 1] & 0xff) > rectX1)
		    && (drawY + sheetData[idx + 8] + (sheetData[idx + 2] & 0xff) > rectY1);
	}

	public boolean isContained(int frameIndex, int drawX, int drawY,
			int rectX1, int rectY1, int rectX2, int rectY2) {
		if (stateCode16 != Guard._BB[16]) return false;
		int idx = 12 * frameIndex;
		// Containment is strict on the left and top and inclusive on the right and bottom, so a
		// frame starting exactly at rectX1 is not contained.
		return (drawX + sheetData[idx + 7] > rectX1)
		    && (drawY + sheetData[idx + 8] > rectY1)
		    && (drawX + sheetData[idx + 7] + (sheetData[idx + 1] & 0xff) <= rectX2)
		    && (drawY + sheetData[idx + 8] + (sheetData[idx + 2] & 0xff) <= rectY2);
	}

	// ====== Drawing ======

	public void drawFrame(Graphics g, int frameIndex, int drawX, int drawY, int anchor, boolean applyOffset) {
		if (stateCode14 != Guard._BB[14]) return;
		// Off-screen frames are skipped.
		if (applyOffset && !intersects(frameIndex, drawX, drawY, 0, 0, screenWidth, screenHeight))
			return;

		Image frameImage;
		// Without a cached Image the PNG is rebuilt and decoded on every call.
		if (cacheMode == 0 && imageCache[frameIndex] != null)
			frameImage = imageCache[frameIndex];
		else
			frameImage = buildImage(frameIndex);

		// With applyOffset the frame's own x and y offsets shift the drawing point; without it the
		// image is drawn at the given point and no screen culling is done.
		if (applyOffset) {
			int offIdx = 12 * frameIndex;
			g.drawImage(frameImage, drawX + sheetData[offIdx + 7], drawY + sheetData[offIdx + 8], anchor);
		} else {
			g.drawImage(frameImage, drawX, drawY, anchor);
		}
	}

	public void drawFrameAnchored(Graphics g, int frameIndex, int drawX, int drawY) {
		if (stateCode17 != Guard._BB[17]) return;
		// Any exception while drawing, such as a bad frame index, is swallowed and nothing is
		// drawn.
		try {
			drawFrame(g, frameIndex, drawX, drawY, Graphics.TOP | Graphics.LEFT, true);
		} catch (Exception e) {
			// ignore
		}
	}

	// ====== Stream reading ======

	private static byte[] readStream(InputStream stream) throws IOException {
		if (stateCode14 != Guard._BB[14]) return null;
		int chunkSize = 1024 * 4;
		// The extra slot lets a stream whose available() reports its full size, say 500 bytes, be
		// read into 501 bytes and reach end of stream without growing.
		byte[] data = new byte[stream.available() + 1];
		int totalBytes = 0;
		int bytesRead;

		while ((bytesRead = stream.read(data, totalBytes, data.length - totalBytes)) != -1) {
			totalBytes += bytesRead;
			// The buffer grows by 4 KiB as soon as it fills, so read is never called with zero
			// space left.
			if (totalBytes == data.length) {
				byte[] expanded = new byte[data.length + chunkSize];
				System.arraycopy(data, 0, expanded, 0, totalBytes);
				data = expanded;
			}
		}

		// Trims the buffer to exactly the bytes read.
		byte[] result = new byte[totalBytes];
		System.arraycopy(data, 0, result, 0, totalBytes);
		return result;
	}


	public static SpriteSheet instance;
	public static int stateCode14 = 34819;
	public static int stateCode15 = 3565;
	public static int stateCode16 = 10834;
	public static int stateCode17 = 41086;
}
