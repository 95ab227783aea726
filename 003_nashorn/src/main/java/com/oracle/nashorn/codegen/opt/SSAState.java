package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.PhiNode;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An SSA state - saves the versions of all variables
 * at any node, and contains basic operation for saving and restoring
 * these, together with PhiNode handling for join points
 */
public class SSAState<T extends Node> {
    /**
     * Version 0 means a name has no version yet. Real versions start at 1.
     */
    private final T currentNode;

    private Versions currentVersions;

    /**
     * Backup used for {@link SSAState#saveCurrent()} and {@link SSAState#restoreCurrent()}
     */
    private Versions backup = new Versions();

    /**
     * Versions for a particular PhiNode
     */
    private Map<PhiNode, Versions> oldVersions = new HashMap<>();

    private final Map<PhiNode, Map<String, Collection<Integer>>> sources;
    private final Map<PhiNode, Versions> dests;

    /**
     * Constructor
     *
     * @param node the AST node we are currently on
     * @param parent a parent SSAState, or null if it's the first one
     */
    public SSAState(final T node, final SSAState<? extends Node> parent) {
        this.currentNode = node;
        oldVersions = new HashMap<>();
        dests = new HashMap<>();
        sources = new HashMap<>();
        if (parent != null) {
            // A child works on a copy, so its writes do not leak into the parent's versions.
            currentVersions = new Versions(parent.currentVersions);
        } else {
            currentVersions = new Versions();
        }
    }

    @SuppressWarnings("static-method")
    protected Node visitChildBlock(final Block block, final boolean onset) {
        return block;
    }

   /*
    * PhiNode handling
    */

    /**
     * We are at a join point - anchoring is a barrier point that always
     * results in a phi node. Remember a copy of the current versions and attach them
     * to a fresh PhiNode.
     *
     * @return a phi node that is anchored at this join point
     */
    public PhiNode anchorJoin() {
        // This is the snapshot before the branches. Later, writeCurrentTo compares against it and
        // loadJoin restarts from it.
        final PhiNode phi = new PhiNode(getNode());
        oldVersions.put(phi, new Versions(currentVersions));
        return phi;
    }

    /**
     * Propagate a phi node to a child node - this replaces any idents with their
     * current mapped name version in child
     * @param phi phi node at join point A
     * @param node child Node to modify idents for
     */
     public void propagate(final PhiNode phi, final Node node) {
         for (final IdentNode dest : phi.getPhis().keySet()) {
             final Collection<IdentNode> versionsOfName = phi.getPhis().get(dest);
             for (final IdentNode v : versionsOfName) {
                 // Every ident that matches a source by both name and version is returned as a
                 // copy of the destination.
                 node.accept(new NodeVisitor() {
                     @Override
                     public Node visit(final IdentNode identNode, final boolean onset) {
                         if (!onset && identNode.getName().equals(v.getName()) && identNode.getVersion() == v.getVersion()) {
                             return new IdentNode(dest);
                         }
                         return identNode;
                     }
                 });
             }
         }
    }

    /**
     * Only keep the phis that are needed. Every name written on a path gets
     * a destination version. A name with a single source version that equals
     * the version before the join needs no phi and is dropped; a single source
     * version that differs from it gets the old version added as a second source.
     *
     * @param phi node to prune
     */
    private void prune(final PhiNode phi) {
        /*
         * Find out how many versions of the same node there are, e.g. x_2 x_5
         * on either path. This means that we have to create phi
         * functions. If there is only one version on either path,
         * do not put in the phi, keep the single version
         */
        final Map<String, Collection<Integer>> srcsForPhi = sources.get(phi);
        // Requires writeCurrentTo to have recorded sources for this phi first. The destination
        // version comes from the global counter, so it is unique per name.
        for (final Iterator<String> iter = srcsForPhi.keySet().iterator(); iter.hasNext();) {
            final String name = iter.next();
            Versions destsForPhi = dests.get(phi);
            if(destsForPhi == null) {
                dests.put(phi, destsForPhi = new Versions());
            }
            if (destsForPhi.current(name) == 0) {
                final int next = destsForPhi.next(name);
                destsForPhi.put(name, next);
            }
            final Collection<Integer> versionsOfName = srcsForPhi.get(name);
            if (versionsOfName.size() != 1) {
                // more than one version, a phi is needed
                continue;
            }

            // Never null, because writeCurrentTo records only names with a nonzero snapshot
            // version.
            final int oldv = oldVersions.get(phi).get(name); //is old == new now?
            final int newv = versionsOfName.iterator().next();
            // For example, with snapshot x_1 and single source x_3, the sources become {3, 1}.
            // With a single source x_1 the entry is dropped.
            if (oldv != newv) {
                versionsOfName.add(oldv);
            } else {
                //phi is useless, get rid of it
                iter.remove();
            }
        }
    }

    /**
     * Materialize the phis of all phi nodes that have recorded sources
     */
    public void materializeAll() {
        for (final PhiNode phi : sources.keySet()) {
            materialize(phi);
        }
    }

    /**
     * Add the recorded destination and source versions to the phi node
     *
     * @param phi phi node to materialize
     */

    private void materialize(final PhiNode phi) {
        final Map<String, Collection<Integer>> s = sources.get(phi);
        final Versions d = dests.get(phi);
        // Every phi ident gets the anchor node's source position.
        final Source source = getNode().getSource();
        final long token = getNode().getToken();
        final int finish = getNode().getFinish();

        for (final String dname : d.keySet()) {
            final IdentNode dest = new IdentNode(source, token, finish, dname, d.get(dname));
            final List<IdentNode> srcs = new ArrayList<>();
            for (final Integer sv : s.get(dname)) {
                srcs.add(new IdentNode(source, token, finish, dname, sv));
            }
            phi.add(dest, srcs);
        }
    }

    /**
     * Call after every path has written to the phi. Versions restart from the snapshot and are
     * then overlaid with the destinations. Names that no path changed keep their pre-join
     * versions.
     */
    public void loadJoin(final PhiNode phi) {
        //this is a join point, i.e. we really need to establish phis
        //based on what we know here, if the node dominating us, is an if or loop
        //head with two branches
        currentVersions = new Versions(oldVersions.get(phi));
        if (sources.get(phi) == null) {
            // no path changed any version, so there is nothing to join
            return;
        }
        prune(phi);
        materialize(phi);
        currentVersions.updateWith(dests.get(phi));
        Optimizer.info("Loaded join " + phi
            + " dests updated to " + currentVersions + " from " + dests.get(phi));

    }

    public void writeCurrentTo(final PhiNode phi) {
       // Records each name whose version differs from the snapshot at the anchor. A name that is
       // unversioned on either side throws.
       for (final String name : currentVersions.keySet()) {
            final int oldv = oldVersions.get(phi).current(name);
            final int newv = currentVersions.current(name);

            if (oldv == 0 || newv == 0) {
                System.out.println("Does this work?");
                throw new OptimizerException("test me");
            } else if (oldv != newv) {
                Map<String, Collection<Integer>> sourcesOfNode = sources.get(phi);
                if (sourcesOfNode == null) {
                    sourcesOfNode = new HashMap<>();
                    sources.put(phi, sourcesOfNode);
                }

                Collection<Integer> versionsOfName = sourcesOfNode.get(name);
                if (versionsOfName == null) {
                    versionsOfName = new HashSet<>();
                    sourcesOfNode.put(name, versionsOfName);
                }
                Optimizer.info("Wrote " + name + "_" + newv + " to currentVersions");
                versionsOfName.add(newv);
            }
        }
        Optimizer.info("Now it is " + this);
    }


    public void saveCurrent() {
        // Both save and restore copy, so one backup can be restored repeatedly.
        backup = new Versions(currentVersions);
    }

    public void restoreCurrent() {
        currentVersions = new Versions(backup);
    }

    static class Versions extends HashMap<String, Integer> {

        /**
         * Shared by all states and never reset, so for a given name each version number is handed
         * out only once. For example, the first next("x") gives 1 and the next gives 2 in any map.
         */
        private static final Versions global = new Versions();

        Versions() {
            //empty
        }

        public Versions(final Versions old) {
            super(old);
        }

        public void updateWith(final Versions other) {
            for (final String name : other.keySet()) {
                put(name, other.get(name));
            }
        }

        private static int nextGlobal(final String name) {
            Integer v = global.get(name);
            if (v == null) {
                v = 0;
            }

            v++;
            global.put(name, v);

            return v;
        }

        public int next(final String name) {
            final int v = nextGlobal(name);
            put(name, v);
            return v;
        }

        public int current(final String name) {
            return get(name) == null ? 0 : get(name);
        }

        /**
         * Only this map's keys are compared. The other map's version is returned for each
         * difference, and keys only in the other map are ignored.
         */
        public Map<String, Integer> diffs(final Versions other) {
            final Map<String, Integer> map = new HashMap<>();
            for (final String key : keySet()) {
                final int version = current(key);
                final int otherVersion = other.current(key);
                if (otherVersion != version) {
                    map.put(key, other.current(key));
                }
            }
            return map;
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            for(final String name : keySet()) {
                sb.append(name);
                sb.append('_');
                sb.append(current(name));
                sb.append(' ');
            }
            // Renders as, for example, {x_2 y_1}. The order follows the HashMap.
            return '{' + sb.toString().trim() + '}';
        }
    }

    public T getNode() {
        return currentNode;
    }

    public Versions getOldVersions(final PhiNode phi) {
        return oldVersions.get(phi);
    }

    public Versions getCurrentVersions() {
        // Returns the live map, not a copy.
        return currentVersions;
    }

    public void setCurrentVersions(final Versions current) {
        // Stores the given map itself, so later changes through either reference are shared.
        this.currentVersions = current;
    }

    /**
     * Get the next version of ident
     * @param ident ident to get next version of
     *
     * @return identifier with version number
     */
    public IdentNode nextVersionOf(final IdentNode ident) {
        // Advances the global counter and records the new version as current.
        return new IdentNode(ident, currentVersions.next(ident.getName()));
    }

    /**
     * Get the current version of ident
     * @param ident ident to get current version of
     *
     * @return identifier with version number, or ident itself if it has no version
     */
    public IdentNode currentVersionOf(final IdentNode ident) {
        final int v = currentVersions.current(ident.getName());
        // An unversioned name returns the same ident.
        if (v == 0) {
            return ident;
        }
        return new IdentNode(ident, v);
    }
}
