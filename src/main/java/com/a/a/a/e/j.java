/*
 * Keeps a process-wide registry of soft references to a instances: each one made by a(a) is stored
 * as a map key, so the reference object stays reachable, and it is removed once the collector
 * enqueues it.
 */
package com.a.a.a.e;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class j {
   private final Object a_4 = new Object();
   private final Map<SoftReference<com.a.a.a.e.a>, Boolean> b = new ConcurrentHashMap<>();
   private final ReferenceQueue<com.a.a.a.e.a> c = new ReferenceQueue<>();

   public static j a() {
      return j.a.a;
   }

   // drops the entries whose referents have been collected
   private void b() {
      Object ref = null;

      while((ref = this.c.poll()) != null) {
         this.b.remove(ref);
      }

   }

   public SoftReference<com.a.a.a.e.a> a(com.a.a.a.e.a referent) {
      SoftReference<com.a.a.a.e.a> softRef = new SoftReference<>(referent, this.c);
      this.b.put(softRef, Boolean.valueOf(true));
      // Purging on every registration keeps collected entries from piling up.
      this.b();
      return softRef;
   }

   // holds the lazily created shared instance
   private static final class a {
      static final j a = new j();
   }
}
