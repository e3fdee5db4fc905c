/*
 * Stand-in for carbonite.JavaBridge of com.twitter:carbonite, which Maven Central does not serve.
 * Storm's SerializationFactory calls these two methods whenever a topology runs; each registers
 * the Clojure classes that Storm may pass with Kryo's JavaSerializer (they are all Serializable),
 * so that they round-trip.
 */
package carbonite;

import clojure.lang.BigInt;
import clojure.lang.Cons;
import clojure.lang.Keyword;
import clojure.lang.LazySeq;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentList;
import clojure.lang.PersistentStructMap;
import clojure.lang.PersistentTreeMap;
import clojure.lang.PersistentTreeSet;
import clojure.lang.PersistentVector;
import clojure.lang.Ratio;
import clojure.lang.Symbol;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

public class JavaBridge {

    /** Registers the Clojure value classes. */
    public static void registerPrimitives(Kryo kryo) {
        register(kryo, BigInt.class, Keyword.class, Symbol.class, Ratio.class);
    }

    /** Registers the Clojure persistent collections and sequences. */
    public static void registerCollections(Kryo kryo) {
        register(kryo, PersistentArrayMap.class, PersistentHashMap.class, PersistentStructMap.class,
                PersistentTreeMap.class, PersistentHashSet.class, PersistentTreeSet.class,
                PersistentVector.class, PersistentList.class, ((Object) PersistentList.EMPTY).getClass(),
                Cons.class, LazySeq.class);
    }

    private static void register(Kryo kryo, Class<?>... classes) {
        for (Class<?> c : classes) {
            kryo.register(c, new JavaSerializer());
        }
    }
}
