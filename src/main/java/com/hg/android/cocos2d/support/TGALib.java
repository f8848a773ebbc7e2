/*
 * Loads a TGA image from the app's assets into a tImageTGA holding the header fields, a status
 * code and a byte array of pixels. tgaLoad opens the asset, calls tgaLoadHeader, rejects
 * unsupported image types, allocates imageData, and then decodes it with tgaLoadImageData for raw
 * images or tgaLoadRLEImageData for type 10. If the descriptor bit was set, it then swaps the rows
 * with tgaFlipImage. Each error path closes the stream and returns the structure with a TGA_
 * status instead of throwing. tgaRGBtogreyscale can then turn the decoded colour data into one
 * byte per pixel.
 */
package com.hg.android.cocos2d.support;

import com.hg.android.CoreGraphics.ResHandler;

import java.io.DataInputStream;
import java.io.IOException;

public class TGALib 
{
    /**
     * Pixels are stored row after row in imageData, pixelDepth / 8 bytes each, and status holds
     * one of the TGA_ codes below.
     */
    public static class tImageTGA 
    {
        public int status;
        public int type;
        public int pixelDepth;
        public int width;
        public int height;
        public byte[] imageData;
        public int flipped;
    };
    
    public static final int TGA_OK =				0;
    public static final int TGA_ERROR_FILE_OPEN =	1;
    public static final int TGA_ERROR_READING_FILE =2;
    public static final int TGA_ERROR_INDEXED_COLOR =3;
    public static final int TGA_ERROR_MEMORY	=	4;
    public static final int TGA_ERROR_COMPRESSED_FILE =	5;

    /**
     * Reads the fixed 18-byte TGA header field by field, so the stream must be at the start of the
     * file; the fields that are not kept are read only to skip their bytes.
     */
    public static void tgaLoadHeader(DataInputStream is, tImageTGA info) throws IOException
    {
        is.read();				// id length
        is.read();				// colormap type
        info.type = is.read();

        // readShort only skips two bytes here; its big-endian value is never used.
        is.readShort();			// colormapspecstart
        is.readShort();			// colormaplength
        is.read();				// colormapbits

        is.readShort();			// xstart
        is.readShort();			// ystart
        // TGA stores 16-bit fields little-endian, so the low byte is read first: bytes 0x20 0x03
        // give 0x20 | 0x300 = 800.
        info.width = is.read() | (is.read() << 8);
        info.height = is.read() | (is.read() << 8);
        info.pixelDepth = is.read();

        int imagedesc = is.read();
        info.flipped = 0;
        // Bit 5 (value 32) of the image descriptor marks row order; when it is set, tgaLoad later
        // reverses the rows.
        if ((imagedesc & 32) != 0) {
            info.flipped = 1;
        }
    }

    public static void tgaLoadImageData(DataInputStream is, tImageTGA info) throws IOException
    {
        int bytesRead=0;
        // Bytes per pixel, for example 3 for 24-bit or 4 for 32-bit data.
        int mode = info.pixelDepth / 8;
        int i, size = info.height * info.width * mode;
        
        // read may return fewer bytes than asked, so the loop keeps filling from offset i until
        // size bytes are in or the stream ends with -1; any unfilled bytes stay zero.
        for(i=0;i<size;i+=bytesRead)
        {
        	bytesRead = is.read(info.imageData, i, size - i);
        	
        	if(bytesRead==-1)break;
        }
        
        // byte swapping
        if (mode >= 3)
        {
            for (i=0; i < size; i+=mode)
            {
                byte temp = info.imageData[i];
                info.imageData[i] = info.imageData[i+2];
                info.imageData[i+2] = temp;
            }
        }
    }

    /**
     * Decodes RLE packets: a header byte with bit 0x80 starts a run of one colour, and without it
     * starts raw pixels that each carry their own colour; in both kinds the low seven bits count
     * the further pixels.
     */
    private static void tgaLoadRLEImageData(DataInputStream is, tImageTGA info) throws IOException
    {
        byte[] pColor = new byte[4];
        int rleID = 0;
        int colorsRead = 0;
        int stride = info.pixelDepth / 8;
        int pixelcount = info.height * info.width;
        int c,currentpixel = 0;
        int rleChunk = 0;
        
        for (currentpixel = 0; currentpixel < pixelcount; currentpixel++)
        {
            boolean reuseColor;

            // rleID is the number of pixels still owed by the current packet.
            if (rleID!=0)
            {
                rleID--;
                // inside an RLE chunk the previous color is repeated
                reuseColor = rleChunk != 0;
            }
            else
            {
                c = is.read();
                
                if(c==-1)
                	return;
                
                rleID = c;
                // Example: header 0x83 gives rleChunk 0x80 and rleID 3, so one colour is read and
                // repeated for 4 pixels; header 0x02 gives three raw pixels, each read from the
                // stream.
                rleChunk = c & 0x80;
                if (rleChunk!=0)
                {
                    rleID -= 128;
                }
                reuseColor = false;
            }

            if (!reuseColor)
            {
            	// read in the current color
            	int size = is.read(pColor, 0, stride);
            	
            	// A short or failed read ends decoding early, and pixels not yet written stay
            	// zero.
            	if(size!=stride)
            		return;
            	
                // swap color components
                if (stride >= 3)
                {
                    byte temp = pColor[0];
                    pColor[0] = pColor[2];
                    pColor[2] = temp;
                }
            }

            // In a run, pColor still holds the last colour read, so repeating pixels copy it
            // unchanged.
            for (colorsRead = 0; colorsRead < stride; colorsRead++)
            {
                info.imageData[(currentpixel * stride) + colorsRead] = pColor[colorsRead];
            }
        }
    }

    private static void tgaFlipImage(tImageTGA info)
    {
        // Flip The Image Vertically
        int bytesPerLine = (info.width * (info.pixelDepth / 8));
        byte[] temp_im = new byte[bytesPerLine];

        // Swaps row y with row height-1-y through a one-row buffer; with height 5, rows 0 and 4
        // and then rows 1 and 3 swap, and row 2 stays.
        for (int y = 0; y < (info.height / 2); y++) 
        {
        	System.arraycopy(info.imageData, y * bytesPerLine, temp_im, 0, bytesPerLine);
        	System.arraycopy(info.imageData, (info.height - y - 1) * bytesPerLine, info.imageData, y * bytesPerLine, bytesPerLine);
        	System.arraycopy(temp_im, 0, info.imageData, (info.height - y - 1) * bytesPerLine, bytesPerLine);
        }
        
        info.flipped = 0;
    }


    public static tImageTGA tgaLoad(String filename)
    {
    	DataInputStream is;
        tImageTGA info = new tImageTGA();
        
        try 
        {
			is = new DataInputStream(ResHandler.getResources().getAssets().open(filename));
		}
        catch (IOException e) 
		{
			info.status = TGA_ERROR_FILE_OPEN;
			e.printStackTrace();
			return info;
		}

        try 
        {
			tgaLoadHeader(is, info);
		} 
        catch (IOException e) 
		{
        	info.status = TGA_ERROR_READING_FILE;
			e.printStackTrace();
			try {is.close();} catch(Exception e2){}
			return info;
		}

        // Type 1 is colour-mapped; besides that only 2 (raw true-colour), 3 (raw greyscale) and 10
        // (RLE true-colour) are decoded.
        if (info.type == 1)	// mapped images
        {
        	try {is.close();} catch(Exception e2){}
        	info.status = TGA_ERROR_INDEXED_COLOR;
            return info;
        }
        else if ((info.type != 2) && (info.type != 3) && (info.type != 10))
        {
        	try {is.close();} catch(Exception e2){}
        	info.status = TGA_ERROR_COMPRESSED_FILE;
            return info;
        }

        // compute image size
        int image_size = info.width * info.height * (info.pixelDepth / 8);

        // allocate memory for image data
        try
        {
        	// An allocation failure is caught so the caller gets TGA_ERROR_MEMORY rather than an
        	// Error.
        	info.imageData = new byte[image_size];        
        }
		catch (OutOfMemoryError e) 
		{
			info.status = TGA_ERROR_MEMORY;
			e.printStackTrace();
			try {is.close();} catch(Exception e2){}
			return info;
		}

        // read in image data
        try
        {
			if (info.type == 10)
			{
			    tgaLoadRLEImageData(is, info);
			}
			else
			{
				tgaLoadImageData(is, info);
			}
		} 
        catch (IOException e) 
		{
        	info.status = TGA_ERROR_READING_FILE;
			e.printStackTrace();
			try {is.close();} catch(Exception e2){}
			return info;
		}

        // The stream is closed before flipping because the flip works only on imageData in memory.
        try {is.close();} catch(Exception e2){}
        info.status = TGA_OK;

        // finally flip the image if necessary, to be correctly presented
        if (info.flipped!=0) 
        {
            tgaFlipImage(info);
            
            if (info.flipped!=0)
            {
            	info.status = TGA_ERROR_MEMORY;
            }
        }
        return info;
    }
    
    /**
     * Replaces colour data with one byte per pixel, weighting bytes 0, 1 and 2 (R, G, B after the
     * load-time swap); 8-bit images are left unchanged.
     */
    public static void tgaRGBtogreyscale(tImageTGA info)
    {
        // check whether already grayscale
        if (info.pixelDepth == 8)
            return;

        int bytesPerPixel = info.pixelDepth / 8;
        int imageSize = info.height * info.width;
        byte[] newImageData = new byte[imageSize];
        
        int destIndex = 0;
        int srcIndex = 0;
        
        // Bytes are masked with 0xFF so they count as 0 to 255: RGB 200, 100, 50 gives 60 + 59 +
        // 5.5 = 124.5, stored as 124.
        for (int i = 0; i < info.width*info.height; ++i)
        {
            // simple luminance conversion
            newImageData[destIndex] = (byte)(0.3 * (info.imageData[srcIndex] & 0xFF) + 0.59 * (info.imageData[srcIndex+1] & 0xFF) + 0.11 * (info.imageData[srcIndex+2] & 0xFF));
            destIndex++;
            srcIndex += bytesPerPixel;
        }

        // adjust targa info structure
        info.pixelDepth = 8;
        // Type 3 marks raw greyscale, matching the new 8-bit depth.
        info.type = 3;
        info.imageData = newImageData;
    }

    public static void tgaDestroy(tImageTGA info)
    {
    }
}
