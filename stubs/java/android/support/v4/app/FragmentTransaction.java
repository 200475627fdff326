// Stand-in for android.support.v4.app.FragmentTransaction (Android support library v4), written from this project's callers.
package android.support.v4.app;

import java.util.ArrayList;

/**
 * A set of fragment operations run together by its {@link FragmentManager}; kept as a back stack
 * entry when added to the back stack, so that popping it runs the operations backwards.
 */
public class FragmentTransaction implements FragmentManager.BackStackEntry {
    public static final int TRANSIT_NONE = 0;
    public static final int TRANSIT_FRAGMENT_OPEN = 0x1000 | 1;
    public static final int TRANSIT_FRAGMENT_CLOSE = 0x2000 | 2;
    public static final int TRANSIT_FRAGMENT_FADE = 0x1000 | 3;

    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;
    private static final int OP_HIDE = 4;
    private static final int OP_SHOW = 5;
    private static final int OP_DETACH = 6;
    private static final int OP_ATTACH = 7;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final ArrayList<Fragment> replaced = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack;
    private String mName;
    private int mIndex = -1;
    private boolean mCommitted;
    private int mTransition;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    // ---------------------------------------------------------------- building

    public FragmentTransaction add(Fragment fragment, String tag) {
        doAddOp(0, fragment, tag, OP_ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        doAddOp(containerViewId, fragment, null, OP_ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        doAddOp(containerViewId, fragment, tag, OP_ADD);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        doAddOp(containerViewId, fragment, tag, OP_REPLACE);
        return this;
    }

    private void doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        // Unlike the library class, which throws when the fragment's class is not public, or is a
        // member class that is not static, this stub accepts any fragment.
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment + ": was "
                        + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
            if (fragment.mFragmentId != 0 && fragment.mFragmentId != containerViewId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment + ": was "
                        + fragment.mFragmentId + " now " + containerViewId);
            }
            fragment.mContainerId = fragment.mFragmentId = containerViewId;
        }
        fragment.mFragmentManager = mManager;
        mOps.add(new Op(cmd, fragment));
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(OP_HIDE, fragment));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(OP_SHOW, fragment));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Op(OP_DETACH, fragment));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Op(OP_ATTACH, fragment));
        return this;
    }

    public boolean isEmpty() {
        return mOps.isEmpty();
    }

    /** Transition style; no animation runs here, so it is only kept. */
    public FragmentTransaction setTransition(int transit) {
        mTransition = transit;
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    // ---------------------------------------------------------------- committing

    public int commit() {
        return commitInternal(false);
    }

    public int commitAllowingStateLoss() {
        return commitInternal(true);
    }

    public void commitNow() {
        commitNowInternal(false);
    }

    public void commitNowAllowingStateLoss() {
        commitNowInternal(true);
    }

    private int commitInternal(boolean allowStateLoss) {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mIndex = mAddToBackStack ? mManager.allocBackStackIndex() : -1;
        mManager.enqueue(this::run, allowStateLoss);
        return mIndex;
    }

    private void commitNowInternal(boolean allowStateLoss) {
        if (mAddToBackStack) {
            throw new IllegalStateException("This transaction is already being added to the back stack");
        }
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.runNow(this, allowStateLoss);
    }

    @Override
    public int getId() {
        return mIndex;
    }

    @Override
    public String getName() {
        return mName;
    }

    void bumpBackStackNesting(int amount) {
        for (Op op : mOps) {
            op.fragment.mBackStackNesting += amount;
            for (Fragment f : op.replaced) {
                f.mBackStackNesting += amount;
            }
        }
    }

    /** Runs the operations forwards and, if asked, records this transaction on the back stack. */
    void run() {
        if (mAddToBackStack) {
            bumpBackStackNesting(1);
        }
        for (Op op : mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.addFragment(f);
                    break;
                case OP_REPLACE:
                    op.replaced.clear();
                    boolean alreadyThere = false;
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old.mContainerId != f.mContainerId) {
                            continue;
                        }
                        if (old == f) {
                            alreadyThere = true;
                        } else {
                            op.replaced.add(old);
                            if (mAddToBackStack) {
                                old.mBackStackNesting += 1;
                            }
                            mManager.removeFragment(old);
                        }
                    }
                    if (!alreadyThere) {
                        mManager.addFragment(f);
                    }
                    break;
                case OP_REMOVE:
                    mManager.removeFragment(f);
                    break;
                case OP_HIDE:
                    mManager.hideFragment(f);
                    break;
                case OP_SHOW:
                    mManager.showFragment(f);
                    break;
                case OP_DETACH:
                    mManager.detachFragment(f);
                    break;
                case OP_ATTACH:
                    mManager.attachFragment(f);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown cmd: " + op.cmd);
            }
        }
        mManager.syncStates();
        if (mAddToBackStack) {
            mManager.addBackStackState(this);
        }
    }

    /** Undoes the operations, last first (popping the back stack). */
    void executePopOps() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.removeFragment(f);
                    break;
                case OP_REPLACE:
                    mManager.removeFragment(f);
                    for (Fragment old : op.replaced) {
                        mManager.addFragment(old);
                    }
                    break;
                case OP_REMOVE:
                    mManager.addFragment(f);
                    break;
                case OP_HIDE:
                    mManager.showFragment(f);
                    break;
                case OP_SHOW:
                    mManager.hideFragment(f);
                    break;
                case OP_DETACH:
                    mManager.attachFragment(f);
                    break;
                case OP_ATTACH:
                    mManager.detachFragment(f);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown cmd: " + op.cmd);
            }
        }
        mManager.syncStates();
    }
}
