/*
 * Builds a tree whose model is a root with A (child A1) and B, then edits the Node model's
 * children lists directly between frames. The checks then confirm that rows appear and disappear
 * and that the selection follows. Apart from expandNode and setSelected, the steps never call the
 * tree; they change the model and wait three frames, so the checks depend on the tree picking up
 * model changes by itself. The tree, the model and a notification counter are shared through the
 * TestContext. Groups depend on order: A1, selected in the second group, is removed in the third.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/// The tree follows changes of its model: rows of added nodes appear, rows of removed nodes go, the selection of
/// the rows that stay is kept and the selection of the rows that went is dropped.
/// 树跟随模型变化：保留存活行的选择，移除已删除行的选择。
@LDLRegisterClient(name = "tree_list_rediff", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TreeListRediffScenario implements UIScenario {

    /**
     * TestContext keys for the tree, the model root, and the selection-change counter, which is
     * stored only once the re-diff group starts.
     */
    private static final String TREE = "tree_list";
    private static final String ROOT = "tree_root";
    private static final String NOTIFIED = "tree_notified";

    /** Mutable tree node keyed by its name; editing its children edits the model. */
    // 可变模型节点，修改子节点列表即修改模型。
    static final class Node implements ITreeNode<String, String> {

        /**
         * The key doubles as the content, and row ids are built from it.
         */
        final String key;
        @Nullable
        final Node parent;
        /**
         * getChildren returns this list itself, so adding to it or removing from it changes the
         * model the tree reads.
         */
        final List<Node> children = new ArrayList<>();

        Node(@Nullable Node parent, String key) {
            // The parent is fixed at construction, and getDimension uses it.
            this.parent = parent;
            this.key = key;
        }

        /**
         * Appends a child with the given key and returns it.
         */
        Node add(String k) {
            // The new child takes this node as its parent, so its depth is one more than this
            // node's.
            Node n = new Node(this, k);
            children.add(n);
            return n;
        }

        @Override
        public int getDimension() {
            // Depth is found by walking the parent links: the root is 0, A is 1 and A1 is 2.
            return parent == null ? 0 : parent.getDimension() + 1;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getContent() {
            return key;
        }

        @Nullable
        @Override
        public Node getParent() {
            return parent;
        }

        @Override
        public List<Node> getChildren() {
            return children;
        }
    }

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(30L).tags("tree_list").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // At first B is shown but A1 is not, because A starts folded and the root is flattened.
        s.openModularUI("tree list", ctx -> new ModularUI(UI.of(root(ctx)), ctx.player()))
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                .awaitElement("#row_A")
                .check("the top rows are shown", ctx -> ctx.exists("#row_B") && !ctx.exists("#row_A1"))

                .group("a node added to the flattened root shows as a top row", g -> g
                        .step("add C to the root", ctx -> model(ctx).add("C"))
                        .frames(3)
                        .check("C's row is there", ctx -> ctx.exists("#row_C"))
                        .step("take C away", ctx -> model(ctx).children.removeIf(n -> n.key.equals("C")))
                        .frames(3)
                        .check("and gone", ctx -> !ctx.exists("#row_C")))

                .group("a re-diff keeps the selection of the rows that stay", g -> g
                        // Open A first, so A1 is a row; the notification counter starts after this selection.
                        .step("open A, select A1", ctx -> {
                            var a = model(ctx).children.get(0);
                            // A is expanded before A1 is selected, so that A1 has a row.
                            tree(ctx).expandNode(a);
                            tree(ctx).setSelected(Set.of(a.children.get(0)), false);
                            // After this point, adding A2 and D should leave the counter at 0, and
                            // removing A1 should raise it to 1.
                            ctx.put(NOTIFIED, new int[1]);
                        })
                        .frames(3)
                        .step("add A2 beside A1", ctx -> model(ctx).children.get(0).add("A2"))
                        .frames(3)
                        .check("A2's row is there", ctx -> ctx.exists("#row_A2"))
                        .check("A1 is still selected", ctx -> selectedKeys(ctx).equals(List.of("A1")))
                        .check("and nobody was told the selection changed", ctx -> notified(ctx) == 0)
                        .step("select B as well", ctx -> {
                            var b = model(ctx).children.get(1);
                            // The current selection is copied into a new list before B is
                            // appended, so the check expects the keys in the order A1, B.
                            var both = new ArrayList<>(tree(ctx).getSelected());
                            both.add(b);
                            tree(ctx).setSelected(both, false);
                        })
                        .step("add D to the root", ctx -> model(ctx).add("D"))
                        .frames(3)
                        .check("D's row is there", ctx -> ctx.exists("#row_D"))
                        .check("A1 and B are still selected",
                                ctx -> selectedKeys(ctx).equals(List.of("A1", "B"))))

                .group("a re-diff drops the selection of the rows that went", g -> g
                        .step("take A1 away", ctx -> model(ctx).children.get(0).children.remove(0))
                        .frames(3)
                        .check("its row is gone", ctx -> !ctx.exists("#row_A1"))
                        .check("only B is selected", ctx -> selectedKeys(ctx).equals(List.of("B")))
                        .check("told once", ctx -> notified(ctx) == 1))

                .teardown("close the screen", ctx -> ctx.mc().setScreen(null));
    }

    // ---- fixture ----

    private static UIElement root(TestContext ctx) {
        var model = new Node(null, "root");
        var a = model.add("A");
        a.add("A1");
        model.add("B");
        ctx.put(ROOT, model);

        var tree = new TreeList<TreeListRediffScenario.Node>();
        // A flattened root makes A, B and later C and D top rows, and multiple selection lets A1
        // and B be selected together.
        tree.setFlattenRoot(true)
                .setSupportMultipleSelection(true)
                .setOnNodeUICreated((node, ui) -> ui.setId("row_" + node.key))
                .setOnSelectedChanged(nodes -> {
                    var notified = (int[]) ctx.get(NOTIFIED);
                    // Selection changes made before the re-diff group stores the counter are
                    // ignored because of this null check.
                    if (notified != null) notified[0]++;
                })
                .setRoot(model);
        tree.layout(layout -> layout.width(160));
        ctx.put(TREE, tree);

        var root = new UIElement();
        root.setId("panel")
                .layout(layout -> layout.widthPercent(100).heightPercent(100).paddingAll(20))
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF101014)))
                .addChild(tree);
        return root;
    }

    private static TreeList<Node> tree(TestContext ctx) {
        // Unchecked cast of the tree that root(ctx) stored under TREE.
        return (TreeList<Node>) ctx.get(TREE);
    }

    private static Node model(TestContext ctx) {
        // Returns the same root Node the tree was given, so edits made through it reach the tree.
        return (Node) ctx.get(ROOT);
    }

    private static List<String> selectedKeys(TestContext ctx) {
        // Maps the tree's current selection to node keys, keeping the order getSelected gives.
        return tree(ctx).getSelected().stream().map(Node::getKey).toList();
    }

    private static int notified(TestContext ctx) {
        var notified = (int[]) ctx.get(NOTIFIED);
        // Returns -1 while no counter is stored, so a check such as notified == 0 fails rather
        // than throwing.
        return notified == null ? -1 : notified[0];
    }
}
