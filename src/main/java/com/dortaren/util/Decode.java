/*
 * Decompresses sliding-window (LZ-style) output whose literals, match lengths and match distances
 * are coded with adaptive arithmetic coding. De drives the loop: StartDecode preloads 17 bits,
 * StartModel resets the adaptive symbol table and the fixed distance table, DecodeChar yields a
 * literal byte or a length code, and DecodePosition yields the distance. All coder state (low,
 * high, iValue, the bit reader and the model arrays) is in instance fields shared by these
 * methods, so they must be called in this order on a single stream.
 */
package com.dortaren.util;

public class Decode {

	/**
	 * N must stay a power of two, because window indexes wrap with & (N - 1).
	 */
	int N = 4096; /* size of the text buffer */
	int F = 60; /* upper limit for match_length */
	int THRESHOLD = 2; /* matches are longer than THRESHOLD */

	long NIL = N;
	long M = 15;

	/**
	 * N_CHAR = 256 - 2 + 60 = 314 codes: 0..255 are literal bytes and 256..313 are match lengths
	 * 3..60.
	 */
	int N_CHAR = (256 - THRESHOLD + F);
	/* character code (= 0..N_CHAR-1) */

	int iEncodeLen = 0;
	/**
	 * iMask is the next bit of iBuffer to read (128 down to 1; 0 forces a new byte). iValue holds
	 * the code bits read so far, placed inside [low, high).
	 */
	long iMask = 0, iValue = 0;

	int char_to_sym[] = new int[N_CHAR]; /* inverse of sym_to_char */
	int sym_to_char[] = new int[N_CHAR + 1];/* inverse of char_to_sym */
	int sym_freq[] = new int[N_CHAR + 1]; /* frequency for symbols */
	int sym_cum[] = new int[N_CHAR + 1]; /* cumulative freq for symbols */
	int position_cum[] = new int[N + 1]; /* cumulative freq for positions */

	/* range bounds for arithmetic coding */
	long Q1 = (1 << 15), Q2 = 2 * Q1, Q3 = 3 * Q1, Q4 = 4 * Q1;
	/* Q1 (= 2 to the M) */

	long low = 0, high = Q4, MAX_CUM = Q1 - 1; /* MAX_CUM limits values of cumulative frequencies */
	long iBuffer;

	public static void main(String[] args) {

	}

	public byte[] De(byte szEncodeRet[], int Delength) {
		byte szDecodeRet[] = null;
		try {
			System.out.println(Delength);
			szDecodeRet = new byte[Delength];
			byte[] text_buf = new byte[N + F - 1];
			int i, j, k, r, c, count, printcount;
			count = 0;
			printcount = 0;
			int strRetLength = 0;
			// De does not reset low, high, iValue, iMask or iEncodeLen, so a second call on the
			// same object continues from the bit state the last call left.
			StartDecode(szEncodeRet);
			StartModel();
			for (i = 0; i < N - F; i++)
				text_buf[i] = (byte) ' ';
			// r is the write position. The first N-F window bytes start as spaces so early matches
			// can copy them.
			r = N - F;
			while (count < Delength) {
				c = DecodeChar(szEncodeRet);
				if (c < 256) {
					szDecodeRet[strRetLength++] = (byte) c;
					Byte bTemp = (byte) c;
					text_buf[r++] = bTemp;
					r &= (N - 1);
					count++;
				} else {
					// Decoded distance p means the copy starts p+1 bytes behind r, wrapping around
					// the 4096-byte window.
					i = (r - DecodePosition(szEncodeRet) - 1) & (N - 1);
					// c = 256 gives length 3 and c = 313 gives 60.
					j = c - 255 + THRESHOLD;
					for (k = 0; k < j; k++) {
						c = text_buf[(i + k) & (N - 1)];
						if (c == 0) {
							return null;

						}
						szDecodeRet[strRetLength++] = (byte) c;
						text_buf[r++] = (byte) c;
						r &= (N - 1);
						count++;
					}
				}
				if (count > printcount) {
					printcount += 1024;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			szDecodeRet = e.toString().getBytes();
		}
		return szDecodeRet;
	}

	int DecodePosition(byte[] szEncode) /* Decoding the position */

	{
		int cum;
		int p;
		long r = high - low;
		// Scales iValue's offset within [low, high) to the distance table total position_cum[0]
		// and then finds the slot that holds it.
		cum = (int) (((((iValue - low + 1) * position_cum[0]) - 1)) / r);
		p = BinarySearchPos(cum);
		high = low + (r * position_cum[p]) / position_cum[0];
		low += (r * position_cum[p + 1]) / position_cum[0];
		// While the interval lies wholly in the upper half or inside the middle half, it is
		// shifted down and doubled and one more input bit goes into iValue. The loop stops once
		// the interval straddles Q2.
		for (;;) {
			if (low >= Q2) {
				iValue -= Q2;
				low -= Q2;
				high -= Q2;
			} else if (low >= Q1 && high <= Q3) {
				iValue -= Q1;
				low -= Q1;
				high -= Q1;
			} else if (high > Q2)
				break;
			low += low;
			high += high;
			iValue = 2 * iValue + GetBit(szEncode);
		}

		return p;
	}

	/**
	 * position_cum descends from index 0. The result p satisfies position_cum[p+1] <= x <
	 * position_cum[p].
	 */
	int BinarySearchPos(int x) /* finds the position for a cumulative value */
	{
		int i, j, iPos;
		i = 1;
		j = N;
		while (i < j) {
			iPos = (i + j) / 2;
			if (position_cum[iPos] > x)
				i = iPos + 1;
			else
				j = iPos;
		}
		return (i - 1);
	}

	int DecodeChar(byte[] szEncode) /* Decoding a character */
	{
		int ch, sym, cum;
		long range;

		range = high - low;
		cum = (int) (((((iValue - low + 1) * sym_cum[0]) - 1)) / range);
		sym = BinarySearchSym(cum);

		high = low + (range * sym_cum[sym - 1]) / sym_cum[0];
		low += (range * sym_cum[sym]) / sym_cum[0];

		for (;;) {
			if (low >= Q2) {
				iValue -= Q2;
				low -= Q2;
				high -= Q2;
			} else if (low >= Q1 && high <= Q3) {
				iValue -= Q1;
				low -= Q1;
				high -= Q1;
			} else if (high > Q2)
				break;
			low += low;
			high += high;
			iValue = 2 * iValue + GetBit(szEncode);
		}

		ch = sym_to_char[sym];
		UpdateModel(sym);
		return ch;
	}

	void UpdateModel(int sym) { /* updating the model */
		int i, c, ch_i, ch_sym;
		// Once the total reaches MAX_CUM (32767), each frequency is halved rounding up (1 stays 1,
		// 5 becomes 3) and the cumulative table is rebuilt.
		if (sym_cum[0] >= MAX_CUM) {
			c = 0;
			for (i = N_CHAR; i > 0; i--) {
				sym_cum[i] = c;
				c += (sym_freq[i] = (sym_freq[i] + 1) >> 1);
			}
			sym_cum[0] = c;
		}
		// Frequencies never rise with index. The walk finds the lowest index with sym's frequency,
		// and the sentinel sym_freq[0] = 0 stops it at 1. Swapping the two characters there keeps
		// that order after the increment.
		for (i = sym; sym_freq[i] == sym_freq[i - 1]; i--)
			;
		if (i < sym) {
			ch_i = sym_to_char[i];
			ch_sym = sym_to_char[sym];
			sym_to_char[i] = ch_sym;
			sym_to_char[sym] = ch_i;
			char_to_sym[ch_i] = sym;
			char_to_sym[ch_sym] = i;
		}
		sym_freq[i]++;
		while (--i >= 0) {
			sym_cum[i]++;
		}
	}

	/**
	 * Returns the smallest index in 1..N_CHAR whose sym_cum is <= x. Symbol sym owns
	 * [sym_cum[sym], sym_cum[sym-1]).
	 */
	int BinarySearchSym(int x) /* finds the symbol for a cumulative value */
	{
		int i, j, k;
		i = 1;
		j = N_CHAR;
		while (i < j) {
			k = (i + j) / 2;
			if (sym_cum[k] > x)
				i = k + 1;
			else
				j = k;
		}
		return i;
	}

	void StartModel() /* Initialization of model */
	{
		int i, ch, sym;
		sym_cum[N_CHAR] = 0;
		// Character ch starts as symbol ch+1 with frequency 1, so sym_cum[k] = 314 - k.
		for (sym = N_CHAR; sym >= 1; sym--) {
			ch = sym - 1;
			char_to_sym[ch] = sym;
			sym_to_char[sym] = ch;
			sym_freq[sym] = 1;
			sym_cum[sym - 1] = sym_cum[sym] + sym_freq[sym];
		}
		sym_freq[0] = 0; /* sentinel (!= sym_freq[1]) */

		position_cum[N] = 0;
		// Nearer distances get larger weights: i=1 adds 10000/201 = 49 and i=4096 adds 10000/4296
		// = 2.
		for (i = N; i >= 1; i--)
			position_cum[i - 1] = position_cum[i] + 10000 / (i + 200);
	}

	void StartDecode(byte[] szEncode) /* initialization of arithmetic decoding */
	{
		for (int i = 0; i < M + 2; i++)
			iValue = 2 * iValue + GetBit(szEncode);
	}

	public int GetBit(byte[] szEncode) {
		int bit = 0;

		// Reads bits MSB first. iMask starts at 0, so the first call loads a byte and sets the
		// mask to 128.
		if ((iMask >>= 1) == 0) {

			// Past the end of the input it supplies zero bits.
			if (iEncodeLen == szEncode.length) {

				iBuffer = 0;
			} else {
		
				iBuffer = (int) szEncode[iEncodeLen++];

			}

			iMask = 128;
		}

		if ((iBuffer & iMask) != 0)
			bit = 1;

		return (int) bit;
	}

}
