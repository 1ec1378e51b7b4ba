/*
 * Stores appended regions of byte or short elements in fixed pieces of 4096 elements and reads
 * them back in sequence as an InputStream. Each region is recorded in offsets as a word with the
 * piece number from bit 16 up and the start position in the low 16 bits; appendPiece reserves the
 * space and returns the start word, and the caller writes the elements into getPiece. Reading
 * walks the pieces with current, posInPiece and limit, which only reset and skip set up. Short
 * pieces may come from a static pool that initPool must fill first.
 */
package com.solvalio.font.type1.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Stream capable of appending new data pieces to its end

public class PieceStream extends InputStream {
	/**
	 * Masks the top four bits of an offset word, where appendPiece ORs the caller's flags.
	 */
	private static final int TOP_FLAG=(1 << 31)|(1 << 30)|(1 << 29)|(1 << 28);
	Vector pieces;
	/**
	 * End word of each region; entry pieceCount - 1 is where the next region starts.
	 */
	int[] offsets;
	int pieceCount;
	static final int PIECE_BYTES=4096;
	static final byte TYPE_BYTE=1;
	static final byte TYPE_SHORT=2;
	byte elementType;
	Object current;
	int limit;
	int pieceIndex=0;
	int posInPiece=0;
	int totalLength=0;
	static int instanceCount=0;
	int instanceId=instanceCount++;
	static final boolean ENABLE_CHECKS=false;
	int markPosInPiece;
	int markPieceIndex;
	static int resetCount=0;
	static Vector pool;
	static int freeCount;
	static int allocCount=0;
	static int appendCount=0;

	public PieceStream(int newcnt,byte p_elementType){
		elementType=p_elementType;
		pieces=new Vector(5);
		offsets=new int[newcnt + 1];
		offsets[0]=0;
		// pieceCount counts recorded end words, starting with the zero entry, so getPieceCount
		// subtracts one.
		pieceCount++;
		pieces.addElement(allocArray(PieceStream.PIECE_BYTES));
	}

	// alloc array for either byte or short elements
	public Object allocArray(int size){
		allocCount++;
		if(elementType==TYPE_SHORT){
			// Reuses a pooled short piece when one is free; the pool slot is nulled so it is not
			// handed out twice.
			if(freeCount > 0){
				freeCount--;
				short[] ret=(short[])pool.elementAt(freeCount);
				pool.setElementAt(null,freeCount);
				return ret;
			} else
				return new short[size];
		} else if(elementType==TYPE_BYTE)
			return new byte[size];
		return null;
	}

	public int getPieceCount(){
		return pieceCount - 1;
	}

	public int toUnsigned(int v){
		return v & 0x0000ffff;
	}

	public Object getPiece(int offset){
		// Strips the flag bits, then shifts down to the piece number.
		return pieces.elementAt((offset & ~TOP_FLAG) >> 16);
	}

	public static void initPool(int reserve){
		int count=reserve / PieceStream.PIECE_BYTES;
		pool=new Vector(count);
		freeCount=count - 1;
		for(int i=0; i < count; i++){
			pool.addElement(new short[PieceStream.PIECE_BYTES]);
		}
	}

	public synchronized void mark(int p){
		markPosInPiece=posInPiece;
		markPieceIndex=pieceIndex;
	}

	public boolean markSupported(){
		return false;
	}

	/**
	 * current and limit start unset, so a read before reset or skip returns -1 because posInPiece
	 * and limit are both 0.
	 */
	public int read() throws IOException{
		int ret=0;
		if(posInPiece==limit)
			return -1;
		if(elementType == TYPE_SHORT)
			ret=((short[])current)[posInPiece++];
		else
			ret=((byte[])current)[posInPiece++] & 0xff;
		// After the last element of a piece, moves to the next one; the last piece only reaches
		// totalLength % PIECE_BYTES.
		if(posInPiece==limit){
			if(pieceIndex >= pieces.size() - 1)
				return ret;
			posInPiece=0;
			pieceIndex++;
			current=pieces.elementAt(pieceIndex);
			if(pieceIndex + 1==pieces.size())
				limit=totalLength % PIECE_BYTES;
			else
				limit=PieceStream.PIECE_BYTES;
		}
		return ret;
	}

	public int read(byte[] buf) throws IOException{
		return read(buf,0,buf.length);
	}

	/**
	 * Each element is narrowed to a byte, so short values lose their high bits here.
	 */
	public int read(byte[] b,int off,int len) throws IOException{
		if(len <= 0)
			return 0;
		int num=read();
		if(num==-1)
			return -1;
		int i=1;
		try{
			b[off]=(byte)num;
			for(; i < len; i++){
				num=read();
				if(num==-1)
					return i;
				if(b != null)
					b[off + i]=(byte)num;
			}
		} catch(IOException read){
		}
		return i;
	}

	/**
	 * Reserves size elements after the last end word. Example from a new stream: appendPiece(100,
	 * f) returns f, and records end 100 in piece 0; appendPiece(4000, f) then finds only 3996
	 * free, opens piece 1 and returns (1 << 16) | f, so the region starts at 0 of piece 1.
	 */
	public int appendPiece(int size,int flags){
		if(size > PIECE_BYTES)
			return 0;
		int lastOffset=offsets[pieceCount - 1];
		int pieceIndex=lastOffset >> 16;
		int startPos=lastOffset & 65535;
		int space=PIECE_BYTES - startPos;
		// On a spill totalLength also counts the unused tail; in the example 100 + 4000 + 3996 =
		// 8096, and 8096 % 4096 = 4000 is the end inside piece 1 used as the read limit.
		totalLength+=size;
		// Grows offsets by 100 spare entries once it has no room for the new end word.
		if(pieceCount + 1 > offsets.length){
			// copy to roomier array
			int[] tmp=new int[pieceCount + 100];
			System.arraycopy(offsets,0,tmp,0,pieceCount);
			offsets=tmp;
		}
		if(space < size){
			// spills into new piece
			totalLength+=space;
			appendCount++;
			pieces.addElement(allocArray(size > PIECE_BYTES ? size : PIECE_BYTES));
			offsets[pieceCount - 1]=((pieces.size() - 1) << 16) | flags;
			offsets[pieceCount++]=((pieces.size() - 1) << 16) + size;
			return(offsets[pieceCount - 2]);
		}
		// check if piece is full
		if(startPos + size==PIECE_BYTES){
			pieceIndex++;
			startPos=0;
			// allocate a new piece
			pieces.addElement(allocArray(size > PIECE_BYTES ? size : PIECE_BYTES));
			offsets[pieceCount - 1] |= flags;
			offsets[pieceCount++]=(pieceIndex << 16) + startPos;
		} else{
			offsets[pieceCount - 1] |= flags;
			offsets[pieceCount++]=(pieceIndex << 16) + startPos + size;
		}
		return(offsets[pieceCount - 2]);
	}

	/**
	 * Returns to the position saved by mark and recomputes current and limit for that piece.
	 */
	public synchronized void reset(){
		resetCount++;
		posInPiece=markPosInPiece;
		pieceIndex=markPieceIndex;
		current=pieces.elementAt(pieceIndex);
		if(pieceIndex + 1==pieces.size())
			limit=totalLength % PIECE_BYTES;
		else
			limit=PieceStream.PIECE_BYTES;
	}

	public void reserve(int length){
		// nothing to reserve; pieces are allocated as data is appended
	}

	/**
	 * Treats the position as piece number times 4096 plus the offset in the piece, then moves n
	 * elements on; it returns n whether or not that many remain.
	 */
	public long skip(long n) throws IOException{
		int loc=pieceIndex * PIECE_BYTES + posInPiece + (int)n;
		pieceIndex=loc / PIECE_BYTES;
		posInPiece=loc % PIECE_BYTES;
		current=pieces.elementAt(pieceIndex);
		if(pieceIndex + 1==pieces.size())
			limit=totalLength % PIECE_BYTES;
		else
			limit=PieceStream.PIECE_BYTES;
		return n;
	}
}
