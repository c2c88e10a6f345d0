/*
 * The tree keeps every node under mRootNodes and, separately, a flat list of the rows now visible:
 * each root followed depth-first by the children of expanded nodes. notifyDataSetChanged rebuilds
 * that flat list, and the adapter maps each position to a node and picks one of three binders by
 * node type. Taps on a toggle, check box or row turn the holder's position back into a node,
 * change the node's state, rebuild the rows and report to the listener. Indent comes from each
 * node's level, which the caller sets; the tree never computes it.
 */
package com.lanmetro.base.ui.widget.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A folder tree with expandable, checkable nodes drawn in a RecyclerView. Roots are drawn by the
 * root binder, other nodes by the branch binder, or by the leaf binder once expanded without
 * children. Nodes may be created and added on a worker thread; the rows follow at
 * notifyDataSetChanged, which runs on the UI thread.
 */
public class QBU_TreeView {
    /**
     * These constants are also indexes into mBinders, in the constructor's order of root, branch
     * and leaf, so a view type selects its binder directly.
     */
    private static final int TYPE_ROOT = 0;
    private static final int TYPE_BRANCH = 1;
    private static final int TYPE_LEAF = 2;

    private final QBU_TreeViewInterface mListener;
    private final QBU_TreeViewBinder[] mBinders;
    /**
     * Roots may be added from a worker thread while the UI thread iterates them; the copy-on-write
     * list lets each loop run over a snapshot.
     */
    private final List<QBU_TreeNode> mRootNodes = new CopyOnWriteArrayList<>();
    /**
     * The rows the adapter shows. Only notifyDataSetChanged and removeAllTreeNode change this
     * list, so nodes added since the last rebuild stay hidden.
     */
    private final List<QBU_TreeNode> mDisplayNodes = new ArrayList<>();
    private final int mIndentPx;
    private final TreeAdapter mAdapter = new TreeAdapter();

    public QBU_TreeView(RecyclerView recyclerView, Context context, QBU_TreeViewInterface listener,
                        QBU_TreeViewBinder rootBinder, QBU_TreeViewBinder branchBinder, QBU_TreeViewBinder leafBinder) {
        mListener = listener;
        mBinders = new QBU_TreeViewBinder[]{rootBinder, branchBinder, leafBinder};
        // One indent step in pixels; each level adds one step of start padding.
        mIndentPx = context.getResources().getDimensionPixelSize(R.dimen.qbu_treeview_indent);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mAdapter);
    }

    public QBU_TreeNode<QBU_RootNode> createRootNode(String name, Object data) {
        return new QBU_TreeNode<>(name, new QBU_RootNode(data));
    }

    public QBU_TreeNode<QBU_BranchNode> createBranchNode(String name, Object data) {
        return new QBU_TreeNode<>(name, new QBU_BranchNode(data));
    }

    /** Adds a top-level node. */
    public void addTreeNode(QBU_TreeNode treeNode) {
        // The new root appears only after notifyDataSetChanged, either called directly or through
        // onRefresh.
        mRootNodes.add(treeNode);
    }

    public void removeAllTreeNode() {
        mRootNodes.clear();
        mDisplayNodes.clear();
        mAdapter.notifyDataSetChanged();
    }

    /** Redraws the tree from its nodes. UI thread only. */
    public void notifyDataSetChanged() {
        // Example: root A is expanded with children B (collapsed, with child C) and D, which gives
        // rows A, B, D. C is skipped because B is collapsed.
        mDisplayNodes.clear();
        for (QBU_TreeNode root : mRootNodes) {
            addDisplayNodes(root);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** From a worker thread: asks the host (onRefresh) to call notifyDataSetChanged on its UI thread. */
    public void notifyDataSetChangedAtThread() {
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    /**
     * @return the data of every node, shown or not, that is checked (or unchecked), parents before
     * their children; nodes without data are skipped.
     */
    @SuppressWarnings("unchecked")
    public <D> List<D> getItemDataList(boolean checked) {
        List<D> dataList = new ArrayList<>();
        for (QBU_TreeNode root : mRootNodes) {
            collectData(root, checked, dataList);
        }
        return dataList;
    }

    @SuppressWarnings("unchecked")
    private <D> void collectData(QBU_TreeNode node, boolean checked, List<D> dataList) {
        Object data = node.getValue().getData();
        // Checked state is compared with the argument, so passing false collects the unchecked
        // nodes instead.
        if (data != null && node.isChecked() == checked) {
            dataList.add((D) data);
        }
        for (Object child : node.getChildNodes()) {
            collectData((QBU_TreeNode) child, checked, dataList);
        }
    }

    private void addDisplayNodes(QBU_TreeNode node) {
        mDisplayNodes.add(node);
        if (node.isExpanded()) {
            for (Object child : node.getChildNodes()) {
                addDisplayNodes((QBU_TreeNode) child);
            }
        }
    }

    private static void setCheckedRecursive(QBU_TreeNode node, boolean checked) {
        node.setChecked(checked);
        for (Object child : node.getChildNodes()) {
            setCheckedRecursive((QBU_TreeNode) child, checked);
        }
    }

    private static int getNodeType(QBU_TreeNode node) {
        if (node.getValue() instanceof QBU_RootNode) {
            return TYPE_ROOT;
        }
        // A non-root node becomes a leaf only when it is expanded and has no children, for example
        // after the host loaded nothing for it. A collapsed, childless node stays a branch, so its
        // toggle remains visible until it is opened.
        return (node.isExpanded() && node.getChildNodes().isEmpty()) ? TYPE_LEAF : TYPE_BRANCH;
    }

    private QBU_TreeNode getDisplayNode(QBU_TreeViewBinder.ViewHolder holder) {
        // The position is read at tap time because holders are reused. It is -1 when the holder is
        // no longer bound, and it can exceed the rows during a rebuild; both cases return null.
        int position = holder.getAdapterPosition();
        if (position < 0 || position >= mDisplayNodes.size()) {
            return null;
        }
        return mDisplayNodes.get(position);
    }

    private void onToggleClick(QBU_TreeViewBinder.ViewHolder holder, View toggle) {
        QBU_TreeNode node = getDisplayNode(holder);
        if (node == null) {
            return;
        }
        // The flag is set before the host is asked for children, so a later rebuild shows them.
        // Collapsing hides the whole subtree but keeps the children's own expanded flags, so
        // reopening restores it as it was.
        boolean expand = !node.isExpanded();
        node.setExpanded(expand);
        // No rebuild happens on this path; the row keeps its type until the host adds children and
        // notifies the tree.
        if (expand && node.getChildNodes().isEmpty()) {
            // Children are not loaded yet: the host loads them and notifies the tree.
            if (mListener != null) {
                mListener.toggleClickOpen(holder, toggle, node);
            }
        } else {
            notifyDataSetChanged();
        }
        // toggled runs on both paths, after the load request or after the rebuild.
        if (mListener != null) {
            mListener.toggled(holder, toggle, expand, node);
        }
    }

    private void onCheckClick(QBU_TreeViewBinder.ViewHolder holder, CompoundButton checkBox) {
        QBU_TreeNode node = getDisplayNode(holder);
        if (node == null) {
            return;
        }
        // The check box has already flipped its own state, so its new state is read and copied to
        // the whole subtree. Parent nodes are left unchanged.
        boolean checked = checkBox.isChecked();
        setCheckedRecursive(node, checked);
        // The rebuild rebinds the visible descendants so their check boxes show the new state.
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.checked(holder, checkBox, checked, node);
        }
    }

    private class TreeAdapter extends RecyclerView.Adapter<QBU_TreeViewBinder.ViewHolder> {
        @Override
        public int getItemCount() {
            return mDisplayNodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return getNodeType(mDisplayNodes.get(position));
        }

        @Override
        public QBU_TreeViewBinder.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            QBU_TreeViewBinder binder = mBinders[viewType];
            View itemView = LayoutInflater.from(parent.getContext()).inflate(binder.getLayoutId(), parent, false);
            final QBU_TreeViewBinder.ViewHolder holder = binder.provideViewHolder(itemView);
            // Listeners are attached once per created holder and find their node at tap time, so a
            // reused holder still reports the right node.
            final View toggle = itemView.findViewById(R.id.qbu_treeview_toggle);
            if (toggle != null) {
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onToggleClick(holder, v);
                    }
                });
            }
            View checkBox = itemView.findViewById(R.id.qbu_treeview_checkbox);
            if (checkBox instanceof CompoundButton) {
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCheckClick(holder, (CompoundButton) v);
                    }
                });
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QBU_TreeNode node = getDisplayNode(holder);
                    if (node != null && mListener != null) {
                        mListener.itemClick(holder, v, node);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(QBU_TreeViewBinder.ViewHolder holder, int position) {
            QBU_TreeNode node = mDisplayNodes.get(position);
            View itemView = holder.itemView;
            // Start padding is level × indent: level 2 with a 16px indent gives 32px. Top, end and
            // bottom padding are kept from the layout.
            itemView.setPaddingRelative(node.getLevel() * mIndentPx, itemView.getPaddingTop(),
                    itemView.getPaddingEnd(), itemView.getPaddingBottom());
            TextView name = itemView.findViewById(R.id.qbu_treeview_name);
            if (name != null) {
                name.setText(node.getNodeName());
            }
            View toggle = itemView.findViewById(R.id.qbu_treeview_toggle);
            if (toggle != null) {
                int nodeType = getItemViewType(position);
                // INVISIBLE rather than GONE keeps the toggle's space, so leaf names line up with
                // their sibling branches.
                toggle.setVisibility(nodeType == TYPE_LEAF ? View.INVISIBLE : View.VISIBLE);
                toggle.setActivated(node.isExpanded());
            }
            View checkBox = itemView.findViewById(R.id.qbu_treeview_checkbox);
            if (checkBox instanceof CompoundButton) {
                ((CompoundButton) checkBox).setChecked(node.isChecked());
            }
            // The binder runs last, so it can override what the tree set on the name, toggle and
            // check box.
            mBinders[getItemViewType(position)].bindView(holder, position, node);
        }
    }
}
