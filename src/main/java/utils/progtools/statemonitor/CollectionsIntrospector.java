/*
 * Walks the object graph reachable from a source object by reflection, breadth first, recording
 * every Collection, Map, Properties or object array it meets and keeping each as a weak reference.
 * buildCollectionsList drives the walk one level at a time, sharing an identity map across levels
 * so each non-JVM object is expanded at most once, then merges the findings into objs under
 * objs_LOCK. getAllCollections reads that list back for sampling and prunes cleared entries, while
 * getTypeDesc and getSize describe one entry. main is a separate command-line tool that prints a
 * class's declared fields and recurses into the fields named in the arguments.
 */
package utils.progtools.statemonitor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import utils.progtools.Cache;

/**
 * Keeps a list of the collections, maps and arrays reachable from a source object, found by
 * walking its fields. Entries are held weakly and dropped once collected.
 */
public class CollectionsIntrospector {

    /**
     * When set, prints a trace line for every object the walk visits and for each decision taken
     * on it.
     */
    public static boolean DEBUG = false;
    /**
     * When set, prints each collection as it is newly recorded, with its current size.
     */
    public static boolean DEBUG_NEW_OBJS = false;

    /**
     * args[0] is a class name and each later argument is a comma-separated list of field names to
     * expand at that nesting depth; with no arguments the usage line is printed.
     */
    public static void main(String[] args) throws Exception {
        try {
            Class c = Class.forName(args[0]);
            introspect(c, args, 1);
        } catch (ArrayIndexOutOfBoundsException x) {
            System.out.println("Usage: Introspector <class> var1a,var1b var2a,var2b ...");
        }
    }

    //==================================================================================================================
    // live objects

    Object objs_LOCK = new Object();
    /**
     * Every access goes through objs_LOCK, since the monitor thread reads this list while
     * buildCollectionsList may be adding to it.
     */
    ArrayList<NamedRef> objs = new ArrayList<NamedRef>();

    /**
     * Returns a strong snapshot of the recorded collections and removes entries whose referent has
     * been collected.
     */
    public ArrayList<NamedObject> getAllCollections() {
        synchronized (objs_LOCK) {
            ArrayList<NamedObject> rets = new ArrayList<>();
            for (int i = 0; i < objs.size(); i++) {
                Object no = objs.get(i).get();
                if (no == null) {
                    // The i-- keeps the element that shifts into slot i from being skipped: with
                    // [cleared A, B], A is removed at i=0 and B is read at i=0 on the next pass.
                    objs.remove(i--);
                    continue;
                }
                rets.add(new NamedObject(objs.get(i).name, no));
            }
            return rets;
        }
    }

    /**
     * Checks run in order and the first match wins; each label is six characters wide so printed
     * keys line up, and any other type gets its class name.
     */
    public static String getTypeDesc(NamedObject no) {
        if (no == null) return "Null  ";
        Object val = no.object;
        if (val instanceof Collection) return "List  ";
        if (val instanceof Map) return "Map   ";
        if (val instanceof Properties) return "Props ";
        if (val instanceof Object[]) return "Array ";
        return no.object.getClass().getName() + " ";
    }

    /**
     * Returns -1 for null or for any type outside the four recognised kinds.
     */
    public static int getSize(NamedObject no) {
        if (no == null) return -1;
        Object val = no.object;
        if (val instanceof Collection) return ((Collection) val).size();
        if (val instanceof Map) return ((Map) val).size();
        if (val instanceof Properties) return ((Properties) val).size();
        if (val instanceof Object[]) return ((Object[]) val).length;
        return -1;
    }

    /**
     * Each pass expands every object queued by the previous pass, and the loop ends once a pass
     * queues nothing new; results go to tmp first so objs_LOCK is not held during the walk.
     */
    public void buildCollectionsList(Object source, String name) {
        long T = System.currentTimeMillis();

        //aggregate from this level
        IdentityHashMap seen = new IdentityHashMap();
        ArrayList<NamedObject> tmp = new ArrayList<NamedObject>();
        // The root is visited with skipThis false, so it is recorded itself if it is a collection.
        ArrayList<Ref> next = buildCollectionsList(source, name, seen, tmp, false);

        //repeat until exhausted
        while (next.size() > 0) {
            ArrayList<Ref> next2 = new ArrayList<Ref>();
            for (Ref ref : next) {
                // The child inherits missContents from its parent, so objects reached directly
                // from a Cache are not recorded.
                ArrayList<Ref> part = buildCollectionsList(ref.value, ref.name, seen, tmp, ref.missContents);
                next2.addAll(part);
            }
            next = next2;
        }

        //move to real list
        for (NamedObject no : tmp) {
            // Entries already present, compared by identity, are not added again.
            addIfNotMonitoring(no);
        }

        T = System.currentTimeMillis() - T;
        // The appended flag is whether a String[] counts as an Object[], which decides whether
        // typed arrays match the Object[] checks.
        System.out.println("[Introspector] Took " + T + "ms " + (new String[5] instanceof Object[]));
    }

    /**
     * Linear scan by reference identity; cleared references are skipped here and only removed by
     * getAllCollections.
     */
    private void addIfNotMonitoring(NamedObject no) {
        if (no == null) return;
        synchronized (objs_LOCK) {
            //add if not already there
            boolean exists = false;
            for (NamedRef ref : objs) {
                Object have = ref.get();
                if (have == null) continue;
                if (no.object == have) {
                    exists = true;
                    break;
                }
            }
            //add
            if (!exists) {
                if (DEBUG_NEW_OBJS) System.out.println("[Introspector] Collection: " + no.name + ", x" + getSize(no));
                objs.add(new NamedRef(no.name, no.object));
            }
        }
    }

    /**
     * Visits one object: records it if it is a collection and skipThis is false, then returns refs
     * for its children not yet in seen, which the caller expands on the next pass.
     */
    private static ArrayList<Ref> buildCollectionsList(Object source, String name, IdentityHashMap seen, ArrayList<NamedObject> found, boolean skipThis) {
        ArrayList<Ref> further = new ArrayList<Ref>();
        if (source == null) return further;
        if (DEBUG) System.out.println("[Introspector] " + name + " (" + source.getClass().getName() + ") (" + seen.size() + ")");
        // An object already in seen has been expanded before, so it returns no children.
        if (!seen.containsKey(source)) {

            //collection?
            boolean missContents = false;
            // A Cache is never recorded itself; its flag is handed to its children.
            if (source instanceof Cache) {
                //the cache's contents are still followed, but are not added themselves
                if (DEBUG) System.out.println("[Introspector] Ignore (cache etc)");
                missContents = true;

            } else if (source instanceof Collection
                    || source instanceof Map
                    || source instanceof Properties
                    || source instanceof Object[]
                    ) {

                //objects directly inside a cache are not added
                if (skipThis) {
                    if (DEBUG) System.out.println("[Introspector] Ignore (extended collection)");
                } else {
                    NamedObject no = new NamedObject(name, source);
                    found.add(no);
                    if (DEBUG) System.out.println("[Introspector] Add");
                }
            }

            //step inside
            String cname = source.getClass().getName();
            // Objects of standard library classes are recorded but not expanded, so the contents
            // of, for example, an ArrayList are not walked, whereas array class names begin with
            // "[" and pass this test.
            if (cname.startsWith("java.")
                    || cname.startsWith("javax.")
                    || cname.startsWith("sun.")
                    ) {
                //JVM classes are not followed
                if (DEBUG) System.out.println("[Introspector] JVM");

            } else {
                // Only expanded objects enter seen, so a JVM-class object reached twice is checked
                // twice but never expanded.
                seen.put(source, source);
                ClassContents contents = getClassContents(source.getClass());
                if (source instanceof Object[]) {
                    //loop over all array contents
                    if (DEBUG) System.out.println("[Introspector] Follow array x" + Array.getLength(source));
                    Object[] values = (Object[]) source;
                    for (Object value : values) {
                        Ref ref = new Ref();
                        ref.value = value;
                        ref.name = name + "[]";
                        ref.missContents = missContents;
                        // Null elements are queued as well and return immediately on the next
                        // pass.
                        if (!seen.containsKey(value)) further.add(ref);
                    }

                } else {
                    //loop over all fields
                    if (DEBUG) System.out.println("[Introspector] Follow x" + contents.fields.size());
                    for (Field field : contents.fields) {
                        try {
                            // Makes private fields readable; static fields are included as well,
                            // because getClassContents returns every declared field.
                            if (!field.isAccessible()) field.setAccessible(true);
                            Object value = field.get(source);
                            if (value != null) {
                                Ref ref = new Ref();
                                ref.value = value;
                                // Builds the reported path, such as "root.items", with "[]" added
                                // for each array level.
                                ref.name = name + "." + field.getName();
                                ref.missContents = missContents;
                                if (!seen.containsKey(value)) further.add(ref);
                            }
                        } catch (IllegalAccessException x) {
                            x.printStackTrace();
                        }
                    }
                }

            }
        } else {
            if (DEBUG) System.out.println("[Introspector] Seen");
        }
        return further;
    }

    //==================================================================================================================
    // helper

    static class Ref {
        Object value;
        String name;
        /**
         * True when this object was reached directly from a Cache, so it is walked but not
         * recorded.
         */
        boolean missContents;
    }


    /**
     * Holds a recorded collection weakly, so it is dropped only once the collection itself is.
     */
    static class NamedRef extends WeakReference<Object> {
        /**
         * Field path under which the collection was first found.
         */
        final String name;

        NamedRef(String name, Object object) {
            super(object);
            this.name = name;
        }
    }


    /**
     * fields and classes are parallel lists, so classes.get(i) is the class that declares
     * fields.get(i).
     */
    static class ClassContents {
        boolean isArray = false;
        ArrayList<Field> fields = new ArrayList<Field>();
        ArrayList<Class> classes = new ArrayList<Class>();
    }


    /**
     * Collects the declared fields of c and each superclass, stopping before Object; c must be a
     * class whose superclass chain ends at Object.
     */
    public static ClassContents getClassContents(Class c) {
        ClassContents contents = new ClassContents();
        while (c != Object.class) {
            if (c.isArray()) contents.isArray = true;
            Field[] tmp = c.getDeclaredFields();
            for (int i = 0; i < tmp.length; i++) {
                contents.fields.add(tmp[i]);
                contents.classes.add(c);
            }
            c = c.getSuperclass();
        }
        return contents;
    }


    //=====================================================================
    // print

    private static void introspect(Class c, String[] args, int level) throws Exception {
        // Parallel lists as in ClassContents: classes.get(i) declares fields.get(i).
        ArrayList fields = new ArrayList();
        ArrayList classes = new ArrayList();
        //interfaces and primitives have no superclass
        while (c != null && c != Object.class) {
            Field[] tmp = c.getDeclaredFields();
            System.out.println(c.getName() + " = " + tmp.length + " fields");
            for (int i = 0; i < tmp.length; i++) {
                fields.add(tmp[i]);
                classes.add(c);
            }
            c = c.getSuperclass();
        }

        String[] list = new String[0];
        try {
            // A missing argument leaves the list empty, which ends recursion; with args "Foo a,b
            // c", level 1 expands fields a and b, and level 2 expands fields named c inside them.
            list = args[level].split(",");
        } catch (Exception e) {
        }

        for (int i = 0; i < fields.size(); i++) {
            Field ff = (Field) fields.get(i);
            Class cc = (Class) classes.get(i);
            for (int k = 0; k < level; k++) {
                System.out.print("\t");
            }
            // Marks fields whose accessible flag is already set.
            if (ff.isAccessible()) System.out.print("(OK) ");
            System.out.print("(" + cc.getName() + ") ");
            System.out.println(ff.getType().getName() + " " + ff.getName());

            for (int k = 0; k < list.length; k++) {
                if (ff.getName().equals(list[k])) {
                    // Recursion follows the field's declared type, not the runtime type of any
                    // value.
                    introspect(ff.getType(), args, level + 1);
                }

            }

        }

    }
}
