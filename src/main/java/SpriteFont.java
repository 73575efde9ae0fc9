import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont{
	private	static final int MIRROR_X		= 1;
	private	static final int MIRROR_Y		= 2;
	
	private	static final int	MAX_ENTITIES				= 15;
	
	private	static final int	IMG_FORMAT_BITS				= 0x200;
	private	static final int	IMG_FORMAT_2INDICES			= 0x400;
	private	static final int	IMG_FORMAT_16INDICES		= 0x1600;
	private	static final int	IMG_FORMAT_256INDICES		= 0x5602;
	private	static final int	IMG_FORMAT_RLE				= 0x27F1;
	
	// animation control
	public		int		entityGroup [] = new int [ MAX_ENTITIES ];
	public		int		numEntities;
	public		int		frameNumber[] = new int [ MAX_ENTITIES ];
	public		int		frameTick  [] = new int [ MAX_ENTITIES ];
	public		int		frameOffs  [][] = new int [ MAX_ENTITIES ][ 2 ];
	public		boolean	animationLoop		= false;
		
	/** glyph metrics: width and height per glyph */
	public byte [] glyphSizes;
	/** start index into faces for each range */
	public short [] cstart;
	/** glyph bounds, computed when boundsEnabled is set */
	public byte [] bounds;
	/** per entry: glyph index, x, y and flags */
	public byte [] faces;
	/** offsets of the x, y and flag sections in faces */
	public short	entryXOffset;
	public short	entryYOffset;
	public short	entryFlagsOffset;	
	
	public short pointCount;
	public short atomXOffset;
	public short atomYOffset;
	public short atomFlagsOffset;
	public short [] groupStarts;
	public byte [] atom;
	
	public char[][] cremap;
	public int		iremap;
	
	public int		pagesLoaded;
	public int		firstPage				= -1;
	
	public short imageFormat;
	
	public Image[][][]	pages;
	
	public byte[] cellFlags;	
	
	public static byte [] buf = new byte[ 3072 ];

	public static boolean clearRemapOnLoad = false;
	
	/** true to compute the bounds array while loading */
	public	static boolean	boundsEnabled;
	
	public String charset = null;
	public boolean kerningEnabled = false;
	
	public SpriteFont(String charset)
	{
		this.charset = charset;
	}
	
	public final void load( byte []data, int i, int pageMask, boolean addSwappedFlips )
	{
		try
		{
			// skip the header
			i += 6;
			
			int					glyph;
			short				glyphCount, faceCount, rangeCount, atomCount, groupCount;

			/** glyph metrics */
			if( ( glyphCount = (short) ( ( data[ i++ ] & 0xff ) + (( data[ i++ ] & 0xff ) << 8 ) ) ) > 0 )
			{
				// Two bytes per glyph, width then height, so glyph g's width sits at g<<1 and its
				// height at (g<<1)+1.
				glyphSizes = new byte[ glyphCount << 1 ];
				System.arraycopy( data, i, glyphSizes, 0, glyphSizes.length );
				
				i += glyphSizes.length;
			} // end if
			
			/** placed glyph entries */
			if ( (faceCount = (short) ( ( data[ i++ ] & 0xff ) + (( data[ i++ ] & 0xff ) << 8 ) ) ) > 0)
			{
				// Four parallel sections of faceCount bytes each: glyph index, x, y, flags. With
				// 10 entries, x starts at 10, y at 20 and flags at 30.
				faces = new byte[ faceCount << 2 ];
				
				entryXOffset = faceCount;
				entryYOffset = (short)(faceCount << 1);
				entryFlagsOffset = (short)(faceCount * 3);
				
				System.arraycopy( data, i, faces, 0, faces.length );
				i += faces.length;
			} // end if
			
			/** entry ranges */
			if( ( rangeCount = ( short )( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) ) ) > 0 )
			{
				// One extra slot so that cstart[r + 1] - cstart[r] gives the entry count of every
				// range, including the last.
				cstart = new short[ rangeCount + 1 ];
				
				for ( glyph = 0; glyph < rangeCount; glyph++ )
				{
					cstart[ glyph ] = ( short )( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) );					
				} // end for
				
				// manually extend the indexer for the last range.
				cstart[ rangeCount ] = faceCount;
				
				if ( boundsEnabled )
				{					
					bounds = new byte[ rangeCount << 2 ];
					for ( glyph = 0; glyph < rangeCount; glyph++ )
					{
	                    // Entry count is cast to byte, so a range with more than 127 entries wraps
	                    // and this loop would skip it.
	                    byte entryCount = (byte)(cstart[ glyph + 1 ] - cstart[ glyph ]);
	                    
	                    int boundsIndex = glyph << 2;
	                    
	                    // Origin starts at -1 and size at 0, so a range whose entries all sit at
	                    // positive offsets still reports -1 as its left and top edge.
	                    bounds[ boundsIndex ]     = -1;
	                    bounds[ boundsIndex + 1 ] = -1;
	                    bounds[ boundsIndex + 2 ] =  0;
	                    bounds[ boundsIndex + 3 ] =  0;
	                    
	                    for(int k = 0; k < entryCount; ++k)
	                    {
	                        int pointIndex    = cstart[glyph] + k;
	                        int offsetIndex   = faces[pointIndex] & 0xFF;
	                        byte x             = faces[pointIndex + entryXOffset];
	                        byte y             = faces[pointIndex + entryYOffset];
	                        
	                        if (bounds[boundsIndex] > x)
	                            bounds[boundsIndex] = x;
	                        
	                        if (bounds[boundsIndex + 1] > y)
	                            bounds[boundsIndex + 1] = y;
	                        
	                        if ((bounds[boundsIndex + 2] + bounds[boundsIndex]) < (x + glyphSizes[offsetIndex << 1]))
	                            bounds[boundsIndex + 2] = (byte)((x + glyphSizes[offsetIndex << 1]) - bounds[boundsIndex]);
	                        
	                        if ((bounds[boundsIndex + 3] + bounds[boundsIndex + 1]) < (y + glyphSizes[(offsetIndex << 1) + 1]))
	                            bounds[boundsIndex + 3] = (byte)((y + glyphSizes[(offsetIndex << 1) + 1]) - bounds[boundsIndex + 1]);
	                    } // end for k

	                    // Rescales by 16/11, the inverse of the *11>>4 applied to atom offsets in
	                    // drawGroupEntry. A width of 22 becomes 32.
	                    bounds[boundsIndex]     = (byte)((bounds[boundsIndex] << 4) / 11);
	                    bounds[boundsIndex + 1] = (byte)((bounds[boundsIndex + 1] << 4) / 11);
	                    bounds[boundsIndex + 2] = (byte)((bounds[boundsIndex + 2] << 4) / 11);
	                    bounds[boundsIndex + 3] = (byte)((bounds[boundsIndex + 3] << 4) / 11);
					} // end for glyph
				} // end if
			} // end if
			
			if ( ( atomCount = ( short )( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) ) ) > 0 )
			{
				// Five parallel sections of pointCount bytes: range index low byte, an unnamed
				// section at pointCount, x offset at 2*pointCount, y offset at 3*pointCount, flags
				// at 4*pointCount.
				pointCount = atomCount;
				atomXOffset = (short)( pointCount << 1 );
				atomYOffset = ( short )( pointCount * 3 );
				atomFlagsOffset    = ( short )( pointCount << 2 );
				atom = new byte[ pointCount * 5 ];
				
				System.arraycopy( data, i, atom, 0, atom.length );
				i += atom.length;
			} // end if
			
			if ( ( groupCount = (short)( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) ) ) > 0 )
			{
				// One extra slot so that groupLength works for the last group as well.
				groupStarts = new short[ groupCount + 1 ];
				for( glyph = 0; glyph < groupCount; glyph++ )
				{
					groupStarts[ glyph ] = ( short )( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) );
				} // end for

				// manually extend the indexer for the last group.
				groupStarts[ groupCount ] = atomCount;
			} // end if
			
			// Must run after faces, cstart, atom and groupStarts are read, since the flags are
			// derived from them, and before images are allocated, since they decide how many
			// images each glyph gets.
			cellFlags = buildCharFlags( addSwappedFlips );
		
			i += 2;
			
			/** number of pages */
			pagesLoaded = data[ i++ ] & 0xff;
			
			/** one encoded palette per page */
			ImageDecoder.paletteChunks = new byte[ pagesLoaded ][];
			
			// number of palette entries
			int paletteSize = data[ i++ ] & 0xff;
			
			// Existing pages are kept on reload; only the entries for pages set in the mask are
			// replaced below.
			if ( this.pages == null )
				this.pages = new Image[ pagesLoaded ][][];
			
			int f;
			int key;
			
			iremap = -1;
			
			if ( clearRemapOnLoad )
			{
				clearRemapOnLoad = false;
				// Drops any glyph remapping tables, but only when a caller has asked for it
				// through clearRemapOnLoad.
				this.cremap = new char[0][];
			}

			// create the pages selected by the mask
			for ( key = pagesLoaded-1; key >= 0; key-- )
			{
				// Bit n of pageMask selects page n. firstPage ends up as the highest
				// selected page because the loop counts down; it is set only while it is still
				// negative.
				if (( pageMask & ( 1 << key ) ) != 0 )
				{
					this.pages[ key ] = new Image[ glyphCount ][];					
					if ( firstPage < 0 )
						firstPage = key;
				}
			} // end for
			
			for ( glyph = 0, key = 0; glyph < glyphCount; glyph++ )
			{
				// one image per orientation up to the highest flag set
				f = 4;
				// Finds the highest orientation bit among bits 0 to 4. f + 1 is then the length of
				// that glyph's image array. With only bit 0 set, the length is 1; with no bits
				// set, it is 0.
				while ( f >= 0 && ( cellFlags[ glyph ] & ( 1 << f ) ) == 0 )
					f--;
				
				f++;

				for ( key = pagesLoaded - 1; key >= 0; key-- )
				{
					if ( ( pageMask & ( 1 << key ) ) != 0 )
						this.pages[ key ][ glyph ] = new Image[ f ];
				}
			} // end for
			
			    short k, r;
			    int paletteStart;
			
			// build the palette of each page
			for ( key = 0; key < pagesLoaded; key++ )
			{
				// Pages outside the mask must still have their palettes skipped, 2 bytes per
				// entry, so the read position stays aligned.
				if ( this.pages[ key ] == null )
					i += ( paletteSize * 2 );
				else if ( ( pageMask & ( 1 << key ) ) != 0 )
				{
					ImageDecoder.pngWritePos = 33;
					// first, unpack the palette
					paletteStart = ImageDecoder.pngWritePos;
					ImageDecoder.writeChunkHeader(4, ( paletteSize * 3 ));
					ImageDecoder.paletteAlpha = new byte[ paletteSize ];
					for ( k = 0; k < paletteSize; k++ )
					{
						r     = (short)( ( data[ i++ ] & 0xff ) | ( ( data[ i++ ] & 0xff ) << 8 ) );
						
						// Each colour is 16 bits, ARGB with 4 bits per channel. Multiplying by 17
						// expands a nibble to 8 bits, so 0xF becomes 255.
						ImageDecoder.pngBytes[ ImageDecoder.pngWritePos++ ] = ( byte )( ( ( r & 0x0F00 ) >>> 8 ) * 17 );
						ImageDecoder.pngBytes[ ImageDecoder.pngWritePos++ ] = ( byte )( ( ( r & 0x00F0 ) >>> 4 ) * 17 );
						ImageDecoder.pngBytes[ ImageDecoder.pngWritePos++ ] = ( byte )( ( r & 0x000F ) * 17 );
						
						// The alpha byte holds values up to 255, which wraps to negative as a
						// signed byte, but the zero test below is unaffected.
						ImageDecoder.paletteAlpha[ k ] = ( byte )( ( r & 0xF000 ) >> 12 ) ;
						ImageDecoder.paletteAlpha[ k ] *= 17;
						
						// paletteHasAlpha is set only when an entry is fully transparent. Partly
						// transparent entries alone do not trigger the alpha chunk.
						if( ImageDecoder.paletteAlpha[ k ] == 0 )
							ImageDecoder.paletteHasAlpha = true ;
					}
					ImageDecoder.writeBigEndianInt( ImageDecoder.computeCrc32( ImageDecoder.pngBytes, ImageDecoder.chunkStart, ImageDecoder.pngWritePos - ImageDecoder.chunkStart, 0 ) );
	
					// paletteAlpha
					if( ImageDecoder.paletteHasAlpha )
					{
						ImageDecoder.writeChunkHeader(8, paletteSize);
						System.arraycopy( ImageDecoder.paletteAlpha, 0, ImageDecoder.pngBytes, ImageDecoder.pngWritePos, paletteSize );
						ImageDecoder.pngWritePos += ImageDecoder.paletteAlpha.length ;
						ImageDecoder.writeBigEndianInt( ImageDecoder.computeCrc32( ImageDecoder.pngBytes, ImageDecoder.chunkStart, ImageDecoder.pngWritePos - ImageDecoder.chunkStart, 0 ) );
					}
					// copy the encoded palette into paletteChunks
					ImageDecoder.paletteChunkLength = ImageDecoder.pngWritePos - paletteStart;
					ImageDecoder.paletteChunks[ key ] = new byte[ ImageDecoder.paletteChunkLength ];
					System.arraycopy( ImageDecoder.pngBytes, paletteStart, ImageDecoder.paletteChunks[ key ], 0, ImageDecoder.paletteChunkLength );
				}
				else
					i += ( 2 * paletteSize );
			} // end for
			
			// pixel format of the glyph images
			imageFormat = ( short )( ( data[ i++ ] & 0xff ) + ( ( data[ i++ ] & 0xff ) << 8 ) );
			// read each glyph
			for( glyph = 0; glyph < glyphCount; glyph++ )
			{
				// Byte length of this glyph's pixel data. The read position jumps by this amount
				// after decoding, whatever the decoder consumed.
				k = (short) (( data[ i++ ] & 0xff ) + (( data[ i++ ] & 0xff ) << 8));

				int colw = glyphSizes[glyph<<1] & 0xff,colh = glyphSizes[(glyph<<1)+1] & 0xff;
				byte []pixels = null;
				for ( key = 0; key < 4; key++ )
				{
					if ( ( cellFlags[ glyph ] & ( 1 << key ) ) != 0 )
					{
						// Pixels are decoded at most once per glyph and shared by every
						// orientation and page, because decodePixels always returns the same
						// static buffer.
						if( pixels == null )
						{
							pixels = decodePixels( data, i, colw, colh );
						}
						for ( f = 0; f < pagesLoaded; f++ )
						{
							if( ( pageMask & ( 1 << f ) ) != 0 )
							if ( colw!=0 && colh!=0 )
							{
								this.pages[ f ][ glyph ][ key ] = ImageDecoder.buildPngImage( f, false, pixels, colw, colh, key );
							}
						} // end for f
					} // end if
				} // end for key
				
				// Skips to the next glyph using the stored length, even when no orientation flag
				// was set and nothing was decoded.
				i += k;
			} // end for
		} catch (Exception ex)
		{
		} // end catch
		
		// Free all variables that are no longer required.
		cellFlags = null;
		// Palette state is static and shared, so it is cleared after every load to keep it from
		// leaking into the next font.
		ImageDecoder.paletteChunks = null;
		ImageDecoder.paletteAlpha = null;
		ImageDecoder.paletteHasAlpha = false;
		
		System.gc();
	}

	/**
	 * Returns one byte per glyph. Bits 0 to 3 mark which orientations (0 to 3) the glyph is drawn
	 * with, as mapped by bitOf.
	 */
	public final byte[] buildCharFlags( boolean addSwappedFlips )
	{
		short	glyphCount ,entryCount, groupCount;
		
		if( glyphSizes != null )
			glyphCount = (short)( glyphSizes.length >> 1 );
		else
			glyphCount = 0;
		
		if( faces != null )
			entryCount = ( short )( faces.length >> 2 );
		else
			entryCount = 0;
		
		int		frameCount;
		byte[]	flags;
		
		int i, j, f, c, k;
		byte b;
		
		if( groupStarts != null )
			groupCount = (short)( groupStarts.length - 1 );
		else
			groupCount = 0;
		
		// check the flags needed for each glyph
		flags = new byte[ glyphCount ];
		
		if ( groupCount == 0 )
		{
			// With neither groups nor entries, every glyph still gets orientation 0, so each one
			// gets at least one image.
			if( entryCount == 0 )
			{
				for ( i = 0; i < glyphCount; i++ )
					flags[ i ] = bitOf( 0 );
			} else{
				/** Collects the orientations each glyph is drawn with. */
				for ( i = 0; i < faces.length >> 2; i++ )
				{
					c = i + entryFlagsOffset;
					// The low 2 bits of an entry's flag byte select its orientation.
					flags[ faces[ i ] & 0xff ] |= bitOf( faces[ c ] & 3 );
				} // end for
			} // end if
		} else {
			// glyph group
			for ( f = 0; f < groupCount; f++ )
			{
				frameCount = ( short )( groupStarts[ f + 1 ] - groupStarts[ f ] );
				
				i = groupStarts[ f ];
				
				for ( j = 0; j < frameCount; j++ )
				{
					b  = atom[ i + j + atomFlagsOffset ];
					// The range index is 10 bits: the low 8 come from the atom, the top 2 from
					// bits 6 and 7 of the atom's flag byte.
					c  = ( (atom[ i + j ] & 0xFF) | ((atom[ i + j + atomFlagsOffset ] & 0xC0) << 2) );
					
					int start = cstart[c] & 0xFFFF, count = cstart[c + 1] - cstart[c];
					
					for ( k = 0; k < count; ++k )
					{
	                    int ci = start + k;
	                    
	                    flags[faces[ci] & 0xFF] |= bitOf(faces[ci + entryFlagsOffset] & 3);
	                    // The entry's flags combined with the group's own flip bits are also
	                    // recorded, because drawing combines them the same way.
	                    flags[faces[ci] & 0xFF] |= bitOf((faces[ci + entryFlagsOffset] ^ b) & 3);
					
					} // end for
				} // end for j
			} // end for f
		}
		
		if ( addSwappedFlips )
		{
			// swap the horizontal and the vertical flip bits
			for ( f = 0; f < glyphCount; f++ )
			{
				// Bits are only OR-ed into a copy, never cleared, so a glyph keeps its original
				// orientations and also gets their swapped partners.
				b = flags[ f ];
				
				if ((flags[f] & 1) != 0)
	                b |= 2;
	            
	            if ((flags[f] & 2) != 0)
	                b |= 1;
	            
	            if ((flags[f] & 4) != 0)
	                b |= 8;
	            
	            if ((flags[f] & 8) != 0)
	                b |= 4;
	            flags[f] = b;
			} // end for

		} // end if
		
		return flags;
	}
	
	/**
	 * Orientation 0 maps to bit 0x01, 1 to 0x02, 2 to 0x04 and 3 to 0x08. Any other value falls
	 * back to 0x01.
	 */
	public final byte bitOf(int rot)
	{
		switch(rot)
		{
		case 1: return 0x02;
		case 2: return 0x04;
		case 3: return 0x08;
		default:
			return 0x01;
		}
	}
	
	public final int frameDuration( int groupIndex, int glyphFrame )
	{				
		// Reads the section at offset pointCount. update uses it as a frame's duration in ticks.
		return atom[groupStarts[groupIndex] + glyphFrame + pointCount] & 255;
	}
	
	public final void drawGroupEntry(Graphics g, int group, int
			  frame, int refX, int refY, int flags, int dstX, int dstY)
			{
			  // range is the 10-bit range index, built the same way as in buildCharFlags.
			  int i = groupStarts[group] + frame, range = atom[i] & 255 | (atom[i + atomFlagsOffset] & 192) << 2;
			  
			  if ((flags & 0x20) != 0) // use offsets
			  {
			    if ((flags & MIRROR_X) != 0)
			      dstX += atom[i + atomXOffset] * 11 >> 4;
			    else
			      dstX -= atom[i + atomXOffset] * 11 >> 4;

			    if ((flags & MIRROR_Y) != 0)
			      dstY += atom[i + atomYOffset] * 11 >> 4;
			    else
			      dstY -= atom[i + atomYOffset] * 11 >> 4;
			  }
			  
			  int entryCount = cstart[range  + 1] - cstart[range];
			  
			  // The atom's low 4 flag bits flip the caller's mirroring for this one entry.
			  flags ^= atom[i + atomFlagsOffset] & 15;
			  
			  refX -= dstX;
			  refY -= dstY;
			  
			  int x = 0, y = 0, entry = 0, entryFlags = 0, glyph = 0, metric = 0;
			  
			  for (i = 0; i < entryCount; ++i)
			  {
			    entry = cstart[range] + i;
			  
			    x   = refX;
			    y   = refY;
			    entryFlags = faces[entry + entryFlagsOffset] & 0xFF;
			    glyph = faces[entry] & 0xFF;
			    metric = glyph << 1;
			    
			    x += ((flags & MIRROR_X) != 0) ? -(faces[entry + entryXOffset] + (glyphSizes[metric    ] & 0xFF)) : faces[entry + entryXOffset];

			    y += ((flags & MIRROR_Y) != 0) ? -(faces[entry + entryYOffset] + (glyphSizes[metric + 1] & 0xFF)) : faces[entry + entryYOffset];
			    
			    if (iremap >= 0)
			      glyph = ( cremap[ iremap ] )[glyph];
			   
			    // Masking with & 3 limits the index to orientations 0 to 3. Always draws from
			    // firstPage.
			    g.drawImage(pages[firstPage][glyph][( flags ^ (entryFlags & 15)) & 3], x, y, 0);
			  }
			}
	
	public final void drawGroup(Graphics g, int group, int refX, int refY, int flags, int dstX, int dstY)
	{
		// Here group is a range index into cstart, not a group in groupStarts.
		int entryCount = cstart[ group + 1 ] - cstart[ group ];

		int entryFlags = 0,
			index = 0,
			glyph = 0;

		for ( int i = 0; i < entryCount; i++ )
		{
			index = cstart[ group ] + i;
			entryFlags = faces[ index + entryFlagsOffset ] & 0xff;
			glyph = faces[ index ] & 0xff;
			int x = glyphSizes[ glyph << 1 ] & 0xff, y = glyphSizes[ ( glyph << 1 ) + 1 ] & 0xff;
			dstX = refX;
			dstY = refY;

			if ( ( flags & MIRROR_X ) != 0 ) 
			{
				dstX = dstX - (faces[ index + entryXOffset ] + x );
			} else {
				dstX = dstX + faces[ index + entryXOffset ];
			} // end if

			if ( ( flags & MIRROR_Y ) != 0 )
			{
				dstY = dstY - (faces[ index + entryYOffset ] + y );
			} else {
				dstY = dstY + faces[ index + entryYOffset ];
			} // end if
			
			g.drawImage( pages[ firstPage ][ glyph ][ ( flags ^ ( entryFlags & 15 ) ) & 3 ], dstX, dstY, 0 );
		} // end for i
	}
	

	public final void drawCell( Graphics g, int group, int entry,
			int refX, int refY, int flags, int dstX, int dstY)
	{
		int i = cstart[ group ] + entry, entryFlags = faces[ i + entryFlagsOffset ] & 0xff, glyph = faces[ i ] & 0xff, metric = glyph << 1, glyphWidth = glyphSizes[ metric ] & 0xff,
				glyphHeight = glyphSizes[ metric + 1 ] & 0xff;

		dstX = ( ( flags & MIRROR_X ) != 0 ) ? refX - (faces[ i + entryXOffset ] + glyphWidth) : refX + faces[ i + entryXOffset ];
		dstY = ( ( flags & MIRROR_Y ) != 0 ) ? refY - (faces[ i + entryYOffset ] + glyphHeight) : refY + faces[ i + entryYOffset ];
		
		g.drawImage(pages[firstPage][glyph][( flags ^ ( entryFlags & 15 )) & 3 ], dstX, dstY, 0);
	}
	
	
	private byte[] decodePixels( byte []data, int offset, int width, int height )
	{
		if ( imageFormat == IMG_FORMAT_BITS )
		{
			// One bit per pixel, most significant bit first. The buffer is filled in steps of 8,
			// so a pixel count that is not a multiple of 8 writes a few extra slots.
			for ( int n = 0, index = offset, count = width * height; n < count; )
			{
				buf[ n++ ] = ( byte ) (( data[ index ] >> 7 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 6 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 5 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 4 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 3 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 2 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 1 ) & 1 );
				buf[ n++ ] = ( byte ) (( data[ index ]      ) & 1 );
				
				index++;
			}
		} else if ( imageFormat == IMG_FORMAT_2INDICES ) {

			for ( int n = 0, index = offset, count = width * height; n < count; )
			{
				buf[ n++ ] = ( byte ) (( data[ index ] >> 6 ) & 3 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 4 ) & 3 );
				buf[ n++ ] = ( byte ) (( data[ index ] >> 2 ) & 3 );
				buf[ n++ ] = ( byte ) (( data[ index ]      ) & 3 );
				
				index++;
			} // end for
		} else if (imageFormat == IMG_FORMAT_16INDICES ){
			
			for ( int n = 0, index = offset, count = width * height; n < count; )
			{
				buf[ n++ ] = ( byte ) (( data[ index ] >> 4 ) & 15 );
				buf[ n++ ] = ( byte ) (  data[ index ]        & 15 );
				
				index++;
			} // end for
		} else if (imageFormat == IMG_FORMAT_256INDICES ){
			// 256-index data is copied as is, one byte per pixel.
			for ( int n = width * height - 1; n >= 0; n-- )
			{
				buf[ n ] = data[ n + offset ];
			}
		} else if ( imageFormat == IMG_FORMAT_RLE )
		{
			for ( int n = 0, index = offset, code, count = width * height; n < count; )
			{
				// codes above 127 repeat the next byte (code - 128) times
				if (( code = data[ index++ ] & 255 ) > 127 )
				{
					// A code c above 127 writes the following byte c - 128 times. Codes up to 127
					// are literal pixel values.
					for ( byte val = data[ index++ ]; code-- > 128; )
					{
						buf[n++] = val;
					} // end for
				} else {
					buf[ n++ ] = ( byte ) code;
				}
			} // end for
		} // end if

		// Returns the shared static buffer of 3072 bytes. Glyphs must not exceed that many pixels,
		// and the result is overwritten by the next call.
		return ( buf );
	}
	
	public final Image getImage(int glyph, int orientation)
	{
		if(pages == null)
			return null;
		
		return pages[firstPage][glyph][orientation];
	}
	
	public final int getImageWidth(int glyph)
	{
		// Width of orientation 0 on firstPage. An unknown character gives index -1 and throws,
		// which callers catch.
		return getImage(glyph, 0).getWidth();
	}
	
	public final int getImageHeight(int glyph)
	{
		return getImage(glyph, 0).getHeight();
	}
	
	public final int indexOfChar(char ascii)
	{
		try {
			return  charset.indexOf(ascii);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public final int charWidth( int ci )
	{
		return getImageWidth( ci );
	}
	
	public final int measureText(String text)
	{
		text = ImageDecoder.normalizePrice( text );
		char[] chars = text.toUpperCase().toCharArray();
		
		// width counter
		int textDx = 0 ;

		// For each character in the string ..
		for (int seen = 0; seen < text.length(); seen++ )
		{
			try{
				// Spaces and the '^' break marker each advance the width by 2 pixels.
				if (( chars[seen] == ' ' ) || ( chars[seen] == '^' ))
					textDx += 2 ;
				else
				{
					try
					{
						if (kerningEnabled)
							textDx += charWidth(indexOfChar( chars[ seen ] )) - 1;
						else
							textDx += charWidth( indexOfChar( chars[ seen ] ) );
					} catch (Exception ex) {
						textDx += 2;
					}
				} // end if
			}catch(Exception e){}
		} // end for i
		
		return kerningEnabled ? textDx + 1 : textDx ;
	}
	
	public final String []wrapText(String text, int boxWidth)
	{
		// '^' = mandatory jump
		// ' ' = allowed jump.
		
		text = text.toUpperCase().trim() ;
		String rest = text;
		
		int val_slen = 0, breakIndex = 0;
		String buffer = null;
		
		int spaceIndex;
		Vector wordList = new Vector();
		
		// split into words, keeping the separating space (and a following '?', '!' or '.')
		for (spaceIndex = rest.indexOf( ' ' ); spaceIndex != -1; spaceIndex = ( rest = text.substring( val_slen ) ).indexOf( ' ' ))
		{
			// val_slen tracks where the next word starts in text. A '?', '!' or '.' right after a
			// space stays with the preceding word.
			val_slen += spaceIndex + 1;
			if((buffer = rest.substring( spaceIndex+1,spaceIndex+2 ))
					.equals("?")||buffer.equals("!")||buffer.equals("."))
			{
				val_slen++;
				spaceIndex++;
			}
			wordList.addElement(rest.substring( 0, spaceIndex+1 ));
		}
		
		wordList.addElement( text.substring( val_slen ) );

		String[] words = new String[wordList.size()];
		wordList.copyInto(words);
		
		Vector out = new Vector();
		val_slen = 0;
		
		StringBuffer sb = new StringBuffer();
		
		int i;
		
		for(i=0; i<words.length; i++)
		{
			val_slen += measureText(words[i]);
			if ( val_slen > boxWidth )
			{
				if ( ( breakIndex = words[i].indexOf( '^' ) ) != -1 )
				{
					// a part before the marker that is wider than the box gets a line of its own
					if (( val_slen - measureText (words[i].substring( breakIndex + 1 )) ) <= boxWidth || sb.length() == 0 )
					{
						sb.append(words[i].substring( 0, breakIndex ));
						words[i] = words[i].substring( breakIndex + 1 );
					}
					out.addElement(sb.toString());
				} else {
					// a word wider than the box gets a line of its own
					if (sb.length() == 0)
					{
						sb.append(words[i]);
						// The increment cancels the i-- below, so an oversized word is emitted
						// once instead of looping forever.
						i++;
					} // end if
					out.addElement(sb.toString());
				} // end if
				
				val_slen = 0;
				// Retries the same word, or its remainder after '^', on a fresh line.
				i--;
				sb = new StringBuffer();
			} else {
				if ( ( breakIndex = words[i].indexOf( '^' ) ) != -1 )
				{
					// mandatory line break inside the word
					sb.append(words[i].substring( 0, breakIndex ));
					out.addElement(sb.toString());
					words[i] = words[i].substring( breakIndex + 1 );
					val_slen = 0;
					i--;
					sb = new StringBuffer();
				} else {
					sb.append( words[i] );
				}
			} // end if
		} // end for

		out.addElement(sb.toString());
		
		String[] lines = new String[out.size()];
		out.copyInto(lines);

		return ( lines );
	}

	// drawing as a bloc
	public final void drawText(Graphics g, String text, int x, int y)
	{
		
		int img, w;
		
		text = ImageDecoder.normalizePrice( text );
		
		char[] chars = text.toUpperCase().toCharArray();
		
		// For each character in the string ..
		for (int seen = 0; seen < text.length(); seen++ )
		{
			try{

				if (( chars[seen] == ' ' ) || ( chars[seen] == '^' ))
					x += 2 ;
				else
				{
					img = indexOfChar(chars[seen]);
					w = charWidth( img );
					
					// Glyphs are drawn only if they fit entirely inside x range 0 to 128. The pen
					// still advances for clipped glyphs.
					if ( x >= 0 && x <= (128 - w) )
					{
						drawCell(g, 0,img,x,y,0,0,0);						
					}
					if (kerningEnabled)
						x += w - 1;
					else
						x += w;
				} // end if
			}catch(Exception e){
				// a character outside the charset advances the pen by 2, as measureText counts it
				x += 2;
			}
		} // end for i
	}
	
	public final void drawAligned( Graphics g, String text, int x, int y, int w, int h, int fontHeight, int align )
	{
		// align is a MIDP Graphics anchor: HCENTER | VCENTER centres in both axes; the TOP anchors
		// draw from y down and the BOTTOM ones end at y.
		if (align == (Graphics.HCENTER | Graphics.VCENTER))
			drawText( g,    text, x + ( w >> 1 ) - ( measureText( text ) >> 1 ),    y + ( h >> 1 ) - ( fontHeight >> 1 ));
		else if (align == (Graphics.TOP | Graphics.HCENTER))
			drawText( g,     text, x + ( w >> 1 ) - ( measureText( text ) >> 1 ),	 	y );
		else if (align == (Graphics.TOP | Graphics.LEFT))
			drawText( g,     text, x, y );
		else if (align == (Graphics.TOP | Graphics.RIGHT))
			drawText( g,     text, x - measureText( text ),  y );
		else if (align == (Graphics.BOTTOM | Graphics.HCENTER))
			drawText( g,     text, x + ( w >> 1 ) - ( measureText( text ) >> 1 ),	 	y - fontHeight );
		else if (align == (Graphics.BOTTOM | Graphics.LEFT))
			drawText( g,     text, x, y - fontHeight );
		else if (align == (Graphics.BOTTOM | Graphics.RIGHT))
			drawText( g,     text, x - measureText( text ),  y - fontHeight );
	}

	public final void render(Graphics g, int index, int flag)
	{
		if (animating)
		{
			for (int k = 0; k < numEntities; k++)
			{
				if (entityGroup[k] != -1)
				{
					drawGroupEntry(g, entityGroup[k], frameNumber[k], frameOffs[k][0],
							frameOffs[k][1], flag, 0, 0);
	            } // end if
			} // end for
		} // end if

		update();
	}
	
	public final void update()
	{
		if (animating)
		{
			//---- update the animation frame ----
			int numFinished = 0, valToUse = 0;

			for (int k = 0; k < numEntities; k++)
			{
				frameTick[k]++;

				if (entityGroup[k] != -1)
		        {
					valToUse = frameDuration(entityGroup[k], frameNumber[k]);
					// A frame lasts as many ticks as its frameDuration. Once the tick count reaches
					// that value, the animation advances.
					if (valToUse <= frameTick[k])
					{
						frameNumber[k]++;
						frameTick[k] = 0;
					} // end if

					if (frameNumber[k] >= groupLength(entityGroup[k]))
					{
						if (!animationLoop)
						{
							frameNumber[k] = 0;
							entityGroup[k] = -1;
							frameTick[k] = 0;
							frameOffs[k][0] = 0;
							frameOffs[k][1] = 0;
						} // end if

						numFinished++;
					} // end if
				} else {
					numFinished++;
				}
			} // end for

			//---- end of all animation loops ----
			if (numFinished == numEntities)
	        {
				if (animationLoop)
				{
					for (int k = 0; k < numEntities; k++)
					{
						frameNumber[k] = 0;
						frameTick[k] = 0;
					} // end for
				} else {
					animating = false;
				} // end if
			} // end if
	    } // end if
	}
	
	public final void startAnimation(int groupIndex, int groupOffsetX,
			int groupOffsetY)
	{
		int[] groupOffsets = new int[2];
		groupOffsets[0] = groupOffsetX;
		groupOffsets[1] = groupOffsetY;
		startAnimationWithOffset(groupIndex, groupOffsets);
	} // end method startAnimation( int groupIndex, int groupOffsetX, int groupOffsetY )

	public final void startAnimationWithOffset(int groupIndex, int[] groupOffsets)
	{
		entityGroup[0] = groupIndex;
		frameNumber[0] = 0;
		// Reads the x and y offset sections of atom, as drawGroupEntry does.
		int index = groupStarts[entityGroup[0]] + frameNumber[0];
		frameOffs[0][0] = groupOffsets[0] + atom[index + atomXOffset];
		frameOffs[0][1] = groupOffsets[1] + atom[index + atomYOffset];
		frameTick[0] = 0;

		numEntities = 1;
		animating = true;
		animationLoop = false;
	} // end method startAnimationWithOffset( int groupIndex, int []groupOffsets )

	/**
	 * Static, so starting or stopping an animation on one font affects every SpriteFont.
	 */
	public static boolean animating = false;

	public final int groupLength(int groupIndex)
	{
		return (groupStarts[groupIndex + 1] - groupStarts[groupIndex]);
	}
}
