/*
 * Holds text either as a view onto a caller's char array (c, from offset d for e chars) or as
 * owned storage: a current segment i used up to j, plus full earlier segments in f whose lengths
 * sum to h_2. Any write first copies a shared view into owned storage, then fills i and moves it
 * onto f when it runs out. Reads cache their result in k (String) or l (char[]), and every write
 * or reset clears both, so a later read rebuilds them. When b is set, a() resets the content and
 * hands i back to b.
 */
package com.a.a.a.e;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public final class i {
   /**
    * Returned for empty content instead of allocating a new array.
    */
   static final char[] a = new char[0];
   /**
    * Caller's array from a(char[],int,int), held by reference.
    */
   private char[] c;
   /**
    * Start offset into c; d >= 0 marks shared mode, and most reads check it first.
    */
   private int d;
   /**
    * Number of chars in c starting at d; every reader here uses it as a length, not as an end
    * index.
    */
   private int e;
   /**
    * Full earlier segments in order; g tells whether any were added since the last reset, and h_2
    * sums their lengths.
    */
   private ArrayList<char[]> f;
   private boolean g;
   private int h_2;
   /**
    * Current segment; j counts its used chars, and only the last segment is ever partly filled.
    */
   private char[] i;
   private int j;
   /**
    * Cached String content, or the content itself after a(String).
    */
   private String k;
   /**
    * Cached contiguous copy built by g().
    */
   private char[] l;
   /**
    * May be null; then c() allocates directly and a() only resets.
    */
   private final a b;

   /**
    * Gets a segment from b when set; otherwise allocates at least 1000 chars, so c(0) from j() or
    * k() still leaves room to write.
    */
   private char[] c(int size) {
      a r = this.b;
      return r != null?r.b(2, size):new char[Math.max(size, 1000)];
   }

   // moves the shared input range into an owned segment with room for "amount" more chars
   private void d(int amount) {
      int len = this.e;
      this.e = 0;
      char[] ch = this.c;
      this.c = null;
      int start = this.d;
      this.d = -1;
      // Example: 5 shared chars with amount 300 need a segment of at least 305; the 5 chars go to
      // index 0 and j becomes 5.
      int newSize = amount + len;
      // An existing segment is reused when it is already large enough.
      if(this.i == null || newSize > this.i.length) {
         this.i = this.c(newSize);
      }

      if(len > 0) {
         System.arraycopy(ch, start, this.i, 0, len);
      }

      this.h_2 = 0;
      this.j = len;
   }

   // stores the full current segment and starts a new one, 1.5x larger within 1000..262144 chars
   private void e(int minSize) {
      // The list is created on first overflow only.
      if(this.f == null) {
         this.f = new ArrayList<>();
      }

      char[] curr = this.i;
      // Setting g makes the next reset clear f.
      this.g = true;
      this.f.add(curr);
      this.h_2 += curr.length;
      this.j = 0;
      int oldLen = curr.length;
      // Example: 1000 becomes 1500; 200000 becomes 300000 and is capped at 262144; 400 becomes 600
      // and is raised to 1000.
      int newLen = oldLen + (oldLen >> 1);
      if(newLen < 1000) {
         newLen = 1000;
      } else if(newLen > 262144) {
         newLen = 262144;
      }

      // Grown segments are allocated directly, not through b.
      this.i = this.f(newLen);
   }

   private char[] f(int size) {
      return new char[size];
   }

   /**
    * Drops the stored segments but keeps i, so its capacity is reused.
    */
   private void o() {
      this.g = false;
      this.f.clear();
      this.h_2 = 0;
      this.j = 0;
   }

   private char[] p() {
      // Builds a fresh contiguous copy: from the string if present, else the shared range, else
      // the segments.
      String str = this.k;
      if(str != null) {
         return str.toCharArray();
      } else if(this.d >= 0) {
         int len = this.e;
         // copyOf is enough when the range starts at 0; otherwise copyOfRange takes d up to d + e.
         return len < 1?a:(this.d == 0?Arrays.copyOf(this.c, len):Arrays.copyOfRange(this.c, this.d, len + this.d));
      } else {
         int size = this.c();
         if(size < 1) {
            return a;
         } else {
            int offset = 0;
            char[] result = this.f(size);
            if(this.f != null) {
               // Stored segments are copied whole, since only the current one is partly used.
               for(int idx = 0; idx < this.f.size(); ++idx) {
                  char[] curr = this.f.get(idx);
                  int currLen = curr.length;
                  System.arraycopy(curr, 0, result, offset, currLen);
                  offset += currLen;
               }
            }

            System.arraycopy(this.i, 0, result, offset, this.j);
            return result;
         }
      }
   }

   public int a(boolean negative) {
      // Passes to h.a either the shared range (when d >= 0 and c is set) or the used part of i
      // alone; with negative the first char is skipped and the result negated, e.g. "-42" is read
      // from its second char for 2 chars.
      return this.d < 0 || this.c == null?(negative?-com.a.a.a.b.h.a(this.i, 1, this.j - 1):com.a.a.a.b.h.a(this.i, 0, this.j)):(negative?-com.a.a.a.b.h.a(this.c, this.d + 1, this.e - 1):com.a.a.a.b.h.a(this.c, this.d, this.e));
   }

   public void a() {
      // With b set and a segment present, it resets, gives i to b.a(2, ...) and nulls the field so
      // this object no longer holds it.
      if(this.b == null) {
         this.b();
      } else if(this.i != null) {
         this.b();
         char[] buf = this.i;
         this.i = null;
         this.b.a(2, buf);
      }

   }

   public void a(int newSize) {
      // Records the used count after a caller wrote straight into the array from j(), k(), m() or
      // n(); k and l are not cleared here.
      this.j = newSize;
   }

   public void a(String newText) {
      // The string becomes the content; i keeps its array but counts as empty.
      this.c = null;
      this.d = -1;
      this.e = 0;
      this.k = newText;
      this.l = null;
      if(this.g) {
         this.o();
      }

      this.j = 0;
   }

   public void a(char[] newChars, int inputPtr, int inputEnd) {
      // Views the caller's array without copying, so changes to it show through until a write
      // copies it out; stored segments are dropped, i and j are left as they were.
      this.k = null;
      this.l = null;
      this.c = newChars;
      this.d = inputPtr;
      this.e = inputEnd;
      if(this.g) {
         this.o();
      }

   }

   public long b(boolean negative) {
      // Same source choice and sign handling as a(boolean), using h.b.
      return this.d < 0 || this.c == null?(negative?-com.a.a.a.b.h.b(this.i, 1, this.j - 1):com.a.a.a.b.h.b(this.i, 0, this.j)):(negative?-com.a.a.a.b.h.b(this.c, this.d + 1, this.e - 1):com.a.a.a.b.h.b(this.c, this.d, this.e));
   }

   public String b(int len) {
      this.j = len;
      // With stored segments the whole content is joined through f(); otherwise the string is
      // built from i alone and cached in k.
      if(this.h_2 > 0) {
         return this.f();
      } else {
         // A length of 0 gives "" without touching i, which may be null.
         String v = len == 0?"":new String(this.i, 0, len);
         this.k = v;
         return v;
      }
   }

   public void b() {
      // Empties the content but keeps i allocated for reuse.
      this.d = -1;
      this.j = 0;
      this.e = 0;
      this.c = null;
      this.k = null;
      this.l = null;
      if(this.g) {
         this.o();
      }

   }

   public void b(char[] curr, int offset, int len) {
      // Replaces the content with a copy of len chars from curr at offset, allocating the first
      // segment if none exists.
      this.c = null;
      this.d = -1;
      this.e = 0;
      this.k = null;
      this.l = null;
      if(this.g) {
         this.o();
      } else if(this.i == null) {
         this.i = this.c(len);
      }

      this.h_2 = 0;
      this.j = 0;
      this.c(curr, offset, len);
   }

   public int c() {
      // Priority order: shared range, char cache, string, then stored plus current segment.
      if(this.d >= 0) {
         return this.e;
      } else if(this.l != null) {
         return this.l.length;
      } else {
         return this.k != null?this.k.length():this.h_2 + this.j;
      }
   }

   public void c(char[] curr, int offset, int len) {
      // Copies the shared range out first, reserving len more chars, so the append lands after it.
      if(this.d >= 0) {
         this.d(len);
      }

      this.k = null;
      this.l = null;
      char[] segment = this.i;
      int amount = segment.length - this.j;
      // Example: a 1000-char segment with j = 900 and len 300: 100 chars fill it, e() stores it
      // and opens one of 1500, the other 200 go there and j ends at 200.
      if(amount >= len) {
         System.arraycopy(curr, offset, segment, this.j, len);
         this.j += len;
      } else {
         if(amount > 0) {
            System.arraycopy(curr, offset, segment, this.j, amount);
            offset += amount;
            len -= amount;
         }

         // Loops because a segment capped at 262144 can be smaller than what is left.
         do {
            this.e(len);
            int amount2 = Math.min(this.i.length, len);
            System.arraycopy(curr, offset, this.i, 0, amount2);
            this.j += amount2;
            offset += amount2;
            len -= amount2;
         } while(len > 0);
      }

   }

   public int d() {
      // Offset to pair with e(); 0 when the content is owned.
      return this.d < 0?0:this.d;
   }

   public char[] e() {
      // The array returned may be longer than the content: read c() chars from d(). With no stored
      // segments it is i itself, so it reflects later writes; with several it is the joined copy
      // from g().
      if(this.d >= 0) {
         return this.c;
      } else if(this.l != null) {
         return this.l;
      } else if(this.k != null) {
         this.l = this.k.toCharArray();
         return this.l;
      } else if(!this.g) {
         return this.i == null?a:this.i;
      } else {
         return this.g();
      }
   }

   public String f() {
      String contentsString = this.k;
      // Built once and cached in k: the string cache wins, then the char cache, then the shared
      // range, then the segments.
      if(contentsString == null) {
         char[] chars;
         if(this.l != null) {
            chars = this.l;
            contentsString = new String(chars);
         } else {
            int startChar;
            if(this.d >= 0) {
               startChar = this.e;
               if(startChar < 1) {
                  this.k = "";
                  return "";
               }

               // The local first held the length and now holds the start offset.
               startChar = this.d;
               contentsString = new String(this.c, startChar, this.e);
            } else {
               // Total length; with no stored segments a single String constructor is enough.
               int startChar2 = this.h_2 + this.j;
               if(startChar2 == 0) {
                  contentsString = "";
               } else if(this.h_2 == 0) {
                  startChar = this.j;
                  contentsString = new String(this.i, 0, startChar);
               } else {
                  // Presized to the total so the appends never grow the builder.
                  StringBuilder sb = new StringBuilder(startChar2);
                  if(this.f != null) {
                     for(int idx = 0; idx < this.f.size(); ++idx) {
                        char[] curr = this.f.get(idx);
                        sb.append(curr, 0, curr.length);
                     }
                  }

                  sb.append(this.i, 0, this.j);
                  contentsString = sb.toString();
               }
            }
         }

         this.k = contentsString;
      }

      return contentsString;
   }

   public char[] g() {
      char[] chars = this.l;
      // Built on first use; writes clear l, so it is rebuilt after them.
      if(chars == null) {
         this.l = chars = this.p();
      }

      return chars;
   }

   public BigDecimal h() {
      // Picks the cheapest source for h: cached chars, the shared range, or i when there are no
      // stored segments; only otherwise builds the joined array.
      return this.l != null?com.a.a.a.b.h.a(this.l):(this.d >= 0 && this.c != null?com.a.a.a.b.h.c(this.c, this.d, this.e):(this.h_2 == 0 && this.i != null?com.a.a.a.b.h.c(this.i, 0, this.j):com.a.a.a.b.h.a(this.g())));
   }

   public double i() {
      // Goes through the String form, which f() builds and caches if needed.
      return com.a.a.a.b.h.a(this.f());
   }

   public char[] j() {
      // Ensures at least one free slot in i and returns it for direct writing; callers write from
      // l() and record the new count with a(int). A full segment is stored and replaced, so the
      // array can differ from the previous call.
      if(this.d >= 0) {
         this.d(1);
      } else if(this.i == null) {
         this.i = this.c(0);
      } else if(this.j >= this.i.length) {
         this.e(1);
      }

      return this.i;
   }

   public char[] k() {
      // Resets, then returns an empty segment for writing from index 0.
      this.b();
      char[] curr = this.i;
      if(curr == null) {
         curr = this.c(0);
         this.i = curr;
      }

      return curr;
   }

   public int l() {
      return this.j;
   }

   public char[] m() {
      // Same growth as e() for callers that filled i directly: the whole array is counted into
      // h_2, so i must be full, and the new segment is returned with j = 0.
      if(this.f == null) {
         this.f = new ArrayList<>();
      }

      this.g = true;
      this.f.add(this.i);
      int oldLen = this.i.length;
      this.h_2 += oldLen;
      this.j = 0;
      int newLen = oldLen + (oldLen >> 1);
      if(newLen < 1000) {
         newLen = 1000;
      } else if(newLen > 262144) {
         newLen = 262144;
      }

      this.i = this.f(newLen);
      return this.i;
   }

   // grows the current segment by half, or by a quarter once that would pass 262144 chars
   public char[] n() {
      char[] curr = this.i;
      int len = curr.length;
      // Example: 1000 becomes 1500; 200000 would become 300000, so a quarter is added instead,
      // giving 250000, and no cap applies.
      int newLen = len + (len >> 1);
      if(newLen > 262144) {
         newLen = len + (len >> 2);
      }

      this.i = Arrays.copyOf(curr, newLen);
      return this.i;
   }

   @Override
   public String toString() {
      return this.f();
   }

   public i(a recycler) {
      // b may be null; see the field.
      this.b = recycler;
   }
}
